/*
 * Gives the page-range modes of information extraction the integer codes 1 to 3, and
 * existSelectType checks whether a raw code is one of them.
 */
package kd.ai.cvp.common.Enum;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 信息抽取页面选择范围枚举
 * 1-5
 * 2-ALL
 * 3-CUSTOMIZE
 */
public enum IeSelectRangeEnum {

    FIVE_BEGIN_FIVE_END(1,"文档前5页和后5页"),
    ALL(2,"全部页面"),
    CUSTOMIZE(3,"");

    private int selectType;
    private String description;

    private IeSelectRangeEnum(int selectType, String description) {
        this.selectType = selectType;
        this.description = description;
    }

    public int getSelectType() {
        return selectType;
    }

    public String getDescription() {
        return description;
    }

    public static boolean existSelectType(int type) {
        IeSelectRangeEnum[] values = IeSelectRangeEnum.values();
        // Keeps the constants whose code equals type and tests for a non-empty result. For
        // example, 2 matches ALL and returns true, while 0 or 4 match nothing and return false.
        List<IeSelectRangeEnum> collect = Arrays.stream(values).filter(select -> select.getSelectType() == type).collect(Collectors.toList());
        return !collect.isEmpty();
    }

}
