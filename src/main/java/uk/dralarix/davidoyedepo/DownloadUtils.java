/*
 * openConnection sets timeouts and optional headers, and rejects non-HTTP URLs and status 400 or
 * above; the caller can then check the content type and pass the connection to saveToFile, which
 * streams the body into a file while a DownloadListener sizes the buffer, learns the length and
 * may abort.
 */
package uk.dralarix.davidoyedepo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP download helpers for FileDownloader.
 */
public class DownloadUtils {

    /**
     * saveToFile calls setTotalBytes once before reading, sizes its buffer by getBufferSize, and
     * calls reportProgress after each chunk with the running total.
     */
    public interface DownloadListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        // returns true to abort the download
        boolean reportProgress(long downloadedBytes);
    }

    /**
     * opens a connection and checks the response; a server error is thrown as an IOException
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection))
            throw new IOException("Unsupported URI: " + url);
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        // Asking for the response code sends the request, so a connect or read timeout surfaces
        // here as an IOException.
        int code = connection.getResponseCode();
        if (code >= 400) {
            // The caller never receives this connection, so it is released here before throwing.
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        return connection;
    }

    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        // Takes the media type before any ';' parameters, trimmed and lowercased, e.g. "Text/HTML;
        // charset=utf-8" becomes "text/html", so only lowercase entries of mimeTypes can match; no
        // Content-Type header gives false.
        return contentType != null
                && mimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /**
     * writes the response body to file; returns false when the listener aborts. An aborted or
     * failed download leaves no file behind.
     */
    public static boolean saveToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        // getContentLength is -1 when the length is unknown, so the listener gets 0 then.
        listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
        boolean complete = false;
        InputStream in = connection.getInputStream();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[listener.getBufferSize()];
            long downloadedBytes = 0;
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
                downloadedBytes += count;
                // The abort comes after the chunk is written, and complete stays false so the
                // finally block removes the partial file.
                if (listener.reportProgress(downloadedBytes))
                    return false;
            }
            complete = true;
            return true;
        } finally {
            in.close();
            if (out != null)
                out.close();
            connection.disconnect();
            // Runs after the output stream is closed, for both an abort and any IOException from
            // read or write.
            if (!complete)
                file.delete();
        }
    }
}
