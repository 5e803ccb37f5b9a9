/*
 * Pairs a group title with its list of ChildItem. The list is held by reference and is null until
 * setChildren is called.
 */
package com.priratix.ganzhixingclient.adapter.model;

import java.util.List;

public class ExpandableGroup {
	
	private String title;
	private List<ChildItem> children;
	
	public List<ChildItem> getChildren() {
		return children;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setChildren(List<ChildItem> children) {
		this.children = children;
	}
	public String getTitle() {
		return title;
	}
	
	
}
