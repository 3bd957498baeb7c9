package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The records of one cache file, keyed by track URI. Every method is safe to call from any thread:
 * the saver writes a map on its worker thread while the service changes it on the main thread.
 * In app storage a map is a JSON array with one object per record.
 */
public class AudioCacheMap {

    /**
     * Told when the map deletes a cached file. The map itself deletes none; the field is carried
     * with the map so the service can attach and detach it together with statusListener.
     */
    interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /** The shared "no map" instance; the service compares against it by identity. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /** Serialises reading and writing cache files across the loader, saver and updater. */
    private static final Object FILE_LOCK = new Object();

    /** Told of every setStatus call, outside the map's lock. */
    volatile CacheHandle.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    /**
     * Guarded by this map's monitor; every read or change of items holds it.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The record for a URI, made when missing; null for a null URI. Call with the lock held. */
    private CacheItem obtain(String uri) {
        // A null URI makes no record, so the setters quietly do nothing for it.
        if (uri == null) {
            return null;
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    synchronized boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** A copy of the record, or the empty record when there is none. */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // A copy, so the caller's changes never reach the map and no lock is needed to read it.
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized boolean isDownloaded(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.downloaded;
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = obtain(uri);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Stores the state and tells statusListener, even when the state is unchanged; that call is
     * what marks the cache as changed in the service.
     */
    void setStatus(String uri, CacheItem.CacheState state) {
        if (uri == null || state == null) {
            return;
        }
        synchronized (this) {
            obtain(uri).state = state;
        }
        // Read once into a local, because the volatile field can be cleared between the check and
        // the call.
        CacheHandle.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    synchronized void setDuration(String uri, int duration) {
        CacheItem item = obtain(uri);
        if (item != null) {
            item.duration = duration;
        }
    }

    synchronized void setPosition(String uri, int ms) {
        CacheItem item = obtain(uri);
        if (item != null) {
            item.position = ms;
        }
    }

    /**
     * The folder "audio_cache" in the app's files dir, or "" before the application has started.
     */
    String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        if (context == null) {
            // Callers treat "" as "no cache directory" and build no path from it.
            return "";
        }
        return new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A file name for the URI that stays the same for the same URI: the last path segment with
     * unsafe characters replaced, a checksum of the whole URI, and the segment's extension. For
     * example "http://host/a/My%20Song.mp3" gives "My_Song_eda53005.mp3".
     */
    String createFilename(String uri) {
        String segment = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        if (segment == null) {
            segment = "";
        }
        String extension = "";
        // dot > 0 keeps a name that starts with its only dot whole, so ".mp3" gives the base
        // "_mp3" and no extension.
        int dot = segment.lastIndexOf('.');
        if (dot > 0 && isExtension(segment.substring(dot + 1))) {
            extension = segment.substring(dot + 1);
            segment = segment.substring(0, dot);
        }
        String base = safeName(segment);
        // The base is capped at 40 characters, so a name is at most 40 + 1 + 8 + 1 + 8 = 58
        // characters long.
        if (base.length() > 40) {
            base = base.substring(0, 40);
        }
        // Empty when the URI is null or has no last path segment.
        if (base.length() == 0) {
            base = "audio";
        }
        CRC32 crc = new CRC32();
        // A null URI is hashed as "", so all null URIs share one file name.
        crc.update((uri != null ? uri : "").getBytes(UTF_8));
        // %08x zero-pads the 32-bit checksum, so the suffix is always eight hex digits.
        String name = base + "_" + String.format(Locale.US, "%08x", crc.getValue());
        return extension.length() > 0 ? name + "." + extension : name;
    }

    /** One to eight ASCII letters or digits. */
    private static boolean isExtension(String text) {
        if (text.length() < 1 || text.length() > 8) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    /** Keeps ASCII letters, digits, '-' and '_'; anything else becomes '_'. */
    private static String safeName(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_';
            sb.append(ok ? c : '_');
        }
        return sb.toString();
    }

    synchronized void setFilename(String uri, String name) {
        CacheItem item = obtain(uri);
        if (item != null) {
            item.fileName = name != null ? name : "";
        }
    }

    /** The downloaded file of a URI, or null when it is not in the cache directory. */
    static File cachedFile(String uri) {
        // EMPTY is used only because getDirectory and createFilename read no record.
        String directory = EMPTY.getDirectory();
        if (uri == null || directory.length() == 0) {
            return null;
        }
        File file = new File(directory, EMPTY.createFilename(uri));
        // Only the file on disk counts here, not the downloaded flag of any map.
        return file.exists() ? file : null;
    }

    /** getDirectory() plus the record's file name, or "" when the record has no file name. */
    String getPath(String uri) {
        String name;
        synchronized (this) {
            CacheItem item = uri != null ? items.get(uri) : null;
            name = item != null ? item.fileName : "";
        }
        // The directory is read outside the lock because it touches no record.
        String directory = getDirectory();
        if (name.length() == 0 || directory.length() == 0) {
            return "";
        }
        return new File(directory, name).getAbsolutePath();
    }

    /** Copies of all records. */
    synchronized List<CacheItem> snapshot() {
        List<CacheItem> list = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            list.add(item.copy());
        }
        return list;
    }

    /**
     * Folds the other map's records into this one. The other map is taken as the newer: its
     * record wins, except for what it does not know (state NONE, no file name, duration 0), which
     * keeps this map's value. A file name comes together with its downloaded flag.
     */
    void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Snapshotting the other map before taking this lock means both locks are never held
        // together, so a.merge(b) and b.merge(a) cannot deadlock.
        List<CacheItem> theirs = other.snapshot();
        synchronized (this) {
            for (CacheItem item : theirs) {
                CacheItem mine = items.get(item.uri);
                if (mine == null) {
                    // The snapshot entry is already a copy, so the two maps share no record.
                    items.put(item.uri, item);
                    continue;
                }
                if (item.state != CacheItem.CacheState.NONE) {
                    mine.state = item.state;
                }
                if (item.fileName.length() > 0) {
                    mine.fileName = item.fileName;
                    mine.downloaded = item.downloaded;
                }
                if (item.duration > 0) {
                    mine.duration = item.duration;
                }
                // The position is always taken from the other map, even when it is 0.
                mine.position = item.position;
            }
        }
    }

    /** Writes the records as a JSON array in UTF-8. */
    void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The JSON is built from copies, so the map's lock is held only while snapshot copies
            // them.
            for (CacheItem item : snapshot()) {
                JSONObject object = new JSONObject();
                object.put("uri", item.uri);
                object.put("state", item.state.name());
                object.put("downloaded", item.downloaded);
                object.put("fileName", item.fileName);
                object.put("duration", item.duration);
                object.put("position", item.position);
                array.put(object);
            }
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type.
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(UTF_8));
        out.flush();
    }

