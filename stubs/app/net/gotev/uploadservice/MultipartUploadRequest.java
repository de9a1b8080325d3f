/*
 * Stand-in for the gotev upload library (net.gotev:uploadservice), which is not served here.
 * Written from the calls of UploadManagerService; the HTTP work is done by OkHttp.
 */
package net.gotev.uploadservice;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * One multipart/form-data POST of parameters and files. startUpload hands it to UploadService,
 * whose pool sends it with OkHttp; the delegate hears of it on the main thread.
 */
public class MultipartUploadRequest {

    private final String mUploadId;
    private final HttpUrl mServerUrl;
    private final Headers.Builder mHeaders = new Headers.Builder();
    private final List<String[]> mParameters = new ArrayList<>();
    private final List<FileBody> mFiles = new ArrayList<>();
    private int mMaxRetries = 0;
    private boolean mAutoDeleteFiles = false;
    private UploadStatusDelegate mDelegate;

    private volatile boolean mCancelled = false;
    private volatile Call mCall;
    private long mTotalBytes = 0;
    private long mUploadedBytes = 0;
    private int mLastPercent = -1;

    /**
     * @param context   the caller's context (nothing here needs it)
     * @param uploadId  id that the callbacks' UploadInfo carries and stopUpload takes
     * @param serverUrl http or https URL the request is posted to
     * @throws MalformedURLException when serverUrl is not an http or https URL
     */
    public MultipartUploadRequest(Context context, String uploadId, String serverUrl) throws MalformedURLException {
        mUploadId = uploadId;
        mServerUrl = HttpUrl.parse(serverUrl);
        if (mServerUrl == null) throw new MalformedURLException("Invalid upload URL: " + serverUrl);
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        mHeaders.add(name, value);
        return this;
    }

    /**
     * Adds a text field of the form.
     */
    public MultipartUploadRequest addParameter(String name, String value) {
        mParameters.add(new String[] { name, value });
        return this;
    }

    /**
     * Adds the file at path as a form part named parameterName, sent under fileName with the
     * given content type.
     *
     * @throws FileNotFoundException when no file is at path
     */
    public MultipartUploadRequest addFileToUpload(String path, String parameterName, String fileName, String contentType) throws FileNotFoundException {
        File file = new File(path);
        if (!file.isFile()) throw new FileNotFoundException("File to upload not found: " + path);
        mFiles.add(new FileBody(file, parameterName, fileName, MediaType.parse(contentType)));
        return this;
    }

