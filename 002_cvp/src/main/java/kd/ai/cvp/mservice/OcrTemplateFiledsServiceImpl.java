/*
 * Lists the recognition fields of a plan template. It resolves the template through
 * OcrServiceImpl.getPlanTemplate and parses its temptageinfo JSON. Each recognition area becomes
 * one or more flat fields, and each table becomes a table field with its column fields. A bad
 * business object or template number surfaces as the KDBizException thrown by the lookup.
 */
package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.ai.cvp.entity.rpc.TemplateFieldInfo;
import kd.ai.cvp.entity.rpc.TemplateFieldInfo.TemplateField;
import kd.ai.cvp.entity.rpc.TemplateFieldInfo.TemplateTableField;
import kd.ai.cvp.entity.template.DistinguishPos;
import kd.ai.cvp.entity.template.Table;
import kd.ai.cvp.entity.template.TemplateDistInfo;
import kd.ai.cvp.entity.template.Text;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 模板字段微服务：业务对象识别方案中模板的识别字段（字段名同方案中识别字段与业务字段的映射键）
 */
public class OcrTemplateFiledsServiceImpl {

	/**
	 * @param businessObject 业务对象标识
	 * @param templateNumber 模板编码
	 * @return 模板的识别区域字段与表格字段（表格列字段为“表格名称.列名称”）
	 */
	public TemplateFieldInfo getFiledInfoByNumber(String businessObject, String templateNumber) {
		DynamicObject template = OcrServiceImpl.getPlanTemplate(businessObject, templateNumber);
		TemplateDistInfo distInfo = JSON.parseObject(template.getString("temptageinfo"), TemplateDistInfo.class);
		// Missing tag info or a missing position falls back to a new DistinguishPos instead of
		// failing.
		DistinguishPos distPos = distInfo == null || distInfo.getDistinguishPos() == null ? new DistinguishPos() : distInfo.getDistinguishPos();
		List<TemplateField> fields = new ArrayList<>(distPos.getRecognitionArea().size());
		for (Text text : distPos.getRecognitionArea()) {
			List<String> nameList = text.getNameList();
			// An area split into several names yields one field per name; otherwise the single
			// fieldName is used as both values.
			if (nameList == null || nameList.isEmpty()) {
				fields.add(new TemplateField(text.getFieldName(), text.getFieldName()));
			} else {
				nameList.forEach(name -> fields.add(new TemplateField(name, name)));
			}
		}
		List<TemplateTableField> tables = new ArrayList<>(distPos.getTable().size());
		for (Table table : distPos.getTable()) {
			String tableName = table.getTableName();
			List<TemplateField> header = new ArrayList<>(table.getTableListName().size());
			// Column keys are prefixed with the table name: table "items" and column "qty" give
			// "items.qty" as the first value and "qty" as the second.
			table.getTableListName().forEach(col -> header.add(new TemplateField(tableName + "." + col, col)));
			tables.add(new TemplateTableField(new TemplateField(tableName, tableName), header));
		}
		return new TemplateFieldInfo(fields, tables);
	}
}
