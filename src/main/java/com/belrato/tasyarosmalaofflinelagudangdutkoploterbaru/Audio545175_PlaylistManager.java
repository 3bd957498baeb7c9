/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each of these steps records a PlaylistStatus both
 * in the volatile field and in SharedPreferences, so the static helpers such as isLoading can
 * answer without a service instance. Expand and save work on the static currentPlaylist, so a
 * successful load or a call to setCurrentPlaylist has to come first. A cancel intent is caught in
 * onStartCommand on the main thread, which sets the flag and marks the running loader or builder
 * that the worker thread checks.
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

public class Audio545175_PlaylistManager extends IntentService {
    
    /**
     * Set in onCreate, which Android runs before any intent is handled, so every broadcast below
     * can rely on it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read and
     * cancel it on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only in onStartCommand and never cleared, so once true it cancels every later load and
     * expand on this service instance.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError reads this field, so setStatus has to run before each error broadcast to
     * report the right reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by all instances and outlives a destroyed service for as long as the
     * process lives.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Prefixes the actions and broadcasts, and also names the SharedPreferences file that holds
     * the status.
     */
    private static final String PACKAGENAME = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.Audio545175.PlaylistManager";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.PlaylistManager";
    private static final String ACTION_LOAD = PACKAGENAME+".action.LOAD";
    private static final String ACTION_SAVE = PACKAGENAME+".action.SAVE";
    private static final String ACTION_EXPAND = PACKAGENAME+".action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGENAME+".action.CANCEL";    
    
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGENAME+".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGENAME+".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGENAME+".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGENAME+".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PACKAGENAME+".broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = EXTRA_PREFIX+".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".extra.PLAYLIST_ID";;
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX+".extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+".extra.SAVE_AFTER_EXPANDING";
    
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day; it is used when a load intent carries
     * no max-age extra.
     */
    private static final long MAX_AGE_DEFAULT_MILLISECS = 1000 * 60 * 60 * 24;    
    
    /**
     * Key under which setStatus stores the enum constant name and getStatus reads it back.
     */
    private final static String SHARED_PREF_AUDIO545175_PLAYLIST_STATUS = "STATUS";
    
