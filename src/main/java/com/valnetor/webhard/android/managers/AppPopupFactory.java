/*
 * Turns numeric codes into ready-to-use popups: toast maps a TOAST_CODE_ value to a localized
 * message in a long Toast, alert maps a POPUP_CODE_ value to a preconfigured AlertDialog.Builder,
 * and dialog maps one to a BasePopupDialog with its message and buttons set. All three methods are
 * static and keep no state. Each switch ends in a default that still returns an object, so an
 * unknown code never yields null. Nothing is shown here: callers must show the Toast, create or
 * show the builder, and show the Dialog. What the buttons do depends only on the listeners the
 * caller passes in.
 */
package com.valnetor.webhard.android.managers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.activities.listener.DialogClickListener;
import com.valnetor.webhard.android.activities.views.BasePopupDialog;

/**
 * Description : 애플리케이션에서 사용되는 토스트, AlertDialog, Dialog 를 최종적으로 생성해주는 곳
 *
 */
public class AppPopupFactory {

    // Common Error
    public static final int TOAST_CODE_STORAGE_ERROR = 50000;
    /**
     * The values are not contiguous, so toast() switches on each constant by name; two codes
     * sharing a value would make the switch fail to compile with a duplicate case label.
     */
    public static final int TOAST_CODE_UPLOAD_STORAGE_NOT_ENOUGH = 34010;
    public static final int TOAST_CODE_PUSH_REG_FAIL = 50003;
    public static final int TOAST_CODE_PUSH_UNREG_FAIL = 50004;
    public static final int TOAST_CODE_STATUS_MOBILE = 50100;
    public static final int TOAST_CODE_STATUS_WIFI = 50101;
    public static final int TOAST_CODE_PARAMS_ERROR = 50027;
    public static final int TOAST_CODE_URL_ERROR = 50037;
    public static final int TOAST_CODE_SERVER_ERROR = 50017; // Server Response Error

    // File Error
    public static final int TOAST_CODE_DOWNLOAD_FAIL = 50001;
    public static final int TOAST_CODE_UPLOAD_FAIL = 50002;
    public static final int TOAST_CODE_NOT_FOUND_FILE_MANAGER = 50005;
    public static final int TOAST_CODE_NOT_FOUND_FILE = 50006;
    public static final int TOAST_CODE_SYSTEM_ERROR = 50007;
    public static final int TOAST_CODE_NOT_SUPPORT_UPLOAD = 50008;
    public static final int TOAST_CODE_NOT_SUPPORT_FILE_VIEW = 50009;

    // File Success
    public static final int TOAST_CODE_DOWNLOAD_SUCCESS = 50011;
    public static final int TOAST_CODE_UPLOAD_SUCCESS = 50012;

    // File Cancel
    public static final int TOAST_CODE_DOWNLOAD_CANCEL = 50031;
    public static final int TOAST_CODE_UPLOAD_CANCEL = 50032;


    // --------------------------------- Dialog ------------------------------------
    public static final int POPUP_CODE_MOBILE_DATA = 40002;

    // --------------------------------- AlertDialog ------------------------------------
    public static final int POPUP_CODE_MAX_UPDOWN_QUEUE = 40004;
    public static final int POPUP_CODE_UPLOAD_OPTIONS = 40005;
    public static final int POPUP_CODE_LOGOUT = 40006;
    public static final int POPUP_CODE_PERMISSION_ERROR = 40007;


