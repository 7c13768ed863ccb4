/*
 * Holds a template's anchor and reference-field data as untyped Objects, so any parsed structure
 * can be stored and read back without conversion here.
 */
package kd.ai.cvp.entity.renfence;

/**
 * 模板参考字段信息(temprenfenceinfo): 锚点与参考字段数据
 */
public class RenfenceInfoVO {
    private Object anchor;
    private Object referenceData;

    public Object getAnchor() {
        return anchor;
    }

    public void setAnchor(Object anchor) {
        this.anchor = anchor;
    }

    public Object getReferenceData() {
        return referenceData;
    }

    public void setReferenceData(Object referenceData) {
        this.referenceData = referenceData;
    }
}