    public Audio545175_PlaylistManager(){
        super("Audio545175_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the stale check, because loadPlaylist only compares the age when
     * maxAge > 0.
     */
    static Intent loadIntent(Context context, String filename){
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio545175_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return loadIntent;
    }       
    
    /**
     * Returns null when cancelled, failed, stale, missing or unreadable, leaving the reason in
     * the status. The loader is kept in a field so onDestroy and cancel can reach it.
     */
    private Playlist loadPlaylist(String fileName, long maxAge){
        loader = new Playlist.PlaylistLoader();
        if (loader==null)
            return null;
        
        Playlist playlist = null;
        try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            // A cancelled load returns null without setting a status; onHandleIntent then reports
            // CANCELLED_LOADING.
            if (loader.isCancelled())
                return playlist;
            
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            else {
                // A saved playlist older than maxAge (or from the future) is stale
                long age = now - loader.timestamp; 
                // Example: now 10,000, timestamp 4,000 and maxAge 5,000 give an age of 6,000,
                // which is over 5,000, so the playlist is STALE; with maxAge 0 nothing is stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService hears of the playlist before onHandleIntent stores it as
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e){
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e){
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * for text that is not a constant name, and setStatus only ever stores name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PACKAGENAME, Context.MODE_PRIVATE);
        if (sp!=null && sp.contains(SHARED_PREF_AUDIO545175_PLAYLIST_STATUS)){
            String sStatus = sp.getString(SHARED_PREF_AUDIO545175_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sStatus);
        }
        return status;
    }
    
    public static String getPrefix(){
        return PACKAGENAME+".";
    }
    
    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE work on without going
     * through a load.
     */
    static void setCurrentPlaylist(Playlist playlist){
        Audio545175_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast;
     * success ends in SAVED and a PLAYLIST_SAVED broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist==null || filename==null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving; onDestroy sees status SAVING and leaves this
        // loader running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader==null)
            return;
        
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e){
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so a getStatus call made right after this returns already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PACKAGENAME, Context.MODE_PRIVATE);
        if (sp!=null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor!=null){
                editor.putString(SHARED_PREF_AUDIO545175_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status name, and adds the filename and playlist id only when they are
     * non-null, so receivers have to handle missing extras.
     */
    private void broadcastError(String fileName, String playlistId){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName!=null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId!=null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper cw){
        return getStatus(cw)==PlaylistStatus.EXPANDING;
    }
    
    /**
     * Expanding counts as loading as well, so callers waiting for a usable playlist also wait
     * through an expansion.
     */
    static boolean isLoading(ContextWrapper cw){
        PlaylistStatus status = getStatus(cw);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;    
    }

    static boolean isSavingOrExpanding(ContextWrapper cw){
        PlaylistStatus status = getStatus(cw);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate(){
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy(){
        // A save is not interrupted on destroy; only a pending or running load is marked
        // cancelled.
        if (status!=PlaylistStatus.SAVING && loader!=null
                && (loader.isRunning() || loader.isPending())){
             loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder!=null){
            if (builder.isRunning() || builder.isPending()){
                builder.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent==null)
            return;
        
        final String action = intent.getAction();
        Intent broadcastIntent;
        if (ACTION_LOAD.equals(action)){
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // With no max-age extra the default of one day applies, while loadIntent passes 0 to
            // skip the check.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT_MILLISECS);
            if (fileName==null || "".equals(fileName)){
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            
            Playlist playlist = loadPlaylist(fileName, maxAge);
            // Cancellation is checked after the load returns and wins over a playlist that did
            // load.
            if (cancelled ||
                    (loader!=null && loader.isCancelled()) ||
                    (builder!=null && builder.isCancelled())){
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;                
            }
            if (playlist!=null) {
                if (playlist!=null){
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is stored before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING
                // or a failed load.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        
        else if (ACTION_EXPAND.equals(action)){
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            Playlist playlist2 = null;
            // Expansion builds on the current playlist, so without one it ends at once with
            // ERROR_EXPANDING.
            Playlist playlist1 = currentPlaylist;
            if (playlist1!=null) 
                playlistId = playlist1.id;
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            // A missing id defaults to 0, which is never a valid resource id, and getStringArray
            // throws Resources.NotFoundException for it, so all four ids are required.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes the empty-string test, so with the save flag set
            // savePlaylist runs and reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) 
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            if (cancelled){
                // No return here: the missing playlist is also reported as an expansion error below
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist1.id);
                return;
            } else if (playlist1!=null){
                Resources resources = getResources();
                if (resources!=null){
                    builder = new Playlist.PlaylistBuilder(playlist1.id, playlist1.name);
                    if (builder!=null){
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The template's metadata is copied from the loaded playlist to the
                        // expanded one.
                        builder.description = playlist1.description;
                        builder.author = playlist1.author;
                        builder.artwork = playlist1.artwork;
                        builder.category = playlist1.category;
                        playlist2 = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            
            // onStartCommand can cancel the builder while build runs on this thread, so
            // cancellation is checked only after the build finishes.
            if (builder!=null && builder.isCancelled()){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            
            if (playlist2 != null){
                setStatus(PlaylistStatus.EXPANDED);
                // The service is told about the expansion before currentPlaylist is replaced, and
                // it receives the expanded playlist.
                AudioService.onPlaylistExpanded(playlist2);
                if (playlist2 != null){
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers read the expanded playlist
                    // through getCurrentPlaylist.
                    currentPlaylist = playlist2;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                
                // Saving runs after the EXPANDED broadcast, so receivers get that broadcast first
                // and then SAVED or an error.
                if (saveAfterExpanding)
                    this.savePlaylist(playlist2, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        
        else if (ACTION_SAVE.equals(action)){
            // SAVING is set here and again inside savePlaylist; savePlaylist overwrites it with
            // ERROR_SAVING when no playlist is current.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(currentPlaylist, filename);
        }
        
        else if (ACTION_CANCEL.equals(action)){
            
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // This runs on the main thread while the worker may be busy, so a cancel takes effect here
        // at once instead of waiting in the queue.
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;
            if (loader!=null){
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder!=null) {
                builder.cancel();
            }
            stopSelf();
        }
        
        // The cancel intent is still queued to onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
