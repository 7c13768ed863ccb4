/*
 * Imports OCR template rows from an exported Excel file into the cvp_template entity. Before the
 * platform reads each file, the pictures in its first sheet are uploaded and each data row's
 * template-image and reference-image cells are overwritten with the returned urls, so the sheet
 * handler sees plain text. At save time the rows are validated (required fields, base64-decoded
 * structures, image existence, duplicate numbers). Each surviving row is then stored as a pair of
 * linked records, and the images of failed rows are deleted if this plugin instance uploaded them.
 * The uploadedPicUrls set is the state shared by the upload step and that cleanup.
 */
package kd.ai.cvp.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.ai.cvp.common.OcrConstant;
import kd.ai.cvp.entity.ImportExportVO;
import kd.ai.cvp.entity.renfence.RenfenceInfoVO;
import kd.ai.cvp.entity.template.TemplateDistInfoVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.BatchImportSheetHandler;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTMarker;

/**
 * Hooks into the platform's batch import: resolveExcel, save and setContext are the overridden
 * entry points, and the other methods are helpers called from them.
 */
public class OcrTemplateImportHandlerPlugin extends BatchImportPlugin {
    private static final Log logger = LogFactory.getLog(OcrTemplateImportHandlerPlugin.class);
    /** 批量查询数量 */
    private int batchQueryNum = 10;
    /** 强制批量处理开关 */
    private boolean isForceBatch = true;
    /** 引入类型默认为常规引入 */
    private static final String IMPORTTYPE = "new";
    /** excel行数关键字 */
    private static final String ROWNUM = "ROWNUM";
    /** 模板名称 */
    private static final String NAME = "name";
    /** 模板编码 */
    private static final String NUMBER = "number";
    /** 描述 */
    private static final String DESCRIPTION = "description";
    /** 状态 */
    private static final String STATUS = "status";
    /** 创建人id */
    private static final String CREATORID = "creatorid";
    /** 创建时间 */
    private static final String CREATEDATE = "createdate";
    /** 最后修改人id */
    private static final String MODIFIERID = "modifierid";
    /** 最后修改时间 */
    private static final String MODIFYDATE = "modifydate";
    /** 是否启用 */
    private static final String ISVALID = "isvalid";
    /** 是否绑定 */
    private static final String BINDINGDATA = "bindingdata";
    /** 绑定id */
    private static final String BINDINGID = "bindingid";
    /** 模板标注信息 */
    private static final String TEMPTAGEINFO = "temptageinfo";
    /** 模板表头标注信息 */
    private static final String TEMPTABLEHEAD = "temptablehead";
    /** 模板参照字段信息 */
    private static final String TEMPRENFENCEINFO = "temprenfenceinfo";
    /** 模板原图 */
    private static final String TEMPLATEIMG = "templateimg";
    /** 旋转后模板图片 */
    private static final String REFERENCEIMG = "referenceimg";
    /** 隐藏的控件 */
    private static final String[] unvisible = {"radiofield1", "radiofield2", "btndownload", "flexpanelap9"};
    
    /**
     * One heartbeat instance is passed to every BatchImportSheetHandler created in
     * resolveExcelForPic.
     */
    private HeartBeat heartbeat = new HeartBeat();

    /** 本次引入上传的图片url */
    private final Set<String> uploadedPicUrls = Collections.synchronizedSet(new HashSet<>());
    
    /**
     * Set in setContext from the import context's bill form id and used by doSave as the entity
     * name for DBServiceHelper.genLongIds.
     */
    protected String entityName;

    /**
     * Returns the IMPORTTYPE constant "new" as the import type offered by default.
     */
    @Override
    public String getDefaultImportType() {
        return IMPORTTYPE;
    }

    /**
     * With this override and getBatchImportSize, the base class gets forced batching with a batch
     * size of batchQueryNum (10).
     */
    @Override
    protected boolean isForceBatch() {
        return this.isForceBatch;
    }

    @Override
    protected int getBatchImportSize() {
        return batchQueryNum;
    }

    /**
     * Resolves the uploaded files through the picture-rewriting path instead of reading the Excel
     * directly.
     */
    @Override
    protected void resolveExcel() {
        resolveExcelForPic();
    }

