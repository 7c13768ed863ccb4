/*
 * Holds the column positions used when exporting: where template data, reference data, field
 * groups, table-head fields and comparison data sit, each read and written through a plain getter
 * and setter pair.
 */
package kd.ai.cvp.entity;

public class ExportColumnSiteVO {

    /**
     * Each of the five positions starts at -1, so one that was never set reads as -1 rather than
     * 0. The fields are package-private, so classes in this package can also read them without the
     * getters.
     */
    int tempCellSite = -1;//模版数据所在列
    int referCellSite = -1;//参考数据所在列

    // ----------------若有右侧的非表字段分组信息，则为表头字段的起始列，否则为非表字段所在列----------------------
    int temptageinfoSite = -1;//模版字段分组所在列
    int temptableheadSite = -1;//模版表头字段所在列
    int tempreferenceinfoSite = -1;//模版比较数据所在列

    public int getTempCellSite() {
        return tempCellSite;
    }

    public void setTempCellSite(int tempCellSite) {
        this.tempCellSite = tempCellSite;
    }

    public int getReferCellSite() {
        return referCellSite;
    }

    public void setReferCellSite(int referCellSite) {
        this.referCellSite = referCellSite;
    }

    public int getTemptageinfoSite() {
        return temptageinfoSite;
    }

    public void setTemptageinfoSite(int temptageinfoSite) {
        this.temptageinfoSite = temptageinfoSite;
    }

    public int getTemptableheadSite() {
        return temptableheadSite;
    }

    public void setTemptableheadSite(int temptableheadSite) {
        this.temptableheadSite = temptableheadSite;
    }

    public int getTempreferenceinfoSite() {
        return tempreferenceinfoSite;
    }

    public void setTempreferenceinfoSite(int tempreferenceinfoSite) {
        this.tempreferenceinfoSite = tempreferenceinfoSite;
    }
}
