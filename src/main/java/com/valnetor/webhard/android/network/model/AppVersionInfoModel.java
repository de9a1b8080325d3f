/*
 * Holds the app version reply that Gson fills from JSON, with the version, OS code and mandatory
 * values nested under the appVerInfo key.
 */
package com.valnetor.webhard.android.network.model;

import com.google.gson.annotations.SerializedName;
import com.valnetor.webhard.android.network.model.base.BaseModel;

public class AppVersionInfoModel extends BaseModel {

    @SerializedName("appVerInfo")
    AppVerInfo appVerInfo;

    public AppVerInfo getAppVerInfo() {
        return appVerInfo;
    }

    class AppVerInfo {
        String version;
        String osCode;
        String mandatory;

    }
}
