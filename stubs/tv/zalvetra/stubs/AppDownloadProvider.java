/*
 * Stand-in for the console's app download provider (AppDownloadManagerConstants.APP_DOWNLOADS_URI):
 * it keeps the download rows that AppDownloadManager writes. The host registers it under that
 * authority; no download is fetched.
 */
package tv.zalvetra.stubs;

import tv.zalvetra.provider.app.download.AppDownloadManagerConstants;

public class AppDownloadProvider extends TableProvider {
    public AppDownloadProvider() {
        super("downloads", AppDownloadManagerConstants.ALL_DOWNLOAD_COLUMNS);
    }
}
