/*
 * Assigns integer codes to the two visual services: difference comparison is 1 and information
 * extraction is 2.
 */
package kd.ai.cvp.common.Enum;

public enum VisualTypeEnum {

    DIFF_COMPARISON(1),
    INFO_EXTRACT(2);

    int type;

    private VisualTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

}
