/*
 * Limits a template-list export to approved records that have stored images, then rewrites the
 * generated workbook so image paths become embedded pictures. beforeQueryOfExport sets the query
 * filters first, beforeExportFile names the file, and afterExportFile reads the first sheet,
 * processes each row and writes the result back over the same file. Column positions live in one
 * ExportColumnSiteVO shared by all rows. They are set only when row 2, the field-code row, is
 * visited, so data rows depend on that header row being present.
 */
package kd.ai.cvp.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.cvp.entity.ExportColumnSiteVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class OcrTemplateExportListPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(OcrTemplateExportListPlugin.class);

    /**
     * These keys serve both as entity property names when filtering and as field codes searched
     * for in the header row.
     */
    private static final String TEMPLATEIMG = "templateimg";
    private static final String REFERENCEIMG = "referenceimg";

    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        FileService imageFileService = FileServiceFactory.getImageFileService();
        ListSelectedRowCollection selectedRows = ((IListView) e.getSource()).getSelectedRows();
        List<Object> needList = new ArrayList<>();
        QFilter[] filters = e.getFilters();
        List<QFilter> qFilterList = new ArrayList<>(Arrays.asList(filters));
        // Selected rows are narrowed to records with a usable image; with no selection, only the
        // status filter below is added.
        if (!selectedRows.isEmpty()) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("cvp_template");
            DynamicObject[] selectedObjArr = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), dataEntityType);
            if (selectedObjArr != null && selectedObjArr.length > 0) {
                // Because && binds tighter than ||, a record passes if either its template image
                // or its reference image is non-empty and exists in the image file service.
                needList = Arrays.stream(selectedObjArr)
                        .filter(obj -> !StringUtils.isEmpty(obj.getString(TEMPLATEIMG)) && imageFileService.exists(obj.getString(TEMPLATEIMG)) || !StringUtils.isEmpty(obj.getString(REFERENCEIMG)) && imageFileService.exists(obj.getString(REFERENCEIMG)))
                        .map(DataEntityBase::getPkValue).collect(Collectors.toList());
            }
            // The id filter is added even when no selected record qualifies, so it is built from
            // whatever list results, including an empty one.
            QFilter existImg = new QFilter("id", "in", needList);
            qFilterList.add(existImg);
        }
        // 只有 状态=“B” 才给导出
        QFilter qFilter = new QFilter("status", "=", "B");
        qFilterList.add(qFilter);
        // The event's filters are replaced by the original ones plus those appended here.
        e.setFilters(qFilterList.toArray(new QFilter[0]));
    }

    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        // Display name, localized suffix and current milliseconds are joined, so repeated exports
        // get different names.
        e.setFileName(e.getMainEntityType().getDisplayName() + ResManager.loadKDString("_自定义模板引出_", "OcrTemplateExprotListPlugin_01",
                "ai-cvp", new Object[0]) + System.currentTimeMillis());
    }

    @Override
    public void afterExportFile(ExportFileEvent e) {
        File file = e.getFile();
        if (file != null) {

            FileOutputStream out = null;
            // The whole workbook is loaded before the output stream is opened on the same file, so
            // writing does not truncate the input while it is still being read.
            try (FileInputStream fis = new FileInputStream(file);
                 final Workbook wb = new XSSFWorkbook(fis)) {
                final Sheet sheet = wb.getSheetAt(0);
                // One instance is kept across iterations so positions found in row 2 are reused
                // for every later row.
                ExportColumnSiteVO sitevo = new ExportColumnSiteVO();
                for (final Iterator<Row> rowIterator = sheet.rowIterator(); rowIterator.hasNext();) {
                    final Row theRow = rowIterator.next();
                    int rowNum = theRow.getRowNum();
                    try {
                        doHandleData(wb, sheet, theRow, rowNum, sitevo);
                    } catch (Exception ex) {
                        logger.error(String.format("数据行%s出错，忽略掉数据行。", rowNum), ex);
                        // A failing row is replaced by an empty row at the same index, so that
                        // record shows blank rather than half-converted, and the export goes on.
                        sheet.createRow(rowNum);
                    }
                }

                out = new FileOutputStream(file);
                wb.write(out);
            } catch (Exception ex) {
                logger.error("引出异常", ex);
                // Read or write failures abort the export with the underlying message; per-row
                // failures are handled inside the loop instead.
                throw new KDBizException(ex.getMessage());
            } finally {
                StreamHandleUtils.closeResource(out);
            }
        }
    }

    private void doHandleData(Workbook wb, Sheet sheet, Row theRow, int rowNum, ExportColumnSiteVO sitevo) throws IOException {
        // These locals are read before the header check, so on row 2 they still hold the old
        // values; only rows after it see the positions set below.
        int tempCellSite = sitevo.getTempCellSite();
        int referCellSite = sitevo.getReferCellSite();
        int temptageinfoSite = sitevo.getTemptageinfoSite();
        int temptableheadSite = sitevo.getTemptableheadSite();
        int tempreferenceinfoSite = sitevo.getTempreferenceinfoSite();
        // Rows 0 to 3 are header rows and are left unchanged; only row 2 contributes column
        // positions.
        if (rowNum < 4) {
            // 第2行是字段编码行，据此定位各列
            if (rowNum == 2) {
                sitevo.setTempCellSite(CommonUtil.getCellSiteByField(theRow, TEMPLATEIMG));
                sitevo.setReferCellSite(CommonUtil.getCellSiteByField(theRow, REFERENCEIMG));
                sitevo.setTemptageinfoSite(CommonUtil.getCellSiteByField(theRow, "temptageinfo"));
                sitevo.setTemptableheadSite((CommonUtil.getCellSiteByField(theRow, "temptablehead")));
                sitevo.setTempreferenceinfoSite((CommonUtil.getCellSiteByField(theRow, "temprenfenceinfo")));
            }
            return;
        }
        // A -1 position for either image column makes each data row throw here, and each such row
        // is then logged and blanked by the caller.
        if(tempCellSite == -1 || referCellSite == -1){
            throw new KDBizException("引出异常，请检查标题头第2行是否是字段编码行。");
        }
        // 首先是图片转换
        final Cell templateCell = theRow.getCell(tempCellSite);
        final Cell referCell = theRow.getCell(referCellSite);
        // The path text is read before the cell is blanked, so the picture is placed over an empty
        // cell instead of covering the path.
        String templateUrl = templateCell != null ? templateCell.getStringCellValue() : "";
        String referUrl = referCell != null ? referCell.getStringCellValue() : "";
        if (templateCell != null) {
            templateCell.setCellType(CellType.BLANK);
        }
        if (referCell != null) {
            referCell.setCellType(CellType.BLANK);
        }
        InputStream templateImgInputStream = null;
        InputStream referImgInputStream = null;
        try {
            // If the file no longer exists, the stream is null and insertPic does nothing, so the
            // cell simply stays blank.
            if (!StringUtils.isEmpty(referUrl)) {
                referImgInputStream = getPicInputStream(referUrl);
                insertPic(wb, sheet, referImgInputStream, rowNum, referCellSite);
            }
            if (!StringUtils.isEmpty(templateUrl)) {
                templateImgInputStream = getPicInputStream(templateUrl);
                insertPic(wb, sheet, templateImgInputStream, rowNum, tempCellSite);
            }
        } finally {
            // Both streams are closed even when inserting a picture fails.
            StreamHandleUtils.closeResource(templateImgInputStream);
            StreamHandleUtils.closeResource(referImgInputStream);
        }
        // 顺手再转换下版样、表头信息、参考信息
        CommonUtil.updateStringCellForOutputExcel(theRow, temptageinfoSite, CommonUtil.TypeTransferEnum.ToBase64Str);
        CommonUtil.updateStringCellForOutputExcel(theRow, temptableheadSite, CommonUtil.TypeTransferEnum.ToBase64Str);
        CommonUtil.updateStringCellForOutputExcel(theRow, tempreferenceinfoSite, CommonUtil.TypeTransferEnum.ToBase64Str);
    }

    /**
     * @param url 图片url
     * @return 图片输入流，图片不存在时返回null
     */
    private InputStream getPicInputStream(String url) {
        // Returns null rather than throwing when the stored path is absent.
        FileService imageFileService = FileServiceFactory.getImageFileService();
        boolean exists = imageFileService.exists(url);
        if (exists) {
            return imageFileService.getInputStream(url);
        }
        return null;
    }

    /**
     * 单元格插入图片
     */
    private void insertPic(Workbook wb, Sheet sheet, InputStream inputStream, int row, int col) throws IOException {
        if (inputStream != null) {
            // The stream is read fully into memory and registered as PNG, whatever its actual
            // format.
            byte[] bytes = IOUtils.toByteArray(inputStream); //读取图片流
            int picIdx = wb.addPicture(bytes, Workbook.PICTURE_TYPE_PNG); //向excel添加照片
            CreationHelper helper = wb.getCreationHelper();
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            // 设置锚点单元格
            ClientAnchor clientAnchor = helper.createClientAnchor();
            // Only the top-left corner is anchored; resize() then sizes the picture from there, so
            // an image for row 4, column 3 starts at cell D5.
            clientAnchor.setCol1(col);
            clientAnchor.setRow1(row);
            Picture picture = drawing.createPicture(clientAnchor, picIdx);
            picture.resize();
        }
    }

}
