/*
 * Reports named events to a content provider under AUTHORITY and queries it for input idle time.
 * logMetric turns a name plus key/value varargs into ContentValues through
 * createMetricsContentValues and inserts them at metricsUri, so each event becomes one insert with
 * a "name" and a "data" column. getSecondsSinceLastInput uses ContentResolver.call on that same
 * URI instead of a query. Insert failures are logged and swallowed; call failures are not caught.
 */
package tv.zalvetra.metrics;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class MetricsUtil {
	
	private static String LOG_TAG = "MetricsUtil";
	
	public static final String AUTHORITY = "tv.zalvetra.metrics";
	/**
	 * The trailing slash makes this the event collection path that metricsUri parses once.
	 */
	public static final String CONTENT_URI = "content://" + AUTHORITY + "/event/";
	
	/**
	 * Each is a plain event-name string; logMetric stores whatever name it is given in the name
	 * column unchanged.
	 */
	public static final String METRIC_CONNECTED_CONTROLLERS = "connected_controllers";
	public static final String METRIC_OUYA_SESSION_UPDATE = "ouya_session_update";
	public static final String METRIC_APP_SESSION_UPDATE = "app_session_update";
	public static final String METRIC_APP_LAUNCH = "app_launch";
	public static final String METRIC_APP_MOVED = "app_moved";
	public static final String METRIC_APP_MOVE_FAILED = "app_move_failed";
	public static final String METRIC_APP_INSTALLED = "app_installed";
	public static final String METRIC_APP_INSTALL_FAILED = "app_install_failed";
	public static final String METRIC_APP_REMOVED = "app_removed";
	public static final String METRIC_APP_REMOVE_FAILED = "app_remove_failed";
	public static final String METRIC_APP_BURIED = "app_buried";
	public static final String METRIC_APP_UNBURIED = "app_unburied";
	public static final String METRIC_STORE_LOAD = "store_load";
	public static final String METRIC_STORE_EXIT = "store_exit";
	public static final String METRIC_DETAILS_ENTERED = "details_entered";
	public static final String METRIC_BUY_NOW_PURCHASED = "buy_now_purchased";
	public static final String METRIC_BUY_NOW_INITIATED_BY = "buy_now_invocation_source";
	public static final String METRIC_APP_DOWNLOAD_START = "app_download_start";
	public static final String METRIC_APP_DOWNLOAD_COMPLETE = "app_download_complete";
	public static final String METRIC_APP_DOWNLOAD_CANCELED = "app_download_canceled";
	public static final String METRIC_APP_DOWNLOAD_INITIATED_BY = "download_invocation_source";
	public static final String METRIC_UPDATE_DOWNLOAD_FAILED_MD5 = "update_download_failed_md5";
	public static final String METRIC_SYSTEM_UPDATE_DOWNLOADING = "system_update_downloading";
	public static final String METRIC_SYSTEM_UPDATE_INSTALLED = "system_update_installed";
	public static final String METRIC_OPTIONAL_UPDATE_POSTPONED = "optional_update_postponed";
	public static final String METRIC_OPTIONAL_UPDATE_ACCEPTED = "optional_update_accepted";
	public static final String METRIC_SEARCH = "search";
	public static final String METRIC_CURRENT_ACTIVITY = "current_activity";
	public static final String METRIC_SIDELOADED_APPS = "sideloaded_apps";
	public static final String METRIC_GUIDE_OPENED = "guide_opened";
	public static final String METRIC_GUIDE_EXITED_GAME = "guide_exited_game";
	public static final String METRIC_GUIDE_RETURNED_TO_GAME = "guide_returned_to_game";
	public static final String METRIC_GUIDE_LAUNCHED_RECOMMENDED = "guide_launched_recommended";
	public static final String METRIC_RATING_PROMPT_SKIPPED = "rating_prompt_skipped";
	public static final String METRIC_RATING_PROMPT_RATED = "rating_prompt_rated";
	public static final String METRIC_RATING_PROMPT_DISABLED = "rating_prompt_disabled";
	public static final String METRIC_RATING_GUIDE_RATED = "rating_guide_rated";
	public static final String METRIC_CONSOLE_SNAPSHOT = "console_snapshot";
	public static final String METRIC_INCREMENTAL_VALIDATION_SUCCEEDED = "incremental_validation_succeeded";
	public static final String METRIC_INCREMENTAL_VALIDATION_FAILED_SYSTEM_MODIFIED = "incremental_validation_failed_system_modified";
	public static final String METRIC_EXTERNAL_STORAGE_ATTACHED = "external_storage_attached";
	public static final String METRIC_EXTERNAL_STORAGE_ATTACH_FAILED = "external_storage_attach_failed";
	public static final String METRIC_EXTERNAL_STORAGE_EJECTED = "external_storage_ejected";
	public static final String METRIC_DOWNLOADMANAGER_COMPLETE = "downloadmanager_complete";
	public static final String METRIC_VIDEO_WATCHED = "video_watched";
	public static final String METRIC_STORE_ENTER_GENRE = "store_enter_genre";
	public static final String METRIC_STORE_EXIT_GENRE = "store_exit_genre";
	
	/**
	 * Parsed once. Every insert and call goes to the /event/ path of AUTHORITY.
	 */
	private static Uri metricsUri = Uri.parse(CONTENT_URI);
	
	/**
	 * Building the values sits outside the try, so the exception for an odd argument count reaches
	 * the caller, while any insert failure is only logged. Example: name METRIC_APP_LAUNCH with
	 * args "pkg", "a.b", "src", "guide" inserts name "app_launch" and data "pkg=a.b src=guide".
	 */
	public static void logMetric(final Context context, final String metricName, final String... args) {
		ContentValues cv = createMetricsContentValues(metricName, args);
		try {
			context.getContentResolver().insert(metricsUri, cv);
		}
		catch(Exception e) {
			Log.e(LOG_TAG, "Error logging metric: " + e.getMessage());
		}
	}

    /**
     * The number of seconds since the user last provided input to their Ouya,
     * or -1 if it is not known.
     */
    public static int getSecondsSinceLastInput(Context context) {
        int retVal = -1;
        // Unlike logMetric, nothing is caught here, so an exception from call reaches the caller.
        Bundle bundle = context.getContentResolver().call(metricsUri, "time_since_last_input", null, null);

        // A null bundle, or a bundle without the key, leaves the result at -1.
        if (bundle != null) {
            retVal = bundle.getInt("time_since_last_input", -1);
        }

        return retVal;
    }

	private static ContentValues createMetricsContentValues(final String metricName, final String... args) {
		// Args must come in key/value pairs; three args, for example, throw before anything is
		// built.
		if (args.length % 2 == 1) {
			throw new RuntimeException("Invalid number of metrics args");
		}
		final StringBuilder sb = new StringBuilder();
		// Steps two at a time, reading args[i] as the key and args[i+1] as its value; the
		// even-length check keeps i+1 in range.
		for(int i=0; i<args.length; i+=2) {
			// A space goes only between pairs, so there is no leading or trailing space.
			if (i != 0) {
				sb.append(" ");
			}
			sb.append(args[i]);
			
			sb.append("=");
			
			// Keys and values are appended as given, without escaping.
			sb.append(args[i+1]);
		}
		
		final ContentValues cv = new ContentValues();

		cv.put("name", metricName);
		cv.put("data", sb.toString());
		
		return cv;
	}

}
