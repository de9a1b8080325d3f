/*
 * Stand-in for the webhard servers (Open API, upload and download file servers), which can't be
 * had here: a small working replacement on 127.0.0.1, described below.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small working stand-in for the webhard Open API and its upload and download file servers,
 * which can't be had here. JDK only (com.sun.net.httpserver), on the loopback address.
 * <p/>
 * It answers, under its base URL {@code http://127.0.0.1:<port>/}, the calls the app makes:
 * {@code app/version}, {@code push/device}, {@code push/reject}, {@code upload/server},
 * {@code download/server}, and the file servers' {@code upload/file} (multipart, resumable with
 * Range) and {@code download/file} (POST with a nonce, resumable with Range). It holds its files
 * in the folder it is given: the files found there at start and the uploaded ones get file
 * numbers; unfinished uploads are kept under {@code .uploading/} in that folder.
 * <p/>
 * Errors answer {@code {"code","message"}}: HTTP 400 from the Open API and the download server
 * (416 for a Range past the end of the file, 404 for an unknown path), HTTP 200 with a code other than 00000 from the upload server for a part that does not continue
 * or does not finish the file, since the app reads the code of a successful upload answer.
 */
public class WebhardStubServer {

    public static final String CODE_SUCCESS = "00000";
    public static final String CODE_MISSING_PARAMETER = "10001";
    public static final String CODE_NO_AUTHORIZATION = "10002";
    public static final String CODE_UNKNOWN_OS = "10003";
    public static final String CODE_UNKNOWN_CALL = "10004";
    public static final String CODE_UNKNOWN_UPLOAD = "41001";
    public static final String CODE_UPLOAD_RANGE = "41002";
    public static final String CODE_UPLOAD_UNFINISHED = "41003";
    public static final String CODE_UNKNOWN_FILE = "42001";
    public static final String CODE_UNKNOWN_NONCE = "42002";
    public static final String CODE_DOWNLOAD_RANGE = "42003";

