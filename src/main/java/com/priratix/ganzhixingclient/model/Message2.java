/*
 * One row of the t_message table as MessageDao maps it: id is _id, and account, type, content,
 * timestamp and status match the columns of the same names. id stays 0 until the object is filled
 * from a query, and insertMessage ignores it, so a newly inserted message gets its id only by
 * querying again. timestamp is a long to fit the integer column.
 */
package com.priratix.ganzhixingclient.model;

import java.io.Serializable;

/**
 * 消息实体
 */

public class Message2 implements Serializable {

    /**
     * 聊天记录ID
     */
    private int id;

    /**
     * 账号
     */
    private String account;

    /**
     * 聊天类型
     */
    private int type;

    /**
     * 具体内容
     */
    private String content;

    /**
     * 消息时间戳
     */
    private long timestamp;

    /**
     * 消息状态
     */
    private int status;

    public String getAccount() {
        return account;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getContent() {
        return content;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

}
