/*
 * Adds list filters by template mode, read from the ocrOperatef7 show parameter or, when that is
 * empty, from the page cache.
 */
package kd.ai.cvp.plugin;

import java.util.List;

import kd.ai.cvp.common.OcrConstant;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 列表设置过滤
 */
public class OcrTemplateBaseList extends AbstractListPlugin implements SetFilterListener {

    @Override
    public void setFilter(SetFilterEvent e) {
        IFormView view = this.getView();
        String ocrOperatef7 = (String)view.getFormShowParameter().getCustomParam("ocrOperatef7");
        if (StringUtils.isEmpty(ocrOperatef7)) {
            ocrOperatef7 = view.getPageCache().get("ocrOperatef7");
        }

        List<QFilter> qFilters = e.getQFilters();
        // Preset keeps the two valid flags and excludes the OPM-GeneralTablePreset number; custom
        // keeps only the zero flag; any other or missing mode adds no filter.
        if ("preset".equals(ocrOperatef7)) {
            QFilter filter = new QFilter("isvalid", "in", new String[] {OcrConstant.OCR_ISVALID_ONE, OcrConstant.OCR_ISVALID_TWO});
            qFilters.add(filter);
            QFilter qFilter = new QFilter("number", "!=", "OPM-GeneralTablePreset");
            qFilters.add(qFilter);
        } else if ("custom".equals(ocrOperatef7)) {
            QFilter filter = new QFilter("isvalid", "in", OcrConstant.OCR_ISVALID_ZERO);
            qFilters.add(filter);
        }
        // Sets the same list, now extended, as the custom filters.
        e.setCustomQFilters(qFilters);
    }
}
