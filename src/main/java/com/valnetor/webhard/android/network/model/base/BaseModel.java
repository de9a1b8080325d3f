package com.valnetor.webhard.android.network.model.base;

import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

/**
 * 가장 기본적인 Model 객체
 * <p/>
 * Model 객체의 기반으로 사용되며, 기본적으로 Result 값까지 포함
 */
@Parcel
public class BaseModel {

    /**
     * code is compared as a string, so the leading zeros matter: success is "00000", not 0.
     */
    public static final String CODE_SUCCESS = "00000";
    public static final String CODE_ERROR_UNKNOWN_SYSTEM_ERROR = "9999999"; // 오픈 API 와 통신이 되기는 하나 오픈API 에서 그외 시스템 확인이 칺요함
    public static final String CODE_ERROR_INVAILD_USER = "90000"; // 유효하지 않은 인증정보
    public static final String CODE_ERROR_RESPONSE_NULL = "90001"; // json 값이 null or empty 인 경우
    public static final String CODE_ERROR_INVAILD_RESPONSE = "90002"; // json 파싱을 위한 기본 key(code, result)가 없는 경우 or 원하는 key가 없는 경우

    public static final String CODE_ERROR_STORAGE_SPACE_LACK = "90003"; // 저장 공간 부족
    public static final String CODE_ERROR_FILE_NOT_EXIST = "90004"; // 다운로드 받고자하는 파일이 존재하지 않습니다.
    public static final String CODE_ERROR_FAILD_CREATE_FOLDER = "90005"; // 폴더 생성 실패
    public static final String CODE_ERROR_FAILD_SAVE_FILE = "90006"; // 파일에 데이터 쓰기를 시작하지 못함
    public static final String CODE_ERROR_UPLOAD_STORAGE_NOT_ENOUGH = "34010";

    /**
     * These fields stay package-private so BaseModel$$Parcelable in this package can read and
     * write them directly.
     */
    @SerializedName("code")
    String code;

    /**
     * The JSON key is "message", though the Java field and its accessors are named result.
     */
    @SerializedName("message")
    String result;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
