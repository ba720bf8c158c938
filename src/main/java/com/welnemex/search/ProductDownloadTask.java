/*
 * download starts the work on a background thread and returns at once, so the caller can cancel
 * it. The work unpacks the archive into a cache folder, parses it, and then swaps the Realm
 * catalogue. cancel sets a flag, which the work checks both after the archive download and after
 * parsing, and also stops the zip task. Progress, completion and errors reach the listeners
 * through ThreadMarshaller. The folder's files are deleted afterwards, whatever the outcome.
 */
package com.welnemex.search;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.JsonReader;

import com.welnemex.Configuration;
import com.welnemex.RealmManager;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import io.realm.Realm;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import java8.util.concurrent.CompletableFuture;

/**
 * Downloads the package's product archive ("products.json", an array of products as
 * ProductJsonReader reads them) and replaces the stored catalogue with it in one transaction,
 * then records the download time. A cancelled download stores nothing and completes with false.
 */
class ProductDownloadTask implements CancelableTask {
    private final Configuration config;
    private final ProductManager.DownloadListener listener;
    private final OnErrorListener onError;
    private final ZipFileDownloadTask zipTask;
    /**
     * Volatile because cancel runs on a different thread from the background work that reads the
     * flag.
     */
    private volatile boolean canceled = false;
    private final File folder;

    ProductDownloadTask(Configuration config, ProductManager.DownloadListener listener, OnErrorListener onError) {
        this.config = config;
        this.listener = listener;
        this.onError = onError;
        // The archive is unpacked here; the finally block in download empties it again.
        this.folder = new File(config.getApplicationContext().getCacheDir(), "products");
        this.zipTask = new ZipFileDownloadTask(config.getApplicationContext(),
                ColorCloudSearchService.create().downloadProducts(config.getPackageId()),
                ZipFileNode.all(folder), progress -> {
                    // Reports come on the main thread; one from another thread goes through it
                    // as well, so it comes after the download's.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        listener.onProgress(progress);
                    } else {
                        ThreadMarshaller.dispatch(() -> listener.onProgress(progress));
                    }
                });
    }

    CancelableTask download() {
        CompletableFuture.runAsync(() -> {
            try {
                folder.mkdirs();
                zipTask.download();
                List<LocalProductDetail> products = new ArrayList<>();
                // After a cancelled download, parsing is skipped and the list stays empty.
                if (!canceled) {
                    try (JsonReader reader = new JsonReader(new FileReader(new File(folder, "products.json")))) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            products.add(ProductJsonReader.readProduct(reader));
                        }
                        reader.endArray();
                    }
                }
                // Checked again because cancel may come while parsing runs; a cancel at any point
                // before the transaction leaves the stored catalogue as it was.
                if (canceled) {
                    ThreadMarshaller.dispatch(() -> listener.onComplete(false));
                    return;
                }
                // deleteAll and the inserts share one transaction, so products missing from the
                // new file are dropped. If the transaction throws, Realm rolls it back and the old
                // catalogue stays.
                try (Realm realm = Realm.getInstance(RealmManager.getProductConfiguration(config))) {
                    realm.executeTransaction(r -> {
                        r.deleteAll();
                        for (LocalProductDetail product : products) {
                            r.insertOrUpdate(product);
                        }
                    });
                }
                // The key is the package id with "last_product_download" appended, e.g. package
                // "abc" gives "abclast_product_download"; apply writes it asynchronously.
                PreferenceManager.getDefaultSharedPreferences(config.getApplicationContext()).edit()
                        .putLong(config.getPackageId() + "last_product_download", System.currentTimeMillis())
                        .apply();
                ThreadMarshaller.dispatch(() -> listener.onComplete(true));
            } catch (IOException e) {
                // An IOException caused by the cancelled download is reported as an unsuccessful
                // completion, not as a network error.
                if (canceled) {
                    ThreadMarshaller.dispatch(() -> listener.onComplete(false));
                } else {
                    ThreadMarshaller.dispatch(() -> onError.onError(
                            new NetworkException(NetworkException.NETWORK_FAILURE, "product download failed", e)));
                }
            } finally {
                // Only the folder's direct files are deleted; listFiles returns null when the
                // folder is missing.
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        });
        return this;
    }

    @Override
    public boolean isRunning() {
        // Tracks only the zip download, so this can be false while parsing or storing still runs.
        return zipTask.isRunning();
    }

    @Override
    public void cancel() {
        // The flag is set before the zip task is stopped, so an IOException from the interrupted
        // download is already seen as a cancellation.
        canceled = true;
        zipTask.cancel();
    }
}
