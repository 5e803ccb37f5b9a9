package com.priratix.ganzhixingclient.adapter.model;

import com.priratix.ganzhixingclient.view.stickylistview.lettersidebar.LetterSortItem;

/**
 * Adds a display letter; the ordering uses getSortLetter from the base type.
 */
public class CityItem extends LetterSortItem{

	private String letter;

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}
	
	
}
