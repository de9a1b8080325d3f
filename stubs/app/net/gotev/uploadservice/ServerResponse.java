/*
 * Stand-in for the gotev upload library (net.gotev:uploadservice), which is not served here.
 * Written from the calls of UploadManagerService; the HTTP work is done by OkHttp.
 */
package net.gotev.uploadservice;

import java.nio.charset.StandardCharsets;

/**
 * Answer of the server to a finished upload.
 */
public class ServerResponse {

    private final byte[] mBody;

    ServerResponse(byte[] body) {
        mBody = body;
    }

    /**
     * Response body decoded as UTF-8.
     */
    public String getBodyAsString() {
        return new String(mBody, StandardCharsets.UTF_8);
    }
}
