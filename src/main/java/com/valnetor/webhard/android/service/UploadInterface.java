/*
 * Retrofit declarations for multipart upload POSTs whose target URL is given on each call. Both
 * methods send the same text parts, the authorization header and one file part; the resume variant
 * also sends a Range header.
 */
package com.valnetor.webhard.android.service;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

interface UploadInterface {
    /**
     * The url argument replaces the base URL. The unnamed file part must carry its own form name
     * and filename inside the MultipartBody.Part.
     */
    @Multipart
    @POST
    Call<Object> upload(@Url String url,
                        @Header("Authorization") String authorization,
                        @Part("uploadManagementNumber") RequestBody uploadManagementNumber,
                        @Part("certificationKey") RequestBody certificationKey,
                        @Part("certificationId") RequestBody certificationId,
                        @Part("userId") RequestBody userId,
                        @Part("folderManagementNumber") RequestBody folderManagementNumber,
                        @Part("fileName") RequestBody fileName,
                        @Part("fileSize") RequestBody fileSize,
                        @Part("callType") RequestBody callType,
                        @Part MultipartBody.Part file
    );

    /**
     * Same request as upload, plus a Range header whose value is sent exactly as given.
     */
    @Multipart
    @POST
    Call<Object> uploadResume(@Url String url,
                        @Header("Authorization") String authorization,
                        @Header("Range") String range,
                        @Part("uploadManagementNumber") RequestBody uploadManagementNumber,
                        @Part("certificationKey") RequestBody certificationKey,
                        @Part("certificationId") RequestBody certificationId,
                        @Part("userId") RequestBody userId,
                        @Part("folderManagementNumber") RequestBody folderManagementNumber,
                        @Part("fileName") RequestBody fileName,
                        @Part("fileSize") RequestBody fileSize,
                        @Part("callType") RequestBody callType,
                        @Part MultipartBody.Part file
    );
}
