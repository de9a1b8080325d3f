/*
 * Turns user actions into transfer requests for the upload and download manager services. Each
 * start, enqueue or resume builds an UpdownInfo from the current session and user in
 * AppPreferences plus file details or a stored WHUpdownModel, then passes it to
 * UploadManagerService or DownloadManagerService. start and resume check the application's data
 * warning flag first. When it is set, a mobile data dialog is shown, and only its positive button
 * clears the flag and runs the transfer. restart rebuilds work from database rows that are ready,
 * starting or paused, and passes it to the services as one batch.
 */
package com.valnetor.webhard.android.managers;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.provider.OpenableColumns;

import com.valnetor.webhard.android.WHApplication;
import com.valnetor.webhard.android.activities.UpDownloadActivity;
import com.valnetor.webhard.android.activities.listener.DialogClickListener;
import com.valnetor.webhard.android.database.DownloadFileTable;
import com.valnetor.webhard.android.database.UploadFileTable;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.service.DownloadManagerService;
import com.valnetor.webhard.android.service.UploadManagerService;
import com.valnetor.webhard.android.service.model.UpdownInfo;
import com.valnetor.webhard.android.utils.MemoryUtils;
import com.valnetor.webhard.android.utils.NetworkUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Binder that holds the Service it was built with, so a holder of this binder can reach that
 * service through getService. The static members below cannot use this field and never touch it.
 */
public class UpdownTrigger extends Binder {

    private Service mService;

    public UpdownTrigger(Service pService){
        mService = pService;
    }

    public Service getService(){
        return mService;
    }

    /**
     * Pauses uploads first, then downloads, through their manager services. Nothing here reads or
     * changes database rows.
     */
    public static void pause(Context context) {
        UploadManagerService.pause(context);
        DownloadManagerService.pause(context);
    }

    /**
     * Restarts uploads first, then downloads, and opens the transfer screen only when
     * openTransferList is true.
     */
    public static void restart(Context context, boolean openTransferList) {

        // Each side calls its service only when at least one stored row is in a resumable state,
        // so either call may do nothing.
        upload.restart(context);
        download.restart(context);
        if(openTransferList)
            context.startActivity(new Intent(context, UpDownloadActivity.class));
    }

    /**
     * Returns true only when the warning flag is set and the connectivity status equals
     * NetworkUtils.TYPE_MOBILE. For example, a set flag on another network type gives false. The
     * start and resume methods below test the flag alone and do not call this method.
     */
    public static boolean checkDataWarning(final Context pContext){
        boolean showDataWarningFlag = ((WHApplication)pContext.getApplicationContext()).isShowDataWarningFlag();
        if(showDataWarningFlag && NetworkUtils.getConnectivityStatus(pContext) == NetworkUtils.TYPE_MOBILE)
            return true;
        else
            return false;
    }

    /**
     * Shows the POPUP_CODE_MOBILE_DATA dialog of AppPopupFactory. The listeners decide whether the
     * transfer goes ahead.
     */
    public static void showDataWarningPopup(final Context pContext, final DialogClickListener pPositiveListener, final DialogClickListener pNegativeListener){
        // The dialog is built and shown at once, and no reference to it is kept here.
        Dialog dialog = AppPopupFactory.dialog(pContext, AppPopupFactory.POPUP_CODE_MOBILE_DATA, pPositiveListener, pNegativeListener);
        dialog.show();
    }

    /**
     * Upload helpers that fill UpdownInfo from either a content Uri or a plain file path and
     * forward it to UploadManagerService. They write to UploadFileTable only when the user pauses
     * or declines the data warning.
     */
    public static class upload{

