/*
 * A titled entry with a checked flag, which starts unchecked by Java default and can be set or
 * flipped.
 */
package com.priratix.ganzhixingclient.adapter.model;

public class ChildItem {

	private String title;
	private boolean checked;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	public boolean isChecked() {
		return checked;
	}
	
	/**
	 * This flips the current state, so two calls bring it back.
	 */
	public void toggleChecked(){
		checked = !checked;
	}
}
