/*
 * A payment option made of an icon drawable id, title and subtitle string ids, and a selected flag
 * shown by PayMethodAdapter's radio button.
 */
package com.priratix.ganzhixingclient.adapter.model;

public class PayMethod  {

	private int iconRes;
	private int textRes;
	private int subTextRes;
	private boolean selected;
	
	public int getIconRes() {
		return iconRes;
	}
	
	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public int getSubTextRes() {
		return subTextRes;
	}
	
	public void setSubTextRes(int subTextRes) {
		this.subTextRes = subTextRes;
	}
	
	public int getTextRes() {
		return textRes;
	}
	
	public void setTextRes(int textRes) {
		this.textRes = textRes;
	}

	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * This flips the flag only for this item; it does not clear other items' selection.
	 */
	public void toggleSelected(){
		selected = !selected;
	}
}
