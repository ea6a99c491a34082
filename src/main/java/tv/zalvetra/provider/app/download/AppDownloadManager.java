/*
 * Maps a Request onto a row of the download provider and deletes rows by id. enqueue writes the
 * source, the optional destination, the type's priority and name, the run control status and the
 * time added. It inserts the row through the resolver and takes the id from the returned URI;
 * remove deletes the row at that id's URI.
 */
package tv.zalvetra.provider.app.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

/**
 * Client of the console's app download service, fetched with
 * getSystemService(AppDownloadManagerConstants.APP_DOWNLOAD_SERVICE). Each download is a row of
 * the app download provider.
 */
public class AppDownloadManager {

    /**
     * Each constant carries its provider priority; enqueue stores name() as the package type, so
     * renaming a constant changes the stored value.
     */
    public enum DownloadType {
        System(AppDownloadManagerConstants.PRIORITY_SYSTEM);

        private final int priority;

        DownloadType(int priority) {
            this.priority = priority;
        }
    }

    public static class Request {
        private final Uri source;
        private final DownloadType type;
        /**
         * Optional: while it is null, enqueue leaves the destination column out.
         */
        private Uri destination;

        public Request(Uri source, DownloadType type) {
            this.source = source;
            this.type = type;
        }

        public Request setDestinationUri(Uri destination) {
            this.destination = destination;
            return this;
        }

        // The download row has no column for the title, description or visibility, so these keep
        // nothing.
        public Request setTitle(CharSequence title) {
            return this;
        }

        public Request setDescription(CharSequence description) {
            return this;
        }

        public Request setNotificationVisibility(int visibility) {
            return this;
        }

        public Request setVisibleInDownloadsUi(boolean visible) {
            return this;
        }
    }

    private final ContentResolver mResolver;

    public AppDownloadManager(ContentResolver resolver) {
        mResolver = resolver;
    }

    /**
     * Queues the download and returns its id.
     */
    public long enqueue(Request request) {
        ContentValues cv = new ContentValues();
        // A Request built with a null source throws NullPointerException here.
        cv.put(AppDownloadManagerConstants.COLUMN_SOURCE_URI, request.source.toString());
        if (request.destination != null) {
            cv.put(AppDownloadManagerConstants.COLUMN_DESTINATION_URI, request.destination.toString());
        }
        cv.put(AppDownloadManagerConstants.COLUMN_DOWNLOAD_PRIORITY, request.type.priority);
        cv.put(AppDownloadManagerConstants.COLUMN_PACKAGE_TYPE, request.type.name());
        cv.put(AppDownloadManagerConstants.COLUMN_DOWNLOAD_CONTROL_STATUS, AppDownloadManagerConstants.CONTROL_RUN);
        // Wall-clock milliseconds since the epoch.
        cv.put(AppDownloadManagerConstants.COLUMN_TIME_ADDED_AT, System.currentTimeMillis());
        Uri row = mResolver.insert(AppDownloadManagerConstants.APP_DOWNLOADS_URI, cv);
        // The id is the row URI's last path segment, so ".../42" gives 42.
        return ContentUris.parseId(row);
    }

    public int remove(long id) {
        // Returns the number of rows deleted, 0 when no row has that id.
        return mResolver.delete(ContentUris.withAppendedId(AppDownloadManagerConstants.APP_DOWNLOADS_URI, id), null, null);
    }
}
