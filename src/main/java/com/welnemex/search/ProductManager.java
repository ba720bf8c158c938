/*
 * Decides whether product data needs downloading by comparing two epoch-millisecond timestamps
 * kept in the default SharedPreferences under keys prefixed with the package id. The constructor
 * starts a background check that stores the latest update time, and isDownloadRequired compares
 * that value with the last download time. download hands the work to ProductDownloadTask.
 * isDownloadRequired may run before the background check finishes, in which case it uses whatever
 * update time was stored before, or -1.
 */
package com.welnemex.search;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welnemex.Configuration;
import com.welnemex.error.OnErrorListener;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.ProgressListener;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import java8.util.concurrent.CompletableFuture;

public class ProductManager {

    public interface DownloadListener extends ProgressListener {
        void onComplete(boolean wasSuccessful);

        @Override
        void onProgress(int progress);
    }

    private final Configuration mConfig;

    public ProductManager(final Configuration config) {
        mConfig = config;

        //check for product updates in the background, when possible
        CompletableFuture.runAsync(() -> {
            // A null result stores nothing, so any earlier stored update time is kept.
            final Date dtLastProductUpdate = ColorCloudSearchService.checkSubscriptionForUpdates(config.getPackageId());
            if (dtLastProductUpdate == null)
                return;
            onProductAvailableCheckComplete(dtLastProductUpdate);
        });
    }

    private void onProductAvailableCheckComplete(final Date dtLastProductUpdate) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(mConfig.getApplicationContext())
                .edit()
                .putLong(mConfig.getPackageId() + "last_product_update", dtLastProductUpdate.getTime())
                .apply();
    }

    public boolean isDownloadRequired() {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mConfig.getApplicationContext());
        final Long updated = sharedPrefs.getLong( mConfig.getPackageId() + "last_product_update", -1);
        final Long downloaded = sharedPrefs.getLong(mConfig.getPackageId() + "last_product_download", -1);
        // True when nothing was ever downloaded, or when the download is more than one second
        // older than the update. For example, with updated=10000: downloaded=8500 gives -1500,
        // which is below -1000, so true; downloaded=9500 gives -500, so false. With no stored
        // update (-1), any download time makes it false.
        return downloaded == -1 || (downloaded - updated) < (TimeUnit.SECONDS.toMillis(1) * -1);
    }

    /**
     * Asynchronously download product data from subscription.  To cancel in-progress task, use the returned task
     * @return task that can be used to cancel the download
     */
    public CancelableTask download(final DownloadListener onComplete, final OnErrorListener onError) {
        return new ProductDownloadTask(mConfig, onComplete, onError)
                .download();
    }
}
