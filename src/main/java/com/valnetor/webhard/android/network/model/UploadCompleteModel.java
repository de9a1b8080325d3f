/*
 * Upload-finished reply: BaseModel's code and message plus the stored file's metadata, taken from
 * the file key.
 */
package com.valnetor.webhard.android.network.model;

import com.google.gson.annotations.SerializedName;
import com.valnetor.webhard.android.network.model.base.BaseModel;

public class UploadCompleteModel extends BaseModel {

    @SerializedName("file")
    public FileInfoModel fileInfo;
}
