package kr.co.obrerex;

import com.google.gson.annotations.SerializedName;
import com.valnetor.webhard.android.network.model.base.BaseModel;

/**
 * Response of the app/version call made through api.WHApi: code and message from BaseModel and
 * the newest version in appVerInfo, which stays null when the body has no "appVerInfo" key.
 */
public class AppVersionData extends BaseModel {

    @SerializedName("appVerInfo")
    AppVerInfo appVerInfo;

    public AppVerInfo getAppVerInfo() {
        return appVerInfo;
    }

    /**
     * Gson fills these by field name; mandatory is the raw string the server sends ("Y" for a
     * forced update).
     */
    public static class AppVerInfo {
        String version;
        String osCode;
        String mandatory;

        public String getVersion() {
            return version;
        }

        public String getOsCode() {
            return osCode;
        }

        public String getMandatory() {
            return mandatory;
        }
    }
}
