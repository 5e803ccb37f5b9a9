/*
 * A menu entry holding a drawable id and a string id, which MenuAdapter reads, plus an integer
 * code that MenuAdapter does not read.
 */
package com.priratix.ganzhixingclient.adapter.model;

public class MenuItem2 {

	private int iconRes;
	private int textRes;
	
	private int code;
	
	public int getIconRes() {
		return iconRes;
	}
	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public int getTextRes() {
		return textRes;
	}
	public void setTextRes(int textRes) {
		this.textRes = textRes;
	}
	
	
	
}