    /**
     * Processes every uploaded file url in turn. A failure in one file is logged against that url
     * and does not stop the loop.
     */
    private void resolveExcelForPic() {
        FileService service = FileServiceFactory.getAttachmentFileService();
        Iterator<String> urls = ctx.getAllUrls().iterator();
        ExcelReader reader = new ExcelReader();
        while (urls.hasNext()) {
            String url = urls.next();
            InputStream newInputStream = null;
            // The try-with-resources closes the original attachment stream. The rewritten stream
            // is declared outside the try, so the finally block closes it.
            try (InputStream in = service.getInputStream(url)) {
                newInputStream = this.replacePicToUrl(in);
                Map<String, Object> option = this.ctx.getOption();
                // The import entity type may be a query type. The sheet handler is given its
                // underlying main entity type.
                MainEntityType mainEntityType = this.buildMainEntityType(null);
                if (mainEntityType instanceof QueryEntityType) {
                    mainEntityType = ((QueryEntityType) mainEntityType).getMainEntityType();
                }
                // The handler reads the rewritten workbook, in which the image cells already hold
                // url strings instead of pictures.
                reader.read(newInputStream,
                        new BatchImportSheetHandler(this.ctx, mainEntityType, url, option, heartbeat));
            } catch (Exception e) {
                String importErrMsg = e.getMessage();
                // Any exception whose message is empty, such as a NullPointerException, is
                // reported with a generic parsing-error text.
                if (StringUtils.isEmpty(importErrMsg)) {
                    importErrMsg = "excel数据解析异常，请联系管理员查看日志。";
                }
                logger.error("自定义模板引入失败，异常为：", e);
                ctx.getLogger(url).log(0, importErrMsg);
                // Registers an empty bill and marks the url resolved, so that this file ends with
                // no rows instead of leaving its resolution unfinished.
                ctx.addBillData(url, new ImportBillData(new JSONObject(), 0, 0));
                ctx.setResolveComplete(url);
            } finally {
                StreamHandleUtils.closeResource(newInputStream);
            }
        }
    }

    /**
     * Loads the workbook, rewrites the first sheet's picture cells when data rows exist, and
     * re-serializes the whole workbook into a new in-memory stream.
     */
    private InputStream replacePicToUrl(InputStream in) throws IOException {
        ByteArrayOutputStream outputStream = null;
        try (XSSFWorkbook xssfWorkbook = new XSSFWorkbook(in)){
            // Only the first sheet is inspected. Other sheets are written back untouched.
            XSSFSheet xssfSheet = xssfWorkbook.getSheetAt(0);
            // 获取行数
            int rownum = xssfSheet.getPhysicalNumberOfRows();
            // 不存在既是用户导入未填入数据
            if (rownum > 4) {
                // Rows 0 to 3 are headers and data starts at index 4. With four or fewer physical
                // rows the workbook is written back unchanged and no picture is uploaded.
                handlerCell(xssfSheet);
            }
            outputStream = new ByteArrayOutputStream();
            xssfWorkbook.write(outputStream);
            // The bytes are copied before the finally block closes the output stream, so the
            // returned stream does not depend on it.
            return new ByteArrayInputStream(outputStream.toByteArray());
        } finally {
            StreamHandleUtils.closeResource(outputStream);
        }
    }

    /**
     * Uploads every picture in the sheet, then locates the two image columns by the field codes in
     * row index 2. For each data row it writes the uploaded url into those cells.
     */
    private void handlerCell(XSSFSheet xssfSheet) {
        //获取所有图片
        Map<String, PictureData> picData = getAllPics(xssfSheet);
        // A sheet with data rows but no pictures aborts the whole file, because the template image
        // is required.
        if (picData.isEmpty()) {
            logger.error("未获取到图片信息");
            throw new KDBizException("未获取到必要的图片信息，请确保需要引入的文件中包含图片信息。");
        }
        //批量处理并上传图片
        Map<String, String> locatePicUrlMap = batchUploadPics(picData);
        // The loop bound is the count of physically present rows, which is also used as the last
        // row index plus one.
        int rownum = xssfSheet.getPhysicalNumberOfRows();
        int tempCellSite = -1;
        int referCellSite = -1;
        XSSFRow fieldCodeRow = xssfSheet.getRow(2);
        if (fieldCodeRow != null) {
            tempCellSite = CommonUtil.getCellSiteByField(fieldCodeRow, TEMPLATEIMG);
            referCellSite = CommonUtil.getCellSiteByField(fieldCodeRow, REFERENCEIMG);
        }
        // Both image columns must be found in the field-code row. Otherwise the file is rejected
        // as modified.
        if (tempCellSite == -1 || referCellSite == -1) {
            throw new KDBizException("引入异常，请勿修改需要引入的excel文件。若确认后仍出现本异常请联系管理员处理。");
        }
        for (int rowIndex = 4; rowIndex < rownum; rowIndex++) {
            XSSFRow rowInfo = xssfSheet.getRow(rowIndex);
            if (rowInfo != null) {
                //设置图片
                setExcelPicUrl(rowInfo, locatePicUrlMap, rowIndex, referCellSite, false);
                // The template cell falls back to the url in the next column when it has no
                // picture of its own; see setExcelPicUrl.
                setExcelPicUrl(rowInfo, locatePicUrlMap, rowIndex, tempCellSite, true);
            }
        }
    }

