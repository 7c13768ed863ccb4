/*
 * Pairs a list of ClsFileInfo with a ClsAlgoResultData so both travel back as one value.
 */
package kd.ai.cvp.entity.classifier;

import java.util.ArrayList;
import java.util.List;

/**
 * @description     前线线程执行完成后的返回结果
 *
 */
public class ClsProcessResult {
    /**
     * The no-argument constructor leaves both fields non-null: an empty list sized 16 and an empty
     * result with no successes or failures. The two-argument constructor can set either to null.
     */
    private List<ClsFileInfo> clsFileInfos = new ArrayList<>(16);
    private ClsAlgoResultData clsResult = new ClsAlgoResultData();

    public ClsProcessResult() {
    }

    public ClsProcessResult(List<ClsFileInfo> clsFileInfos, ClsAlgoResultData clsResult) {
        this.clsFileInfos = clsFileInfos;
        this.clsResult = clsResult;
    }

    public List<ClsFileInfo> getClsFileInfos() {
        return clsFileInfos;
    }

    public void setClsFileInfos(List<ClsFileInfo> clsFileInfos) {
        this.clsFileInfos = clsFileInfos;
    }

    public ClsAlgoResultData getClsResult() {
        return clsResult;
    }

    public void setClsResult(ClsAlgoResultData clsResult) {
        this.clsResult = clsResult;
    }
}
