/*
 * Fetches URLs with GET. getStream opens the connection, checks the status and returns a
 * StreamInfo that owns both the stream and the connection. getData reads that stream fully into
 * memory and closes it, and download writes getData's bytes to a file. Connecting may take 10 s,
 * and each read may wait 30 s.
 */
package com.renteria.unit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET helpers over HttpURLConnection.
 */
public class HttpHelper {

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * An open response body and its length (-1 when the server does not tell it).
     */
    public static class StreamInfo {

        /**
         * Kept so close can disconnect once the stream is closed. Callers of getStream must call
         * close themselves.
         */
        private HttpURLConnection mConnection;
        private InputStream mStream;
        private long mSize;

        private StreamInfo(HttpURLConnection connection, InputStream stream, long size) {
            mConnection = connection;
            mStream = stream;
            mSize = size;
        }

        public InputStream getStream() {
            return mStream;
        }

        public long getSize() {
            return mSize;
        }

        public int read(byte[] buffer) throws IOException {
            return mStream.read(buffer);
        }

        public void close() throws IOException {
            try {
                mStream.close();
            } finally {
                // finally disconnects even when closing the stream throws.
                mConnection.disconnect();
            }
        }
    }

    /**
     * Opens a GET request; a status other than 200 throws IOException.
     */
    public static StreamInfo getStream(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestMethod("GET");
        // getResponseCode sends the request and waits for the headers. Any status but 200, such as
        // 204 or 206, is treated as failure.
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException(String.format("HTTP %d：%s", code, url));
        }
        // getContentLengthLong gives -1 when no Content-Length header is sent, for example with
        // chunked transfer.
        return new StreamInfo(conn, conn.getInputStream(), conn.getContentLengthLong());
    }

    /**
     * 获取URL的全部内容
     */
    public static byte[] getData(URL url) throws IOException {
        StreamInfo info = getStream(url);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4 * 1024];
            int len;
            // Reads up to 4 KB per call until end of stream. The whole body is held in memory.
            while ((len = info.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } finally {
            info.close();
        }
    }

    /**
     * 下载URL的内容到本地文件，父目录不存在时创建
     */
    public static void download(URL url, String localPath) throws IOException {
        // The body is fully fetched before the file is opened, so a failed request leaves any
        // existing file at localPath untouched.
        byte[] data = getData(url);
        File file = new File(localPath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // If the directories can't be made, opening the stream below throws
            // FileNotFoundException.
            parent.mkdirs();
        }
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }
}
