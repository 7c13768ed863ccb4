/*
 * Keeps the positions and the data as untyped Objects, so the annotation structure can be held as
 * received. TemplateDistInfo, by contrast, maps the positions to DistinguishPos.
 */
package kd.ai.cvp.entity.template;

/**
 * 模板标注信息(temptageinfo)原样结构, 用于比较与校验
 */
public class TemplateDistInfoVO {
    private Object distinguishPos;
    private Object distinguishData;

    public Object getDistinguishPos() {
        return distinguishPos;
    }

    public void setDistinguishPos(Object distinguishPos) {
        this.distinguishPos = distinguishPos;
    }

    public Object getDistinguishData() {
        return distinguishData;
    }

    public void setDistinguishData(Object distinguishData) {
        this.distinguishData = distinguishData;
    }
}
