/*
 * FileDeleteTask callback used when an old cache file is removed; it keeps the service and path
 * and takes no action on completion.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

final class AudioCacheDeleteCallback implements FileDeleteTask.Callback {
    final AudioCacheService service;
    final String path;

    AudioCacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onComplete(boolean result) {
    }
}
