package tv.zalvetra.packagemanager;

public class PackageManagerConstants {

    /** Extra indicating whether to keep data when replacing an existing package */
    public static final String EXTRA_DONT_DELETE_DATA = "dont_delete_data";
    
    /** Extra for install flags */
    public static final String EXTRA_FLAGS = "flags";

    /** Extra for the package file */
    public static final String EXTRA_PACKAGE_URI = "package_file";

    /** Extra for package name */
    public static final String EXTRA_PACKAGE_NAME = "package_name";
    
    /** Extra for package version */
    public static final String EXTRA_PACKAGE_VERSION = "package_version";
    
    /** Extra for the package content rating */
    public static final String EXTRA_CONTENT_RATING = "content_rating";
    
    /** Extra which is true if the app is being moved to external storage */
    public static final String EXTRA_TO_EXTERNAL = "to_external";
    
    /** Extra of friendly package name when displaying progress */
    public static final String EXTRA_FRIENDLY_PACKAGE_NAME = "friendly_package_name";

    /** Extra of when the package was uploaded */
    public static final String EXTRA_UPLOADED_AT = "uploaded_at";
    
    /** Extra for the result code */
    public static final String EXTRA_RESULT_CODE = "result";

    /**
     * Install flags are single bits and may be ORed together. For example, replacing an existing
     * package while keeping its data is 0x01 | 0x02 = 0x03.
     */
    public static final int FLAG_DONT_DELETE_DATA = 0x01;
    public static final int FLAG_INSTALL_REPLACE_EXISTING = 0x02;
    public static final int FLAG_INSTALL_EXTERNAL = 0x08;
    public static final int FLAG_INSTALL_INTERNAL = 0x10;
    
    /**
     * Move flags reuse the bit values 0x01 and 0x02 from the install flags, so a flags value only
     * means something alongside the action it came with.
     */
    public static final int FLAG_MOVE_INTERNAL      = 0x01;
    public static final int FLAG_MOVE_EXTERNAL_MEDIA= 0x02;

    /** String actions for installing, uninstalling and moving a package */
    public static final String ACTION_INSTALL_PACKAGE  = "tv.zalvetra.intent.action.INSTALL_PACKAGE";
    public static final String ACTION_UNINSTALL_PACKAGE  = "tv.zalvetra.intent.action.UNINSTALL_PACKAGE";
    public static final String ACTION_MOVE_PACKAGE     = "tv.zalvetra.intent.action.MOVE_PACKAGE";

    /** String action for package installation ops */
    public static final String INSTALLING_ACTION = "tv.zalvetra.PACKAGE_INSTALLING";
    public static final String INSTALLED_ACTION = "tv.zalvetra.PACKAGE_INSTALLED";
    public static final String INSTALL_FAILED_ACTION = "tv.zalvetra.PACKAGE_INSTALL_FAILED";
    public static final String UNINSTALLING_ACTION = "tv.zalvetra.PACKAGE_UNINSTALLING";
    public static final String UNINSTALLED_ACTION = "tv.zalvetra.PACKAGE_UNINSTALLED";
    public static final String UNINSTALL_FAILED_ACTION = "tv.zalvetra.PACKAGE_UNINSTALL_FAILED";
    public static final String MOVING_ACTION   = "tv.zalvetra.PACKAGE_MOVING";
    public static final String MOVED_ACTION    = "tv.zalvetra.PACKAGE_MOVED";
    public static final String MOVE_FAILED_ACTION    = "tv.zalvetra.PACKAGE_MOVE_FAILED";

    /**
     * Success is positive and the failure code is negative, so the sign alone separates them.
     */
    public static final int RESULT_SUCCEEDED = 1;

    public static final int RESULT_MOVE_FAILED_INSUFFICIENT_STORAGE = -1;
}
