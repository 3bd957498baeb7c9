package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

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
 * Fetches one file over HTTP(S) into a local file, reporting progress to a callback that can
 * stop it.
 */
final class FileFetcher {

    /**
     * Told the expected size first, then the bytes received so far every getChunkSize() bytes and
     * once at the end. Returning true from onProgress stops the fetch.
     */
    interface ProgressCallback {
        int getChunkSize();

        boolean onProgress(long bytesReceived);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * GETs fromUri with the Accept header and writes the body to toFile, through a temporary file
     * beside it that is renamed once complete. A response that is not 2xx, a Content-Type listed in
     * unacceptableMimeTypes or a body shorter than its Content-Length is an IOException. When the
     * callback asks to stop, the partial file is deleted and the method returns normally.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback cb) throws IOException {
        // An address that cannot be parsed or has an unknown scheme throws MalformedURLException,
        // an IOException.
        URLConnection urlConnection = new URL(fromUri).openConnection();
        // file: and other non-HTTP schemes are refused before any request is made.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an http(s) address: " + fromUri);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        // The temporary file sits in the same directory as the target, so the final renameTo stays
        // within one file system.
        File tempFile = new File(toFile.getAbsolutePath() + ".part");
        try {
            connection.setRequestMethod("GET");
            // Allows 15 s to connect and 30 s without data between reads. A stalled transfer then
            // ends in a timeout IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            // Compares the media type only, without parameters such as "; charset=utf-8".
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the part before ";" is compared, in lower case. "Text/HTML; charset=utf-8"
                // becomes "text/html".
                String mimeType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    // Listed entries are trimmed and lowercased too, so " TEXT/HTML " matches the
                    // example above.
                    if (unacceptable != null && unacceptable.trim().toLowerCase(Locale.US).equals(mimeType)) {
                        throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
                    }
                }
            }

            // getContentLengthLong needs API 24, so the header is read directly; 0 means unknown.
            long totalBytes = 0;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    // A negative or unparsable length is treated like a missing one: 0, unknown,
                    // and not checked at the end.
                    totalBytes = Math.max(0, Long.parseLong(length.trim()));
                } catch (NumberFormatException e) {
                    totalBytes = 0;
                }
            }
            if (cb != null) {
                cb.setTotalBytes(totalBytes);
            }
            // Without a callback the chunk is Long.MAX_VALUE, so the in-loop report never fires. A
            // chunk size below 1 becomes 1, which reports after every read.
            long chunkSize = cb != null ? Math.max(1, cb.getChunkSize()) : Long.MAX_VALUE;

            long received = 0;
            // Starts at -1, so even an empty body of 0 bytes gets one final report below.
            long reported = -1;
            long nextReport = chunkSize;
            boolean aborted = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(tempFile);
                try {
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        received += n;
                        if (received >= nextReport) {
                            // The next report counts from the bytes actually received. With chunk
                            // 100000 and 16384-byte reads, reports come at 114688, then 229376.
                            nextReport = received + chunkSize;
                            reported = received;
                            // cb is non-null here, since with no callback the threshold is never
                            // reached.
                            if (cb.onProgress(received)) {
                                aborted = true;
                                break;
                            }
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            // The final report is skipped only when the last loop report already gave this same
            // count. A true here still discards the complete file.
            if (!aborted && cb != null && received != reported && cb.onProgress(received)) {
                aborted = true;
            }
            if (aborted) {
                // After a stop, toFile keeps whatever it held before, and the method returns
                // without an exception.
                tempFile.delete();
                return;
            }
            // Only a known length is checked. Content-Length 1000 with 999 bytes received throws,
            // while more bytes than announced are accepted.
            if (totalBytes > 0 && received < totalBytes) {
                throw new IOException("Incomplete download, " + received + " of " + totalBytes + " bytes: " + fromUri);
            }
            // File.renameTo does not replace an existing file on every platform, so the old file
            // is removed first. Between the delete and the rename, toFile does not exist.
            if (toFile.exists() && !toFile.delete()) {
                throw new IOException("Unable to replace " + toFile.getAbsolutePath());
            }
            if (!tempFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile.getAbsolutePath());
            }
        } finally {
            // Leaves no partial file behind on an error.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            // Releases the connection on every path, including the thrown ones.
            connection.disconnect();
        }
    }
}
