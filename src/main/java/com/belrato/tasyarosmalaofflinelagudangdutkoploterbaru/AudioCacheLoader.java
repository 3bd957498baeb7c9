package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads one cache file from app storage per start intent, registers the map
 * with AudioCacheService.putCache and replies LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The name given to super names the worker thread of the IntentService.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.MERGE_AND_DELETE", false);

        // ERROR also covers a null or empty FILENAME, so every intent gets exactly one reply.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheMap.load(this, filename);
                // Registered before LOADED is sent, since the service takes the map from the
                // static caches by this name when the reply arrives.
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        Intent reply = new Intent();
        reply.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME and MERGE_AND_DELETE are echoed so the receiver can tell which request this
        // reply answers.
        reply.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FILENAME", filename);
        reply.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
