/*
 * Stand-in for the system updater's preferences provider (SystemUpdateConstants.AUTHORITY): the
 * one row that records the update being downloaded or waiting. The host registers it under that
 * authority.
 */
package tv.zalvetra.stubs;

import tv.zalvetra.console.util.SystemUpdateConstants;

public class UpdatePreferencesProvider extends TableProvider {
    public UpdatePreferencesProvider() {
        super("preferences",
                SystemUpdateConstants.COLUMN_DOWNLOAD_WAITING_VERSION,
                SystemUpdateConstants.COLUMN_DOWNLOADING_VERSION,
                SystemUpdateConstants.COLUMN_DOWNLOAD_ID,
                SystemUpdateConstants.COLUMN_UPDATE_ID,
                SystemUpdateConstants.COLUMN_URL,
                SystemUpdateConstants.COLUMN_MD5,
                SystemUpdateConstants.COLUMN_IS_INCREMENTAL,
                SystemUpdateConstants.COLUMN_REQUIRED,
                SystemUpdateConstants.COLUMN_IS_APPLYING_UPDATE,
                SystemUpdateConstants.COLUMN_INCREMENTAL_VALIDATION_FAILURE_DETAILS);
    }
}
