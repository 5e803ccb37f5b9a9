package com.priratix.ganzhixingclient.adapter.model;

import com.priratix.ganzhixingclient.view.stickylistview.lettersidebar.LetterSortItem;

/**
 * Adds the city's name; the ordering uses getSortLetter from the base type.
 */
public class CityItem extends LetterSortItem{

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	
}
