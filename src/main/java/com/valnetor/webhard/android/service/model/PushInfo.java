package com.valnetor.webhard.android.service.model;

import com.valnetor.webhard.android.database.model.WHPushMessageModel;

import org.parceler.Parcel;

/**
 * A received push message as it travels between the service, the popup and the main screen.
 * Fields are package-private so PushInfo$$Parcelable in this package can read and write them.
 */
@Parcel
public class PushInfo {

    String title;

    String body;

    // Full address of the page to open, or null.
    String url;

    // How the page is opened. param is sent only with POST.
    String method;

    // JSON parameters sent with a POST, e.g. {"a":"1","b":"2"}.
    String param;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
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

    /**
     * The row to store for a message just received by loginId: the body becomes the message, the
     * received time is now, and the message is unread (read time 0).
     */
    public static WHPushMessageModel convertModel(PushInfo info, String loginId) {
        WHPushMessageModel model = new WHPushMessageModel();
        model.setUserId(loginId);
        model.setTitle(info.getTitle());
        model.setMessage(info.getBody());
        model.setUrl(info.getUrl());
        model.setMethod(info.getMethod());
        model.setParam(info.getParam());
        model.setReceivedTime(System.currentTimeMillis());
        model.setReadTime(0);
        return model;
    }
}