    /** Folder number and owner id of the files found in the folder at start. */
    public static final long ROOT_FOLDER_NUMBER = 1;
    public static final String SHARED_OWNER_ID = "shared";

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)/(\\d+)");
    private static final Pattern PART_NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern JSON_PAIR = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");

    private final File mFolder;
    private final String mNewestVersion;
    private final String mMandatory;

    private final Map<Long, HeldFile> mFiles = new TreeMap<>();
    private final Map<Long, Upload> mUploads = new HashMap<>();
    private final Map<String, Long> mNonces = new HashMap<>();
    private final Map<String, Map<String, String>> mDevices = new LinkedHashMap<>();
    private long mNextFileNumber = 1;
    private long mNextUploadNumber = 1;

    private HttpServer mServer;
    private ExecutorService mExecutor;
    private String mBaseUrl;
    private volatile long mDownloadRate;

    /**
     * @param folder        where the files are held; the regular files in it get numbers now
     * @param newestVersion the app version app/version answers, e.g. "3.1.0"
     * @param mandatory     "Y" when that update is mandatory, else "N"
     */
    public WebhardStubServer(File folder, String newestVersion, String mandatory) {
        mFolder = folder;
        mNewestVersion = newestVersion;
        mMandatory = mandatory;
        File[] found = folder.listFiles(f -> f.isFile() && !f.getName().startsWith("."));
        if (found != null) {
            Arrays.sort(found);
            for (File file : found) {
                hold(file, ROOT_FOLDER_NUMBER, SHARED_OWNER_ID);
            }
        }
    }

    /**
     * Binds the loopback address on port (0 = a free port) and prints the files it holds.
     */
    public void start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mServer = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
        mBaseUrl = "http://" + loopback.getHostAddress() + ":" + mServer.getAddress().getPort() + "/";

        System.out.println("webhard stub server at " + mBaseUrl + " holds " + mFiles.size() + " file(s) in " + mFolder);
        synchronized (this) {
            for (HeldFile held : mFiles.values()) {
                System.out.println("  file " + held.number + ": " + held.file.getName() + " (" + held.file.length()
                        + " bytes, folder " + held.folder + ", owner " + held.owner + ")");
            }
        }
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** The Open API base URL, ending in "/". */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /** Registered devices: device token to the fields push/device sent, plus "sessionId". */
    public synchronized Map<String, Map<String, String>> getDevices() {
        return new LinkedHashMap<>(mDevices);
    }

    /**
     * Makes download/file send at most about that many bytes a second, like a slow link, so a
     * download can be caught midway; 0 (the default) sends as fast as it can.
     */
    public void setDownloadRate(long bytesPerSecond) {
        mDownloadRate = bytesPerSecond;
    }

    /** Files held: file number to the file in the folder. */
    public synchronized Map<Long, File> getFiles() {
        Map<Long, File> files = new TreeMap<>();
        for (HeldFile held : mFiles.values()) {
            files.put(held.number, held.file);
        }
        return files;
    }

    public static void main(String[] args) throws IOException {
        new WebhardStubServer(new File(args[0]), args.length > 1 ? args[1] : "1.0.0",
                args.length > 2 ? args[2] : "N").start(args.length > 3 ? Integer.parseInt(args[3]) : 0);
    }

    //================================================================================
    // Calls
    //================================================================================

    private void handle(HttpExchange ex) {
        try {
            String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            try {
                switch (call) {
                    case "GET /app/version": appVersion(ex); break;
                    case "POST /push/device": pushDevice(ex); break;
                    case "POST /push/reject": pushReject(ex); break;
                    case "GET /upload/server": uploadServer(ex); break;
                    case "POST /upload/file": uploadFile(ex); break;
                    case "GET /download/server": downloadServer(ex); break;
                    case "POST /download/file": downloadFile(ex); break;
                    default: throw new Refusal(404, CODE_UNKNOWN_CALL, "no such call: " + call);
                }
            } catch (Refusal r) {
                answer(ex, r.status, obj("code", r.code, "message", r.getMessage()));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private void appVersion(HttpExchange ex) throws IOException, Refusal {
        String osCode = require(query(ex), "osCode");
        if (!"A".equals(osCode)) {
            throw new Refusal(400, CODE_UNKNOWN_OS, "no app for osCode " + osCode);
        }
        answer(ex, 200, success("appVerInfo",
                obj("version", mNewestVersion, "osCode", osCode, "mandatory", mMandatory)));
    }

    private void pushDevice(HttpExchange ex) throws IOException, Refusal {
        String sessionId = whAuth(ex);
        Map<String, String> body = readJson(ex);
        Map<String, String> device = new LinkedHashMap<>();
        for (String key : new String[]{"deviceToken", "serviceKey", "deviceId", "pushType", "version"}) {
            device.put(key, require(body, key));
        }
        device.put("sessionId", sessionId);
        synchronized (this) {
            mDevices.put(device.get("deviceToken"), device);
        }
        answer(ex, 200, success());
    }

    private void pushReject(HttpExchange ex) throws IOException, Refusal {
        whAuth(ex);
        Map<String, String> body = readJson(ex);
        String token = require(body, "deviceToken");
        require(body, "serviceKey");
        require(body, "rejected");
        synchronized (this) {
            mDevices.remove(token);
        }
        answer(ex, 200, success());
    }

    /**
     * Opens an upload of that file for that user and folder, or finds the unfinished one, and
     * tells how many bytes of it are held.
     */
    private void uploadServer(HttpExchange ex) throws IOException, Refusal {
        whAuth(ex);
        Map<String, String> q = query(ex);
        String userId = require(q, "userId");
        long folder = number(q, "folderManagementNumber");
        String fileName = require(q, "fileName");
        long fileSize = number(q, "fileSize");
        require(q, "callType");
        require(q, "encryptAlternative");

        Json answer;
        synchronized (this) {
            Upload upload = null;
            for (Upload u : mUploads.values()) {
                if (u.userId.equals(userId) && u.folder == folder && u.fileName.equals(fileName) && u.fileSize == fileSize) {
                    upload = u;
                }
            }
            if (upload == null) {
                long number = mNextUploadNumber++;
                upload = new Upload(number, userId, folder, fileName, fileSize,
                        new File(mFolder, ".uploading/" + number));
                mUploads.put(upload.number, upload);
            }
            HeldFile same = byName(fileName);
            answer = success("fileUploadOpert", obj(
                    "uploadUrl", mBaseUrl + "upload/file",
                    "uploadManagementNumber", upload.number,
                    "folderManagementNumber", folder,
                    "fileName", URLEncoder.encode(fileName, StandardCharsets.UTF_8),
                    "fileSize", fileSize,
                    "uploadSize", upload.part.length()),
                    "file", same == null ? null : fileJson(same));
        }
        answer(ex, 200, answer);
    }

    /**
     * Takes one multipart part of an upload: the whole file, or with Range the bytes that
     * continue the held ones. A body cut off (a paused upload) keeps what arrived.
     */
    private void uploadFile(HttpExchange ex) throws IOException, Refusal {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("BeforeBearer ")) {
            throw new Refusal(400, CODE_NO_AUTHORIZATION, "Authorization: BeforeBearer <session> missing");
        }
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            throw new Refusal(400, CODE_MISSING_PARAMETER, "not multipart/form-data");
        }
        Map<String, String> form = new HashMap<>();
        byte[] data = parseMultipart(readAll(ex.getRequestBody()),
                contentType.substring(at + 9).replace("\"", "").split(";")[0].trim(), form);
        long number = number(form, "uploadManagementNumber");
        require(form, "certificationKey");
        require(form, "certificationId");
        String userId = require(form, "userId");
        number(form, "folderManagementNumber");
        String fileName = URLDecoder.decode(require(form, "fileName"), StandardCharsets.UTF_8);
        long fileSize = number(form, "fileSize");
        require(form, "callType");
        if (data == null) {
            throw new Refusal(400, CODE_MISSING_PARAMETER, "fileData missing");
        }
        String range = ex.getRequestHeaders().getFirst("Range");

        Json answer;
        synchronized (this) {
            Upload upload = mUploads.get(number);
            if (upload == null || !upload.userId.equals(userId) || !upload.fileName.equals(fileName)
                    || upload.fileSize != fileSize) {
                throw new Refusal(200, CODE_UNKNOWN_UPLOAD, "no upload " + number + " of " + fileName);
            }
            long held = 0;
            if (range != null) {
                Matcher m = RANGE.matcher(range);
                if (!m.matches() || Long.parseLong(m.group(3)) != fileSize) {
                    throw new Refusal(400, CODE_MISSING_PARAMETER, "bad Range " + range);
                }
                held = upload.part.length();
                if (Long.parseLong(m.group(1)) - 1 != held) {
                    throw new Refusal(200, CODE_UPLOAD_RANGE, "Range " + range + " does not follow the " + held + " bytes held");
                }
            }
            if (held + data.length > fileSize) {
                throw new Refusal(200, CODE_UPLOAD_RANGE, "more bytes than fileSize " + fileSize);
            }
            upload.part.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(upload.part, range != null)) {
                out.write(data);
            }
            held += data.length;
            if (held < fileSize) {
                throw new Refusal(200, CODE_UPLOAD_UNFINISHED, held + " of " + fileSize + " bytes held");
            }
            File file = new File(mFolder, fileName);
            Files.move(upload.part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            mUploads.remove(number);
            HeldFile same = byName(fileName);
            if (same != null) {
                same.folder = upload.folder;
                same.owner = userId;
            } else {
                same = hold(file, upload.folder, userId);
            }
            System.out.println("webhard stub server: uploaded file " + same.number + ": " + fileName + " (" + fileSize + " bytes)");
            answer = success("file", fileJson(same));
        }
        answer(ex, 200, answer);
    }

    /**
     * Issues a nonce for a held file and names the download URL.
     */
    private void downloadServer(HttpExchange ex) throws IOException, Refusal {
        whAuth(ex);
        Map<String, String> q = query(ex);
        require(q, "userId");
        long number = number(q, "fileManagementNumber");
        require(q, "fileOwnerId");
        require(q, "callType");
        require(q, "fileStatusCode");

        Json answer;
        synchronized (this) {
            HeldFile held = mFiles.get(number);
            if (held == null) {
                throw new Refusal(400, CODE_UNKNOWN_FILE, "no file " + number);
            }
            String nonce = UUID.randomUUID().toString().replace("-", "");
            mNonces.put(nonce, number);
            answer = success("nonce", obj("nonceId", nonce), "file", fileJson(held),
                    "fileServer", obj("fileServerUrl", mBaseUrl + "download/file"));
        }
        answer(ex, 200, answer);
    }

    /**
     * Sends the bytes of the file the nonce was issued for, from the Range offset on.
     */
    private void downloadFile(HttpExchange ex) throws IOException, Refusal {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("BeforeBearer ")) {
            throw new Refusal(400, CODE_NO_AUTHORIZATION, "Authorization: BeforeBearer <session> missing");
        }
        String nonce = ex.getRequestHeaders().getFirst("Nonce");
        if (nonce == null) {
            throw new Refusal(400, CODE_MISSING_PARAMETER, "Nonce missing");
        }
        long number = number(readJson(ex), "fileManagementNumber");
        File file;
        synchronized (this) {
            Long issuedFor = mNonces.get(nonce);
            if (issuedFor == null || issuedFor != number) {
                throw new Refusal(400, CODE_UNKNOWN_NONCE, "nonce not issued for file " + number);
            }
            file = mFiles.get(number).file;
        }
        long size = file.length();
        long offset = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range);
            if (!m.matches() || Long.parseLong(m.group(1)) < 1 || Long.parseLong(m.group(1)) - 1 > size) {
                throw new Refusal(416, CODE_DOWNLOAD_RANGE, "bad Range " + range + " for " + size + " bytes");
            }
            offset = Long.parseLong(m.group(1)) - 1;
            ex.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (size - 1) + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(range != null ? 206 : 200, size - offset == 0 ? -1 : size - offset);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(offset);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (mDownloadRate > 0) {
                    out.flush();
                    try {
                        Thread.sleep(read * 1000L / mDownloadRate);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    //================================================================================
    // Private
    //================================================================================

    private HeldFile hold(File file, long folder, String owner) {
        HeldFile held = new HeldFile(mNextFileNumber++, file, folder, owner);
        mFiles.put(held.number, held);
        return held;
    }

    private HeldFile byName(String fileName) {
        for (HeldFile held : mFiles.values()) {
            if (held.file.getName().equals(fileName)) {
                return held;
            }
        }
        return null;
    }

    private static Json fileJson(HeldFile held) {
        return obj("fileName", held.file.getName(), "fileSize", held.file.length(),
                "fileManagementNumber", held.number, "folderManagementNumber", held.folder,
                "fileOwnerId", held.owner);
    }

    /** The session id of the Open API's "WHAuth whauth_session_id=.., .." header. */
    private static String whAuth(HttpExchange ex) throws Refusal {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("WHAuth ")) {
            for (String item : auth.substring(7).split(",")) {
                if (item.trim().startsWith("whauth_session_id=")) {
                    return item.trim().substring(18);
                }
            }
        }
        throw new Refusal(400, CODE_NO_AUTHORIZATION, "Authorization: WHAuth whauth_session_id=.. missing");
    }

    private static String require(Map<String, String> values, String key) throws Refusal {
        String value = values.get(key);
        if (value == null || value.isEmpty()) {
            throw new Refusal(400, CODE_MISSING_PARAMETER, key + " missing");
        }
        return value;
    }

    private static long number(Map<String, String> values, String key) throws Refusal {
        try {
            return Long.parseLong(require(values, key));
        } catch (NumberFormatException e) {
            throw new Refusal(400, CODE_MISSING_PARAMETER, key + " is not a number");
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> values = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    /** The body as far as it arrived: a client that breaks off leaves what it sent. */
    private static byte[] readAll(InputStream in) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // cut off
        }
        return bytes.toByteArray();
    }

    /**
     * Puts the text fields of a multipart/form-data body into form and returns the fileData
     * part's bytes (null if none). In a body cut off inside fileData, the part runs to the cut,
     * less any start of the closing delimiter.
     */
    private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> form) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = new byte[body.length + 2];
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        byte[] data = null;
        int at = indexOf(b, delimiter, 0);
        while (at >= 0) {
            int headStart = at + delimiter.length;
            if (headStart + 2 <= b.length && b[headStart] == '-' && b[headStart + 1] == '-') {
                break;
            }
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0) {
                break;
            }
            Matcher name = PART_NAME.matcher(new String(b, headStart, headEnd - headStart, StandardCharsets.UTF_8));
            int start = headEnd + 4;
            int next = indexOf(b, delimiter, start);
            int end = next;
            if (next < 0) {
                end = b.length;
                for (int k = Math.min(delimiter.length - 1, end - start); k > 0; k--) {
                    if (Arrays.equals(b, end - k, end, delimiter, 0, k)) {
                        end -= k;
                        break;
                    }
                }
            }
            if (name.find()) {
                if ("fileData".equals(name.group(1))) {
                    data = Arrays.copyOfRange(b, start, end);
                } else if (next >= 0) {
                    form.put(name.group(1), new String(b, start, end - start, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
        return data;
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        for (int i = from; i <= b.length - what.length; i++) {
            if (Arrays.equals(b, i, i + what.length, what, 0, what.length)) {
                return i;
            }
        }
        return -1;
    }

    /** A flat JSON object's members as text; null members are left out. */
    private static Map<String, String> readJson(HttpExchange ex) throws Refusal {
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (!text.startsWith("{") || !text.endsWith("}")) {
            throw new Refusal(400, CODE_MISSING_PARAMETER, "body is not a JSON object");
        }
        Map<String, String> values = new HashMap<>();
        Matcher m = JSON_PAIR.matcher(text);
        while (m.find()) {
            String value = m.group(2);
            if (value.startsWith("\"")) {
                values.put(unescape(m.group(1)), unescape(value.substring(1, value.length() - 1)));
            } else if (!value.equals("null")) {
                values.put(unescape(m.group(1)), value);
            }
        }
        return values;
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            c = s.charAt(++i);
            switch (c) {
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static Json success(Object... members) {
        Object[] all = new Object[members.length + 4];
        all[0] = "code";
        all[1] = CODE_SUCCESS;
        all[2] = "message";
        all[3] = "success";
        System.arraycopy(members, 0, all, 4, members.length);
        return obj(all);
    }

    /** A JSON object of name/value pairs; a null value leaves its member out. */
    private static Json obj(Object... members) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < members.length; i += 2) {
            Object value = members[i + 1];
            if (value == null) {
                continue;
            }
            if (json.length() > 1) {
                json.append(',');
            }
            json.append(quote((String) members[i])).append(':');
            json.append(value instanceof Json || value instanceof Number ? value.toString() : quote(value.toString()));
        }
        return new Json(json.append('}').toString());
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static void answer(HttpExchange ex, int status, Json json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Json {
        private final String mText;

        Json(String text) {
            mText = text;
        }

        @Override
        public String toString() {
            return mText;
        }
    }

    /** An error answer: HTTP status and {"code","message"}. */
    private static final class Refusal extends Exception {
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final class HeldFile {
        final long number;
        final File file;
        long folder;
        String owner;

        HeldFile(long number, File file, long folder, String owner) {
            this.number = number;
            this.file = file;
            this.folder = folder;
            this.owner = owner;
        }
    }

    private static final class Upload {
        final long number;
        final String userId;
        final long folder;
        final String fileName;
        final long fileSize;
        final File part;

        Upload(long number, String userId, long folder, String fileName, long fileSize, File part) {
            this.number = number;
            this.userId = userId;
            this.folder = folder;
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.part = part;
        }
    }
}
