/*
 * Form helpers for a combined-recognizer bill whose "template_infos" entry lists the included
 * templates and their classification keywords; each UI method acts on the view's data model. When
 * the form loads and when a template cell changes, the template description is copied from
 * cvp_template into the row. Keyword edits are checked against a character rule, a five-word limit
 * and uniqueness across rows. Before saving, it enforces a name, at least two templates and no
 * repeated templates. After completion, the bill's rows are copied into cvp_cls_push_template.
 */
package kd.ai.cvp.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ClsUtils {

    /**
     * Accepts only strings made entirely of CJK ideographs, ASCII letters, digits and commas,
     * because the match is anchored at both ends.
     */
    private final static String pattern_regex = "^[\\u4e00-\\u9fa5,a-zA-Z0-9]+$";
    private final static String split_regex = ",";
    private final static String BILL_PLUGIN_NAME = "ai-cvp-plugin";

    /**
     * Runs when a row's included_template changes. It loads that template and writes its
     * description into the same row. Clearing the cell gives a null new value, and the old
     * description is then left in place.
     */
    public static void includedOp(ChangeData change, IFormView view) {
        int index = change.getRowIndex();
        DynamicObject newObj = (DynamicObject) change.getNewValue();
        if (Objects.nonNull(newObj)) {
            long newPk = (long) newObj.getPkValue();
            DynamicObject template = BusinessDataServiceHelper.loadSingle(newPk, "cvp_template");
            String desc = template.getString("description");
            view.getModel().setValue("template_desc", desc, index);
        }
    }

    /**
     * Runs when the form opens. It gives a new bill a number and fills every row's template_desc
     * from its referenced template.
     */
    public static void initDescData(IFormView view) {
        IDataModel model = view.getModel();
        String billno = (String) model.getValue("number");
        if (StringUtil.isBlank(billno)) {
            // The number is "CLS-", then the date as six digits yyMMdd, then the random UUID's
            // hash in hex, which is one to eight digits.
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
            model.setValue("number",
                String.format("CLS-%s%s", sdf.format(new Date()), Integer.toHexString(UUID.randomUUID().hashCode())));
        }
        DynamicObjectCollection rows = model.getEntryEntity("template_infos");
        if (Objects.nonNull(rows)) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i).get("included_template");
                if (Objects.nonNull(row)) {
                    Object tPk = row.getPkValue();
                    DynamicObject template = BusinessDataServiceHelper.loadSingle(tPk, "cvp_template");
                    String desc = template.getString("description");
                    view.getModel().setValue("template_desc", desc, i);
                }
            }
        }
        // Resets the dirty flag so the generated number and descriptions alone do not make the
        // form ask to save.
        view.getModel().setDataChanged(false);
    }

    /**
     * Checks a new keyword value for one row and returns false after restoring the old value on
     * any failure. A blank value passes, and a non-null blank is normalised to "".
     */
    public static boolean checkKeywords(ChangeData change, IFormView view) {
        String newStr = (String) change.getNewValue();
        String oldStr = (String) change.getOldValue();
        IDataModel model = view.getModel();
        DynamicObjectCollection entryDatas = model.getEntryEntity("template_infos");
        Pattern pattern = Pattern.compile(pattern_regex);
        int index = change.getRowIndex();
        if (StringUtils.isNotBlank(newStr)) {
            // find() with the anchored pattern tests the whole string, so "a b" fails on the
            // space.
            boolean invalid = !pattern.matcher(newStr).find();
            model.setDataChanged(true);
            if (invalid) {
                view.showTipNotification(
                    String.format("模版分类关键字【第%s行】输入数据不合规", index + 1));
                model.setValue("keyoword", oldStr, index);
                return false;
            }
            String[] keywords = newStr.split(split_regex);
            int length = keywords.length;
            // split drops trailing empty strings, so an input of only commas such as ",," yields
            // length 0 and is silently reverted.
            if (length == 0) {
                model.setValue("keyoword", oldStr, index);
                return false;
            }
            if (length > 5) {
                view.showTipNotification(
                    String.format("模版分类关键字【第%s行】最多支持输入5个关键词", index + 1));
                model.setValue("keyoword", oldStr, index);
                return false;
            }
            // A smaller set means a repeat inside this row. For example, "a,b,a" has length 3 but
            // a set size of 2.
            Set<String> keywordSet = Arrays.stream(keywords).collect(Collectors.toSet());
            if (length != keywordSet.size()) {
                model.setValue("keyoword", oldStr, index);
                view.showTipNotification(
                    String.format("模版分类关键字【第%s行】关键词重复", index + 1));
                return false;
            }
            // Adds every other row's keywords to the same set, so a word already in this row or in
            // an earlier other row makes add() return false. Row index must match the entry's own
            // order for the skip to exclude the edited row.
            for (int i = 0; i < entryDatas.size(); i++) {
                if (i == index) {
                    continue;
                }
                String rowKeywordStr = entryDatas.get(i).getString("keyoword");
                if (StringUtils.isNotBlank(rowKeywordStr)) {
                    String[] rowKeywords = rowKeywordStr.split(split_regex);
                    if (Objects.nonNull(rowKeywords)) {
                        for (String s : rowKeywords) {
                            boolean isAdd = keywordSet.add(s);
                            if (!isAdd) {
                                model.setValue("keyoword", oldStr, index);
                                view.showTipNotification(
                                    String.format("模版分类关键字【第%s行】关键词重复", index + 1));
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        } else {
            // newStr is blank here. A null value is left as is, while whitespace is replaced by an
            // empty string.
            if (Objects.nonNull(newStr)) {
                model.setValue("keyoword", "", index);
            }
        }
        return true;
    }

    /**
     * Save-button check. Each failing rule cancels the click but later checks still run, so
     * several tips may show.
     */
    public static void beforSaveOp(IFormView view, BeforeItemClickEvent evt) {
        String status = view.getModel().getDataEntity().getString("status");
        // A status of "C" is moved back to "B" whenever the bill is saved again.
        if ("C".equals(status)) {
            view.getModel().setValue("status", "B");
        }
        String billname = view.getModel().getDataEntity().getString("name");
        if (StringUtils.isBlank(billname)) {
            String message = ResManager.loadKDString("组合识别器名称不能为空。", "ClassifierInfoBillPlugin_0",
                BILL_PLUGIN_NAME);
            view.showTipNotification(message);
            evt.setCancel(true);
        }
        DynamicObjectCollection rows = view.getModel().getEntryEntity("template_infos");
        if (Objects.nonNull(rows) && (rows.size() < 2)) {
            String message = ResManager.loadKDString("组合识别配置至少两个模版，请重新选择。", "ClassifierInfoBillPlugin_3",
                BILL_PLUGIN_NAME);
            view.showTipNotification(message);
            evt.setCancel(true);
        }
        if (Objects.nonNull(rows)) {
            // The first row holding a template is kept. Every later row with the same template
            // primary key is queued for deletion, and its name is recorded for the message.
            Set<Long> pkSet = new HashSet<>(rows.size());
            List<Integer> delIndex = new ArrayList<>(rows.size());
            List<String> templateNames = new ArrayList<>(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i).get("included_template");
                if (Objects.nonNull(row)) {
                    long tpk = (long) row.getPkValue();
                    if (!pkSet.add(tpk)) {
                        delIndex.add(i);
                        templateNames.add(row.getString("name"));
                    }
                }
            }
            if (Objects.nonNull(delIndex) && delIndex.size() > 0) {
                int[] ints = delIndex.stream().mapToInt(Integer::intValue).toArray();
                // The row count is checked again after deletion. With rows A, A only one row
                // remains, so the save is cancelled. With A, B, A two rows remain, and the save
                // goes on with a tip naming A.
                view.getModel().deleteEntryRows("template_infos", ints);
                // 在次判断子单分录是否大于等于2条
                if (rows.size() < 2) {
                    evt.setCancel(true);
                    String message = ResManager.loadKDString("保存失败。存在重复模板，请重新选择至少两个不同的模板。",
                        "ClassifierInfoBillPlugin_1", BILL_PLUGIN_NAME);
                    view.showTipNotification(message);
                } else {
                    String message = ResManager.loadKDString(
                        String.format("组合识别器配置存在重复模版:%s，已过滤。", templateNames.toString()),
                        "ClassifierInfoBillPlugin_2", BILL_PLUGIN_NAME);
                    view.showTipNotification(message);
                }
            }
        }
    }

    /**
     * Rewrites the push-template records for a bill from its entry rows. It returns false only
     * when old records existed but none were deleted.
     */
    public static boolean complete(DynamicObject cls) {
        //将子单数据保存到推送组合识别器模版信息表
        Object billPk = cls.getPkValue();
        boolean exists =
            QueryServiceHelper.exists("cvp_cls_push_template", new QFilter[]{new QFilter("classifyid", "=", billPk)});
        //先删除
        DynamicObjectCollection templates = cls.getDynamicObjectCollection("template_infos");
        // With no entry rows nothing is deleted or saved, and the method returns true, so any
        // earlier push records stay.
        if (templates != null && templates.size() > 0) {
            if (exists) {
                // Deletion comes before the save so the new rows replace the bill's old push rows
                // instead of adding to them.
                int delNum = DeleteServiceHelper.delete("cvp_cls_push_template",
                    new QFilter[]{new QFilter("classifyid", "=", billPk)});
                if (delNum <= 0) {
                    return false;
                }
            }
            //在次保存
            DynamicObject[] pushTemplates = new DynamicObject[templates.size()];
            // Each entry row becomes one push record carrying the bill primary key, the template
            // reference and its "keyoword" text.
            for (int i = 0; i < templates.size(); i++) {
                DynamicObject templateRow = templates.get(i);
                DynamicObject dataEntity = ORM.create().newDynamicObject("cvp_cls_push_template");
                dataEntity.set("classifyid", billPk);
                dataEntity.set("included_template", templateRow.get("included_template"));
                dataEntity.set("keyoword", templateRow.get("keyoword"));
                pushTemplates[i] = dataEntity;
            }
            SaveServiceHelper.save(pushTemplates);
        }
        return true;
    }

}