    /**
     * Number of times the request is sent again after an I/O error. HTTP error statuses are not
     * retried.
     */
    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        mMaxRetries = maxRetries;
        return this;
    }

    /**
     * When true, the added files are deleted once the server has answered with a status below 400.
     */
    public MultipartUploadRequest setAutoDeleteFilesAfterSuccessfulUpload(boolean autoDeleteFiles) {
        mAutoDeleteFiles = autoDeleteFiles;
        return this;
    }

    public MultipartUploadRequest setDelegate(UploadStatusDelegate delegate) {
        mDelegate = delegate;
        return this;
    }

    /**
     * Queues the upload on UploadService's pool and returns at once.
     *
     * @return the upload id
     */
    public String startUpload() {
        for (FileBody file : mFiles) {
            mTotalBytes += file.mFile.length();
        }
        UploadService.start(mUploadId, this);
        return mUploadId;
    }

    void cancel() {
        mCancelled = true;
        Call call = mCall;
        if (call != null) call.cancel();
    }

    /**
     * Runs on a pool thread: sends the request, again after an I/O error up to the maximum
     * retries, and reports the end to the delegate.
     */
    void upload() {
        int retries = 0;
        try {
            while (true) {
                if (mCancelled) {
                    notifyCancelled();
                    return;
                }
                synchronized (this) {
                    mUploadedBytes = 0;
                    mLastPercent = -1;
                    for (FileBody file : mFiles) {
                        file.mWritten = 0;
                    }
                }
                mCall = UploadService.CLIENT.newCall(buildRequest());
                // A stop that came before mCall was set is applied here.
                if (mCancelled) mCall.cancel();
                try (Response response = mCall.execute()) {
                    ResponseBody body = response.body();
                    byte[] bytes = body != null ? body.bytes() : new byte[0];
                    if (response.code() < 400) {
                        if (mAutoDeleteFiles) {
                            for (FileBody file : mFiles) {
                                file.mFile.delete();
                            }
                        }
                        notifyCompleted(new ServerResponse(bytes));
                    } else {
                        notifyError(new IOException("Upload failed with HTTP status " + response.code()));
                    }
                    return;
                } catch (IOException e) {
                    if (mCancelled) {
                        notifyCancelled();
                        return;
                    }
                    if (retries >= mMaxRetries) {
                        notifyError(e);
                        return;
                    }
                    retries++;
                }
            }
        } finally {
            UploadService.finish(mUploadId, this);
        }
    }

    private Request buildRequest() {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String[] parameter : mParameters) {
            body.addFormDataPart(parameter[0], parameter[1]);
        }
        for (FileBody file : mFiles) {
            // The file name is sent as UTF-8, which OkHttp's own form-data helper refuses.
            Headers partHeaders = new Headers.Builder()
                    .addUnsafeNonAscii("Content-Disposition", "form-data; name=\"" + quote(file.mParameterName)
                            + "\"; filename=\"" + quote(file.mFileName) + "\"")
                    .build();
            body.addPart(partHeaders, file);
        }
        return new Request.Builder()
                .url(mServerUrl)
                .headers(mHeaders.build())
                .post(body.build())
                .build();
    }

    private static String quote(String value) {
        return value.replace("\r", "%0D").replace("\n", "%0A").replace("\"", "%22");
    }

    private synchronized void addUploadedBytes(long bytes) {
        mUploadedBytes += bytes;
        UploadInfo info = new UploadInfo(mUploadId, mUploadedBytes, mTotalBytes);
        int percent = info.getProgressPercent();
        if (percent != mLastPercent) {
            mLastPercent = percent;
            UploadService.runOnMainThread(() -> {
                if (mDelegate != null) mDelegate.onProgress(info);
            });
        }
    }

    private synchronized UploadInfo currentInfo() {
        return new UploadInfo(mUploadId, mUploadedBytes, mTotalBytes);
    }

    private void notifyCompleted(ServerResponse response) {
        UploadInfo info = currentInfo();
        UploadService.runOnMainThread(() -> {
            if (mDelegate != null) mDelegate.onCompleted(info, response);
        });
    }

    private void notifyError(Exception exception) {
        UploadInfo info = currentInfo();
        UploadService.runOnMainThread(() -> {
            if (mDelegate != null) mDelegate.onError(info, exception);
        });
    }

    private void notifyCancelled() {
        UploadInfo info = currentInfo();
        UploadService.runOnMainThread(() -> {
            if (mDelegate != null) mDelegate.onCancelled(info);
        });
    }

    /**
     * A file's form part, counting the bytes it writes into the request.
     */
    private class FileBody extends RequestBody {

        private final File mFile;
        private final String mParameterName;
        private final String mFileName;
        private final MediaType mContentType;
        private long mWritten = 0;

        FileBody(File file, String parameterName, String fileName, MediaType contentType) {
            mFile = file;
            mParameterName = parameterName;
            mFileName = fileName;
            mContentType = contentType;
        }

        @Override
        public MediaType contentType() {
            return mContentType;
        }

        @Override
        public long contentLength() {
            return mFile.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // OkHttp may write a body again on a new connection; the earlier count is taken back.
            addUploadedBytes(-mWritten);
            mWritten = 0;
            try (Source source = Okio.source(mFile)) {
                Buffer buffer = new Buffer();
                long read;
                while ((read = source.read(buffer, 8192)) != -1) {
                    sink.write(buffer, read);
                    mWritten += read;
                    addUploadedBytes(read);
                }
            }
        }
    }
}
