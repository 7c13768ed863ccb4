/*
 * Pairs the two files of a comparison: the base file and the compared file. The no-argument
 * constructor followed by both setters gives the same result as the two-argument constructor, and
 * neither path checks for null. The class is Serializable, so StartComparisonFile must stay
 * serializable too.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

/**
 * 开始比对参数：原文档与比对文档
 */
public class StartComparison implements Serializable {

    /**
     * Keep this unchanged so stored instances still deserialize.
     */
    private static final long serialVersionUID = -2870451276218893215L;

    /**
     * 原文档
     */
    private StartComparisonFile baseFile;

    /**
     * 比对文档
     */
    private StartComparisonFile compareFile;

    public StartComparison() {
    }

    public StartComparison(StartComparisonFile baseFile, StartComparisonFile compareFile) {
        this.baseFile = baseFile;
        this.compareFile = compareFile;
    }

    public StartComparisonFile getBaseFile() {
        return baseFile;
    }

    public void setBaseFile(StartComparisonFile baseFile) {
        this.baseFile = baseFile;
    }

    public StartComparisonFile getCompareFile() {
        return compareFile;
    }

    public void setCompareFile(StartComparisonFile compareFile) {
        this.compareFile = compareFile;
    }
}
