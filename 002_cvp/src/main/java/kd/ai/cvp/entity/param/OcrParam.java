/*
 * Immutable key-value pair for one GET parameter. The value is an Object, so its text form depends
 * on how the caller converts it.
 */
package kd.ai.cvp.entity.param;

/**
 * GET 请求参数(同时参与签名)
 */
public class OcrParam {
    private String key;
    private Object value;

    public OcrParam(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
