/*
 * Read-only holder of four string fields of a card package. With no setters or value constructor,
 * the fields can only be filled through reflection; otherwise every getter returns null.
 */
package com.rentedex.cpm.lib_cardbag.bean;

/** A card package of the card bag. */
public class CardbagData {

    private String id;
    private String name;
    private String formId;
    private String templateId;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFormId() {
        return formId;
    }

    public String getTemplateId() {
        return templateId;
    }
}
