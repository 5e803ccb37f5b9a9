package com.priratix.ganzhixingclient.model;

import java.io.Serializable;

public class Badge implements Serializable {

    /**
     * name is null and versionCode is 0 until set, and versionCode has no range check.
     */
    private String name;

    private int    versionCode;

    public String getName() {
        return name;
    }

    public void setDescription(String description) {

    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setName(String name) {
        this.name = name;
    }

}
