/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The active playlist lives in a static field. LOAD
 * and EXPAND replace it and SAVE writes it out, so EXPAND and SAVE act on whatever an earlier LOAD
 * or setCurrentPlaylist left there. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, and the static is/readStatus helpers read the preferences from other
 * components. A CANCEL intent is handled in onStartCommand on the main thread. It flags the
 * running loader or builder through volatile fields, and the worker checks those fields after each
 * stage.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545189_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.";
    /**
     * Shared by every instance and by callers of getCurrentPlaylist/setCurrentPlaylist. EXPAND and
     * SAVE read it, so their result depends on what was loaded or set last.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last committed by setStatus, so broadcasts can carry the status name
     * without reading preferences back.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile. During a save it holds the saving loader rather than a reading one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio545189_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio545189_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        // Reads what setStatus committed, so other components can see the service's progress
        // without binding to it. UNKNOWN is returned while nothing is stored yet. setStatus stores
        // PlaylistStatus.name(), which valueOf maps back to the constant.
        SharedPreferences preferences = contextwrapper.getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        if (preferences != null && preferences.contains("STATUS"))
        {
            playliststatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playliststatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.action.LOAD", null, context, Audio545189_PlaylistManager.class);
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so loads started
        // through this intent accept a saved file of any age.
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the loader is cancelled or failed, the file is too old, or reading throws;
     * each case except cancellation sets its own status first.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            PlaylistStatus failure;
            try
            {
                // The clock is read before loading, so the age is measured from when the request
                // began, not from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with maxAge 60000 and a file stamped 90000 ms before now, age is
                    // 90000, which exceeds 60000, so the result is STALE. With maxAge 0 any age
                    // passes.
                    long age = now - loader.timestamp;
                    // A positive maximum age rejects saved playlists that are too old or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before the LOAD handler stores
                    // it in currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips the save and falls through to the
        // ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // The loader field is reused for the saver. onDestroy checks for SAVING so that it
            // does not mark this loader cancelled mid-write.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        // Reached both for rejected input and for an IOException from save. The error broadcast
        // carries ERROR_SAVING and the filename, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences preferences = getSharedPreferences("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // state before any broadcast that follows this call.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status name comes from the field, so each caller sets the failure status before
        // calling here.
        intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every handler finds the broadcast
        // manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A load or a build that is still pending or running is cancelled when the service goes
        // away. A loader in the middle of SAVING is left alone so the write is not cut short.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is committed before the filename is checked, so readers see the request
                // as in progress even when it is rejected just after.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME");
                // This default applies only when the extra is absent; createLoadIntent always sets
                // the extra to 0.
                long maxAge = intent.getLongExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the load result, whether it comes from the CANCEL
                    // flag, the loader or the builder. A playlist read just before a cancel is
                    // therefore dropped and reported as CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist == null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // status still holds the reason set inside loadPlaylist, such as
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        broadcast.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The static field is updated before the broadcast goes out, so receivers
                        // that call getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                } else
                {
                    // A null or empty filename fails at once, without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist from an earlier LOAD or setCurrentPlaylist.
                // With none present, it fails with ERROR_EXPANDING and no playlist id.
                Playlist source = currentPlaylist;
                if (source != null)
                {
                    String playlistId = source.id;
                    // All four string-array resource ids are expected in the intent; each extra
                    // defaults to 0, which names no resource.
                    int filesResId = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // A null filename passes this test because "".equals(null) is false.
                    // savePlaylist then refuses the null name and reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    {
                        saveAfterExpanding = true;
                    } else
                    {
                        saveAfterExpanding = false;
                    }
                    Playlist playlist = null;
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else
                    if (source != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder is stored in the volatile field before it starts work,
                            // so a CANCEL handled in onStartCommand can call cancel on it while
                            // addTracks runs.
                            expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (expander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist so the expanded one
                                // keeps the same id, name, author, artwork, description and
                                // category.
                                Playlist.PlaylistBuilder playlistexpander = expander;
                                playlistexpander.author = source.author;
                                playlistexpander.artwork = source.artwork;
                                playlistexpander.description = source.description;
                                playlistexpander.category = source.category;
                                playlist = playlistexpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a builder cancelled during addTracks discards its
                    // result even if a playlist came back.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Listeners receive the expanded playlist;
                        // currentPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding)
                        {
                            // The save runs on this same worker thread right after the expansion
                            // and goes through the same checks and broadcasts as a SAVE request.
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE writes whatever currentPlaylist holds; if that is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager.extra.FILENAME"));
                return;
            } else
            {
                "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.action.CANCEL".equals(action);
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel requests are flagged right away instead of waiting in the work queue
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545189.PlaylistManager.action.CANCEL".equals(action))
            {
                // Set on the main thread as soon as the intent arrives, ahead of any queued work.
                // The worker reads it at the cancellation checks in the LOAD and EXPAND branches.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to super, which queues it; onHandleIntent takes no
        // action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
