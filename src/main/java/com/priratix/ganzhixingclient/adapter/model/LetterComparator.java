/*
 * Orders CityItem values by sort letter for a letter-indexed list.
 */
package com.priratix.ganzhixingclient.adapter.model;

import java.util.Comparator;

public class LetterComparator implements Comparator<CityItem> {

	// "@" sorts first, "#" sorts last, everything else alphabetically
	@Override
	public int compare(CityItem lhs, CityItem rhs) {
		
		if(lhs.getSortLetter().equals(rhs.getSortLetter())){
			return 0;
		}
		// Trace: ("@","A") skips this branch and returns -1. ("#","A") passes here, fails the
		// inner test and returns 1. ("B","A") reaches compareTo.
		if(!lhs.getSortLetter().equals("@") && !rhs.getSortLetter().equals("#")){
			if(!lhs.getSortLetter().equals("#") && !rhs.getSortLetter().equals("@")){
				return lhs.getSortLetter().compareTo(rhs.getSortLetter());
			}
			return 1;
		}
		return -1;
		
	}


}
