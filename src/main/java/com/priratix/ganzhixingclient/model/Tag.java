/*
 * Holds a tag's int id, name and color. color is kept as a String exactly as set and is never
 * parsed here, and id is 0 until setId runs.
 */
package com.priratix.ganzhixingclient.model;

import java.io.Serializable;

public class Tag implements Serializable {

    private int id;

    /**
     * 标签名
     */
    private String name;

    /**
     * 标签颜色
     */
    private String color;

    public String getName() {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getId() {
        return id;
    }
}
