/*
 * AsyncTask base class whose onPostExecute forwards the background result to the RespondTo on the
 * main thread. AsyncTask doesn't call onPostExecute for a cancelled task.
 */
package com.teldarel.anashed_mshary;

import android.os.AsyncTask;

/**
 * Fetches information on a track in the background and hands the result to its RespondTo on the
 * main thread. A cancelled task hands nothing over.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    public interface RespondTo {
        void respondToResult(Object result);
    }

    private final RespondTo respondTo;

    protected TrackInfoTask(RespondTo respondTo) {
        this.respondTo = respondTo;
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result may be null or of any type the subclass returns, so the receiver checks what
        // it got.
        respondTo.respondToResult(result);
    }
}
