/*
 * Runs install, uninstall and move requests for app packages, taking them as intents on the
 * IntentService worker and passing them to hidden PackageManager methods that are found by
 * reflection when the class loads. Each request first posts a sticky progress broadcast, then
 * hands the platform an observer. When the observer reports, it removes that sticky broadcast and
 * sends a succeeded or failed broadcast that only CONTROL_PACKAGE_MANAGER holders receive. If the
 * reflective call throws instead, the request is closed at once with an internal-error failure.
 * The package name and any caller-supplied custom data ride along on the broadcasts so receivers
 * can match results to requests.
 */
package tv.zalvetra.oe.installer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.IPackageMoveObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PackageManagerService extends IntentService {
    private static final String LOG_TAG = "PackageManagerService";
    private static final boolean DEBUG = true;
    /**
     * Request actions accepted by onHandleIntent; an intent with any other action is ignored.
     */
    public static final String ACTION_INSTALL_PACKAGE = "tv.zalvetra.oe.installer.intent.action.INSTALL_PACKAGE";
    public static final String ACTION_UNINSTALL_PACKAGE = "tv.zalvetra.oe.installer.intent.action.UNINSTALL_PACKAGE";
    public static final String ACTION_MOVE_PACKAGE = "tv.zalvetra.oe.installer.intent.action.MOVE_PACKAGE";
    /**
     * Progress actions, sent as sticky broadcasts while a request is in flight and removed when
     * the observer reports or the call throws.
     */
    public static final String INSTALLING_ACTION = "tv.zalvetra.oe.installer.PACKAGE_INSTALLING";
    public static final String UNINSTALLING_ACTION = "tv.zalvetra.oe.installer.PACKAGE_UNINSTALLING";
    /**
     * Result actions, sent as ordinary broadcasts only to receivers holding
     * CONTROL_PACKAGE_MANAGER.
     */
    public static final String INSTALL_FAILED_ACTION = "tv.zalvetra.oe.installer.PACKAGE_INSTALL_FAILED";
    public static final String INSTALLED_ACTION = "tv.zalvetra.oe.installer.PACKAGE_INSTALLED";
    public static final String UNINSTALL_FAILED_ACTION = "tv.zalvetra.oe.installer.PACKAGE_UNINSTALL_FAILED";
    public static final String UNINSTALLED_ACTION = "tv.zalvetra.oe.installer.PACKAGE_UNINSTALLED";
    public static final String MOVING_ACTION = "tv.zalvetra.oe.installer.PACKAGE_MOVING";
    public static final String MOVE_FAILED_ACTION = "tv.zalvetra.oe.installer.PACKAGE_MOVE_FAILED";
    public static final String MOVED_ACTION = "tv.zalvetra.oe.installer.PACKAGE_MOVED";
    /**
     * Extra keys shared by request intents and broadcasts. EXTRA_RESULT_CODE is set only on failed
     * results. EXTRA_TO_EXTERNAL appears on the installing and moving sticky broadcasts and on
     * move results. EXTRA_DONT_DELETE_DATA appears on the uninstalling broadcast.
     */
    public static final String EXTRA_PACKAGE_NAME = "package_name";
    public static final String EXTRA_CUSTOM_DATA = "custom_data_bundle";
    public static final String EXTRA_DONT_DELETE_DATA = "dont_delete_data";
    public static final String EXTRA_TO_EXTERNAL = "to_external";
    public static final String EXTRA_RESULT_CODE = "result";
    /**
     * Carries the package location as a string, which is parsed with Uri.parse before the install.
     */
    public static final String EXTRA_PACKAGE_URI = "package_file";
    /**
     * Install flags always include REPLACE_EXISTING (2) and gain one location bit, so the final
     * value is 2|8 = 10 for external and 2|16 = 18 for internal.
     */
    private static final int DEFAULT_INSTALL_FLAGS = 2;
    /**
     * Uninstall flags start at 0 and gain FLAG_DONT_DELETE_DATA (1) only when data is kept.
     */
    private static final int DEFAULT_UNINSTALL_FLAGS = 0;
    public static final int FLAG_INSTALL_REPLACE_EXISTING = 2;
    public static final int FLAG_INSTALL_EXTERNAL = 8;
    public static final int FLAG_INSTALL_INTERNAL = 16;
    public static final int FLAG_DONT_DELETE_DATA = 1;
    /**
     * Move flags are used alone, not ORed with a default: 2 moves to external media and 1 moves to
     * internal storage.
     */
    public static final int FLAG_MOVE_EXTERNAL_MEDIA = 2;
    public static final int FLAG_MOVE_INTERNAL = 1;
    /**
     * Passed as the installer package name, the fourth argument of the hidden install call.
     */
    private static final String INSTALLER_PACKAGE = "tv.zalvetra.oe.installer.packagemanager";
    /**
     * Only the move observer compares against this. Install and delete results count as failures
     * only when they are negative.
     */
    public static final int RESULT_SUCCEEDED = 1;
    /**
     * Resolved once in the static block; each field is null if no matching method was found.
     */
    private static final Method sInstallMethod;
    private static final Method sUninstallMethod;
    private static final Method sMoveMethod;

    public PackageManagerService() {
        // The string names the IntentService worker thread. Redelivery makes the system resend an
        // intent if the process dies before onHandleIntent returns for it.
        super("tv.zalvetra.oe.installer.PackageManagerService");
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(LOG_TAG, "Got action: " + intent.getAction());
        String action = intent.getAction();
        // Dispatches on the action. A null or unknown action matches no branch, so nothing happens
        // beyond the log line.
        if (ACTION_INSTALL_PACKAGE.equals(action)) {
            String uriString = intent.getStringExtra(EXTRA_PACKAGE_URI);
            Uri uri = Uri.parse(uriString);
            String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
            // A missing boolean extra defaults to false, so installs go to internal storage unless
            // to_external is set.
            boolean toExternal = intent.getBooleanExtra(EXTRA_TO_EXTERNAL, false);
            Bundle customData = intent.getBundleExtra(EXTRA_CUSTOM_DATA);
            installPackage(uri, packageName, toExternal, customData);
        } else if (ACTION_UNINSTALL_PACKAGE.equals(action)) {
            String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
            // Without dont_delete_data the uninstall discards the app's data.
            boolean keepData = intent.getBooleanExtra(EXTRA_DONT_DELETE_DATA, false);
            Bundle customData = intent.getBundleExtra(EXTRA_CUSTOM_DATA);
            uninstallPackage(packageName, keepData, customData);
        } else if (ACTION_MOVE_PACKAGE.equals(action)) {
            String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
            // false here means a move to internal storage.
            boolean toExternal = intent.getBooleanExtra(EXTRA_TO_EXTERNAL, false);
            Bundle customData = intent.getBundleExtra(EXTRA_CUSTOM_DATA);
            movePackage(packageName, toExternal, customData);
        }
    }

    /**
     * Announces the install as sticky, then starts it with an observer that closes it out.
     * customData and the sticky intent are final so the observer can use them later.
     */
    private void installPackage(Uri packageURI, final String packageName, boolean toExternal, final Bundle customData) {
        final Intent stickyBroadcast = new Intent(INSTALLING_ACTION);
        stickyBroadcast.putExtra(EXTRA_PACKAGE_NAME, packageName);
        stickyBroadcast.putExtra(EXTRA_TO_EXTERNAL, toExternal);
        if (customData != null) {
            stickyBroadcast.putExtra(EXTRA_CUSTOM_DATA, customData);
        }
        // Sticky, so a receiver that registers after this point still sees that an install is
        // running.
        sendStickyBroadcast(stickyBroadcast);
        // Called by the platform when the install ends. A returnCode below 0 is a failure and 0 or
        // above is a success; for example, -1 yields INSTALL_FAILED with result -1.
        IPackageInstallObserver.Stub observer = new IPackageInstallObserver.Stub() {
            // This packageName parameter shadows the outer one, so the result broadcasts carry the
            // name the platform reports.
            public void packageInstalled(String packageName, int returnCode) throws RemoteException {
                Log.d(PackageManagerService.LOG_TAG, "Package install finished: " + packageName + " code " + returnCode);
                try {
                    // Removing with the same intent object clears the progress broadcast before
                    // the result goes out.
                    PackageManagerService.this.removeStickyBroadcast(stickyBroadcast);
                    if (returnCode < 0) {
                        PackageManagerService.broadcastInstallFailed(PackageManagerService.this, packageName, returnCode, customData);
                    } else {
                        PackageManagerService.broadcastInstallSucceeded(PackageManagerService.this, packageName, customData);
                    }
                } catch (Exception e) {
                    // Any failure is logged and rethrown as RemoteException, the only checked
                    // exception the callback declares.
                    Log.wtf(PackageManagerService.LOG_TAG, "Error while performing post-install processing", e);
                    throw new RemoteException(e.getMessage());
                }
            }
        };
        try {
            // Failures of the reflective call arrive here as RuntimeException, including a null
            // method field when the lookup found nothing.
            installPackage(getPackageManager(), packageURI, toExternal, observer);
        } catch (RuntimeException e) {
            // The platform refused the request, so no result will come: end it as failed.
            removeStickyBroadcast(stickyBroadcast);
            broadcastInstallFailed(this, packageName, PackageManager.INSTALL_FAILED_INTERNAL_ERROR, customData);
        }
    }

    /**
     * Same flow as the install path: sticky UNINSTALLING, then an observer that removes it and
     * reports the result.
     */
    public void uninstallPackage(final String packageName, boolean keepData, final Bundle customData) {
        final Intent stickyBroadcast = new Intent(UNINSTALLING_ACTION);
        stickyBroadcast.putExtra(EXTRA_PACKAGE_NAME, packageName);
        stickyBroadcast.putExtra(EXTRA_DONT_DELETE_DATA, keepData);
        if (customData != null) {
            stickyBroadcast.putExtra(EXTRA_CUSTOM_DATA, customData);
        }
        sendStickyBroadcast(stickyBroadcast);
        Log.d(LOG_TAG, "Uninstalling " + packageName + " and keepData=" + keepData);
        IPackageDeleteObserver.Stub observer = new IPackageDeleteObserver.Stub() {
            // Same rule as install: negative return codes are failures, and all others are
            // successes.
            public void packageDeleted(String packageName, int returnCode) throws RemoteException {
                Log.d(PackageManagerService.LOG_TAG, "Package delete finished: " + packageName + " code " + returnCode);
                try {
                    PackageManagerService.this.removeStickyBroadcast(stickyBroadcast);
                    if (returnCode < 0) {
                        PackageManagerService.broadcastUninstallFailed(PackageManagerService.this, packageName, returnCode, customData);
                    } else {
                        PackageManagerService.broadcastUninstallSucceeded(PackageManagerService.this, packageName, customData);
                    }
                } catch (Exception e) {
                    Log.wtf(PackageManagerService.LOG_TAG, "Error while performing post-uninstall processing", e);
                    throw new RemoteException(e.getMessage());
                }
            }
        };
        try {
            // The static helper builds the call from the name, observer and flags.
            uninstallPackage(getPackageManager(), packageName, keepData, this, observer);
        } catch (RuntimeException e) {
            // The platform refused the request, so no result will come: end it as failed.
            removeStickyBroadcast(stickyBroadcast);
            broadcastUninstallFailed(this, packageName, PackageManager.DELETE_FAILED_INTERNAL_ERROR, customData);
        }
    }

    /**
     * toExternal is final so the observer can repeat the destination on the result broadcast.
     */
    private void movePackage(String packageName, final boolean toExternal, final Bundle customData) {
        final Intent stickyBroadcast = new Intent(MOVING_ACTION);
        stickyBroadcast.putExtra(EXTRA_PACKAGE_NAME, packageName);
        stickyBroadcast.putExtra(EXTRA_TO_EXTERNAL, toExternal);
        if (customData != null) {
            stickyBroadcast.putExtra(EXTRA_CUSTOM_DATA, customData);
        }
        sendStickyBroadcast(stickyBroadcast);
        Log.d(LOG_TAG, "Moving " + packageName + (toExternal ? " to external storage" : " from external storage"));
        IPackageMoveObserver.Stub observer = new IPackageMoveObserver.Stub() {
            public void packageMoved(String packageName, int returnCode) throws RemoteException {
                Log.d(PackageManagerService.LOG_TAG, "Package move finished: " + packageName + " code " + returnCode);
                PackageManagerService.this.removeStickyBroadcast(stickyBroadcast);
                // Success is exactly RESULT_SUCCEEDED (1). Any other code, zero or negative, is
                // sent as MOVE_FAILED with that code.
                if (returnCode == RESULT_SUCCEEDED) {
                    PackageManagerService.broadcastMoveSucceeded(packageName, PackageManagerService.this, toExternal, customData);
                } else {
                    PackageManagerService.broadcastMoveFailed(packageName, PackageManagerService.this, returnCode, toExternal, customData);
                }
            }
        };
        try {
            movePackage(getPackageManager(), packageName, toExternal, observer);
        } catch (RuntimeException e) {
            // The platform refused the request, so no result will come: end it as failed.
            removeStickyBroadcast(stickyBroadcast);
            broadcastMoveFailed(packageName, this, PackageManager.MOVE_FAILED_INTERNAL_ERROR, toExternal, customData);
        }
    }

    /**
     * Builds the flag word and calls the hidden four-argument installPackage on pm. observer is
     * typed Object because the parameter types are known only at run time. Checked reflection
     * errors are rethrown as RuntimeException, so callers handle a single kind of failure.
     */
    public static void installPackage(PackageManager pm, Uri packageURI, boolean installToExternal, Object observer) {
        Log.d(LOG_TAG, "Installing " + packageURI + " to " + (installToExternal ? "external" : "internal"));
        int flags = DEFAULT_INSTALL_FLAGS | (installToExternal ? FLAG_INSTALL_EXTERNAL : FLAG_INSTALL_INTERNAL);
        // Argument order follows the hidden signature: package URI, observer, flags, installer
        // package name.
        Object[] params = {packageURI, observer, Integer.valueOf(flags), INSTALLER_PACKAGE};
        try {
            sInstallMethod.invoke(pm, params);
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "Problem installing package", e);
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            Log.e(LOG_TAG, "Problem installing package", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls the hidden three-argument deletePackage with the package name, observer and flags.
     */
    public static void uninstallPackage(PackageManager pm, String packageName, boolean keepData, Context context, Object observer) {
        Log.d(LOG_TAG, "Uninstalling " + packageName + (keepData ? " and keeping data" : " and discarding data"));
        // keepData true gives 0|1 = 1; keepData false gives 0|0 = 0.
        int flags = DEFAULT_UNINSTALL_FLAGS | (keepData ? FLAG_DONT_DELETE_DATA : DEFAULT_UNINSTALL_FLAGS);
        Object[] params = {packageName, observer, Integer.valueOf(flags)};
        try {
            sUninstallMethod.invoke(pm, params);
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "Problem installing package", e);
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            Log.e(LOG_TAG, "Problem installing package", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls the hidden three-argument movePackage. For example, toExternal false passes flags 1,
     * and true passes 2.
     */
    public static void movePackage(PackageManager pm, String packageName, boolean toExternal, Object observer) {
        Log.d(LOG_TAG, "Moving " + packageName + " to " + (toExternal ? "external" : "internal"));
        int flags = toExternal ? FLAG_MOVE_EXTERNAL_MEDIA : FLAG_MOVE_INTERNAL;
        Object[] params = {packageName, observer, Integer.valueOf(flags)};
        try {
            sMoveMethod.invoke(pm, params);
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "Problem installing package", e);
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            Log.e(LOG_TAG, "Problem installing package", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each result helper builds a fresh intent and copies in the package name, the code or
     * destination where relevant, and customData when non-null. It then sends the intent,
     * requiring CONTROL_PACKAGE_MANAGER of receivers. The helpers are static and take a Context,
     * so they can be called without a service instance.
     */
    public static void broadcastMoveFailed(String packageName, Context context, int code, boolean toExternal, Bundle customData) {
        Log.d(LOG_TAG, "broadcasting move failed");
        Intent failed = new Intent(MOVE_FAILED_ACTION);
        failed.putExtra(EXTRA_PACKAGE_NAME, packageName);
        failed.putExtra(EXTRA_RESULT_CODE, code);
        failed.putExtra(EXTRA_TO_EXTERNAL, toExternal);
        if (customData != null) {
            failed.putExtra(EXTRA_CUSTOM_DATA, customData);
        }
        context.sendBroadcast(failed, Manifest.permission.CONTROL_PACKAGE_MANAGER);
    }

    /**
     * Carries no result code: MOVED alone means success, with the destination in to_external.
     */
    public static void broadcastMoveSucceeded(String packageName, Context context, boolean toExternal, Bundle customData) {
        Log.d(LOG_TAG, "broadcasting move succeeded");
        Intent succeeded = new Intent(MOVED_ACTION);
        succeeded.putExtra(EXTRA_PACKAGE_NAME, packageName);
        succeeded.putExtra(EXTRA_TO_EXTERNAL, toExternal);
        if (customData != null) {
            succeeded.putExtra(EXTRA_CUSTOM_DATA, customData);
        }
        context.sendBroadcast(succeeded, Manifest.permission.CONTROL_PACKAGE_MANAGER);
    }

    /**
     * code is the raw negative platform value, or DELETE_FAILED_INTERNAL_ERROR when the call
     * itself threw.
     */
    public static void broadcastUninstallFailed(Context context, String packageName, int code, Bundle customData) {
        Log.d(LOG_TAG, "broadcasting uninstall failed");
        Intent uninstallFailIntent = new Intent(UNINSTALL_FAILED_ACTION);
        uninstallFailIntent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        uninstallFailIntent.putExtra(EXTRA_RESULT_CODE, code);
        if (customData != null) {
            uninstallFailIntent.putExtra(EXTRA_CUSTOM_DATA, customData);
        }
        context.sendBroadcast(uninstallFailIntent, Manifest.permission.CONTROL_PACKAGE_MANAGER);
    }

    /**
     * Sent for any delete return code of 0 or above.
     */
    public static void broadcastUninstallSucceeded(Context context, String packageName, Bundle customData) {
        Log.d(LOG_TAG, "broadcasting uninstall succeeded");
        Intent succeeded = new Intent(UNINSTALLED_ACTION);
        succeeded.putExtra(EXTRA_PACKAGE_NAME, packageName);
        if (customData != null) {
            succeeded.putExtra(EXTRA_CUSTOM_DATA, customData);
        }
        context.sendBroadcast(succeeded, Manifest.permission.CONTROL_PACKAGE_MANAGER);
    }

    /**
     * Carries no result code; the install observer sends this for any code of 0 or above.
     */
    public static void broadcastInstallSucceeded(Context context, String packageName, Bundle customData) {
        Log.d(LOG_TAG, "broadcasting install succeeded");
        Intent succeeded = new Intent(INSTALLED_ACTION);
        succeeded.putExtra(EXTRA_PACKAGE_NAME, packageName);
        if (customData != null) {
            succeeded.putExtra(EXTRA_CUSTOM_DATA, customData);
        }
        context.sendBroadcast(succeeded, Manifest.permission.CONTROL_PACKAGE_MANAGER);
    }

    /**
     * code is the negative platform value, or INSTALL_FAILED_INTERNAL_ERROR when the reflective
     * call threw.
     */
    public static void broadcastInstallFailed(Context context, String packageName, int code, Bundle customData) {
        Log.d(LOG_TAG, "broadcasting install failed");
        Intent failed = new Intent(INSTALL_FAILED_ACTION);
        failed.putExtra(EXTRA_PACKAGE_NAME, packageName);
        failed.putExtra(EXTRA_RESULT_CODE, code);
        if (customData != null) {
            failed.putExtra(EXTRA_CUSTOM_DATA, customData);
        }
        context.sendBroadcast(failed, Manifest.permission.CONTROL_PACKAGE_MANAGER);
    }

    // Look up the hidden PackageManager methods by name and parameter count.
    static {
        // Runs once at class load, before any request is handled, so the three final fields stay
        // fixed while the class is loaded. Each search takes the first public method whose name
        // and parameter count match, ignoring parameter types. If none matches or the class cannot
        // be loaded, the field stays null and only an error is logged.
        Class<?> packageManagerClass;
        Method install = null;
        try {
            packageManagerClass = Class.forName("android.content.pm.PackageManager");
            // getMethods includes inherited public methods in no guaranteed order, so when several
            // overloads share a name and count, the one chosen can vary.
            Method[] methods = packageManagerClass.getMethods();
            int length = methods.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                Method m = methods[i];
                // Moves on unless both name and count match; the first match ends the loop.
                if (!"installPackage".equals(m.getName()) || m.getParameterTypes().length != 4) {
                    i++;
                } else {
                    install = m;
                    break;
                }
            }
            if (install == null) {
                Log.e(LOG_TAG, "Unable to find package install method");
            }
        } catch (ClassNotFoundException cnfe) {
            Log.e(LOG_TAG, "Unable to find package install method", cnfe);
        }
        // Assigned outside the try so the final field is set on every path, null included.
        sInstallMethod = install;
        Method uninstall = null;
        try {
            packageManagerClass = Class.forName("android.content.pm.PackageManager");
            Method[] methods = packageManagerClass.getMethods();
            int length = methods.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                Method m = methods[i];
                // Same search for deletePackage, requiring three parameters.
                if (!"deletePackage".equals(m.getName()) || m.getParameterTypes().length != 3) {
                    i++;
                } else {
                    uninstall = m;
                    break;
                }
            }
            if (uninstall == null) {
                Log.e(LOG_TAG, "Unable to find package delete method");
            }
        } catch (ClassNotFoundException cnfe) {
            Log.e(LOG_TAG, "Unable to find package delete method", cnfe);
        }
        // Set after the try, so a failed lookup leaves it null.
        sUninstallMethod = uninstall;
        Method move = null;
        try {
            packageManagerClass = Class.forName("android.content.pm.PackageManager");
            Method[] methods = packageManagerClass.getMethods();
            int length = methods.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                Method m = methods[i];
                // Same search for movePackage, requiring three parameters.
                if (!"movePackage".equals(m.getName()) || m.getParameterTypes().length != 3) {
                    i++;
                } else {
                    move = m;
                    break;
                }
            }
            if (move == null) {
                Log.e(LOG_TAG, "Unable to find package move method");
            }
        } catch (ClassNotFoundException cnfe) {
            Log.e(LOG_TAG, "Unable to find package move method", cnfe);
        }
        // Assigned after the try so the final field is set whether or not the lookup succeeded.
        sMoveMethod = move;
    }
}
