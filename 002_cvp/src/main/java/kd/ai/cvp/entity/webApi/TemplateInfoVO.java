/*
 * Carries one available template's id, number, name and description for the open API, as a plain
 * mutable object with no logic or validation.
 */
package kd.ai.cvp.entity.webApi;

/**
 * 开放接口: 可用模板信息
 */
public class TemplateInfoVO {
    /**
     * Primitive long, so an id that was never set reads as 0 rather than null.
     */
    private long id;
    private String number;
    private String name;
    private String description;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
