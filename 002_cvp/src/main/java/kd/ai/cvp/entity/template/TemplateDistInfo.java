/*
 * Wraps the typed recognition positions of a template's annotation data; the field stays null
 * until set.
 */
package kd.ai.cvp.entity.template;

/**
 * 模板标注信息(temptageinfo)中的识别位置
 */
public class TemplateDistInfo {
    private DistinguishPos distinguishPos;

    public DistinguishPos getDistinguishPos() {
        return distinguishPos;
    }

    public void setDistinguishPos(DistinguishPos distinguishPos) {
        this.distinguishPos = distinguishPos;
    }
}
