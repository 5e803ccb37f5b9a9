/*
 * Keeps one shared writable SQLite connection to the t_message table and runs each insert, query,
 * update and delete on an RxJava io thread, handing the result to the caller's Action1 on the
 * Android main thread. getInstance opens that connection once and stores it in static fields that
 * every method shares. Each operation emits one value and then completes: the writes emit true
 * whatever rows changed, queryMessages emits a list, and queryFirstMessage emits one Message2 or
 * null.
 */
package com.priratix.ganzhixingclient.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priratix.ganzhixingclient.MyApplication;
import com.priratix.ganzhixingclient.model.Message2;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息表Dao类
 */

public class MessageDao {

    /**
     * volatile so that the unlocked first check in getInstance reads the latest published
     * reference.
     */
    private static volatile MessageDao instance = null;

    private static MessageDbHelper helper;
    /**
     * Static and assigned only inside the locked block of getInstance; every method below goes
     * through this one connection.
     */
    private static SQLiteDatabase  database;


    private MessageDao(){

    }

    /**
     * The second null check inside the lock stops two threads that both saw null outside it from
     * each opening a connection. getWritableDatabase makes SQLiteOpenHelper run
     * MessageDbHelper.onCreate when message.db is first created.
     */
    public static MessageDao getInstance() {

        if (instance == null) {
            synchronized (MessageDao.class) {
                if (instance == null) {
                    instance = new MessageDao();
                    helper = new MessageDbHelper(MyApplication.getAppContext());
                    database = helper.getWritableDatabase();
                }
            }
        }
        return instance;
    }

    /**
     * Closes the shared connection but resets no field, so a later getInstance returns the same
     * object, still holding the closed connection.
     */
    public void close() {

        database.close();
    }

    /**
     * 删除消息
     *
     * @param id 消息id
     * @param listener 回调
     */
    public void deleteMessage(final int id, Action1<Boolean> listener){

        // Observable.create is lazy: the delete runs only once subscribe at the end of the chain
        // fires, on an io thread. The listener then gets true on the main thread, even if no row
        // had this id. The id is bound as text, so 42 becomes "42".
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {

                database.delete("t_message", "_id = ?", new String[]{id+""});

                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(listener);
    }

    /**
     * 插入数据库
     *
     * @param message 消息体
     * @param listener 回调
     */
    public void insertMessage(final Message2 message, Action1<Boolean> listener) {

        // Values are bound by position, so the array must stay in the table's column order:
        // account, type, content, timestamp, status. The leading null lets autoincrement assign
        // _id, so message.getId() is ignored and the new id is not returned.
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {

                database.execSQL("insert into t_message values(null,?,?,?,?,?)",
                        new Object[]{message.getAccount(), message.getType(), message.getContent(), message.getTimestamp(), message.getStatus()});

                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io())
          .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
          .subscribe(listener);
    }

    /**
     * 查询全部消息
     *
     * @param account 账号
     * @param type 消息所属类型
     * @param listener 回调
     */
    public void queryMessages(final String account, final int type, Action1<List<Message2>> listener) {

        // Emits an empty list, never null, when nothing matches. type is bound as text (3 becomes
        // "3") because rawQuery takes only String arguments.
        Observable.create(new Observable.OnSubscribe<List<Message2>>() {
            @Override
            public void call(final Subscriber<? super List<Message2>> subscriber) {

                List<Message2> messages = new ArrayList<>();
                // _id DESC puts the newest inserted row first.
                Cursor cursor = database.rawQuery("select * from t_message where account = ? and type = ? order by _id DESC",
                        new String[]{account, type+""});

                while (cursor.moveToNext()) {
                    Message2 message = new Message2();
                    message.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    message.setAccount(cursor.getString(cursor.getColumnIndex("account")));
                    message.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    message.setContent(cursor.getString(cursor.getColumnIndex("content")));
                    message.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                    message.setStatus(cursor.getInt(cursor.getColumnIndex("status")));

                    messages.add(message);
                }
                // Closed before emitting, so the cursor is released on the io thread before the
                // list reaches the main thread.
                cursor.close();

                subscriber.onNext(messages);
                subscriber.onCompleted();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io())
          .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
          .subscribe(listener);
    }


    /**
     * 查询第一条消息
     *
     * @param account 账号
     * @param type 消息所属类型
     * @param listener 回调
     */
    public void queryFirstMessage(final String account, final int type, Action1<Message2> listener){

        // Uses the same filter and newest-first order as queryMessages but maps only the first
        // row, which is the one with the highest _id.
        Observable.create(new Observable.OnSubscribe<Message2>() {
            @Override
            public void call(final Subscriber<? super Message2> subscriber) {

                Cursor cursor = database.rawQuery("select * from t_message where account = ? and type = ? order by _id DESC",
                        new String[]{account, type+""});

                Message2 message = null;
                // moveToFirst is false on an empty result, which leaves message null; that null
                // reaches the listener, so the listener must handle it.
                if (cursor.moveToFirst()) {
                    message = new Message2();
                    message.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    message.setAccount(cursor.getString(cursor.getColumnIndex("account")));
                    message.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    message.setContent(cursor.getString(cursor.getColumnIndex("content")));
                    message.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                    message.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                }

                cursor.close();

                subscriber.onNext(message);
                subscriber.onCompleted();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(listener);
    }


    /**
     * 删除消息
     *
     * @param messages 待删除消息
     * @param listener 回调
     */
    public void deleteMessages(final List<Message2> messages, Action1<Boolean> listener){

        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {

                // Runs one delete per message id, each as its own statement with no enclosing
                // transaction here. An empty list deletes nothing and still emits true. A Message2
                // whose id was never set carries 0, which matches no row because autoincrement ids
                // start at 1.
                for (int i = 0; i < messages.size(); i++) {
                    database.delete("t_message", "_id = ?", new String[]{messages.get(i).getId()+""});
                }

                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io())
          .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
          .subscribe(listener);
    }


    /**
     * 更新消息
     *
     * @param message 带更新消息
     * @param listener 回调
     */
    public void updateMessage(final Message2 message, Action1<Boolean> listener){

        // The row is chosen by message.getId(), so message should come from a query. True is
        // emitted even if no row has that id, and _id is rewritten with the same value the where
        // clause matches.
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {

                ContentValues contentValues = new ContentValues();

                contentValues.put("_id", message.getId());
                contentValues.put("account", message.getAccount());
                contentValues.put("type", message.getType());
                contentValues.put("content", message.getContent());
                contentValues.put("timestamp", message.getTimestamp());
                contentValues.put("status", message.getStatus());

                // Every column is overwritten, so fields never set on message replace stored
                // values with 0 or null.
                database.update("t_message", contentValues, "_id = ?", new String[]{message.getId()+""});

                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io())
          .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
          .subscribe(listener);
    }
}
