/*
 * Runs on the IntentService worker thread. It opens the named private app file, parses it with
 * AudioCacheMap.readFrom, registers the result with AudioCacheService, and reports the outcome as
 * a local broadcast. The MERGE_AND_DELETE flag is not acted on here; it only travels back to the
 * listener.
 */
package com.teldarel.anashed_mshary;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new cache map and registers it under that name. Broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.teldarel.anashed_mshary.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        // A missing file is not treated as a failure and gets its own result. Try-with-resources
        // closes the stream on every path.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(in));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent("com.teldarel.anashed_mshary.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA + "FILENAME", filename);
        // Defaults to false when the request carried no flag.
        done.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
