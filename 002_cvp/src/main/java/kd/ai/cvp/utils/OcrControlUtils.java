/*
 * Static helpers for the OCR template pages. They read the guide tab and push JSON-ready maps into
 * custom front-end controls. They turn files from the image and attachment services into Base64
 * strings, and they split, slice or render PDFs with PDFBox. The reference, distinguish and
 * complete steps each load the template, parse its saved JSON, attach a freshly encoded reference
 * image and hand the map to setCustomcontrolData, which adds the per-user helper flags from the
 * user's template config row. Upload helpers go the other way, decoding Base64 or serializing
 * objects and storing them under random names, while the remaining methods wrap filtered queries
 * on template, plan and plan-config entities and log API calls.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import kd.ai.cvp.common.Enum.DistingushComFileTypeEnum;
import kd.ai.cvp.common.OcrConstant;
import kd.ai.cvp.entity.OcrImage;
import kd.ai.cvp.entity.OcrTempReferenVO;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class OcrControlUtils {

	private static final Log log = LogFactory.getLog(OcrControlUtils.class);
	/**
	 * 获取引导页签的数量
	 * @param view
	 * @return
	 */
	public static int getGuideSize(IFormView view) {
		// The view must contain a Tab control keyed "guidecontent"; the count is the number of its
		// child controls.
		Tab tab = view.getControl("guidecontent");
		List<Control> items = tab.getItems();
		return items.size();
	}
	
	/**
	 *获取引导前当前的页签
	 * @param view
	 * @return
	 */
	public static String getGuideCurrenName(IFormView view) {
		Tab tab = view.getControl("guidecontent");
		String currentTab = tab.getCurrentTab();
		return currentTab;
	}
	
	public static void setCustomcontrolData(IFormView view, String customDiy, String key, Object data) {
		// The payload holds the caller's key/data pair, a fresh random token under "flush" and the
		// two helper statuses. Because the token differs on every call, two payloads with the same
		// key and data still differ.
		Map<Object, Object> dataMap = new HashMap<>(2);
		dataMap.put(key, data);
		dataMap.put("flush", UUID.randomUUID().toString().replace("-", ""));
		String userId = String.valueOf(RequestContext.get().getCurrUserId());
		DynamicObject config = getStatusByTemplateConfig(userId);
		// Both helper statuses default to "1" when the current user has no config row; otherwise
		// they are copied from that row as strings.
		String renfenceStatus = "1";
		String distinguishStatus = "1";
		if(config != null) {
			renfenceStatus = config.getString("step2HelperStatus");
			distinguishStatus = config.getString("step3HelperStatus");
		}
		dataMap.put("step2HelperStatus", renfenceStatus);
		dataMap.put("step3HelperStatus", distinguishStatus);
		// customDiy is the control key on the view, and the assignment assumes that control is a
		// CustomControl.
		CustomControl customcontrol = view.getControl(customDiy);
		customcontrol.setData(dataMap);
	}
	
	/**
	 * Same payload shape as setCustomcontrolData but without the helper statuses, so no config
	 * query is made.
	 */
	public static void setTdaOrTieCustomcontrolData(IFormView view, String customDiy, String key, Object data) {
		Map<Object, Object> dataMap = new HashMap<>(2);
		dataMap.put(key, data);
		dataMap.put("flush", UUID.randomUUID().toString().replace("-", ""));
		CustomControl customcontrol = view.getControl(customDiy);
		customcontrol.setData(dataMap);
	}
	
	public static DynamicObject getStatusByTemplateConfig(String userId) {
		// Matches the config row whose userid equals the given id string; setCustomcontrolData
		// treats a null result as "use the defaults".
		QFilter filter = new QFilter("userid", "=", userId);
		QFilter[] filters = new QFilter[] {filter};
		String selectFields = String.join(",", Arrays.asList("id", "userid",
				"modifydate", "step2HelperStatus", "step3HelperStatus"));
		DynamicObject config = ORM.create().queryOne("cvp_template_config", selectFields, filters);
		return config;
	}
	/**
	 * 字符转base64
	 * @param imageFullUrl
	 * @return
	 * @throws IOException
	 */
	public static String imageToBase64(String imageFullUrl) throws IOException {
		// The resolved full URL is only logged; the bytes are read from the image file service
		// using the path exactly as given.
		String url = UrlService.getImageFullUrl(imageFullUrl);
		log.info("OCR-模板图片地址: " + url);
		InputStream in = imageFileUrl2Io(imageFullUrl);
		return getImageBase64ByIO(in);

	}

	/**
	 * 附件地址转换base64
	 * @param imageFullUrl
	 * @return
	 * @throws IOException
	 */
	public static String imageFileToBase64(String imageFullUrl) throws IOException {
		log.info(String.format("OCR-模板图片地址: %s,转base64方式：附件", imageFullUrl));
		// Reads from the attachment service, not the image service, and the result carries the
		// "data:image/png;base64," prefix whatever the real format, since getImageBase64ByIO
		// always adds it.
		return getImageBase64ByIO(FileServiceFactory.getAttachmentFileService().getInputStream(imageFullUrl));
	}
	/**
	 * pdf转base64
	 * @param pdfUrl
	 * @return
	 * @throws IOException
	 */
	public static String pdfToBase64(String pdfUrl) throws IOException {
		// The log shows the URL without its extension; a non-blank URL with no '.' gives substring
		// an end index of -1, which throws before the file is read.
		log.info(String.format("fileUrl:%s,转base64方式：附件", !StringUtils.isBlank(pdfUrl)?pdfUrl.substring(0,pdfUrl.lastIndexOf('.')):"图片地址为空"));
		return getPdfBase64ByIO(FileServiceFactory.getAttachmentFileService().getInputStream(pdfUrl));
	}

	
	/**
	 * @Description 文件作为参数转换为base64
	 * @param fileUrl 图片地址
	 * @param suffixStr 后缀名
	 * @return base64编码字符串
	 *
	 */
	public static String fileToBase64(String fileUrl, String suffixStr) throws IOException {
		// Image suffixes come from the comma-separated value of DistingushComFileTypeEnum.IMAGE
		// and are matched after lowercasing, while the PDF suffix is compared ignoring case; any
		// other suffix yields null, and a null suffix throws.
		if (Arrays.asList(DistingushComFileTypeEnum.IMAGE.getVlaue().split(",")).contains(suffixStr.toLowerCase())) {
			return imageFileToBase64(fileUrl);
		} else if(DistingushComFileTypeEnum.PDF.getVlaue().equalsIgnoreCase(suffixStr)){
			return pdfToBase64(fileUrl);
		}
		return null;
	}
	/**
	 *  文件不加消息头传输
	 * @param fileUrl
	 * @param suffixStr
	 * @return
	 * @throws IOException
	 */
	public static String fileToBase64WithoutHead(String fileUrl, String suffixStr) throws IOException {
		// Encodes with the data-URL prefix first and strips it below, so a null or empty encoding
		// or an unsupported suffix gives null.
		String base64Str = fileToBase64(fileUrl, suffixStr);
		if(base64Str == null || StringUtils.isEmpty(base64Str)) {
			return null;
		}
		
		if (Arrays.asList(DistingushComFileTypeEnum.IMAGE.getVlaue().split(",")).contains(suffixStr.toLowerCase())) {
			// replaceAll reads the prefix as a regex, but it holds no special characters, and ':'
			// is outside the Base64 alphabet, so only the leading prefix can match.
			return base64Str.replaceAll("data:image/png;base64,", "");
		} else if(DistingushComFileTypeEnum.PDF.getVlaue().equalsIgnoreCase(suffixStr)){
			return base64Str.replaceAll("data:application/pdf;base64,", "");
		}
		return null;
	}
	
	
	
    /*
     *
     * @Description pdf文件以io对象转换成字符串
     * @param in 图像文件流
     * @return java.lang.String base64字符串
     *
     */
	private static String getPdfBase64ByIO(InputStream in) throws IOException {
		String s;

		try {
			 ByteArrayOutputStream ba = new ByteArrayOutputStream();

			try {
				byte[] bs = new byte[1024];
				int len;
				// The whole stream is buffered in 1 KB reads, so the string is about 4/3 of the
				// file size: a 3,000-byte PDF becomes 4,000 Base64 characters plus the prefix.
				while((len = in.read(bs)) != -1) {
					ba.write(bs, 0, len);
				}

				Base64.Encoder encoder = Base64.getEncoder();
				byte[] pdfByte = encoder.encode(ba.toByteArray());
				s = "data:application/pdf;base64," + new String(pdfByte, "UTF-8");
			} finally {
				ba.close();
			}
		}finally {
			// The input stream is closed here even when reading or encoding fails, so callers must
			// not reuse it.
			StreamHandleUtils.closeResource(in);
		}

		return s;
	}
	/**
	 * 获取pdf首页
	 * @param inputStream
	 * @return
	 * @throws IOException
	 */
	public static InputStream getPDFFirstInputStream(InputStream inputStream) throws IOException {
		// Page numbers are 1-based, so this returns a one-page PDF holding the first page.
		return getPDFInputStreamByIndex(inputStream,1);
	}

	/**
	 *文件拆分
	 * @param inputStream
	 * @param fileNamePrefix 原始文件名
	 * @param pageStep 每个拆分文件页码区间
	 * @return 返回拆分之后装载地址的List
	 * @throws IOException
	 */
	public static List<String> splitPdfNew(InputStream inputStream,String fileNamePrefix, Integer pageStep) throws IOException {
		List<String> localDirList = new ArrayList<>();
		ByteArrayOutputStream byteArrayOutputStream = null;

		PDPage page = null;
		ByteArrayInputStream bInputStream = null;


		try (PDDocument document =  PDDocument.load(inputStream)){
			int pageSize = document.getNumberOfPages();
			// Ceiling division: 10 pages with pageStep 4 give count = 10/4 + 1 = 3, covering pages
			// 1-4, 5-8 and 9-10. A pageStep of 0 divides by zero, and a null pageStep fails on
			// unboxing.
			int count = (pageSize / pageStep + (pageSize % pageStep == 0 ? 0 : 1));
			log.info("pageSize : {}, pageStep : {}, count : {}", pageSize, pageStep, count);
			String splitName = null;
			PDDocument doc = null;
			// Each pass builds one part; with prefix "inv" and the numbers above, the third part
			// is named "inv-9_10-3_3.pdf" (1-based page range, then part number and total).
			for(int i = 0; i < count; i++){
				try {
					// A new document per part, closed in the finally below together with this
					// pass's streams once its bytes are saved.
					doc = new PDDocument();
					// 每个文件的起始页码
					int startPage = i * pageStep;

					// 每个文件的结束页码(不含),不超过总页数
					int endPage = startPage + pageStep;
					if(endPage > pageSize){
						endPage = pageSize;
					}
					// 返回当前分割文件的名称
					//原始名称-拆分区间-总分割次数
					splitName = fileNamePrefix + "-" + (startPage + 1) + "_" + endPage + "-" + (i + 1) + "_" + count+".pdf";
					// 添加页面
					for (int index = startPage; index < endPage; index++) {
						// Pages are taken from the source document, which stays open until the
						// loop ends, so each part can still be saved with those pages.
						page = document.getPage(index);
						doc.addPage(page);
					}
					byteArrayOutputStream = new ByteArrayOutputStream();
					doc.save(byteArrayOutputStream);

					bInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());

					// Each part is written through LocalTempFileCache and the returned value is
					// collected in page order, one entry per part.
					localDirList.add(LocalTempFileCache.saveToLocalTempPath(bInputStream,splitName));
				} finally {
					StreamHandleUtils.closeResource(doc);
					StreamHandleUtils.closeResource(bInputStream);
					StreamHandleUtils.closeResource(byteArrayOutputStream);
				}
			}
			return localDirList;
		}
	}

	/**
	 *根据pdf文件流获取对应的页对象所在的文件流
	 * @param inputStream
	 * @param pageNum
	 * @return
	 * @throws IOException
	 */
	public static InputStream getPDFInputStreamByIndex(InputStream inputStream,int pageNum) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			try (PDDocument pdDocument = new PDDocument();PDDocument doc = PDDocument.load(inputStream)) {
				// pageNum is 1-based and must lie between 1 and the page count.
				PDPage page = doc.getPage(pageNum - 1);
				byteArrayOutputStream = new ByteArrayOutputStream();
				// The single page goes into a new document, whose bytes are copied out before
				// try-with-resources closes both documents, so the returned stream does not depend
				// on either.
				pdDocument.addPage(page);
				pdDocument.save(byteArrayOutputStream);
				return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
			}
		} finally {
			if (byteArrayOutputStream != null) {
				byteArrayOutputStream.close();
			}
		}
	}





	/**
	 * pdf文件流转换为正常的图片流列表。一页一张
	 * @param inputStream
	 * @return
	 * @throws IOException
	 */
	public static List<InputStream> getImageInputStreamsByPdfInputStream(InputStream inputStream) throws IOException {

		List<InputStream> inputStreams = new ArrayList<>();


		try (PDDocument document = PDDocument.load(inputStream)){
			int numberOfPages = document.getNumberOfPages();

			// At 200 DPI a page of 8.5 by 11 inches renders to 1700 by 2200 pixels, and each page
			// becomes its own PNG held fully in memory.
			float dpi = 200;
			PDFRenderer pdfRenderer = new PDFRenderer(document);

			ByteArrayOutputStream byteArrayOutputStream = null;

			for (int i = 0; i < numberOfPages; ++i) {
				try {
					BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(i, dpi, ImageType.RGB);
					byteArrayOutputStream = new ByteArrayOutputStream();
					ImageIO.write(bufferedImage,"png",byteArrayOutputStream);
					// Each returned stream wraps its own byte array; the list is in page order and
					// is empty for a document with no pages.
					inputStreams.add(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
				} finally {
					StreamHandleUtils.closeResource(byteArrayOutputStream);
				}

			}

			return inputStreams;
		}
	}
	/**
	 * pdf输入流转二开所要求的图片 一页一张  无限长。
	 * @param inputStream
	 * @return
	 * @throws IOException
	 */
	public static InputStream getImageInputStreamByPDFInputStream(InputStream inputStream) throws IOException {

		PDDocument document = null;
		InputStream imageIn = null;
		ByteArrayOutputStream byteArrayOutputStream = null;

		try {
			// Loading reads the whole input, and the document is closed in the finally after all
			// pages are rendered.
			document = PDDocument.load(inputStream);
			int numberOfPages = document.getNumberOfPages();
			float dpi = 200;
			PDFRenderer pdfRenderer = new PDFRenderer(document);
			//所有页的图片依次写入同一个输出流
			byteArrayOutputStream = new ByteArrayOutputStream();
			for (int i = 0; i < numberOfPages; ++i) {
				BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(i, dpi, ImageType.RGB);
				// Each write appends a complete PNG to the same buffer, so the returned bytes are
				// the page PNGs one after another, not one merged image.
				ImageIO.write(bufferedImage, "png", byteArrayOutputStream);
			}
			imageIn = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
			return imageIn;
		} finally {
			if (document != null) {
				document.close();
			}
			
			if (imageIn != null) {
				imageIn.close();
			}
			
			if (byteArrayOutputStream != null) {
				byteArrayOutputStream.close();
			}
		}
	}
	
    /**
     * 压缩图像文件，并且转换成ByteArrayInputStream
     * @param inputStream
     * @param validExcept 是否校验例外的图片类型
     * @return
     * @throws IOException
     */
	public static InputStream getZipImageInputStream(InputStream inputStream,boolean validExcept) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			// The header check consumes bytes, so the input is first copied into an array and
			// wrapped anew for the check and again for compression; a null or empty copy aborts
			// with a business exception.
			if(validExcept){
				//例外类型(RIFF文件头)的图片不做压缩，直接返回原始数据
				byte[] bytes = StreamHandleUtils.copyStream(inputStream);
				if(bytes == null || bytes.length < 1){
					throw new KDBizException("系统异常,请稍后再试。");
				}
				inputStream = new ByteArrayInputStream(bytes);
				boolean validFlag = isExcept(inputStream);
				if(validFlag){
					log.info("例外的图片流类型,不再进行图片压缩。");
					return new ByteArrayInputStream(bytes);
				}
				inputStream = new ByteArrayInputStream(bytes);
			}

			// Non-exempt images, and every image when validExcept is false, are re-encoded as JPEG
			// at quality 0.75 with unchanged dimensions.
			byteArrayOutputStream = new ByteArrayOutputStream();
			//不修改比例，以0.75的质量压缩并输出为jpg
			Thumbnails.of(inputStream).scale(1f).outputQuality(0.75f).outputFormat("jpg")
					.toOutputStream(byteArrayOutputStream);
			return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
		} finally {
			StreamHandleUtils.closeResource(byteArrayOutputStream);
			StreamHandleUtils.closeResource(inputStream);
		}

	}

	private static boolean isExcept(InputStream inputStream) {
		try {
			// The log calls the result a hex type string; only an exact match with
			// OcrConstant.EXCEPT_FILE_TYPESTR counts as exempt, and an empty result does not.
			String typeResult = StreamHandleUtils.getTypeResult(inputStream);
			log.info("current file hex type string:{}", typeResult);
			if(StringUtils.isEmpty(typeResult)){
				return false;
			}
			return OcrConstant.EXCEPT_FILE_TYPESTR.equals(typeResult);
		} catch (IOException e) {
			log.error("获取文件类型异常",e);
			//出现异常的时候，也按例外处理。
			return true;
		}
	}
	
    /**
     * 文件以io对象转换成字符串
     * @param in 图像文件流
     * @return base64字符串
     */
    public static String getFileBase64ByIO(InputStream in) throws IOException {
		// Same read-and-encode loop as the image variant, but it returns bare Base64 with no
		// data-URL prefix; the stream is closed on every path.
		String s;
		try {
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			try {
				byte[] bs = new byte[1024];
				int len;
				while((len = in.read(bs)) != -1) {
					ba.write(bs, 0, len);
				}

				Base64.Encoder encoder = Base64.getEncoder();
				byte[] bytes = encoder.encode(ba.toByteArray());
				// 返回Base64编码过的字节数组字符串
				s = new String(bytes, "UTF-8");
			} finally {
				ba.close();
			}
		}finally {
			StreamHandleUtils.closeResource(in);
		}
        return s;
    }
	
	/**
	 * 图像文件以io对象转换成字符串
	 * @param in 图像文件流
	 * @return base64字符串
	 */
	public static String getImageBase64ByIO(InputStream in) throws IOException {
		String s;
		try {
			//new一个outputStream对象 用于流操作
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			try {
				//读取inputStream的byte直到最后一次为-1 默认是从头的offset开始读（0～size）
				byte[] bs = new byte[1024];
				int len;
				while((len = in.read(bs)) != -1) {
					ba.write(bs, 0, len);
				}
				//使用java8对base64的引用来编码
				Base64.Encoder encoder = Base64.getEncoder();
				// The prefix always says PNG, even for JPEG input, which is why
				// fileToBase64WithoutHead and base64ToImage strip exactly this string.
				byte[] imgByte = encoder.encode(ba.toByteArray());
				// 返回Base64编码过的字节数组字符串
				s = "data:image/png;base64," + new String(imgByte, "UTF-8");
			}
			finally {
				ba.close();
			}
		}finally {
			StreamHandleUtils.closeResource(in);
		}
		return s;
	}



	/**
	 *获取流是否超过了最大字节大小
	 *true为超出最大字节范围
	 *false为正常
	 * @param in 图像文件流
	 * @param maxSize 最大字节数
	 * @return 是否超出最大字节范围
	 */
	public static boolean isGreatThenMax(InputStream in,long maxSize) throws IOException {
		// Counts bytes in 8 KB reads and stops at the first read that pushes the total past
		// maxSize; a total equal to maxSize is not over. The stream is left partly or fully
		// consumed and is not closed here.
		int perSize = 8192;
		long total= 0;
		byte[] bs = new byte[perSize];
		int len;
		while((len = in.read(bs)) != -1) {
			total+=len;
			if(total > maxSize){
				log.info("超过限制，total:{}",total);
				// The megabyte figure uses integer division: a maxSize of 5,242,880 logs 5, and
				// anything under 1,048,576 logs 0.
				log.info("输入流大于" + maxSize/1048576 + "mb字节长度");
				return true;
			}
		}
		log.info("正常大小，total:{}",total);
		return false;
	}
	/**
	 * 获取图片服务器的流信息
	 * @param imageFullUrl
	 * @return
	 */
	public static InputStream imageFileUrl2Io(String imageFullUrl) {
		log.info(String.format("OCR-模板图片地址: %s,转base64方式：图片服务器", imageFullUrl));
		FileService imageFileService = FileServiceFactory.getImageFileService();
		// Unlike fileUrl2Io this reads from the image file service, so the path must have been
		// stored there, as setUploadFile does.
		return imageFileService.getInputStream(imageFullUrl);
	}
	
	/**
	 * 获取附件服务器的流信息
	 * @param fileUrl
	 * @return
	 */
	public static InputStream fileUrl2Io(String fileUrl) {
		log.info("附件服务器获取流：url:" + fileUrl);
		FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
		return attachmentFileService.getInputStream(fileUrl);
	}
	
	
	/**
	 * 图片流转成base64 方法
	 * @param in
	 * @return
	 */
	public static String imageIoToBase64(InputStream in) throws IOException {
		//new一个outputStream对象 用于流操作
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		//读取inputStream的byte直到最后一次为-1 默认是从头的offset开始读（0～size）
		byte[] bs = new byte[1024];
		int len;
		while((len = in.read(bs)) != -1) {
			ba.write(bs, 0, len);
		}
		//使用java8对base64的引用来编码
		Base64.Encoder encoder = Base64.getEncoder();
		byte[] imgByte = encoder.encode(ba.toByteArray());
		// 返回Base64编码过的字节数组字符串
		String encode = "data:image/png;base64," + new String(imgByte, "UTF-8");
		in.close();

		return encode;
	}
	/**
	 * 图片base64上传到图片服务器,返回地址
	 * @param view
	 * @param imageBase64
	 * @return
	 * @throws IOException
	 */
	public static String base64ToImage(IFormView view, String imageBase64) throws IOException {
		String entityId = view.getEntityId();
		// Only the PNG data-URL prefix is removed; any other prefix stays in and makes the Base64
		// decoder reject the input.
		imageBase64 = imageBase64.replaceAll("data:image/png;base64,", "");
		ByteArrayInputStream in = getByteArrayInputStreamByBase64(imageBase64);
		// The decoded bytes are stored under the view's entity id via setUploadFile, which always
		// names the file with a .jpg suffix.
		return setUploadFile(entityId, in);
	}
	/**
	 * 对象转为附件地址
	 * @param source 对象
	 * @param entityId 业务实体
	 * @param fileType 后缀名
	 * @return 附件地址url
	 * @throws IOException
	 */
	public static String jsonToFile(Object source, String entityId,String fileType) throws IOException {
		RequestContext rc = RequestContext.get();
		String tenantId = rc.getTenantId();
		String accountId = rc.getAccountId();
		// fastjson serializes the object; the file name is 32 hex characters from a random UUID
		// plus '.' and fileType, stored on the attachment service under the tenant/account/entity
		// path built by FileNameUtils.
		String json = JSON.toJSONString(source);
		byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < jsonBytes.length; i++) {
			if (jsonBytes[i] < 0) {// 调整异常数据
				jsonBytes[i] += 256;
			}
		}
		try (ByteArrayInputStream inputStream = new ByteArrayInputStream(jsonBytes)) {
			String fileName = UUID.randomUUID().toString().replace("-", "") + '.'+fileType;
			String path = FileNameUtils.getBillImageFileName(tenantId, accountId, entityId, fileName);
			FileService fileService = FileServiceFactory.getAttachmentFileService();
			FileItem item = new FileItem(fileName, path, inputStream);
			String uploadPath = fileService.upload(item);
			return uploadPath;
		}
	}
	/**
	 * 把base64字符串转换成字节输入流
	 * @param imageBase64
	 * @return
	 */
	public static ByteArrayInputStream getByteArrayInputStreamByBase64(String imageBase64) {
		//使用java8对base64的引用来解码 返回 byte数组
		Base64.Decoder decoder = Base64.getDecoder();
		// The basic decoder accepts only the standard alphabet with padding, so a data-URL prefix,
		// line breaks or URL-safe characters make it throw IllegalArgumentException.
		byte[] b = decoder.decode(imageBase64.getBytes(StandardCharsets.UTF_8));
		// 调整异常数据
		for (int i = 0; i < b.length; i++) {
			if (b[i] < 0) {
				b[i] += 256;
			}
		}
		ByteArrayInputStream in = new ByteArrayInputStream(b);
		return in;
	}
	
	/**
	 * 文件上传到图片服务器
	 * @param entityId 实体id
	 * @param in 图片流
	 * @return 返回文件路径地址
	 */
	public static String setUploadFile(String entityId, InputStream in) {
		RequestContext rc = RequestContext.get();
		String tenantId = rc.getTenantId();
		String accountId = rc.getAccountId();
		String fileName = UUID.randomUUID().toString().replace("-", "") + ".jpg"; // 文件服务器上这个文件的名字，使用uuid即可
		String path = FileNameUtils.getBillImageFileName(tenantId, accountId, entityId, fileName);
		// Stored on the image service, so the returned path is read back through imageFileUrl2Io
		// or imageToBase64, not the attachment helpers.
		FileService imageFileService = FileServiceFactory.getImageFileService();
		FileItem item = new FileItem(fileName, path, in);
		String uploadPath = imageFileService.upload(item);
		return uploadPath;
	}

	/**
	 * 通过图片地址获取图片名
	 * @param url
	 * @return
	 */
	public static String getFileName(String url) {
		String suffixes = "jpeg|jpg|png";
		String fileName = "";
		// Matches word characters followed by '.' and jpeg, jpg or png, keeping the last match:
		// "img/a1.png?v=b2.jpg" gives "b2.jpg", "x-y.png" gives "y.png" since \w excludes '-', and
		// a URL with no match gives "".
		Pattern pat = Pattern.compile("[\\w]+[\\.](" + suffixes + ")");
		Matcher mc = pat.matcher(url);
		while (mc.find()) {
			fileName = mc.group();
		}
		return fileName;
	} 
	
	  /**
		 * 设置识别实例配置
		 * @param view
		 * @param model
		 */
		public static void setCustDistData(IFormView view, IDataModel model) throws IOException {
			// Reads the stored unbound template for the form's number, so the reference image and
			// saved tags come from the database rather than unsaved form values; if no template
			// matches, the get below fails on null.
			DynamicObject currenObjTemp = getCurrenObjTemplate(model);
			String imgeReferenceUrl = (String)currenObjTemp.get("referenceimg");
			if(StringUtils.isNotEmpty(imgeReferenceUrl)) {
				String disStr = (String)currenObjTemp.get("temptageinfo");
				Map<String,Object> saveMap =  new HashMap<>(3);
				String fileName = getFileName(imgeReferenceUrl);
				String imgBase64 = imageToBase64(imgeReferenceUrl);
				if(StringUtils.isNotEmpty(disStr)) {
					// The saved tag JSON replaces the empty map, and its "distinguishPos" entry is
					// dropped before the fresh image is attached.
					saveMap = JSON.parseObject(disStr);
					saveMap.remove("distinguishPos");
				}
				saveMap.put("image", new OcrImage(imgBase64, fileName));
				setCustomcontrolData(view, "customdistinguish", "dataFromSql", saveMap);
			}else {
				// With no reference image, the control is initialized from the form model's images
				// instead.
				setCustomInitReferenData("customdistinguish","init",view,model);
			}
		}
		/**
		 * 设置引导配置数据
		 * @param view
		 * @param model
		 * @throws IOException
		 */
		public static void setCustRenfData(IFormView view, IDataModel model) throws IOException {
			// Unlike setCustDistData, this reads the reference image and saved reference info from
			// the form model, so unsaved edits are shown.
			String imgeReferenceUrl = (String)model.getValue("referenceimg");
			if(StringUtils.isNotEmpty(imgeReferenceUrl)) {
				String fileName = getFileName(imgeReferenceUrl);
				String imgBase64 = imageToBase64(imgeReferenceUrl);
				String temprenfenceinfo = (String)model.getValue("temprenfenceinfo");
				Map<String,Object> saveMap =  new HashMap<>(3);
				if(StringUtils.isNotEmpty(temprenfenceinfo)) {
					saveMap = JSON.parseObject(temprenfenceinfo);
					// "anchor" is removed from the saved reference data; when nothing is saved,
					// referenceData is sent as an empty string.
					saveMap.remove("anchor");
				}else {
					saveMap.put("referenceData", "");
				}
				saveMap.put("image",  new OcrImage(imgBase64, fileName));
				setCustomcontrolData(view, "customrenfence", "dataFromSql", saveMap);
			}else {
				setCustomInitReferenData("customrenfence","init",view,model);
			}
		}
		
		public static void setRenfDistData(IFormView view, IDataModel model) throws IOException {
			DynamicObject currenObjTemp = getCurrenObjTemplate(model);
			String imgeReferenceUrl = (String)currenObjTemp.get("referenceimg");
			if(StringUtils.isNotEmpty(imgeReferenceUrl)) {
				String disStr = (String)currenObjTemp.get("temptageinfo");
				String temprenfenceinfo = (String)currenObjTemp.get("temprenfenceinfo");
				// Builds the complete-step payload: saved tag JSON without "distinguishPos", the
				// referenceData entry of the saved reference JSON, the reference image, and name,
				// number and description from the model plus the current user name.
				Map<String,Object> saveMap =  new HashMap<>(10);
				String fileName = getFileName(imgeReferenceUrl);
				String imgBase64 = imageToBase64(imgeReferenceUrl);
				
				if(!StringUtils.isBlank(disStr)) {
					saveMap = JSON.parseObject(disStr);
					saveMap.remove("distinguishPos");
				}
				
				// Placeholder, replaced only when reference info is saved; if that JSON lacks
				// "referenceData", null is stored.
				saveMap.put("referenceData", new Object());
				if(StringUtils.isNotEmpty(temprenfenceinfo)) {
					Map renMap = JSON.parseObject(temprenfenceinfo);
					saveMap.put("referenceData", renMap.get("referenceData"));
				}
				
				saveMap.put("image",  new OcrImage(imgBase64, fileName));
				saveMap.put("tempName", model.getValue("name"));
				saveMap.put("tempCode", model.getValue("number"));
				saveMap.put("tempReason", model.getValue("description"));
				saveMap.put("createName", RequestContext.get().getUserName());
				setCustomcontrolData(view, "customcomlete", "dataFromSql", saveMap);
			}else {
				// With no reference image the control still receives a payload, with null under
				// dataFromSql.
				setCustomcontrolData(view, "customcomlete", "dataFromSql", null);
			}
		}
		
		public static void setCustomInitReferenData(String comsumer,String key,IFormView view ,IDataModel model) throws IOException {
			// The reference image, when set, takes precedence over the original template image.
			String url = (String)model.getValue("templateimg");
			String imgeReferenceUrl = (String)model.getValue("referenceimg");
			if(StringUtils.isNotEmpty(imgeReferenceUrl)) {
				url = imgeReferenceUrl;
			}
			String fileName = getFileName(url);
			String imgBase64 = imageToBase64(url);
			// The value object wraps only the encoded image and its file name.
			OcrTempReferenVO initVO = new OcrTempReferenVO(new OcrImage(imgBase64, fileName));
			setCustomcontrolData(view, comsumer, key, initVO);
		}
	/**
	 * 根据模板编码
	 * @param number
	 * @return
	 */
	public static DynamicObject getOprationObjByTempalteNumber(String number) {
		// Only unbound templates (bindingdata equal to OCR_BINDINGDATA_N) match, read through the
		// business-data cache.
		QFilter filter = new QFilter("number", "=", number);
		filter.and("bindingdata", "=", OcrConstant.OCR_BINDINGDATA_N);
		QFilter[] filters = new QFilter[] {filter};
		DynamicObject template =  BusinessDataServiceHelper.loadSingleFromCache("cvp_template", filters);
		return template;
	}
	/**
	 * 根据模板编码
	 * @param number
	 * @return
	 */
	public static DynamicObject getObjByTempalteNumber(String number) {
		QFilter filter = new QFilter("number", "=", number);
		QFilter bindFilter = new QFilter("bindingdata", "=", OcrConstant.OCR_BINDINGDATA_N);
		QFilter qFilter = new QFilter("isvalid", "=", OcrConstant.OCR_ISVALID_ONE);
		QFilter qFilter1 = new QFilter("isvalid", "=", OcrConstant.OCR_ISVALID_TWO);
		// The combined filter is number equal AND (unbound OR isvalid equal to either constant),
		// so a bound template with a matching isvalid value can also be returned.
		QFilter orQFilter = bindFilter.or(qFilter).or(qFilter1);
		QFilter[] filters = new QFilter[] {filter.and(orQFilter)};
		DynamicObject template =  BusinessDataServiceHelper.loadSingleFromCache("cvp_template", filters);
		return template;
	}
	

	/**
	 * 方案编码的计划是否存在
	 * @param number
	 * @return
	 */
	public static boolean objByPlanNumberExit(String number) {
		QFilter filter = new QFilter("number", "=", number);
		QFilter[] filters = new QFilter[] {filter};
		// An existence check only; no plan row is loaded.
		return QueryServiceHelper.exists("cvp_plan", filters);
	}
	
		/**
	 * 根据方案编码查询方案
	 * @param number
	 * @return
	 */
	public static DynamicObject getObjByPlanNumber(String number) {
		QFilter filter = new QFilter("number", "=", number);
		QFilter[] filters = new QFilter[] {filter};
		String selectFields = "id,number,description,useclassifier,templateconfig,createdate,modifydate,templatenumber";
		// Returns a query result holding just these columns, not an entity loaded through the
		// cache.
		DynamicObject plan = QueryServiceHelper.queryOne("cvp_plan", selectFields,  filters);
		return plan;
	}
	
	public static DynamicObject getObjByPlanBusinessObject(String businessObject) {
		QFilter filter = new QFilter("businessobject", "=", businessObject);
		QFilter[] filters = new QFilter[] {filter};
		// Like getObjByPlanNumber but matched on business object and without useclassifier; if
		// several plans share one business object, queryOne returns only one of them.
		String selectFields = "id,number,description,templateconfig,createdate,modifydate,templatenumber";
		DynamicObject plan = QueryServiceHelper.queryOne("cvp_plan", selectFields,  filters);
		return plan;
	}
	
	
	/**
	 * 获取可编辑状态的数据
	 * @param number
	 * @return
	 */
	public static DynamicObject getTemplateEditByNumber(String number) {
		QFilter filterNumber = new QFilter("number", "=", number);
		filterNumber.and("bindingdata", "=", OcrConstant.OCR_BINDINGDATA_N);
		QFilter[] filters = new QFilter[] {filterNumber};
		DynamicObject template =  BusinessDataServiceHelper.loadSingleFromCache("cvp_template", filters);
		// The loaded template is given a newly generated primary key, so the returned object no
		// longer carries the stored template's id; a matching template must exist or set fails on
		// null.
		long pkId = DB.genLongId("cvp_template");
		template.set("id", pkId);
		return template;
	}

	/**
	 * 获取模板对象
	 * @param entityNumber
	 * @param number
	 * @return
	 */
	public static DynamicObject getObjCacheByNumber(String entityNumber,String number) {
		QFilter filter = new QFilter("number", "=", number);
		filter.and("bindingdata", "=", OcrConstant.OCR_BINDINGDATA_N);
		QFilter[] filters = new QFilter[] {filter};
		// Generic form of the unbound lookup for any entity with number and bindingdata fields.
		return BusinessDataServiceHelper.loadSingleFromCache(entityNumber, filters);
	}

	/**
	 * 获取已绑定模板对象
	 * @param entityNumber
	 * @param number
	 * @return
	 */
	public static DynamicObject getBindingObjCacheByNumber(String entityNumber,String number) {
		QFilter filter = new QFilter("number", "=", number);
		filter.and("bindingdata", "=", OcrConstant.OCR_BINDINGDATA_Y);
		QFilter[] filters = new QFilter[] {filter};
		// Counterpart that matches bound rows (OCR_BINDINGDATA_Y) only.
		return BusinessDataServiceHelper.loadSingleFromCache(entityNumber, filters);
	}

	/**
	 * 获取数据中心的方案数据
	 * @param planNumber
	 * @return
	 */
	public static DynamicObject[] getPlanConfigObjByNumbers(String planNumber) {
		String selectFields = "id,plannumber,templatenumber,templateconfig";
		// All plan-config rows whose plannumber equals the given number, as an array that is empty
		// when none match.
		return getObjByNumbers("cvp_plan_config", "plannumber", selectFields, planNumber);
	}

	/**
	 * 根据code key获取对应的obj数组
	 * @param entityNumber
	 * @param key
	 * @param selectFields
	 * @param planNumber
	 * @return
	 */
	public static DynamicObject[] getObjByNumbers(String entityNumber,String key,String selectFields,String planNumber) {
		QFilter filter = new QFilter(key, "=",planNumber);
		QFilter[] filters = new QFilter[] {filter};
		DynamicObjectCollection query = QueryServiceHelper.query(entityNumber, selectFields,  filters);
		return query.toArray(new DynamicObject[0]);
	}

	/**
	 * 获取数据中心的对象列表
	 * @param planNumber
	 * @return
	 */
	public static DynamicObjectCollection getPlanConfigObjList(Object planNumber) {
		String selectFields = "id,plannumber,templatenumber,templateconfig";
		// Same rows as getPlanConfigObjByNumbers, returned as the query collection, with the plan
		// number typed as Object.
		return getObjListByNumbers("cvp_plan_config", "plannumber", selectFields, planNumber);
	}

	/**
	 * 根据code key获取对应的objlist
	 * @param entityNumber
	 * @param key
	 * @param selectFields
	 * @param planNumber
	 * @return
	 */
	public static  DynamicObjectCollection getObjListByNumbers(String  entityNumber ,String key,String selectFields ,Object planNumber){
		QFilter filter = new QFilter(key, "=", planNumber);
		QFilter[] filters = new QFilter[] {filter};
		return QueryServiceHelper.query(entityNumber, selectFields,  filters);
	}
	


	/**
	 * 返回当前数据模型对应的模板对象
	 * @param model
	 * @return
	 */
	public static DynamicObject getCurrenObjTemplate(IDataModel model){
		String ftempnumber = (String)model.getValue("number");
		// Uses the form's number field, so it returns the stored unbound template with that
		// number, not the form's in-memory data.
		return OcrControlUtils.getOprationObjByTempalteNumber(ftempnumber);
	}

	/**
	 * 返回当前数据模型对应的模板对象
	 * @param model
	 * @return
	 */
	public static DynamicObject getCurrenObjTemplateByKey(IDataModel model){
		Object pkValue = model.getDataEntity().getPkValue();
		// Loads by the form entity's primary key, with no binding filter, instead of by number.
		return BusinessDataServiceHelper.loadSingleFromCache(pkValue,"cvp_template");
	}

	/**
	 * 根据code key获取对应的data
	 * @param qcp
	 * @param key
	 * @param v
	 * @return
	 */
	public static List<DynamicObject> getPlanConfigObjByKey(String qcp,String key,Object v){
		String selectFields = "id,plannumber,templatenumber,templateconfig";
		// qcp is the comparison operator handed to QFilter, for example "=" with one value;
		// Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
		DynamicObject[] configs = OcrControlUtils.getObjByNumbers(qcp, "cvp_plan_config", key, selectFields, v);
		return Arrays.asList(configs);
	}

	/**
	 * 根据模板编码获取结果集
	 * @param qcp
	 * @param key
	 * @param v
	 * @return
	 */
	public static List<DynamicObject> getPlanConfigObjByTemplateKey(String qcp,String key,Object[] v){
		String selectFields = "id,plannumber,templatenumber,templateconfig";
		// Takes an array of values, for use with an operator such as "in" that matches several
		// template numbers in one query.
		DynamicObject[] configs = OcrControlUtils.getObjByNumbers(qcp, "cvp_plan_config", key, selectFields, v);
		return Arrays.asList(configs);
	}

	/**
	 * 根据code key获取对应的obj数组
	 * @param qcp
	 * @param entityNumber
	 * @param key
	 * @param selectFields
	 * @param v
	 * @return
	 */
	public static DynamicObject[] getObjByNumbers(String qcp ,String entityNumber,String key,String selectFields ,Object v) {
		// Unlike the four-argument overload, the caller picks the operator, and the field and
		// operator order in QFilter is key, qcp, value.
		QFilter filter = new QFilter(key, qcp,v);
		QFilter[] filters = new QFilter[] {filter};
		DynamicObjectCollection query = QueryServiceHelper.query(entityNumber, selectFields,  filters);
		return query.toArray(new DynamicObject[0]);
	}

	/**
	 * 以当前时间戳生成编码
	 * @param per
	 * @return
	 */
	public static String geNumberCode(String per){
		// Appends epoch milliseconds to the prefix: prefix "T" at 42 ms gives "T42". Two calls in
		// the same millisecond return the same code.
		long number = new Date().getTime();
		return per + number;
	}

	/**
	 * 校验式情况
	 * @return
	 */
	public static boolean checkWebStatus(IFormView view,String eventName,String args) {
		// Only the "resultData" event is handled, and it is then always reported as handled; a
		// code matching neither constant shows no notification.
		if("resultData".equals(eventName)) {
			//args 对象字符串
			JSONObject resultMap = JSON.parseObject(args);
			// The cast needs "code" to be a JSON string; a numeric code would make the cast throw.
			String code = (String)resultMap.get("code");
			String message = resultMap.getString("message");
			if(OcrConstant.OCR_RESULT_OK.equals(code)) {
				view.showSuccessNotification(message);
			}else if(OcrConstant.OCR_RESULT_ERROR.equals(code)){
				view.showTipNotification(message);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * 
	 * @Description unicode编码解码
	 * @param string
	 * @return java.lang.String
	 *
	 */
	public static String unicodeDecode(String string) {
	       StringBuilder ss = new StringBuilder();
	       ss.append("(\\\\u(\\p{XDigit}");
	       ss.append("{4}))");
	       Pattern pattern = Pattern.compile(ss.toString());
	       Matcher matcher = pattern.matcher(string);
	       while (matcher.find()) {
	            char ch = (char) Integer.parseInt(matcher.group(2), 16);
	            // The matcher scans the original text while replacements go into string, and
	            // replace swaps every occurrence of that escape at once, so a repeated escape is
	            // fully handled by its first match.
	            string = string.replace(matcher.group(1), ch + "");
	        }
	        return string;
	    }
	
	/**
	 * 
	 * @Description 保存接口调用相关情况
	 * @param invokeType 执行结果
	 * @param repCode 错误码
	 * @param templateID 模板ID
	 * @param templateName 模板名字
	 * @param callTime 调用时间
	 * @param rc requestContext
	 * @param businessObject 业务对象
	 * @param resultInfo 识别结果
	 * @return void
	 *
	 */
	public static void saveApiInfo(String invokeType,int repCode,Object templateID,String templateName,long callTime,RequestContext rc,String businessObject,Object resultInfo) {
        DynamicObject apiInfo =  ORM.create().newDynamicObject("cvp_api_invoke_info");
        // businessObject must name a known entity, because its display name in the current locale
        // is looked up before the record is filled.
        String businessName = MetadataServiceHelper.getDataEntityType(businessObject).getDisplayName().getLocaleValue();
        // createdate is the save time, while calltime is stored exactly as passed in.
        apiInfo.set("createdate",new Date());
        apiInfo.set("calltime",callTime);
        apiInfo.set("errorcode",repCode);
        apiInfo.set("traceid",rc.getTraceId());
        apiInfo.set("templateid",templateID);
        apiInfo.set("templatename",templateName);
        apiInfo.set("callobjectid",businessObject);
        apiInfo.set("callobjectname",businessName);
        apiInfo.set("userid",String.valueOf(rc.getCurrUserId()));
        apiInfo.set("username",rc.getUserName());
        apiInfo.set("status",invokeType);
        
        // Saved at once as a single row, so each call adds one log record.
        SaveServiceHelper.save(new DynamicObject[] { apiInfo });
    }
}
