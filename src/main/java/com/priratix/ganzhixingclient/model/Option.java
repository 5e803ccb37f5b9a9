/*
 * Pairs an int code with a String label, which are 0 and null until set.
 */
package com.priratix.ganzhixingclient.model;

/**
 * 选项
 */

public class Option {

    private int    code;
    private String label;

    public String getLabel() {
        return label;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCode() {
        return code;
    }
}
