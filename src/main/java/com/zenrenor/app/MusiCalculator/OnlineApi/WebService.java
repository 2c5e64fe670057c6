/*
 * Plain HTTP helpers for a cloud file service and a notices server. Each call opens one
 * HttpRequest, reads the whole body and disconnects, then cuts the text it wants from the body by
 * searching for marker tags. On failure a method returns a fixed fallback instead of throwing:
 * "1", "fail", null or an empty list, depending on the method. UpdateInfo and Message2 parse the
 * pieces that getUpdateInfo and getMessages cut out. Message2 parses each field only when it is
 * first asked for.
 */
package com.zenrenor.app.MusiCalculator.OnlineApi;

import com.zenrenor.app.MusiCalculator.util.NativeUtils;
import com.zenrenor.support.cookie.CookieManager;
import com.zenrenor.support.cookie.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WebService {
    /**
     * Returns the server's reply body, or "1" after any exception. The input stream is sent as the
     * file content, and it is closed once the upload completes.
     */
    public static String uploadFile(InputStream input, String dir, String fileName, CookieManager cookieManager) {
        String response;
        try {
            String encodedDir = URLEncoder.encode(dir, "utf-8");
            String encodedName = URLEncoder.encode(fileName, "utf-8");
            String uploadServer = "https://c.pcs.baidu.com/rest/2.0/pcs/file?method=upload&type=*/*&dir=" + encodedDir + "&filename=" + encodedName + "&app_id=YOUR_APP_ID";
            HttpRequest httpRequest = new HttpRequest(HttpRequest.HttpMethod.POST, uploadServer, "utf-8");
            // The current time in milliseconds is used as the multipart boundary, so each request
            // gets a fresh boundary string.
            String boundary = "--" + System.currentTimeMillis();
            httpRequest.setCookieStore(cookieManager);
            httpRequest.addHeader("Content-Type", "multipart/form-data;boundary=" + boundary);
            // The body is passed to HttpRequest.execute as three pieces, in order: the header
            // bytes for both form fields, the caller's raw input stream, and the trailer bytes
            // that close the file part and the form.
            ArrayList<Object> arrayList = new ArrayList<>(3);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            StringBuilder value = new StringBuilder();
            value.append("--").append(boundary).append("\r\n");
            value.append("Content-Disposition: form-data; name=\"Filename\"\r\n\r\n");
            // The URL-encoded name, not the raw one, goes into both the Filename field and the
            // file part's filename.
            value.append(encodedName).append("\r\n");
            byteArrayOutputStream.write(value.toString().getBytes("utf-8"));
            value.delete(0, value.length());
            value.append("--").append(boundary).append("\r\n");
            value.append("Content-Disposition: form-data; name=\"FileNode\"; filename=\"" + encodedName + "\"\r\n");
            value.append("Content-Type: application/octet-stream\r\n\r\n");
            byteArrayOutputStream.write(value.toString().getBytes("utf-8"));
            arrayList.add(byteArrayOutputStream.toByteArray());
            arrayList.add(input);
            // The buffer is reset here because its first contents were already copied into the
            // list by toByteArray.
            byteArrayOutputStream.reset();
            value.delete(0, value.length());
            value.append("\r\n");
            value.append("--").append(boundary).append("\r\n");
            value.append("Content-Disposition: form-data; name=\"Upload\"").append("\r\n");
            value.append("\r\n");
            value.append("Submit Query").append("\r\n");
            byteArrayOutputStream.write(value.toString().getBytes("utf-8"));
            value.delete(0, value.length());
            value.append("--").append(boundary).append("--").append("\r\n");
            byteArrayOutputStream.write(value.toString().getBytes("utf-8"));
            arrayList.add(byteArrayOutputStream.toByteArray());
            httpRequest.execute(arrayList);
            response = httpRequest.readBody();
            httpRequest.disconnect();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            response = "1";
        }
        return response;
    }

    /**
     * Returns the last path segment of the url on success, or "fail" after any exception.
     */
    public static String downloadFile(String url, String dir) {
        try {
            HttpRequest httpRequest = new HttpRequest(HttpRequest.HttpMethod.GET, url, "utf-8");
            InputStream input = httpRequest.execute(null).getInputStream();
            // The cut from lastIndexOf keeps the leading '/', so the file lands at dir + "/name".
            // For example, url ".../a/b.zip" with dir "/x" writes "/x/b.zip".
            FileOutputStream output = new FileOutputStream(dir + url.substring(url.lastIndexOf('/')));
            byte[] buffer = new byte[1024];
            int size;
            // Copies in 1024-byte chunks until read returns 0 or less.
            while ((size = input.read(buffer)) > 0)
                output.write(buffer, 0, size);
            output.close();
            httpRequest.disconnect();
            return url.substring(url.lastIndexOf('/') + 1);
        } catch (Exception e) {
            e.printStackTrace();
            return "fail";
        }
    }

    /**
     * Requests a listing of dir with start 0, limit 0, order by time and desc 1. Returns the
     * parsed JSON, or null on a network or JSON failure.
     */
    public static JSONObject fetchFileList(String dir, CookieManager cookieManager) {
        JSONObject jsonObject;
        try {
            String params = String.format(Locale.getDefault(), "?devuid=YOUR_DEVICE_ID&clienttype=1&channel=android_1.0.0_null+null_bd-netdisk_1007729a&dir=%s&start=%d&limit=%d&order=%s&desc=%d&preset=1", URLEncoder.encode(dir, "utf-8"), 0, 0, "time", 1);
            HttpRequest httpRequest = new HttpRequest(HttpRequest.HttpMethod.GET, "https://pan.baidu.com/api/list" + params, "utf-8");
            httpRequest.setCookieStore(cookieManager);
            httpRequest.setUserAgent("netdisk;5.2.26;null null;android-android;4.2.1");
            httpRequest.execute(null);
            String response = httpRequest.readBody();
            httpRequest.disconnect();
            jsonObject = new JSONObject(response);
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Exists only if the listing call succeeds and its errno field is 0. A missing errno or a
     * failed request counts as absent.
     */
    public static boolean checkDirectoryExists(CookieManager cookieManager) {
        JSONObject response = fetchFileList("/Musicalculator/" + "测试", cookieManager);
        if (response == null) return false;
        try {
            return response.getInt("errno") == 0;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The system property musicalculator.notices points the notices base at another server, such
     * as the stand-in in stubs/; the maker's address is the default.
     */
    private static String noticesBase() {
        return System.getProperty("musicalculator.notices", "https://notices.example/");
    }

    /**
     * 0 means not loaded yet. If the native call itself returns 0, it is called again on every
     * getKey.
     */
    private static long cachedKey = 0;

    public static long getKey() {
        if (cachedKey == 0) cachedKey = NativeUtils.c8ae();
        return cachedKey;
    }

    /**
     * Decodes the text between the first "AA-" and the next "-AA" in the body, using the cached
     * key. Returns null when the opening marker is absent or an IOException occurs.
     */
    public static byte[] fetchBytes(String pn) {
        byte[] data = null;
        try {
            HttpRequest httpRequest = new HttpRequest(HttpRequest.HttpMethod.GET, pn, "utf-8");
            httpRequest.execute(null);
            String response = httpRequest.readBody();
            final int start = response.indexOf("AA-");
            if (start > -1) {
                final int end = response.indexOf("-AA", start + 3);
                final String encoded = response.substring(start + 3, end);
                httpRequest.disconnect();
                data = NativeUtils.c8b0(encoded, getKey());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static String getDonators() {
        String donatorList;
        try {
            HttpRequest httpRequest = new HttpRequest(HttpRequest.HttpMethod.GET, noticesBase() + "donators", "utf-8");
            httpRequest.execute(null);
            String response = httpRequest.readBody();
            httpRequest.disconnect();
            // start + 5 skips the five characters of "[thx]". Searching for the closing tag from
            // start keeps an earlier closing tag from matching.
            final int start = response.indexOf("[thx]");
            final int end = response.indexOf("[/thx]", start);
            if (start >= 0 && end > start) donatorList = response.substring(start + 5, end);
            else donatorList = null;
        } catch (Exception e) {
            e.printStackTrace();
            donatorList = null;
        }
        return donatorList;
    }

    public static HashMap<String, String> getSoundPacks() {
        HashMap<String, String> soundPacks = null;
        try {
            final HttpRequest httpRequest = new HttpRequest(HttpRequest.HttpMethod.GET, noticesBase() + "soundpacklist", "utf-8");
            httpRequest.execute(null);
            final String str = httpRequest.readBody();
            httpRequest.disconnect();
            // A failure before this line gives null, while a failure later gives the partly filled
            // map. A missing closing tag ends the scan and returns the entries found so far.
            soundPacks = new HashMap<>();
            String s;
            int i = str.indexOf("[sp]", 0);
            while (i != -1) {
                final int j = str.indexOf("[/sp]", i);
                if(j == -1) return soundPacks;
                s = str.substring(i + 4, j);
                // The key is the entry's last path segment and the value is the whole entry, so a
                // later entry with the same file name replaces an earlier one. For example,
                // "[sp]x/y/pack.zip[/sp]" maps "pack.zip" to "x/y/pack.zip".
                soundPacks.put(s.substring(s.lastIndexOf('/') + 1), s);
                i = str.indexOf("[sp]", j);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return soundPacks;
    }

    public static UpdateInfo getUpdateInfo() {
        try {
            final HttpRequest httpRequest = new HttpRequest(HttpRequest.HttpMethod.GET, noticesBase() + "updateinfo", "utf-8");
            httpRequest.execute(null);
            final String str = httpRequest.readBody();
            httpRequest.disconnect();
            final int start = str.indexOf("[update]");
            final int end = str.indexOf("[/update]", start);
            // start + 8 skips "[update]". Text that UpdateInfo cannot split throws inside this
            // try, so it also ends as null.
            if (start >= 0 && end > start)
                return new UpdateInfo(str.substring(start + 8, end));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getBackgroundPath() {
        String path = null;
        try {
            final HttpRequest httpRequest = new HttpRequest(HttpRequest.HttpMethod.GET, noticesBase() + "backgroundpath", "utf-8");
            httpRequest.execute(null);
            final String str = httpRequest.readBody();
            httpRequest.disconnect();
            final int start = str.indexOf("[path]");
            final int end = str.indexOf("[/path]", start);
            // start + 6 skips "[path]". If either tag is missing, null is returned.
            if (start >= 0 && end > start) path = str.substring(start + 6, end);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    public static class UpdateInfo {
        public final String version;
        public final String date;
        public final String url;
        public final String notes;

        /**
         * Expects a version line, a date line, a download url line and then the notes. Removing
         * '\r' lets CRLF text parse. Fewer than three newlines throws, which getUpdateInfo catches
         * and turns into null.
         */
        public UpdateInfo(String all) {
            final String text = all.replace("\r", "");
            int firstNewline = text.indexOf('\n');
            version = text.substring(0, firstNewline);
            final int secondNewline = text.indexOf('\n', firstNewline + 1);
            date = text.substring(firstNewline + 1, secondNewline);
            final int thirdNewline = text.indexOf('\n', secondNewline + 1);
            url = text.substring(secondNewline + 1, thirdNewline);
            // Everything after the third newline, including any further newlines, stays in the
            // notes. For example, "v\nd\nu\nline1\nline2" gives the notes "line1\nline2".
            notes = text.substring(thirdNewline + 1);
        }
    }

    /**
     * Always returns a list, which is empty after a network failure. A block that Message2 rejects
     * is skipped without stopping the scan.
     */
    public static ArrayList<Message2> getMessages() {
        ArrayList<Message2> messages = new ArrayList<>();
        try {
            final HttpRequest httpRequest = new HttpRequest(HttpRequest.HttpMethod.GET, noticesBase() + "messages", "utf-8");
            httpRequest.execute(null);
            final String str = httpRequest.readBody();
            httpRequest.disconnect();
            String s;
            int i = str.indexOf("[消息]", 0);
            while (i != -1) {
                // The closing tag is five characters long, so j ends just after it and the
                // substring keeps both tags. If the tag is missing, j is -1 + 5 = 4, which the
                // next line uses to stop.
                final int j = str.indexOf("[/消息]", i) + 5;
                if(j == 4) return messages;
                s = str.substring(i, j);
                try {
                    messages.add(new Message2(s));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                i = str.indexOf("[消息]", j);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messages;
    }

    /**
     * Keeps one tagged message block and parses a field only on its first request, caching the
     * result in that field's variable.
     */
    public static class Message2 {
        private final String raw;
        private String publisher, title, body, time, priority, link, messageId;

        public Message2(String raw) {
            this.raw = raw;
        }

        public String getPublisher() {
            if (publisher == null) {
                // The tag length is added to the index before the check, so the fallback is used
                // only when the closing tag is missing.
                int sta = raw.indexOf("[发布人]") + 5;
                int end = raw.indexOf("[/发布人]");
                if (sta != -1 && end != -1) publisher = raw.substring(sta, end);
                else publisher = "未知";
            }
            return publisher;
        }

        public String getMessageId() {
            if (messageId == null) {
                int sta = raw.indexOf("[ID]") + 4;
                int end = raw.indexOf("[/ID]");
                if (sta != -1 && end != -1) messageId = raw.substring(sta, end);
                else messageId = "invalid";
            }
            return messageId;
        }

        public String getTime() {
            if (time == null) {
                int sta = raw.indexOf("[时间]") + 4;
                int end = raw.indexOf("[/时间]");
                if (sta != -1 && end != -1) time = raw.substring(sta, end);
                else time = null;
            }
            return time;
        }

        public String getTitle() {
            if (title == null) {
                int sta = raw.indexOf("[标题]") + 4;
                int end = raw.indexOf("[/标题]");
                if (sta != -1 && end != -1) title = raw.substring(sta, end);
                else title = "无标题";
            }
            return title;
        }

        public String getBody() {
            if (body == null) {
                int sta = raw.indexOf("[正文]") + 4;
                int end = raw.indexOf("[/正文]");
                if (sta != -1 && end != -1) body = raw.substring(sta, end);
                else body = null;
            }
            return body;
        }

        public String getPriority() {
            if (priority == null) {
                int sta = raw.indexOf("[优先级]") + 5;
                int end = raw.indexOf("[/优先级]");
                if (sta != -1 && end != -1) priority = raw.substring(sta, end);
                else priority = "正常";
            }
            return priority;
        }

        public String getLink() {
            if (link == null) {
                int sta = raw.indexOf("[链接]") + 4;
                int end = raw.indexOf("[/链接]");
                if (sta != -1 && end != -1) link = raw.substring(sta, end);
                else link = null;
            }
            return link;
        }

        @Override
        public String toString() {
            return raw;
        }
    }
}