    /**
     * Replaces the cell's content with the url of the picture anchored at the same zero-based row
     * and column. The cell is created if it is absent.
     */
    private void setExcelPicUrl(XSSFRow rowInfo, Map<String, String> locatePicUrlMap, int rowIndex, int colIndex,
            boolean isTemplatePic) {
        // Keys match those built in getAllPics. For example, a picture anchored at row 5, column 7
        // is found with rowIndex 5 and colIndex 7 as "5-7".
        String url = locatePicUrlMap.get(rowIndex + "-" + colIndex);
        XSSFCell picCell = rowInfo.getCell(colIndex);
        if (picCell == null) {
            picCell = rowInfo.createCell(colIndex);
        }
        // The cell is forced to string type so the url is read as text by the sheet handler.
        picCell.setCellType(CellType.STRING);
        logger.info("图片url：" + url);
        // 模板原图为空则取右侧单元格url，旋转图为空则置空
        if (StringUtils.isEmpty(url)) {
            if (isTemplatePic) {
                // With the template column at 7, a row with no template picture takes the url
                // under key "row-8", the cell directly to its right. That url may also be null,
                // and null is then written.
                url = locatePicUrlMap.get(rowIndex + "-" + (colIndex + 1));
                logger.info("旋转图与默认图一致，填充为默认图url：" + url);
            } else {
                logger.warn("模板旋转图为空，直接认为空。");
                // A missing rotated image is written as an empty string. validateBatchBills later
                // rejects the row because referenceimg is required.
                url = "";
            }
        }
        picCell.setCellValue(url);
    }

    /**
     * Uploads each picture under a fresh random id and maps its position key to the returned
     * permanent url.
     */
    private Map<String, String> batchUploadPics(Map<String, PictureData> picData) {
        Map<String, String> urlMap = new HashMap<>(picData.size());
        picData.forEach((key, pictureData) -> {
            // A UUID with its dashes removed gives a 32-character hex id per picture, so uploads
            // in one file do not share an id.
            String imageId = UUID.randomUUID().toString().replace("-", "");
            String permanentUrl = CommonUtil.getPermanentUrl(pictureData.getData(), imageId, "cvp_template");
            urlMap.put(key, permanentUrl);
            // A null url is still stored in the map, which makes the cell fall back as for a
            // missing picture, but it is not recorded for cleanup.
            if (permanentUrl != null) {
                uploadedPicUrls.add(permanentUrl);
            }
        });
        return urlMap;
    }

