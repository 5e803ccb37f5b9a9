package com.priratix.ganzhixingclient.model;

import java.io.Serializable;

public class Badge implements Serializable {

    /**
     * name is null and level is 0 until set, and level has no range check.
     */
    private String name;

    private int    level;

    public String getName() {
        return name;
    }

    public void setDescription(String description) {

    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public void setName(String name) {
        this.name = name;
    }

}
