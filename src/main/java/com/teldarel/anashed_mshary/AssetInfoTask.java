/*
 * Points the shared tag-reading task at a bundled asset's slice of the package file, so that the
 * asset's metadata can be read.
 */
package com.teldarel.anashed_mshary;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled track, which it closes when done.
 */
public class AssetInfoTask extends TagsInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(RespondTo respondTo) {
        super(respondTo);
    }

    @Override
    protected void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws Exception {
        // The finally block closes the descriptor even when setDataSource throws.
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }
}
