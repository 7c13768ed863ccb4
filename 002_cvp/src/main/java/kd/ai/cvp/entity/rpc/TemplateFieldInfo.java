/*
 * Describes a template's fields for transfer. It holds a list of recognition-area fields, each a
 * field with a description, and a list of tables. Each table pairs a field-and-description for the
 * table itself with the field-and-description list of its header columns.
 */
package kd.ai.cvp.entity.rpc;

import java.io.Serializable;
import java.util.List;

/**
 * 模板字段信息
 */
public class TemplateFieldInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored instances readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = -693249165660219865L;

    /**
     * 识别区域字段
     */
    private List<TemplateField> recognitionAreaFiled;

    /**
     * 表格字段
     */
    private List<TemplateTableField> tableFiled;

    /**
     * Stores both lists as given without copying or checking them, so either may be null or empty.
     */
    public TemplateFieldInfo(List<TemplateField> recognitionAreaFiled, List<TemplateTableField> tableFiled) {
        this.recognitionAreaFiled = recognitionAreaFiled;
        this.tableFiled = tableFiled;
    }

    public List<TemplateField> getRecognitionAreaFiled() {
        return recognitionAreaFiled;
    }

    public void setRecognitionAreaFiled(List<TemplateField> recognitionAreaFiled) {
        this.recognitionAreaFiled = recognitionAreaFiled;
    }

    public List<TemplateTableField> getTableFiled() {
        return tableFiled;
    }

    public void setTableFiled(List<TemplateTableField> tableFiled) {
        this.tableFiled = tableFiled;
    }

    /**
     * 模板字段数据
     */
    public static class TemplateField {
        /**
         * 字段
         */
        private String filed;

        /**
         * 描述
         */
        private String desc;

        /**
         * Stores the field key and its description unchecked; either may be null.
         */
        public TemplateField(String filed, String desc) {
            this.filed = filed;
            this.desc = desc;
        }

        public String getFiled() {
            return filed;
        }

        public void setFiled(String filed) {
            this.filed = filed;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
    }

    /**
     * 模板表格字段数据
     */
    public static class TemplateTableField {
        /**
         * 表格信息
         */
        private TemplateField tableInfo;

        /**
         * 表格表头
         */
        private List<TemplateField> tableHeader;

        /**
         * tableInfo names and describes the table as a whole, while tableHeader holds one
         * TemplateField per header column in list order.
         */
        public TemplateTableField(TemplateField tableInfo, List<TemplateField> tableHeader) {
            this.tableInfo = tableInfo;
            this.tableHeader = tableHeader;
        }

        public TemplateField getTableInfo() {
            return tableInfo;
        }

        public void setTableInfo(TemplateField tableInfo) {
            this.tableInfo = tableInfo;
        }

        public List<TemplateField> getTableHeader() {
            return tableHeader;
        }

        public void setTableHeader(List<TemplateField> tableHeader) {
            this.tableHeader = tableHeader;
        }
    }

}
