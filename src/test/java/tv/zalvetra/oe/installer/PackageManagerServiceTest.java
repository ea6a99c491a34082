/*
 * Runs the package manager service on install, uninstall and move requests and checks the sticky
 * progress broadcast it sends, the sticky broadcast it later removes, and the final result
 * broadcast. The caller's custom data bundle must come back on each result. A shadow package
 * manager that refuses deletion checks that refused requests end as failures. The static broadcast
 * helpers are checked for their extras and the permission they send under.
 */
package tv.zalvetra.oe.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import tv.zalvetra.Host;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Bundle customData() {
        // Each result broadcast must return this caller bundle unchanged.
        Bundle data = new Bundle();
        data.putString("caller", "store");
        return data;
    }

    /** The service as the platform runs it, noting the sticky broadcasts it removes. */
    public static class RecordingService extends PackageManagerService {
        /**
         * Robolectric creates the service instance, so removals are kept in a static list, which
         * serve clears before each run.
         */
        static final List<String> removed = new ArrayList<String>();

        @Override
        public void removeStickyBroadcast(Intent intent) {
            removed.add(intent.getAction() + " " + intent.getStringExtra(EXTRA_PACKAGE_NAME));
            super.removeStickyBroadcast(intent);
        }
    }

    /** Runs the service on a request for the package until it stops itself. */
    private void serve(String action, String packageName) throws InterruptedException {
        // Every extra is set so the same intent shape serves install, uninstall and move requests.
        Intent intent = new Intent(action)
                .putExtra(PackageManagerService.EXTRA_PACKAGE_NAME, packageName)
                .putExtra(PackageManagerService.EXTRA_DONT_DELETE_DATA, true)
                .putExtra(PackageManagerService.EXTRA_PACKAGE_URI, "file:///sdcard/game.apk")
                .putExtra(PackageManagerService.EXTRA_CUSTOM_DATA, customData());
        RecordingService.removed.clear();
        // startCommand is given flags 0 and start id 1; the work can finish after it returns, so
        // the test waits up to 10 s for the service to stop itself.
        RecordingService service = Robolectric.buildService(RecordingService.class, intent).create().startCommand(0, 1).get();
        assertTrue(Host.waitFor(() -> shadowOf(service).isStoppedBySelf(), 10000));
    }

    /** The last broadcast sent, which carries the caller's data back. */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        assertEquals("store", result.getBundleExtra(PackageManagerService.EXTRA_CUSTOM_DATA).getString("caller"));
        return result;
    }

    private Intent lastFailure() {
        Intent result = lastBroadcast();
        // A negative result code marks a failed request.
        assertTrue(result.getIntExtra(PackageManagerService.EXTRA_RESULT_CODE, 0) < 0);
        return result;
    }

    private Intent uninstall(String packageName) throws InterruptedException {
        serve(PackageManagerService.ACTION_UNINSTALL_PACKAGE, packageName);
        // Registering a null receiver returns the current sticky broadcast for the filter, here
        // the uninstalling progress for this package with the keep-data flag.
        Intent sticky = app.registerReceiver(null, new IntentFilter(PackageManagerService.UNINSTALLING_ACTION));
        assertEquals(packageName, sticky.getStringExtra(PackageManagerService.EXTRA_PACKAGE_NAME));
        assertTrue(sticky.getBooleanExtra(PackageManagerService.EXTRA_DONT_DELETE_DATA, false));

        // Delivering the pending delete result lets the service finish: exactly one uninstalling
        // sticky broadcast has then been removed, and the last broadcast names this package.
        shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();
        assertEquals("[" + PackageManagerService.UNINSTALLING_ACTION + " " + packageName + "]", RecordingService.removed.toString());
        Intent result = lastBroadcast();
        assertEquals(packageName, result.getStringExtra(PackageManagerService.EXTRA_PACKAGE_NAME));
        return result;
    }

    @Test
    public void uninstallBroadcastsProgressThenTheResult() throws InterruptedException {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(game);
        // The package was installed beforehand, so uninstalling it reports success; the missing
        // package reports failure with a negative code.
        assertEquals(PackageManagerService.UNINSTALLED_ACTION, uninstall("com.example.game").getAction());

        Intent failed = uninstall("com.example.missing");
        assertEquals(PackageManagerService.UNINSTALL_FAILED_ACTION, failed.getAction());
        assertTrue(failed.getIntExtra(PackageManagerService.EXTRA_RESULT_CODE, 0) < 0);
    }

    /** A platform that turns the delete request down, as it does for a caller without the right. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ShadowRefusingPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        protected void deletePackage(String packageName, IPackageDeleteObserver observer, int flags) {
            throw new SecurityException("DELETE_PACKAGES is not held");
        }
    }

    @Test
    @Config(shadows = ShadowRefusingPackageManager.class)
    public void requestsThePlatformRefusesEndAsFailed() throws InterruptedException {
        // The thrown SecurityException must still end the request with a failure broadcast, after
        // the sticky uninstalling progress is removed.
        serve(PackageManagerService.ACTION_UNINSTALL_PACKAGE, "com.example.game");
        assertEquals("[" + PackageManagerService.UNINSTALLING_ACTION + " com.example.game]", RecordingService.removed.toString());
        assertEquals(PackageManagerService.UNINSTALL_FAILED_ACTION, lastFailure().getAction());

        // Android SDK 35 has no installPackage or movePackage of the old form to take the others.
        serve(PackageManagerService.ACTION_INSTALL_PACKAGE, "com.example.game");
        assertEquals("[" + PackageManagerService.INSTALLING_ACTION + " com.example.game]", RecordingService.removed.toString());
        assertEquals(PackageManagerService.INSTALL_FAILED_ACTION, lastFailure().getAction());
        serve(PackageManagerService.ACTION_MOVE_PACKAGE, "com.example.game");
        assertEquals("[" + PackageManagerService.MOVING_ACTION + " com.example.game]", RecordingService.removed.toString());
        assertEquals(PackageManagerService.MOVE_FAILED_ACTION, lastFailure().getAction());
    }

    /** Records each broadcast with the permission it was sent under. */
    static class Recorder extends ContextWrapper {
        /**
         * One line per broadcast: action without its common prefix, package, result code, external
         * flag, caller and whether the permission is CONTROL_PACKAGE_MANAGER.
         */
        final List<String> sent = new ArrayList<String>();

        Recorder() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void sendBroadcast(Intent intent, String permission) {
            Bundle data = intent.getBundleExtra(PackageManagerService.EXTRA_CUSTOM_DATA);
            sent.add(intent.getAction().replace("tv.zalvetra.oe.installer.PACKAGE_", "") + " "
                    + intent.getStringExtra(PackageManagerService.EXTRA_PACKAGE_NAME) + " "
                    + intent.getIntExtra(PackageManagerService.EXTRA_RESULT_CODE, 0) + " "
                    + intent.getBooleanExtra(PackageManagerService.EXTRA_TO_EXTERNAL, false) + " "
                    + (data == null ? null : data.getString("caller")) + " "
                    + permission.equals(Manifest.permission.CONTROL_PACKAGE_MANAGER));
        }
    }

    @Test
    public void installAndMoveResultsCarryTheirExtrasUnderThePermission() {
        Recorder recorder = new Recorder();
        PackageManagerService.broadcastInstallSucceeded(recorder, "com.example.game", customData());
        PackageManagerService.broadcastInstallFailed(recorder, "com.example.game", -4, null);
        PackageManagerService.broadcastMoveSucceeded("com.example.game", recorder, true, customData());
        PackageManagerService.broadcastMoveFailed("com.example.game", recorder, -1, false, customData());
        // Successes carry code 0, only the move to external storage sets the external flag, and a
        // null custom bundle is recorded as "null"; all four are sent under the permission.
        assertEquals("[INSTALLED com.example.game 0 false store true, "
                + "INSTALL_FAILED com.example.game -4 false null true, "
                + "MOVED com.example.game 0 true store true, "
                + "MOVE_FAILED com.example.game -1 false store true]", recorder.sent.toString());
    }
}
