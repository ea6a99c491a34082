/*
 * Shared vocabulary for an app download queue: intent actions and extras, the content URI and
 * column names of a downloads table, and the priority, control-state, pause-reason and failure
 * codes, plus limits. Two helpers turn priority and control numbers into readable text.
 * getControlConstants builds a control-name table by reflection from every public field whose name
 * starts with CONTROL_. A new CONTROL_ field therefore appears in that map on its own, but it
 * needs a matching case in controlToString's switch.
 */
package tv.zalvetra.provider.app.download;

import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class AppDownloadManagerConstants
{
    /**
     * Log tag, the simple class name, used when a CONTROL_ field cannot be read.
     */
    private static final String TAG = AppDownloadManagerConstants.class.getSimpleName();

    public static final String ACTION_START_SERVICE =
            "tv.zalvetra.download.ACTION_START_SERVICE";

    public static final String ACTION_RUN_UPDATE =
            "tv.zalvetra.download.ACTION_RUN_UPDATE";

    public static final String ACTION_PAUSE_DOWNLOADS =
            "tv.zalvetra.download.ACTION_PAUSE_DOWNLOADS";

    public static final String ACTION_RESUME_DOWNLOADS =
            "tv.zalvetra.download.ACTION_RESUME_DOWNLOADS";

    public static final String ACTION_DOWNLOAD_QUEUED =
            "tv.zalvetra.download.ACTION_DOWNLOAD_QUEUED";

    public static final String ACTION_DOWNLOAD_STARTED =
            "tv.zalvetra.download.ACTION_DOWNLOAD_STARTED";

    public static final String ACTION_DOWNLOAD_FAILED =
            "tv.zalvetra.download.ACTION_DOWNLOAD_FAILED";

    public static final String EXTRA_PACKAGE_NAME =
            "extra_package_name";

    public static final String EXTRA_DOWNLOAD_ID =
            "extra_download_id";

    public static final String EXTRA_FAILURE_CODE =
            "extra_failure_code";

    public static final String EXTRA_PAUSE_REASON =
            "extra_pause_reason";

    public static final String EXTRA_ERROR_MESSAGE =
            "error_message";

    public static final String PROVIDER_BASE_URI = "content://tv.zalvetra.app.download";
    /**
     * COLUMN_QUEUE_ID uses _id, the row-id column name that Android cursor adapters require.
     */
    public static final String COLUMN_QUEUE_ID = "_id";
    public static final String COLUMN_DOWNLOAD_VERSION = "download_version";
    public static final String COLUMN_DOWNLOAD_PRIORITY = "download_priority";
    public static final String COLUMN_PACKAGE_TYPE = "package_type";
    public static final String COLUMN_PACKAGE_NAME = "package_name";
    public static final String COLUMN_TIME_ADDED_AT = "time_added_at";
    public static final String COLUMN_DOWNLOAD_ID = "download_id";
    public static final String COLUMN_DOWNLOAD_CONTROL_STATUS = "control";
    public static final String COLUMN_NOTIFICATION_PACKAGE = "notification_package";
    public static final String COLUMN_UID = "other_uid";
    public static final String COLUMN_DESTINATION_URI = "destination_uri";
    public static final String COLUMN_SOURCE_URI = "source_uri";
    public static final String COLUMN_MARK_DELETED = "mark_deleted";
    public static final String COLUMN_NUM_RETRIES = "num_retries";
    public static final String COLUMN_LAST_RETRIED_AT = "last_retried_at";
    public static final String COLUMN_QUEUE_ORDER_HINT = "queue_order_hint";

    public static final String APP_DOWNLOAD_SERVICE = "ouya_app_download_manager";

    public static final Uri APP_DOWNLOADS_URI = Uri.parse(PROVIDER_BASE_URI+"/downloads");

    /**
     * Projection that lists all 16 COLUMN_ names once each; a new column must also be added here
     * before callers using this array will select it.
     */
    public static final String[] ALL_DOWNLOAD_COLUMNS = {
        COLUMN_QUEUE_ID,
        COLUMN_DOWNLOAD_VERSION,
        COLUMN_DOWNLOAD_PRIORITY,
        COLUMN_PACKAGE_TYPE,
        COLUMN_PACKAGE_NAME,
        COLUMN_TIME_ADDED_AT,
        COLUMN_DOWNLOAD_ID,
        COLUMN_DOWNLOAD_CONTROL_STATUS,
        COLUMN_NOTIFICATION_PACKAGE,
        COLUMN_UID,
        COLUMN_DESTINATION_URI,
        COLUMN_SOURCE_URI,
        COLUMN_MARK_DELETED,
        COLUMN_NUM_RETRIES,
        COLUMN_LAST_RETRIED_AT,
        COLUMN_QUEUE_ORDER_HINT
    };
    
    /**
     * The first three are exclusive upper bounds in priorityToString; PRIORITY_OTHER is not
     * consulted there.
     */
    public static final int PRIORITY_OTA_UPDATE = 20;
    public static final int PRIORITY_SYSTEM = 50;
    public static final int PRIORITY_APPLICATION = 80;
    public static final int PRIORITY_OTHER = 120;

    /**
     * Tests the bands in ascending order, so the first bound the value falls below wins: 35 fails
     * < 20 but passes < 50, giving SYSTEM; negative values give OTA_UPDATE, and 80 or more,
     * including 120, gives OTHER.
     */
    public static String priorityToString(int priority) {
        String priorityStr;

        if(priority < PRIORITY_OTA_UPDATE) {
            priorityStr = "OTA_UPDATE";
        } else if(priority < PRIORITY_SYSTEM) {
            priorityStr = "SYSTEM";
        } else if(priority < PRIORITY_APPLICATION) {
            priorityStr = "APPLICATION";
        } else {
            priorityStr = "OTHER";
        }

        return priorityStr;
    }

    public static final int MAX_CONCURRENT_DOWNLOADS = 1;


    public static final String DEACTIVATE_DOWNLOAD = "tv.zalvetra.action.DEACTIVATE_DOWNLOAD";

    public static final int MAX_DOWNLOAD_RETRIES = 1;


    /**
     * Control states, which getControlConstants also finds by name; renaming one changes the map's
     * text, and a new one needs its own case in controlToString.
     */
    public static final int CONTROL_RUN = 0;
    public static final int CONTROL_PAUSED = 1;
    public static final int CONTROL_ACTIVE = 2;
    public static final int CONTROL_CANCELLED = 3;
    public static final int CONTROL_SUCCESS = 4;
    public static final int CONTROL_READY = 5;


    public static final int REASON_EXPLICIT = 0;
    public static final int REASON_INSTALL = 1;
    public static final int REASON_CONNECTIVITY = 2;

    public static final int FAILURE_CODE_NO_SPACE = 1;
    public static final int FAILURE_CODE_AUTH_ERROR = 2;
    public static final int FAILURE_CODE_CANCELLED = 3;
    public static final int FAILURE_CODE_MAX_RETRIES_EXCEEDED = 4;

    /**
     * Maps each known control state to its name without the CONTROL_ prefix; any other value, such
     * as 7 or -1, comes back as its decimal text rather than null.
     */
    public static String controlToString(int control)
    {
        String stringControl;

        switch(control)
        {
            case CONTROL_PAUSED:
                stringControl = "PAUSED";
                break;
            case CONTROL_ACTIVE:
                stringControl = "ACTIVE";
                break;
            case CONTROL_SUCCESS:
                stringControl = "SUCCESS";
                break;
            case CONTROL_CANCELLED:
                stringControl = "CANCELLED";
                break;
            case CONTROL_READY:
                stringControl = "READY";
                break;
            case CONTROL_RUN:
                stringControl = "RUN";
                break;
            default:
                stringControl = Integer.toString(control);
                break;
        }

        return stringControl;
    }


    public static Map<Integer, String> getControlConstants()
    {
        Map<Integer, String> ret = new HashMap<Integer, String>();

        final String CONTROL_PREFIX = "CONTROL_";
        // getFields returns only public fields, so a CONTROL_ constant must stay public to appear;
        // COLUMN_DOWNLOAD_CONTROL_STATUS is skipped because the prefix must start the name.
        for(Field field : AppDownloadManagerConstants.class.getFields()) {
            String fieldName = field.getName();
            if(fieldName.startsWith(CONTROL_PREFIX)) {
                try {
                    // A null receiver works because the fields are static; the key is the value
                    // and the text is the name after the prefix, so CONTROL_PAUSED gives 1 mapped
                    // to PAUSED. If two fields shared a value, the one seen later in getFields
                    // order would overwrite the first.
                    int value = field.getInt(null);
                    ret.put(value, fieldName.substring(CONTROL_PREFIX.length()));
                } catch(IllegalAccessException e) {
                    // A field that cannot be read is logged and left out, so the map can end up
                    // smaller than the set of CONTROL_ fields.
                    Log.e(TAG, "Unable to extract value from field: "+fieldName, e);
                }
            }
        }

        return ret;
    }
}