        /**
         * For the content scheme, reads DISPLAY_NAME from the provider's first row. When the
         * scheme differs or that gives null, falls back to the text after the last slash of
         * uri.getPath(), so "/docs/a.pdf" gives "a.pdf". The result stays null when the Uri has no
         * path either.
         */
        static String getFileName(Context pContext, Uri uri){
            String result = null;
            if (uri.getScheme().equals("content")) {
                Cursor cursor = pContext.getContentResolver().query(uri, null, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    // Closing in finally releases the cursor even when the column read throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            if (result == null) {
                result = uri.getPath();
                if(result != null) {
                    int cut = result.lastIndexOf('/');
                    if (cut != -1) {
                        result = result.substring(cut + 1);
                    }
                }
            }
            return result;
        }

        /**
         * Reads the SIZE column of the provider's first row for this URI. The result is 0 when the
         * provider gives no row, as File.length() gives for a missing file.
         */
        static long getFileSize(Context pContext, Uri uri){
            Cursor cursor = pContext.getContentResolver().query(uri, null, null, null, null);

            long size = 0;
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    size = cursor.getLong(sizeIndex);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return size;
        }

        /**
         * Fills info from the Uri, setting uploadUri but leaving filePath unset, then starts the
         * upload and opens the transfer screen. With the warning flag set, both wait for the
         * positive button; the negative button does nothing, so the file is neither started nor
         * recorded.
         */
        public static void start(Context pContext, Uri fileUri, long folderNumber, String serverPath){
            final UpdownInfo info = new UpdownInfo();
            info.sessionId = AppPreferences.getInstance(pContext).getSessionId();
            info.userId = AppPreferences.getInstance(pContext).getUserId();
            info.folderNumber = folderNumber;
            info.serverPath = serverPath;
            info.fileName = getFileName(pContext, fileUri);
            info.fileSize = getFileSize(pContext, fileUri);
            info.uploadUri = fileUri;

            final WHApplication application = (WHApplication) pContext.getApplicationContext();
            final Intent updownIntent = new Intent(pContext, UpDownloadActivity.class);
            // The download methods put INDEX_PAGE_DOWNLOAD_LIST under this same key.
            updownIntent.putExtra("com.valnetor.webhard.android.notify::updown::page", UpDownloadActivity.INDEX_PAGE_UPLOAD_LIST);
            if(application.isShowDataWarningFlag()){
                showDataWarningPopup(pContext,
                        new DialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                // The flag lives on the application object, so clearing it here
                                // lets every later start, resume or restart that reads it skip the
                                // dialog until it is set again.
                                application.setShowDataWarningFlag(false);
                                UploadManagerService.start(pContext, info);
                                pContext.startActivity(updownIntent);
                            }
                        },
                        new DialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                            }
                        });
            } else {
                UploadManagerService.start(pContext, info);
                pContext.startActivity(updownIntent);
            }

        }

        /**
         * Builds the same info as start(Uri) but hands it to UploadManagerService.enqueue with no
         * data warning check and without opening the transfer screen.
         */
        public static void enqueue(Context pContext, Uri fileUri, long folderNumber, String serverPath) {
            final UpdownInfo info = new UpdownInfo();
            info.sessionId = AppPreferences.getInstance(pContext).getSessionId();
            info.userId = AppPreferences.getInstance(pContext).getUserId();
            info.folderNumber = folderNumber;
            info.serverPath = serverPath;
            info.fileName = getFileName(pContext, fileUri);
            info.fileSize = getFileSize(pContext, fileUri);
            info.uploadUri = fileUri;
            UploadManagerService.enqueue(pContext, info);
        }

        /**
         * Path variant of start: stores filePath and takes the name and size from java.io.File,
         * where length() is 0 for a missing file. The dialog and screen flow matches start(Uri).
         */
        public static void start(Context pContext, String filePath, long folderNumber, String serverPath) {
            File file = new File(filePath);
            final UpdownInfo info = new UpdownInfo();
            info.sessionId = AppPreferences.getInstance(pContext).getSessionId();
            info.userId = AppPreferences.getInstance(pContext).getUserId();
            info.folderNumber = folderNumber;
            info.serverPath = serverPath;
            info.filePath = filePath;
            info.fileName = file.getName();
            info.fileSize = file.length();

            final WHApplication application = (WHApplication) pContext.getApplicationContext();
            final Intent updownIntent = new Intent(pContext, UpDownloadActivity.class);
            updownIntent.putExtra("com.valnetor.webhard.android.notify::updown::page", UpDownloadActivity.INDEX_PAGE_UPLOAD_LIST);
            if(application.isShowDataWarningFlag()){
                showDataWarningPopup(pContext,
                        new DialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                application.setShowDataWarningFlag(false);
                                UploadManagerService.start(pContext, info);
                                pContext.startActivity(updownIntent);
                            }
                        },
                        new DialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                            }
                        });
            } else {
                UploadManagerService.start(pContext, info);
                pContext.startActivity(updownIntent);
            }
        }

        /**
         * Path variant of enqueue. Like the Uri version, it has no dialog and opens no screen.
         */
        public static void enqueue(Context pContext, String filePath, long folderNumber, String serverPath) {
            File file = new File(filePath);
            final UpdownInfo info = new UpdownInfo();
            info.sessionId = AppPreferences.getInstance(pContext).getSessionId();
            info.userId = AppPreferences.getInstance(pContext).getUserId();
            info.folderNumber = folderNumber;
            info.serverPath = serverPath;
            info.filePath = filePath;
            info.fileName = file.getName();
            info.fileSize = file.length();
            UploadManagerService.enqueue(pContext, info);
        }

        /**
         * Rebuilds info from the stored row with the current session and user. If the warning flag
         * is set, the positive button clears it and resumes. The negative button writes
         * FILE_STATE_PAUSE_USER to UploadFileTable so the row reads as paused by the user. Unlike
         * download.resume, doSize is not recomputed from the cache file here.
         */
        public static void resume(final Context pContext, WHUpdownModel pModel){
            final UpdownInfo info = UpdownInfo.fromModel(pModel);
            info.sessionId = AppPreferences.getInstance(pContext).getSessionId();
            info.userId = AppPreferences.getInstance(pContext).getUserId();

            final WHApplication application = (WHApplication) pContext.getApplicationContext();
            if(application.isShowDataWarningFlag()){
                showDataWarningPopup(pContext,
                        new DialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                application.setShowDataWarningFlag(false);
                                UploadManagerService.resume(pContext, info);
                            }
                        },
                        new DialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                UploadFileTable.getInstance(pContext).updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_PAUSE_USER);
                            }
                        });
            } else {
                UploadManagerService.resume(pContext, info);
            }
        }

        /**
         * Passes the service's result through unchanged.
         */
        public static boolean cancel(Context pContext, long taskId){
             return UploadManagerService.cancel(pContext, taskId);
        }

        /**
         * Reads every upload row, keeps those in ready, starting or either pause state, and sends
         * them to UploadManagerService.restart in one call. No data warning check is made. Because
         * PAUSE_USER rows are kept, uploads the user paused are restarted too.
         */
        public static void restart(Context pContext){
            ArrayList<WHUpdownModel> list = UploadFileTable.getInstance(pContext).selectAll();
            ArrayList<UpdownInfo> infoArr = new ArrayList<UpdownInfo>();
            for(WHUpdownModel model : list){
                int state = model.getStatus();
                // Info is built for every row, including rows the state filter below drops.
                // download.restart builds it only for rows it keeps.
                final UpdownInfo info = UpdownInfo.fromModel(model);
                info.sessionId = AppPreferences.getInstance(pContext).getSessionId();
                info.userId = AppPreferences.getInstance(pContext).getUserId();
                // doSize is the current length of the cache file, or 0 when there is no cache path
                // or the file is missing. For example, a cache file of 4096 bytes gives doSize
                // 4096.
                info.doSize = (info.cachePath != null) ? new File(info.cachePath).length() : 0;

                if(state == WHUpdownModel.FILE_STATE_READY
                        || state == WHUpdownModel.FILE_STATE_STARTING
                        || state == WHUpdownModel.FILE_STATE_PAUSE_SYSTEM
                        || state == WHUpdownModel.FILE_STATE_PAUSE_USER) {
                    infoArr.add(info);
                }
            }
            if(!infoArr.isEmpty()) {
                UploadManagerService.restart(pContext, infoArr);
            }
        }


        /**
         * The row is marked FILE_STATE_PAUSE_USER in UploadFileTable before the service is told. A
         * later restart still treats the row as resumable, since that state passes its filter.
         */
        public static void pauseUser(Context pContext, WHUpdownModel pModel) {
            final UpdownInfo info = UpdownInfo.fromModel(pModel);
            info.sessionId = AppPreferences.getInstance(pContext).getSessionId();
            info.userId = AppPreferences.getInstance(pContext).getUserId();
            UploadFileTable.getInstance(pContext).updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_PAUSE_USER);
            UploadManagerService.pauseUser(pContext, info);
        }
    }


    /**
     * Download helpers that pick a local target path under MemoryUtils.getDownloadDirectory() and
     * forward UpdownInfo to DownloadManagerService. They write to DownloadFileTable only when the
     * user pauses or declines the data warning.
     */
    public static class download{
        /**
         * Keeps only the last name part through File.getName, so "a/b/c.txt" under "/dl" gives
         * "/dl/c.txt". An empty name, "." or ".." throws IllegalArgumentException before any
         * directory is made. String.valueOf turns a null name into "null", which passes the check.
         */
        private static String downloadFilePath(String dirPath, String fileName) {
            String name = new File(String.valueOf(fileName)).getName();
            if (name.isEmpty() || name.equals(".") || name.equals("..")) {
                throw new IllegalArgumentException("Invalid file name: " + fileName);
            }
            return dirPath + "/" + name;
        }

        /**
         * Resolves the target path first, so a bad name throws before the directory is made. mkdir
         * creates only the last directory level and its result is ignored. info.fileName keeps the
         * name as given, while filePath uses the stripped one. Returns
         * DownloadManagerService.start's result when no dialog is needed. When the dialog is shown
         * it returns -1 at once, because the start then runs inside the listener and its result is
         * dropped.
         */
        public static long start(Context pContext, String fileName, long fileSize, long fileNumber, String serverPath, final String ownerId){

            String dirPath = MemoryUtils.getDownloadDirectory();
            String filepath = downloadFilePath(dirPath, fileName);

            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdir();
            }

            final UpdownInfo info = new UpdownInfo();
            info.sessionId = AppPreferences.getInstance(pContext).getSessionId();
            info.userId = AppPreferences.getInstance(pContext).getUserId();
            info.fileName = fileName;
            info.fileSize = fileSize;
            info.fileNumber = fileNumber;
            info.filePath = filepath;
            info.serverPath = serverPath;
            info.ownerId = ownerId;

            final WHApplication application = (WHApplication) pContext.getApplicationContext();
            final Intent updownIntent = new Intent(pContext, UpDownloadActivity.class);
            // Unlike the upload start methods, the no-dialog branch below opens the screen before
            // starting the service.
            updownIntent.putExtra("com.valnetor.webhard.android.notify::updown::page", UpDownloadActivity.INDEX_PAGE_DOWNLOAD_LIST);
            if(application.isShowDataWarningFlag()){
                showDataWarningPopup(pContext,
                        new DialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                application.setShowDataWarningFlag(false);
                                DownloadManagerService.start(pContext, info);
                                pContext.startActivity(updownIntent);
                            }
                        },
                        new DialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                            }
                        });
                return -1L;

            } else {
                pContext.startActivity(updownIntent);
                return DownloadManagerService.start(pContext, info);
            }

        }

        /**
         * Same path checks and info as start, but queued through DownloadManagerService.enqueue
         * with no data warning check and without opening the transfer screen.
         */
        public static void enqueue(Context pContext, String fileName, long fileSize, long fileNumber, String serverPath, String ownerId) {
            String dirPath = MemoryUtils.getDownloadDirectory();
            String filepath = downloadFilePath(dirPath, fileName);

            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdir();
            }

            final UpdownInfo info = new UpdownInfo();
            info.sessionId = AppPreferences.getInstance(pContext).getSessionId();
            info.userId = AppPreferences.getInstance(pContext).getUserId();
            info.fileName = fileName;
            info.fileSize = fileSize;
            info.fileNumber = fileNumber;
            info.filePath = filepath;
            info.serverPath = serverPath;
            info.ownerId = ownerId;
            DownloadManagerService.enqueue(pContext, info);

        }

        /**
         * Makes sure the download directory exists, then rebuilds info from the row. Before
         * resuming, it sets doSize from the cache file now on disk. The dialog handling matches
         * upload.resume, writing FILE_STATE_PAUSE_USER to DownloadFileTable when the user
         * declines.
         */
        public static void resume(final Context pContext, WHUpdownModel pModel){

            File dir = new File(MemoryUtils.getDownloadDirectory());
            if (!dir.exists()) {
                dir.mkdir();
            }

            final UpdownInfo info = UpdownInfo.fromModel(pModel);
            info.sessionId = AppPreferences.getInstance(pContext).getSessionId();
            info.userId = AppPreferences.getInstance(pContext).getUserId();
            info.doSize = (info.cachePath != null) ? new File(info.cachePath).length() : 0;

            final WHApplication application = (WHApplication) pContext.getApplicationContext();
            if(application.isShowDataWarningFlag()){
                showDataWarningPopup(pContext,
                        new DialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                application.setShowDataWarningFlag(false);
                                DownloadManagerService.resume(pContext, info);
                            }
                        },
                        new DialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                DownloadFileTable.getInstance(pContext).updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_PAUSE_USER);
                            }
                        });
            } else {
                DownloadManagerService.resume(pContext, info);
            }
        }

        /**
         * Passes the service's result through unchanged.
         */
        public static boolean cancel(Context pContext, long taskId){
            return DownloadManagerService.cancel(pContext, taskId);
        }

        /**
         * Same state filter as upload.restart, but UpdownInfo is built and doSize is measured only
         * for rows that pass. As with uploads, no data warning check is made and rows paused by
         * the user are restarted.
         */
        public static void restart(final Context pContext){
            ArrayList<WHUpdownModel> list = DownloadFileTable.getInstance(pContext).selectAll();
            ArrayList<UpdownInfo> infoArr = new ArrayList<UpdownInfo>();
            for(WHUpdownModel model : list){
                int state = model.getStatus();
                if(state == WHUpdownModel.FILE_STATE_READY
                        || state == WHUpdownModel.FILE_STATE_STARTING
                        || state == WHUpdownModel.FILE_STATE_PAUSE_SYSTEM
                        || state == WHUpdownModel.FILE_STATE_PAUSE_USER) {
                    final UpdownInfo info = UpdownInfo.fromModel(model);
                    info.sessionId = AppPreferences.getInstance(pContext).getSessionId();
                    info.userId = AppPreferences.getInstance(pContext).getUserId();
                    info.doSize = (info.cachePath != null) ? new File(info.cachePath).length() : 0;
                    infoArr.add(info);
                }
            }
            if(!infoArr.isEmpty()) {
                DownloadManagerService.restart(pContext, infoArr);
            }
        }

        /**
         * Marks the row FILE_STATE_PAUSE_USER in DownloadFileTable, then tells
         * DownloadManagerService to pause the task described by the rebuilt info.
         */
        public static void pauseUser(Context pContext, WHUpdownModel pModel) {
            final UpdownInfo info = UpdownInfo.fromModel(pModel);
            info.sessionId = AppPreferences.getInstance(pContext).getSessionId();
            info.userId = AppPreferences.getInstance(pContext).getUserId();
            DownloadFileTable.getInstance(pContext).updateStatusToDatabase(info.taskId, WHUpdownModel.FILE_STATE_PAUSE_USER);
            DownloadManagerService.pauseUser(pContext, info);
        }
    }

}
