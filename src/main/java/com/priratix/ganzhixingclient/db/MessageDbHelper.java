/*
 * Creates message.db with the t_message table on first open. When the version passed to super
 * rises, it drops and recreates that table, so stored messages are discarded on upgrade. The
 * column order here is the order that MessageDao's positional insert relies on.
 */
package com.priratix.ganzhixingclient.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 消息表操作辅助类
 */

public class MessageDbHelper extends SQLiteOpenHelper {

    public MessageDbHelper(Context context) {
        super(context, "message.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing the _id of a deleted row.
        String sql =
            "create table if not exists t_message(_id integer primary key autoincrement," +
            "account text," +
            "type integer," +
            "content text," +
            "timestamp integer," +
            "status integer)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists t_message");

        String sql =
            "create table if not exists t_message(_id integer primary key autoincrement," +
            "account text," +
            "type integer," +
            "content text," +
            "timestamp integer," +
            "status integer)";
        db.execSQL(sql);
    }
}
