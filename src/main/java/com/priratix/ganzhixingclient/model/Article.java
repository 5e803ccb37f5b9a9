/*
 * Holds a recommended article's id, title, author, summary and count, filled through setters and
 * read through getters with no checks.
 */
package com.priratix.ganzhixingclient.model;

/**
 * 推荐文章类
 */
public class Article {

    /**
     * id is a String here, unlike the int ids of Message2 and Tag.
     */
    private String id;
    private String title;
    private String author;
    private String summary;
    /**
     * count defaults to 0, and the String fields to null, until their setters run.
     */
    private int    count;

    public String getTitle() {
        return title;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCaption(String caption) {

    }

    public String getAuthor() {
        return author;
    }

    public void setFooter(String footer) {

    }

    public String getSummary() {
        return summary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getCount() {
        return count;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBanner(String banner) {

    }
}
