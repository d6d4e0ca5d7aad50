/*
 * Points the retriever at a URL with an empty header map. Network or format failures surface in
 * TagsInfoTask's catch as a null result.
 */
package com.teldarel.anashed_mshary;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on a server.
 */
public class UrlInfoTask extends TagsInfoTask<String> {
    public UrlInfoTask(RespondTo respondTo) {
        super(respondTo);
    }

    @Override
    protected void setSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
