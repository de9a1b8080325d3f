package com.valnetor.webhard.android.utils;

import com.google.gson.Gson;

/**
 * JSON conversion with one shared Gson.
 */
public class JsonUtils {

    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Maps the JSON text onto the given class; fields are matched by name or @SerializedName.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
