package com.valnetor.webhard.android.utils;

import java.util.Locale;

/**
 * File type by extension, for the icons of the transfer list.
 */
public class FileTypeUtils {

    public enum TYPE { EXCEL, PDF, PPT, WORD, HWP, TXT, INSTALL, IMAGE, VIDEO, AUDIO, ZIP, ETC }

    /**
     * The text after the last dot of name, or "" when there is none.
     */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? "" : name.substring(dot + 1);
    }

    /**
     * The type of an extension, in any case; ETC when it is not known.
     */
    public static TYPE getType(String ext) {
        switch (ext.toLowerCase(Locale.ROOT)) {
            case "xls":
            case "xlsx":
                return TYPE.EXCEL;
            case "pdf":
                return TYPE.PDF;
            case "ppt":
            case "pptx":
                return TYPE.PPT;
            case "doc":
            case "docx":
                return TYPE.WORD;
            case "hwp":
                return TYPE.HWP;
            case "txt":
                return TYPE.TXT;
            case "apk":
                return TYPE.INSTALL;
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
                return TYPE.IMAGE;
            case "mp4":
            case "avi":
            case "mkv":
            case "mov":
            case "wmv":
            case "3gp":
                return TYPE.VIDEO;
            case "mp3":
            case "wav":
            case "aac":
            case "ogg":
            case "flac":
            case "m4a":
                return TYPE.AUDIO;
            case "zip":
            case "rar":
            case "7z":
            case "alz":
            case "egg":
                return TYPE.ZIP;
            default:
                return TYPE.ETC;
        }
    }
}
