package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
 * Gets a live stream's status; execute takes the stream's URL. It reads the SHOUTcast v1 status
 * page 7.html of the stream's server, whose body is one CSV line: current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate, song title. An HTTP error, an unreachable
 * server, a timeout or a page of another shape gives ERROR.
 */
public class StreamInfoTask2 extends MetadataTask {

    private static final int TIMEOUT_MILLIS = 10000;
    /** The page is a few hundred bytes; the cap stops a server that answers with the stream itself. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    public StreamInfoTask2(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata fetch(Object source) throws IOException {
        return fetchStatus((String) source);
    }

    /** Fetches and parses scheme://host:port/7.html of the stream URL; null when that fails. */
    static TrackMetadata fetchStatus(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // A non-HTTP scheme has no status page.
        if (!(connection instanceof HttpURLConnection))
            return null;
        HttpURLConnection http = (HttpURLConnection) connection;
        try {
            http.setConnectTimeout(TIMEOUT_MILLIS);
            http.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers give the status page only to browsers and the stream to any
            // other agent.
            http.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = http.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                // The cap is checked before each read, so the page can pass it by up to one
                // buffer.
                while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1)
                    page.write(buffer, 0, n);
            }
            return parse(decode(page.toByteArray()));
        } finally {
            http.disconnect();
        }
    }

    /** UTF-8 when the bytes are valid UTF-8, else ISO-8859-1, which older servers send. */
    private static String decode(byte[] bytes) {
        try {
            // A fresh decoder reports malformed bytes rather than replacing them, and that is what
            // sends Latin-1 pages to the fallback.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            // Every byte is a valid ISO-8859-1 character, so this never fails.
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Parses the status page: the CSV line is the text of the body element (or of the whole page
     * when it has none). The song title is everything after the sixth comma, commas included,
     * with its HTML entities decoded. Returns null when the first six fields are not numbers.
     */
    static TrackMetadata parse(String html) {
        if (html == null)
            return null;
        String text = html;
        // With no body tag, or one missing its '>', the whole page is the CSV line. A missing
        // closing tag makes the line run to the end of the page.
        int body = indexOfIgnoreCase(html, "<body", 0);
        int bodyTagEnd = body >= 0 ? html.indexOf('>', body) : -1;
        if (bodyTagEnd >= 0) {
            int start = bodyTagEnd + 1;
            int end = indexOfIgnoreCase(html, "</body", start);
            text = html.substring(start, end >= 0 ? end : html.length());
        }
        // The limit of 7 keeps commas in the title: "5,1,12,100,9,128,Me, You" gives the title
        // "Me, You".
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 6)
            return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        String title = fields.length > 6 ? decodeEntities(fields[6]).trim() : "";
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title);
    }

    /** Like String.indexOf, ignoring case char by char, so the indices stay those of s. */
    private static int indexOfIgnoreCase(String s, String part, int from) {
        // Lowercasing both strings could change their lengths and shift indices, so regionMatches
        // compares in place instead.
        for (int i = from; i <= s.length() - part.length(); i++) {
            if (s.regionMatches(true, i, part, 0, part.length()))
                return i;
        }
        return -1;
    }

    /** Decodes &amp; &lt; &gt; &quot; &apos; and numeric references in one pass; others stay. */
    private static String decodeEntities(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            // The 10-char bound keeps a lone & from swallowing text up to a distant semicolon.
            String decoded = semi > i && semi - i <= 10 ? entity(s.substring(i + 1, semi)) : null;
            if (decoded != null) {
                sb.append(decoded);
                i = semi + 1;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /** The text of one entity name (without & and ;), or null when it is not one of ours. */
    private static String entity(String name) {
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
        }
        if (name.length() < 2 || name.charAt(0) != '#')
            return null;
        try {
            boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
            // "#x" with no digits fails to parse, and a negative code is not a valid code point.
            // Both give null, so the text stays as written.
            int code = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
            return Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