    /**
     * Collects the pictures from the sheet's drawing relations, keyed by the top-left anchor cell
     * as "row-col". Returns an empty map for a null sheet or a sheet without drawings.
     */
    private Map<String, PictureData> getAllPics(XSSFSheet sheet) {
        Map<String, PictureData> picMap = new HashMap<>();
        if (sheet == null) {
            return picMap;
        }
        List<POIXMLDocumentPart> relations = sheet.getRelations();
        if (!relations.isEmpty()) {
            relations.forEach(relate -> {
                //判断关系类型是否是绘图关系
                if (relate instanceof XSSFDrawing) {
                    XSSFDrawing drawing = (XSSFDrawing) relate;
                    List<XSSFShape> shapes = drawing.getShapes();
                    for (XSSFShape shape : shapes) {
                        // Every shape in the drawing is cast to a picture, so the sheet is
                        // expected to hold only pictures.
                        XSSFPicture picture = (XSSFPicture) shape;
                        //位置
                        XSSFClientAnchor anchor = picture.getPreferredSize();
                        CTMarker maker = anchor.getFrom();
                        String mapKey = maker.getRow() + "-" + maker.getCol();
                        // Two pictures anchored at the same cell share a key, and the one iterated
                        // later replaces the earlier one.
                        picMap.put(mapKey, picture.getPictureData());
                    }
                }

            });
        }
        return picMap;
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger importLogger) {
        // Works on a snapshot of all rows. validateBatchBills and then doSave remove failing rows
        // from rowdatas and record a message per template number in errorMap. A row's success is
        // decided afterwards by whether it is still in rowdatas.
        ApiResult apiResult = new ApiResult();
        //全部引入行，校验或保存失败的行会从rowdatas中移除
        List<ImportBillData> importRowdatas = new ArrayList<>(rowdatas);
        //开启批量校验
        Map<String, String> errorMap = validateBatchBills(rowdatas, importLogger);
        //无有效行结束引入
        if (!rowdatas.isEmpty()) {
            // If validation removed every row, saving is skipped, and the results below report all
            // rows as failed.
            doSave(errorMap, rowdatas, importLogger);
        }
        List<ImportExportVO> savedBillResults = new ArrayList<>(16);
        Iterator<ImportBillData> iterator = importRowdatas.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            ImportBillData importBillData = iterator.next();
            String number = importBillData.getData().getString(NUMBER);
            ImportExportVO result = new ImportExportVO();
            result.setIndex(index);
            result.setNumber(number);
            // Uses membership after validation and saving. For example, of three rows where the
            // second fails validation, index 0 and 2 are marked successful and index 1 is not.
            result.setSucess(rowdatas.contains(importBillData));
            result.setData(importBillData.getData());
            // The id is read from the row data as imported, not from the ids generated in doSave.
            result.setId(importBillData.getData().getLong("id"));
            savedBillResults.add(result);
            index++;
        }
        Set<String> uploadFailUrls = new HashSet<>();
        // Every failure path above adds an errorMap entry, so an empty map means no row failed and
        // no cleanup is needed.
        if (!errorMap.isEmpty()) {
            Iterator<ImportExportVO> saveiterator = savedBillResults.iterator();
            while (saveiterator.hasNext()) {
                ImportExportVO bill = saveiterator.next();
                Map<String, Object> data = bill.getData();
                Object number = data.get(NUMBER);
                Object templateImgUrl = data.get(TEMPLATEIMG);
                Object referenceImgUrl = data.get(REFERENCEIMG);
                // Failed rows get the message stored under their number and are dropped from the
                // returned data. Their image urls are gathered for deletion.
                if (!bill.isSucess()) {
                    bill.setMessage(errorMap.get(number == null ? null : number.toString()));
                    //记录存在问题的图片
                    if (!ObjectUtils.isEmpty(templateImgUrl)) {
                        uploadFailUrls.add(templateImgUrl.toString());
                    }
                    if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(referenceImgUrl)) {
                        uploadFailUrls.add(referenceImgUrl.toString());
                    }
                    saveiterator.remove();
                }
            }
            // The result is marked unsuccessful when any row failed, even if others were saved.
            apiResult.setSuccess(false);
            // Deletion is limited to urls uploaded by this instance; see clearPic.
            clearPic(uploadFailUrls);
        }
        List<Map<String, Object>> apiResultData = new ArrayList<>(10);
        // Only the successful rows remain at this point, each converted to a map for the API
        // result.
        savedBillResults.forEach(t -> apiResultData.add(t.toMap()));
        apiResult.setData(apiResultData);
        return apiResult;
    }

    /**
     * 清理引入失败的图片，逐个删除
     */
    private void clearPic(Set<String> urls) {
        // An empty set returns early, so the image file service is not obtained.
        if (urls.isEmpty()) {
            logger.info("无须清理图片，图片失败集为空");
            return;
        }
        FileService imageFileService = FileServiceFactory.getImageFileService();
        urls.forEach(url -> {
            // A url that this instance did not upload, such as one typed into the sheet or
            // uploaded for an earlier file, is never deleted.
            if (!uploadedPicUrls.contains(url)) {
                logger.warn("图片不是本次引入上传的图片，跳过清除，图片url:" + url);
                return;
            }
            // Checking existence first avoids calling delete on a url with no stored file.
            if (imageFileService.exists(url)) {
                logger.info("正在清除引入失败图片，图片url:" + url);
                imageFileService.delete(url);
            }
        });
    }

    /**
     * Saves each remaining row separately. A row whose save throws is logged with a
     * length-specific or generic message, recorded in errorMap under its Excel number, and removed
     * from rowdatas.
     */
    private void doSave(Map<String, String> errorMap, List<ImportBillData> rowdatas, ImportLogger importLogger) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("cvp_template");
        // Two ids are reserved per row: one for the main record and one for its linked binding
        // record. For example, three rows get six ids.
        long[] ids = DBServiceHelper.genLongIds(this.entityName, rowdatas.size() * 2);
        // Each row gets a random 13-character alphanumeric code. The template number from the
        // Excel is not used for the stored number.
        String[] numbers = genNumberArrs(rowdatas.size(), 13);
        int index = 0;
        int numberIndex = 0;
        Iterator<ImportBillData> it = rowdatas.iterator();
        while (it.hasNext()) {
            ImportBillData data = it.next();
            JSONObject templateBill = data.getData();
            String number = templateBill.getString(NUMBER);
            // The row position placed in the data under ROWNUM is what the import log reports for
            // save failures.
            int rowNum = templateBill.getInteger(ROWNUM);
            List<DynamicObject> singleTemplateObjList = new ArrayList<>();
            try {
                // Java evaluates arguments left to right, so for row n the main record gets
                // ids[2n] and its binding record ids[2n+1].
                saveForRow(type, ids[index++], ids[index++], numbers[numberIndex++], templateBill,
                        singleTemplateObjList);
            } catch (Exception e) {
                String message = e.getMessage();
                OcrTemplateImportHandlerPlugin.logger.error(message, e);
                String importLogMessage;
                // A database message about a value too long for a character column is mapped to a
                // hint about cell length. Other errors get a general message.
                if (message != null && message.contains("value too long for type character")) {
                    //字段长度
                    importLogMessage = "引入异常,请检查本行单元格中值长度是否超过单据字段可录入最大长度。";
                } else {
                    importLogMessage = "引入异常,请根据单据字段可填入最大长度检查数据是否符合要求,并尽量不要修改需要引入的数据。";
                }
                importLogger.log(rowNum, importLogMessage).fail();
                errorMap.put(number, importLogMessage);
                it.remove();
            }
        }
    }


    /**
     * Builds two records for one template and saves them in a single call. The first carries all
     * template data and points to the second through bindingid; the second is a copy marked as
     * binding data that points back to the first.
     */
    private void saveForRow(DynamicObjectType type, long id, long bindId, String number, JSONObject templateBill,
            List<DynamicObject> singleTemplateObjList) {
        // 保存主模板数据
        DynamicObject templateBindingObj = new DynamicObject(type, id);
        templateBindingObj.set(NAME, templateBill.get(NAME));
        // The stored number is the fixed prefix plus the generated code, for example
        // "OCRTEMPLATE-import-" followed by 13 random characters.
        templateBindingObj.set(NUMBER, "OCRTEMPLATE-import-" + number);
        templateBindingObj.set(DESCRIPTION, templateBill.getString(DESCRIPTION));
        templateBindingObj.set(STATUS, "A");
        templateBindingObj.set(CREATORID, RequestContext.get().getCurrUserId());
        Date date = new Date();
        templateBindingObj.set(CREATEDATE, date);
        templateBindingObj.set(MODIFIERID, RequestContext.get().getCurrUserId());
        templateBindingObj.set(MODIFYDATE, date);
        // Imported templates start as not valid and not bound.
        templateBindingObj.set(ISVALID,OcrConstant.OCR_ISVALID_ZERO);
        templateBindingObj.set(BINDINGDATA, OcrConstant.OCR_BINDINGDATA_N);
        templateBindingObj.set(TEMPTAGEINFO, templateBill.getString(TEMPTAGEINFO));
        templateBindingObj.set(TEMPRENFENCEINFO, templateBill.getString(TEMPRENFENCEINFO));
        templateBindingObj.set(TEMPLATEIMG, templateBill.getString(TEMPLATEIMG));
        templateBindingObj.set(REFERENCEIMG, templateBill.getString(REFERENCEIMG));
        // The forward link uses the pre-reserved id, so it can be set before the second record
        // exists.
        templateBindingObj.set(BINDINGID, bindId);
        singleTemplateObjList.add(templateBindingObj);
        //保存非绑定数据并维护关联
        DynamicObject templateUnbindingObj = new DynamicObject(type, bindId);
        templateUnbindingObj.set(NAME, templateBindingObj.getString(NAME));
        templateUnbindingObj.set(NUMBER, templateBindingObj.getString(NUMBER));
        templateUnbindingObj.set(DESCRIPTION, templateBindingObj.getString(DESCRIPTION));
        templateUnbindingObj.set(STATUS, templateBindingObj.getString(STATUS));
        templateUnbindingObj.set(CREATORID, RequestContext.get().getCurrUserId());
        templateUnbindingObj.set(CREATEDATE, date);
        templateUnbindingObj.set(MODIFIERID, RequestContext.get().getCurrUserId());
        templateUnbindingObj.set(MODIFYDATE, date);
        templateUnbindingObj.set(ISVALID, OcrConstant.OCR_ISVALID_ZERO);
        // The second record copies only name, number, description and status. It holds no tag
        // information or images, and it is flagged as binding data.
        templateUnbindingObj.set(BINDINGDATA, OcrConstant.OCR_BINDINGDATA_Y);
        templateUnbindingObj.set(BINDINGID, templateBindingObj.getPkValue());
        // Both records go to SaveServiceHelper.save together, so one row's pair is saved by one
        // call.
        singleTemplateObjList.add(templateUnbindingObj);
        //逐条入库
        SaveServiceHelper.save(singleTemplateObjList.toArray(new DynamicObject[] {}));
    }

    /**
     * 批量生成模板编码
     */
    private String[] genNumberArrs(int size, int len) {
        // Returns size codes of length len each. The codes are independent random draws and are
        // not checked against existing numbers.
        String[] numbers = new String[size];
        for (int i = 0; i < size; i++) {
            numbers[i] = RandomStringUtils.randomAlphanumeric(len);
        }
        return numbers;
    }

    /**
     * 批量表头校验并不符合规则数据，此处抛异常会使整个引入失败
     */
    private Map<String, String> validateBatchBills(List<ImportBillData> bills, ImportLogger log) {
        // An empty batch fails the whole import with an exception instead of returning an empty
        // error map.
        if (bills.isEmpty()) {
            throw new KDBizException("待引入数据为空，请检查数据是否正常。");
        }
        // errorMap is keyed by the Excel template number. A row with a null number is stored under
        // the null key, which HashMap allows.
        Map<String, String> errorMap = new HashMap<>();
        Iterator<ImportBillData> iterator = bills.iterator();
        // Tracks numbers already seen in this batch. The first row with a number passes this
        // check, and later rows with the same number fail.
        Set<String> numberSet = new HashSet<>();
        //引入校验
        while (iterator.hasNext()) {
            ImportBillData billdata = iterator.next();
            JSONObject data = billdata.getData();
            String number = data.getString(NUMBER);
            Object name = data.get(NAME);
            String temptageinfo = data.getString(TEMPTAGEINFO);
            String temprenfenceinfo = data.getString(TEMPRENFENCEINFO);
            String templateimg = data.getString(TEMPLATEIMG);
            String referenceimg = data.getString(REFERENCEIMG);
            // isRemove and sb collect all problems of one row, so a row may fail several checks
            // and report them as one joined message.
            boolean isRemove = false;
            StringBuilder sb = new StringBuilder();
            //excel非空校验
            boolean replaceFlag = false;
            // All required values must be non-empty before any structural check. Otherwise the row
            // gets the single missing-fields message.
            if (!StringUtils.isEmpty(number)
                    && !ObjectUtils.isEmpty(name)
                    && !StringUtils.isEmpty(temptageinfo)
                    //表头信息暂不设非空校验
                    && !StringUtils.isEmpty(temprenfenceinfo)
                    && !StringUtils.isEmpty(templateimg)
                    && !StringUtils.isEmpty(referenceimg)) {
                //转化base64数据
                try {
                    // Replaces the base64 cell values in data with their decoded text. It returns
                    // true or throws, so replaceFlag stays false only after an exception.
                    replaceFlag = updateStringValueForImportBill(data);
                } catch (Exception e) {
                    logger.error("base64数据解析失败。", e);
                    String logMsg = "base64数据解析失败。";
                    String errorMsg = "模板识别标注信息、模板识别表头信息或模板参照字段信息(锚点信息+控件信息))结构不正确，请不要修改原始引出的excel数据结构;";
                    // A KDBizException with a message carries the field-specific text built in
                    // updateStringValueForImportBill, which is shown instead of the generic text.
                    if (e instanceof KDBizException && !StringUtils.isEmpty(e.getMessage())) {
                        errorMsg = e.getMessage();
                    }
                    isRemove = errorHandler(sb, logMsg, errorMsg, data.get(ROWNUM));
                }
                // The JSON structure checks run only when decoding succeeded. The image checks
                // below run either way.
                if (replaceFlag) {
                    //继续校验
                    temptageinfo = data.getString(TEMPTAGEINFO);
                    temprenfenceinfo = data.getString(TEMPRENFENCEINFO);
                    //标注信息解析校验
                    try {
                        // The decoded tag information must parse into TemplateDistInfoVO with both
                        // distinguishData and distinguishPos present. A parse error or a missing
                        // part gives the same message.
                        TemplateDistInfoVO templateDistInfoVO = JSON.parseObject(temptageinfo, TemplateDistInfoVO.class);
                        Object distinguishData = templateDistInfoVO.getDistinguishData();
                        Object distinguishPos = templateDistInfoVO.getDistinguishPos();
                        if (distinguishData == null || distinguishPos == null) {
                            throw new KDBizException("待识别信息解析异常。");
                        }
                    } catch (Exception e) {
                        logger.error("待识别标注信息解析异常。", e);
                        String logMsg = "excel数据转换失败,待识别标注信息结构不正确。";
                        String errorMsg = "模板识别标注信息不正确，请不要修改原始引出的excel数据结构;";
                        isRemove = errorHandler(sb, logMsg, errorMsg, data.get(ROWNUM));
                    }
                    //参照字段信息解析校验
                    try {
                        // The decoded reference information must likewise have both anchor and
                        // referenceData.
                        RenfenceInfoVO renfenceInfoVO = JSON.parseObject(temprenfenceinfo, RenfenceInfoVO.class);
                        Object anchor = renfenceInfoVO.getAnchor();
                        Object referenceData = renfenceInfoVO.getReferenceData();
                        if (anchor == null || referenceData == null) {
                            throw new KDBizException("参照字段信息解析异常。");
                        }
                    } catch (Exception e) {
                        logger.error("参照字段信息解析异常。", e);
                        String logMsg = "excel数据转换失败,模板参照字段信息结构不正确。";
                        String errorMsg = "模板参照字段信息不正确，请不要修改原始引出的excel数据结构;";
                        isRemove = errorHandler(sb, logMsg, errorMsg, data.get(ROWNUM));
                    }
                }
                // 图片校验
                FileService imageFileService = FileServiceFactory.getImageFileService();
                // Both urls are checked on the image file service, which covers urls produced
                // during resolveExcel as well as any text left in the cells.
                boolean templateImgExists = imageFileService.exists(templateimg);
                boolean referenceExists = imageFileService.exists(referenceimg);
                if (!templateImgExists) {
                    String errorMsg = "模板原图不存在，请不要修改原始引出的excel数据或者联系管理员检查图片服务器是否正常;";
                    isRemove = errorHandler(sb, StringUtils.getEmpty(), errorMsg, data.get(ROWNUM));
                }
                if (!referenceExists) {
                    String errorMsg = "旋转后模板图片不存在，请不要修改原始引出的excel数据或者联系管理员检查图片服务器是否正常;";
                    isRemove = errorHandler(sb, StringUtils.getEmpty(), errorMsg, data.get(ROWNUM));
                }
            } else {
                String errorMsg = "必须包含模板编码、模板名称、模板识别标注信息、模板参照信息、模板原图。";
                isRemove = errorHandler(sb, StringUtils.getEmpty(), errorMsg, data.get(ROWNUM));
            }
            // The duplicate check runs even for rows that already failed, so a repeated number is
            // reported alongside other errors.
            if (!StringUtils.isEmpty(number)) {
                boolean addFlag = numberSet.add(number);
                if (!addFlag) {
                    String errorMsg = String.format("校验异常，已存在相同的编码为%s的数据，目前仅允许引入不同编码的模板数据。", number);
                    isRemove = errorHandler(sb, StringUtils.getEmpty(), errorMsg, data.get(ROWNUM), number);
                }
            }
            if (isRemove) {
                if (sb.length() > 0) {
                    // The failure is logged at the row's start index and its joined message is
                    // stored for the result built in save.
                    log.log(billdata.getStartIndex(), sb.toString()).fail();
                    errorMap.put(number, sb.toString());
                }
                // Removing through the iterator takes the row out of the caller's list, which is
                // how save tells failed rows apart.
                iterator.remove();
            }
        }
        return errorMap;
    }

    /**
     * 转换引入的base64数据
     */
    private boolean updateStringValueForImportBill(JSONObject data) {
        // Requires tag and reference information and decodes them, plus the table head, from
        // base64 back into data. All decoding errors are reported together in one KDBizException.
        String temptageinfo = data.getString(TEMPTAGEINFO);
        String temptablehead = data.getString(TEMPTABLEHEAD);
        String temprenfenceinfo = data.getString(TEMPRENFENCEINFO);
        // 基本信息
        StringBuilder sb = new StringBuilder();
        // The two emptiness checks throw before any value in data is replaced.
        if (StringUtils.isEmpty(temptageinfo)) {
            sb.append("模板识别标注信息为空;");
        }
        if (StringUtils.isEmpty(temprenfenceinfo)) {
            sb.append("模板参照字段信息(锚点信息+控件信息))为空;");
        }
        if (sb.length() > 0) {
            throw new KDBizException(sb.toString());
        }
        // 转换base64数据
        validAndPutValue(sb, data, TEMPTAGEINFO, temptageinfo, "模板识别标注信息");
        // The table head is decoded as well, although it is not required. A decoding error on it
        // also fails the row.
        validAndPutValue(sb, data, TEMPTABLEHEAD, temptablehead, "模板识别表头信息");
        validAndPutValue(sb, data, TEMPRENFENCEINFO, temprenfenceinfo, "模板参照字段信息(锚点信息+控件信息))");
        // If any field failed to decode, the fields that did decode have already been replaced in
        // data before this throw.
        if (sb.length() > 0) {
            throw new KDBizException(sb.toString());
        }
        return true;
    }

    /**
     * 转换数据
     */
    private void validAndPutValue(StringBuilder sb, JSONObject data, String keyName, String value, String errorName) {
        // Stores the decoded value under keyName. On failure it appends the field's "structure
        // incorrect" message to sb instead of throwing.
        try {
            data.put(keyName, CommonUtil.decodeBase64Str(value));
        } catch (Exception e) {
            sb.append(errorName).append("结构不正确;");
        }
    }

    /**
     * 错误处理
     */
    private boolean errorHandler(StringBuilder sb, String logMsg, String errorMsgStr, Object... param) {
        // The message is run through String.format with the given params, so callers may pass a
        // pattern together with its arguments.
        String errorMsg = String.format(errorMsgStr, param);
        // When no separate log text is given, the user-facing message is also what gets logged.
        if (StringUtils.isEmpty(logMsg)) {
            logMsg = errorMsg;
        }
        logger.error(logMsg);
        sb.append(errorMsg);
        // Always returns true, so callers can mark the row for removal with the same assignment
        // that records the error.
        return true;
    }

    /**
     * Records the entity name and adjusts the import dialog before delegating to the base class.
     * Any exception here is only logged, so the base setContext is reached in every case.
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        try {
            this.entityName = ctx.getBillFormId();
            // 隐藏控件
            Field viewField = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(viewField);
            IFormView formView = (FormView) viewField.get(ctx);
            // Hides the four controls listed in unvisible on the import form.
            formView.setVisible(Boolean.FALSE, unvisible);
            // 提醒内容修改
            Label labelap4 = (Label) formView.getControl("labelap4");
            if (labelap4 != null) {
                labelap4.setText("上传文件需使用视觉识别服务引出文件，并请勿修改内容。");
            }
        } catch (NoSuchFieldException e) {
            logger.error(e.getMessage());
        } catch (Exception ex) {
            logger.error("系统异常，请查看日志", ex);
        }
        // Delegation happens after the try, so the base context is set even when hiding controls
        // failed.
        return super.setContext(rc, ctx, startArgs);
    }
}
