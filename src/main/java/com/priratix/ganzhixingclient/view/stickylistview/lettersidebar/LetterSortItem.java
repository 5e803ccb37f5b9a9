package com.priratix.ganzhixingclient.view.stickylistview.lettersidebar;

/**
 * An item sorted into letter sections. getPinyin is the item's pinyin, which searches in Latin
 * letters match; getSortKey is the section letter under a second name.
 */
public class LetterSortItem {

    private String pinyin;
    private String sortLetter;

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getSortLetter() {
        return sortLetter;
    }

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }

    public String getSortKey() {
        return sortLetter;
    }
}
