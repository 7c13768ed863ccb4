/*
 * Lists the preset fields of a five-element VAT invoice, each pairing a short lowercase key with a
 * Chinese display label; getValue(String) turns a key back into its label by scanning every
 * constant.
 */
package kd.ai.cvp.common.Enum.perset;

/**
 * 发票增值税发票（5要素版）常量
 * */
public enum InvoiceFivEnum implements PersetEnum {

    /**发票代码*/
    FPDM("fpdm", "发票代码"),
    /**发票号码*/
    FPHM("fphm", "发票号码"),
    /**开票日期*/
    KPRQ("kprq", "发票日期"),
    /**金额*/
    FPJE("fpje", "合计金额"),
    /**校验码*/
    JYM("jym", "校验码"),
    /**发票名称*/
    FPMC("fpmc", "发票名称"),
    /**购方名称*/
    GMFMC("gmfmc","购方名称"),
    /**购方纳税人识别号*/
    GFNSRSBH("gfnsrsbh","购方纳税人识别号"),
    /**购方地址及电话*/
    GFDZJDH("gmfdzdh","购方地址及电话"),
    /**购方开户行及账号*/
    GFKHHJZH("gmfkhhzh","购方开户行及账号"),
    /**销方名称*/
    XSFMC("xsfmc","销售方名称"),
    /**销方纳税人识别号*/
    XSFNSRSBH("xsfnsrsbh","销售方纳税人识别号"),
    /**销方地址及电话*/
    XSFDZJDH("xsfdzjdh","销售方地址及电话"),
    /**销方开户行及账号*/
    XSFKHHJZH("xsfkhhjzh","销售方开户行及账号"),
    /**合计税额*/
    FPSE("fpse", "合计税额"),
    /**价税合计(大写*/
    JSHJDX("jshjdx", "价税合计(大写) "),
    /**价税合计(小写*/
    JSHJXX("jshjxx", "价税合计(小写) ")
    ;


    private String key;
    private String value;

    private InvoiceFivEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getValue(String key) {
        // Linear scan over all constants, so the result does not depend on which constant it is
        // called on; the label of the matching key is returned, and an unknown or null key falls
        // through to null.
        for (InvoiceFivEnum elem : InvoiceFivEnum.values()) {
            if (elem.getKey().equals(key)) {
                return elem.value;
            }
        }

        return null;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public String getValue() {
        return this.value;
    }
}
