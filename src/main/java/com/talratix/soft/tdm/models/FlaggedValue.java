/*
 * Pairs a string value with an on/off flag; both are fixed at construction and only read
 * afterwards.
 */
package com.talratix.soft.tdm.models;

public class FlaggedValue {

    private String value;
    private boolean enabled;

    public FlaggedValue(String value, boolean enabled) {
        this.value = value;
        this.enabled = enabled;
    }

    public String getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
