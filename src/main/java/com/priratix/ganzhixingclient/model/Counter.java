/*
 * Pairs a numeric count with a label. Both fields are public, so they can be changed directly as
 * well as through the accessors.
 */
package com.priratix.ganzhixingclient.model;

import java.io.Serializable;

/**
 * 用户子页面数字选项目实体类
 */
public class Counter implements Serializable{

    public int count;
    public String label;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setTip(String tip) {

    }

    public void setHint(String hint) {

    }
}
