/*
 * Mutable holder for one chat's settings: flags for notifications, pinning and blocking, a title
 * and a remark, the other party's account, nickname and age, an unread count, and paging values.
 */
package com.priratix.ganzhixingclient.model;

/**
 * 聊天设置实体类
 */

public class ChatSettings {

    /**
     * notifyEnabled starts true while pinned and blocked start false, so a fresh object means
     * notifications on, not pinned and not blocked.
     */
    private boolean notifyEnabled = true;
    private boolean pinned;
    private boolean blocked;

    private String title;
    private String remark;

    private String account;
    private String nickname;
    /**
     * age is 0 until setAge runs.
     */
    private int    age;

    /**
     * Stored as given with no lower bound, so a negative count is kept.
     */
    private int unreadCount;

    /**
     * pageIndex, pageSize and total are independent ints, each 0 until set. Nothing here derives
     * one from the others or checks them against each other.
     */
    private int pageIndex;
    private int pageSize;

    private int total;

    public String getTitle() {
        return title;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public String getAccount() {
        return account;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public int getTotal() {
        return total;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getRemark() {
        return remark;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getNickname() {
        return nickname;
    }

    public int getAge() {
        return age;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public boolean isBlocked() {
        return blocked;
    }
}
