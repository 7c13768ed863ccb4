/*
 * Serializable description of one field to extract: its name, sequence number, type code and type
 * name, all kept as strings.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 提取序列
 */
public class ExtractSeq implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored instances readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = -1523559100407203469L;

    /**
     * 提取字段名称
     */
    private String extractFieldName;

    /**
     * 提取序号
     */
    private String extractNum;

    /**
     * 字段类型
     */
    private String fieldType;

    /**
     * 字段类型名称
     */
    private String typeName;

    public String getExtractFieldName() {
        return extractFieldName;
    }

    public void setExtractFieldName(String extractFieldName) {
        this.extractFieldName = extractFieldName;
    }

    /**
     * The sequence number is text, so ordering by it needs parsing first; string order puts "10"
     * before "2".
     */
    public String getExtractNum() {
        return extractNum;
    }

    public void setExtractNum(String extractNum) {
        this.extractNum = extractNum;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
