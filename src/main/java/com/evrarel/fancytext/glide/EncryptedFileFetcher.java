/*
 * Opens the file behind an EncryptedFile and hands Glide a stream that decrypts it as it is read.
 * loadData builds the stream and keeps it in a field, and cleanup and cancel later close that same
 * stream. Before loadData has assigned it, both of them do nothing.
 */
package com.evrarel.fancytext.glide;

import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.evrarel.frame.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EncryptedFileFetcher implements DataFetcher<InputStream> {
    /**
     * The fetcher keeps the open stream so cleanup and cancel can close it later.
     */
    private EncryptedFile model;
    private InputStream stream;

    public EncryptedFileFetcher(EncryptedFile model) {
        this.model = model;
    }

    @Override
    public void loadData(Priority priority, DataFetcher.DataCallback<? super InputStream> deliver) {
        InputStream is;
        // A failure while opening the file or building the stream reaches Glide through
        // onLoadFailed rather than being thrown.
        try {
            is = new FileInputStream(model.getFile());
            stream = new EncryptedInputStream(is,
                    model.getKey(),
                    model.getIv());
            deliver.onDataReady(stream);
        } catch (Exception e) {
            Logger.debug(e);
            deliver.onLoadFailed(e);
        }
    }

    @Override
    public void cleanup() {
        // stream is still null if loadData was never called or failed before assigning it.
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignore) {
            // Ignored.
        }
    }

    @Override
    public void cancel() {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignore) {
            // Ignored.
        }
    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }
}
