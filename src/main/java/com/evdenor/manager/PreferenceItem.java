/*
 * A plain holder with a getter and setter for each field. Every field starts null until it is set.
 */
package com.evdenor.manager;

/**
 * A custom attribute: its key, display label, declared type and value.
 */
public class PreferenceItem {

    public enum PreferenceType {
        STRING, NUMBER, BOOLEAN
    }

    private String key;
    private String label;
    private PreferenceType type;
    /**
     * The value is held as a plain Object and nothing here checks it against type. For example, a
     * NUMBER item can hold a String.
     */
    private Object value;

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public PreferenceType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setType(PreferenceType type) {
        this.type = type;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
