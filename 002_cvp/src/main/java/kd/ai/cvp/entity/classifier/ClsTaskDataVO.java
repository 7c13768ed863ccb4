/*
 * Bundles the file information list with the list of recognition results so they move together, as
 * ClsCustomVO does through its claData field.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;
import java.util.List;

/**
 * @description  图片个性化数据载体
 *
 */
public class ClsTaskDataVO implements Serializable {

    private List<ClsFileInfo> claFileInfos;
    private List<ClsRecoginzeData> claRecoginzeDatas;

    /**
     * Both lists are kept by reference, and there is no no-argument constructor, so every instance
     * gets its lists, possibly null, at creation.
     */
    public ClsTaskDataVO(List<ClsFileInfo> claFileInfos, List<ClsRecoginzeData> claRecoginzeDatas) {
        this.claFileInfos = claFileInfos;
        this.claRecoginzeDatas = claRecoginzeDatas;
    }

    public List<ClsFileInfo> getClaFileInfos() {
        return claFileInfos;
    }

    public void setClaFileInfos(List<ClsFileInfo> claFileInfos) {
        this.claFileInfos = claFileInfos;
    }

    public List<ClsRecoginzeData> getClaRecoginzeDatas() {
        return claRecoginzeDatas;
    }

    public void setClaRecoginzeDatas(List<ClsRecoginzeData> claRecoginzeDatas) {
        this.claRecoginzeDatas = claRecoginzeDatas;
    }
}