    /**
     * Toast 생성
     */
    public static Toast toast(Context context, int id, String... args) {

        // For any id the switch does not match, this initial value stays in place, and the Toast
        // is still built with it.
        String message = "";

        switch (id) {
            case TOAST_CODE_DOWNLOAD_FAIL:
                // Codes with a format variant put args[0] into the format string when at least one
                // argument is given and use the fixed string otherwise; arguments after the first
                // are ignored. For example, toast(ctx, TOAST_CODE_DOWNLOAD_FAIL, "a.txt") formats
                // toast_format_download_fail with "a.txt", while calling it with no args gives
                // toast_download_fail.
                message = (args.length > 0) ? String.format(context.getString(R.string.toast_format_download_fail), args[0])
                        : context.getString(R.string.toast_download_fail);
                break;
            case TOAST_CODE_UPLOAD_FAIL:
                message = (args.length > 0) ? String.format(context.getString(R.string.toast_format_upload_fail), args[0])
                        : context.getString(R.string.toast_upload_fail);
                break;
            case TOAST_CODE_PUSH_REG_FAIL:
                message = context.getString(R.string.toast_push_reg_fail);
                break;
            case TOAST_CODE_PUSH_UNREG_FAIL:
                message = context.getString(R.string.toast_push_unreg_fail);
                break;
            case TOAST_CODE_NOT_FOUND_FILE_MANAGER:
                message = context.getString(R.string.toast_not_found_file_manager);
                break;
            case TOAST_CODE_NOT_FOUND_FILE:
                message = context.getString(R.string.toast_not_found_file);
                break;
            case TOAST_CODE_SYSTEM_ERROR:
                message = context.getString(R.string.toast_unknown_system_error);
                break;
            case TOAST_CODE_NOT_SUPPORT_UPLOAD:
                message = context.getString(R.string.toast_not_support_upload);
                break;
            case TOAST_CODE_NOT_SUPPORT_FILE_VIEW:
                message = context.getString(R.string.toast_file_open_error);
                break;
            case TOAST_CODE_DOWNLOAD_SUCCESS:
                message = (args.length > 0) ? String.format(context.getString(R.string.toast_format_download_success), args[0])
                        : context.getString(R.string.toast_download_success);
                break;
            case TOAST_CODE_UPLOAD_SUCCESS:
                message = (args.length > 0) ? String.format(context.getString(R.string.toast_format_upload_success), args[0])
                        : context.getString(R.string.toast_upload_success);
                break;
            case TOAST_CODE_DOWNLOAD_CANCEL:
                message = (args.length > 0) ? String.format(context.getString(R.string.toast_format_download_cancel), args[0])
                        : context.getString(R.string.toast_download_cancel);
                break;
            case TOAST_CODE_UPLOAD_CANCEL:
                message = (args.length > 0) ? String.format(context.getString(R.string.toast_format_upload_cancel), args[0])
                        : context.getString(R.string.toast_upload_cancel);
                break;
            case TOAST_CODE_STORAGE_ERROR:
                message = context.getString(R.string.toast_device_storage_warning);
                break;
            case TOAST_CODE_STATUS_MOBILE:
                message = context.getString(R.string.status_mobile);
                break;
            case TOAST_CODE_STATUS_WIFI:
                message = context.getString(R.string.status_wifi);
                break;
            case TOAST_CODE_UPLOAD_STORAGE_NOT_ENOUGH:
                // The text comes straight from the second argument, not from resources, so callers
                // must pass at least two args or this throws ArrayIndexOutOfBoundsException;
                // args[0] is never read.
                message = args[1];
                break;
            case TOAST_CODE_PARAMS_ERROR:
                message = context.getString(R.string.toast_params_error);
                break;
            case TOAST_CODE_SERVER_ERROR:
                // Needs two arguments, which fill the format in order; with fewer than two this
                // throws ArrayIndexOutOfBoundsException.
                message = String.format(context.getString(R.string.toast_format_server_error), args[0], args[1]);
                break;
            case TOAST_CODE_URL_ERROR:
                message = context.getString(R.string.toast_url_error);
                break;
            default:
                break;
        }

        // Every code gets LENGTH_LONG, and the Toast is returned without being shown.
        return Toast.makeText(context, message, Toast.LENGTH_LONG);
    }

    /**
     * Alert 팝업 생성
     */
    public static AlertDialog.Builder alert(Context context, int id, DialogInterface.OnClickListener okListener,
                                            DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder alertBuilder = null;

        switch (id) {
            case POPUP_CODE_MAX_UPDOWN_QUEUE:
                // Non-cancelable, so back and outside touches do nothing; only the OK button,
                // which goes to okListener, closes it.
                alertBuilder = new AlertDialog.Builder(context)
                        .setMessage(R.string.popup_updown_queue_size_full)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, okListener);
                break;
            case POPUP_CODE_UPLOAD_OPTIONS:
                context.getResources().getStringArray(R.array.popup_upload_options);

                // The layout is inflated with a null parent, so its root layout params are
                // dropped; the whole view becomes the dialog content and the builder gets no
                // buttons.
                View layoutView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout
                        .dialog_upload_popup, null);
                View closeBtn = layoutView.findViewById(R.id.close);
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The close view forwards to cancelListener with a null dialog and 0 as
                        // which, so that listener must be non-null and must not rely on its dialog
                        // argument; nothing here dismisses the dialog.
                        cancelListener.onClick(null, 0);
                    }
                });

                alertBuilder = new AlertDialog.Builder(context)
                        .setView(layoutView);
                break;
            case POPUP_CODE_PERMISSION_ERROR:
                final String appName = context.getString(R.string.app_name);
                // The permission message is a format string filled with the app's display name
                // from R.string.app_name.
                String formattedMsg = String.format(context.getString(R.string.popup_message_permission_error), appName);

                // Also non-cancelable, so the user has to pick OK or Cancel, and each goes to its
                // own listener.
                alertBuilder = new AlertDialog.Builder(context)
                        .setTitle(R.string.popup_title_permission)
                        .setMessage(formattedMsg)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setNegativeButton(android.R.string.cancel, cancelListener);
                break;
            default:
                // Unknown ids get a bare builder with no message or buttons rather than null.
                alertBuilder = new AlertDialog.Builder(context);
                break;
        }

        return alertBuilder;
    }

    /**
     * CustomDialog 팝업 생성
     */
    public static Dialog dialog(Context context, int id, final DialogClickListener positiveListener, final DialogClickListener negativeListener) {
        // Each call makes a new BasePopupDialog, so the returned Dialogs are independent of each
        // other.
        BasePopupDialog dialog = new BasePopupDialog(context);

        switch (id) {
            case POPUP_CODE_MOBILE_DATA:
                dialog.setMessage(R.string.popup_mobile_data_warning);
                dialog.setPositiveItem(android.R.string.ok, positiveListener);
                dialog.setNegativeItem(android.R.string.cancel, negativeListener);
                break;
            case POPUP_CODE_LOGOUT:
                dialog.setMessage(R.string.popup_text_logout_warning);
                dialog.setNegativeItem(android.R.string.cancel, negativeListener);
                dialog.setPositiveItem(android.R.string.ok, positiveListener);
                break;
            default:
                break;
        }

        // Returned even when no case matched, in which case nothing has been set on it.
        return dialog;
    }
}
