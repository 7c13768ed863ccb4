/*
 * Lists, for each file extension, the accepted leading-byte signatures as comma-separated hex
 * strings, so a declared suffix can be checked against a file's header bytes.
 */
package kd.ai.cvp.common.Enum;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 差异比对后缀与头文件 字节匹配校验
 * PDF图 && PNG图
 */
public enum FileTypeValidEnum {
    PDF("pdf", "25504446"),
    /**
     * jpg, jpeg and png accept the same four signatures in a different order, so any one of these
     * signatures passes for all three names.
     */
    JPG("jpg", "FFD8FFE0,FFD8FFE1,FFD8FFDB,89504E47"),
    JPEG("jpeg", "FFD8FFE0,FFD8FFE1,FFD8FFDB,89504E47"),
    PNG("png", "89504E47,FFD8FFE0,FFD8FFE1,FFD8FFDB"),
    // doc,docx 和 Excel、PPT 的二进制文件在结构上确实比较相似
    // ofd
    DOC("doc", "D0CF11E0"),
    /**
     * docx and ofd share one signature, so this check alone cannot tell them apart.
     */
    DOCX("docx", "504B0304"),
    OFD("ofd","504B0304");

    private String declareName;
    private String suitableType;

    private FileTypeValidEnum(String declareName, String suitableType) {
        this.declareName = declareName;
        this.suitableType = suitableType;
    }

    public String getDeclareName() {
        return declareName;
    }

    public String getSuitableType() {
        return suitableType;
    }

    // 根据名称获取头文件标识
    public static List<String> getSuitableTypeByName(String name) {
        FileTypeValidEnum[] values = FileTypeValidEnum.values();
        // Matches the name case-insensitively, so "PDF" and "pdf" both hit, and a null name
        // matches nothing. The first match is split on commas, so "jpg" gives four entries. No
        // match gives an immutable empty list.
        List<String> lists = Arrays.stream(values).filter(v -> v.getDeclareName().equalsIgnoreCase(name)).map(FileTypeValidEnum::getSuitableType).collect(Collectors.toList());
        // 有文件
        if (!lists.isEmpty()) {
            return Arrays.asList(lists.get(0).split(","));
        }
        // 没匹配到文件
        return Collections.emptyList();
    }
}
