/*
 * Holds one row's outcome of a template import and turns it into a map for the response. toMap
 * emits index, id, number, success and message, with the field sucess reported under the key
 * "success". data has its own getter and setter but is left out of the map.
 */
package kd.ai.cvp.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 模板引入单行结果
 */
public class ImportExportVO {
    private int index;
    private Long id;
    private String number;
    private boolean sucess;
    private String message;
    private Map<String, Object> data;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isSucess() {
        return sucess;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(8);
        map.put("index", index);
        map.put("id", id);
        map.put("number", number);
        map.put("success", sucess);
        map.put("message", message);
        return map;
    }
}