    /** Reads what write wrote; an unreadable file is an IOException. Listeners are left unset. */
    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // The whole stream is read into memory before parsing.
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // A record without "uri" throws and fails the whole file.
                CacheItem item = new CacheItem(object.getString("uri"));
                try {
                    // An unknown state name becomes NONE instead of failing the file.
                    item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
                } catch (IllegalArgumentException e) {
                    item.state = CacheItem.CacheState.NONE;
                }
                item.downloaded = object.optBoolean("downloaded", false);
                item.fileName = object.optString("fileName", "");
                item.duration = object.optInt("duration", 0);
                item.position = object.optInt("position", 0);
                // With a duplicate URI, the later record wins.
                map.items.put(item.uri, item);
            }
        } catch (JSONException e) {
            throw new IOException("Not a cache file: " + e.getMessage(), e);
        }
        return map;
    }

    /**
     * Reads the named file in app storage. A missing file is a FileNotFoundException; a name
     * with a path separator is an IllegalArgumentException.
     */
    static AudioCacheMap load(Context context, String name) throws IOException {
        // FILE_LOCK keeps a load from overlapping a save, so it never reads a file in the middle
        // of a rename.
        synchronized (FILE_LOCK) {
            InputStream in = context.openFileInput(name);
            try {
                return read(in);
            } finally {
                in.close();
            }
        }
    }

    /**
     * Writes this map to the named file in app storage, through a temporary file renamed over
     * it, so a failed write leaves the old file whole.
     */
    void save(Context context, String name) throws IOException {
        synchronized (FILE_LOCK) {
            String tempName = name + ".tmp";
            OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            try {
                write(out);
            } finally {
                // Closed before the rename, so the renamed file holds all the bytes written.
                out.close();
            }
            File temp = context.getFileStreamPath(tempName);
            // When the rename fails, the temporary file is removed and the old file stays as it
            // was.
            if (!temp.renameTo(context.getFileStreamPath(name))) {
                temp.delete();
                throw new IOException("Unable to write " + name);
            }
        }
    }
}
