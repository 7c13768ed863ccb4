/*
 * Names the three storage kinds by a short string code plus a description, and getStorageTypeEnum
 * resolves a code back to its constant.
 */
package kd.ai.cvp.common.Enum;

/*
差异对比、信息抽取、印章等各类需要为用户提供文件存储的服务 前台页面支持文件存储的服务
类型划分：
1-临时存储 : 针对前台上传文件
2-附件服务 : 常规的附件上传 存储
3-图片服务 : 图片存储 在单据中显示
*/
public enum StorageTypeEnum {
    TMP("tmp","临时存储"),
    ATTACHMENT("att","附件服务"),
    IMAGE("img","图片服务");

    // 类型
    private String storageType;
    private String desc;

    StorageTypeEnum(String storageType, String desc) {
        this.storageType = storageType;
        this.desc = desc;
    }

    /**
     * Each enum constant is a single shared instance, so this setter changes the code everywhere,
     * including what getStorageTypeEnum matches against.
     */
    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getStorageType() {
        return storageType;
    }

    public static StorageTypeEnum getStorageTypeEnum(String storageType){
        // Matches the code exactly; a null or unknown code gives null.
        for (StorageTypeEnum e : StorageTypeEnum.values()) {
            if (e.getStorageType().equals(storageType)) {
                return e;
            }
        }
        return null;
    }
}
