/*
 * Runs a classification test on files uploaded from a page. Each file is first moved from
 * attachment storage to temporary storage, then classified by the base class run, and each
 * successful match is recognized against its template. Successes, recognition errors and
 * classification failures are all gathered as ClsRecoginzeData and returned with the converted
 * file list for display.
 */
package kd.ai.cvp.core.op;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.ai.cvp.common.ClsCommon;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.OcrConstant;
import kd.ai.cvp.core.ocr.rec.RecDispatcherService;
import kd.ai.cvp.entity.classifier.ClsAlgoResultData;
import kd.ai.cvp.entity.classifier.ClsFileInfo;
import kd.ai.cvp.entity.classifier.ClsProcessResult;
import kd.ai.cvp.entity.classifier.ClsRecoginzeData;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.entity.classifier.ClsTaskDataVO;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.entity.template.DistinguishPos;
import kd.ai.cvp.entity.template.Table;
import kd.ai.cvp.entity.template.TemplateDistInfo;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * 组合识别测试服务类
 *
 */
public class ClassifierOperateTest extends ClassifierOperateProxy {

	// 日志输出
	private static Log LOGGER = LogFactory.getLog(ClassifierOperateTest.class);
	private final static String systemType = "ai-cvp-plugin";

	public final static ClassifierOperateTest instance = new ClassifierOperateTest();// 组合识别测试对象实例


	/**
	 * 组合识别测试服务调用
	 */
	public ClsTaskDataVO operate(List<ClsTargetFile> files, long classifierId) {
		if(Objects.isNull(files)) {
			throw new KDBizException(String.format("%s，分类目标文件为空,请检查附件服务是否正常",this.getOperateName()));
		}

		// 记录处理时间
		StopWatch watch = new StopWatch();
		// The watch covers only the file transfer loop, not classification, and the log reports
		// the time in whole seconds.
		watch.start();

		// Each file is switched to temporary storage before run is called. Its attachment is
		// deleted right after copying, so if a later file has a blank URL and throws, the earlier
		// files have already been moved.
		for (ClsTargetFile file : files) {
			file.setStorageType(StorageTypeEnum.TMP); // 测试服务,生成的文件为临时文件
			String path = file.getUrl();
			if(StringUtils.isNotBlank(path)){
				// 将附件文件转存为临时文件
				String tempPath = CvpFileServiceUtils.attFile2Temp(path);
				// 删除原始已上传的分类目标文件在附件库中的信息
				FileServiceFactory.getAttachmentFileService().delete(path);
				// 临时文件存储
				file.setUrl(tempPath);
			}else{
				throw new KDBizException(String.format("%s，分类目标文件为空,请检查附件服务是否正常",this.getOperateName()));
			}
		}
		watch.stop();
		// 记录日志
		LOGGER.info(String.format("组合识别-测试，开始>>>> 分类器ID:%s ,文件信息:%s,文件转换耗时：%s秒", classifierId, files.toString(),
								  watch.getTime(TimeUnit.SECONDS)));
		//拆分&组合识别处理
		ClsProcessResult cla=this.run(files, classifierId);
		//分类识别转换后的分类器文件列表值
		List<ClsFileInfo> claFileInfos = cla.getClsFileInfos();
		//分类成功的结果
		List<ClsAlgoResultData.ClassifierInfo> clsSuccess = cla.getClsResult().getClsSuccess();
		//分类识别结果集合
		List<ClsRecoginzeData> claRecoginzeDatas =new ArrayList<ClsRecoginzeData>(clsSuccess.size());
		clsSuccess.forEach(classifierInfo->{
			   String imagesId = classifierInfo.getFileId();// 转换后的分类目标文件ID
		       // Finds the converted page with the same image ID. If there is no match, get()
		       // throws NoSuchElementException.
		       String imagePath = claFileInfos.stream().filter(f-> imagesId.equals(f.getImageId())).findAny().get().getImagePath();
		       String ocrId = classifierInfo.getOcrId();// OCRID
		       String templateNum = classifierInfo.getTemplateNum();// 模版编码
		       // 获取模版名称
		       DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template",templateNum);
		       String templateName = template.getString("name");
		       //调用识别服务
		       OcrAlgoDistingshInfo respData = RecDispatcherService.dispatcherByBill(this.getStorageType(),templateNum, ocrId, imagePath);
		       //识别结果根据算法返回的结果封装
		       ClsRecoginzeData claRecoginzeData;
		       // Recognition goes through the bill dispatcher with this class's TMP storage type.
		       // On OCR_ALGO_OK, the template's temptageinfo JSON is parsed to get the tables of
		       // its recognition positions, which are returned with the OCR result. Otherwise an
		       // ERROR entry keeps the algorithm's description as its message.
		       if(OcrConstant.OCR_ALGO_OK == respData.getErrorCode()){
		    	   // 从cvp_template模版找到对应的tempTageInfo封装成jsonStr,并转换为TemplateDistInfo对象
		    	   String infoStr=template.getString("temptageinfo");
		    	   TemplateDistInfo templateDistInfo = JSON.parseObject(infoStr,TemplateDistInfo.class);
		    	   //获取识别位置对象
		    	   DistinguishPos distPos=templateDistInfo.getDistinguishPos();
		    	   //获取根据页面生成的识别位置中的表格
		    	   List<Table> tables=distPos.getTable();
		    	   claRecoginzeData = ClsRecoginzeData.SUCCESS(imagesId,classifierInfo.gettId(),templateNum,templateName,tables,respData.getData().getOcrResult(),respData.getDescription());
		       }else{
		    	   String message = respData.getDescription();
		    	   claRecoginzeData=ClsRecoginzeData.ERROR(imagesId,classifierInfo.gettId(),templateNum,templateName,message);
		       }
		       // 分类测试识别结果汇集
		       claRecoginzeDatas.add(claRecoginzeData);
		});
		//分类识别未成功部分结果
		List<ClsRecoginzeData> failureData = cla.getClsResult().getClsFailure().stream().map(f -> ClsRecoginzeData.NO_REC(f.getFileId(), f.getDescription())).collect(Collectors.toList());
		// Classification failures are appended after all recognition results, each as NO_REC with
		// its file ID and description.
		claRecoginzeDatas.addAll(failureData);
		// 分类结果返回给前端展示
		return new ClsTaskDataVO(claFileInfos,claRecoginzeDatas);
	}


	@Override
	protected int covertPageMaxSize() {
		// The cap on converted pages for a test run comes from ClsCommon.
		return ClsCommon.ViewParam.covert_test_page_max;
	}
	@Override
	protected StorageTypeEnum getStorageType() {
		return StorageTypeEnum.TMP;
	}

	@Override
	protected String getOperateName() {
		return ResManager.loadKDString("【组合识别-测试服务】", "ClassifierOperateTest_0", systemType, new Object[0]);
	}

}
