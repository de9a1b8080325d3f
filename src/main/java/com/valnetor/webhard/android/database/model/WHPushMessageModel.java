package com.valnetor.webhard.android.database.model;

import static com.valnetor.webhard.android.database.PushMessageTable.COL_ID;
import static com.valnetor.webhard.android.database.PushMessageTable.COL_MESSAGE;
import static com.valnetor.webhard.android.database.PushMessageTable.COL_METHOD;
import static com.valnetor.webhard.android.database.PushMessageTable.COL_PARAM;
import static com.valnetor.webhard.android.database.PushMessageTable.COL_READ_TIME;
import static com.valnetor.webhard.android.database.PushMessageTable.COL_RECEIVED_TIME;
import static com.valnetor.webhard.android.database.PushMessageTable.COL_TITLE;
import static com.valnetor.webhard.android.database.PushMessageTable.COL_URL;
import static com.valnetor.webhard.android.database.PushMessageTable.COL_USER_ID;

import android.database.Cursor;

import com.valnetor.webhard.android.service.model.PushInfo;

/**
 * Row model for a stored push message. message is the push body; readTime stays 0 until the
 * message is read.
 */
public class WHPushMessageModel {

    // Primary key of the table.
    long idx;

    // Login id the message was received for.
    String userId;

    String title;

    // The push body.
    String message;

    // Page to open, or null.
    String url;

    // How the page is opened (GET, POST).
    String method;

    // JSON parameters sent with a POST.
    String param;

    // Time received, in epoch milliseconds.
    long receivedTime;

    // Time read, in epoch milliseconds, or 0 while unread.
    long readTime;

    public long getIndex() {
        return idx;
    }

    public void setIndex(long idx) {
        this.idx = idx;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    /**
     * The cursor must already be on a row that holds every column of the push message table.
     */
    public static WHPushMessageModel fromCursor(Cursor cursor) {
        WHPushMessageModel model = new WHPushMessageModel();

        model.setIndex(cursor.getLong(cursor.getColumnIndex(COL_ID)));
        model.setUserId(cursor.getString(cursor.getColumnIndex(COL_USER_ID)));
        model.setTitle(cursor.getString(cursor.getColumnIndex(COL_TITLE)));
        model.setMessage(cursor.getString(cursor.getColumnIndex(COL_MESSAGE)));
        model.setUrl(cursor.getString(cursor.getColumnIndex(COL_URL)));
        model.setMethod(cursor.getString(cursor.getColumnIndex(COL_METHOD)));
        model.setParam(cursor.getString(cursor.getColumnIndex(COL_PARAM)));
        model.setReceivedTime(cursor.getLong(cursor.getColumnIndex(COL_RECEIVED_TIME)));
        model.setReadTime(cursor.getLong(cursor.getColumnIndex(COL_READ_TIME)));

        return model;
    }

    /**
     * The push as the main screen opens it: the stored message becomes the body.
     */
    public static PushInfo convertDTO(WHPushMessageModel model) {
        PushInfo info = new PushInfo();
        info.setTitle(model.getTitle());
        info.setBody(model.getMessage());
        info.setUrl(model.getUrl());
        info.setMethod(model.getMethod());
        info.setParam(model.getParam());
        return info;
    }
}
