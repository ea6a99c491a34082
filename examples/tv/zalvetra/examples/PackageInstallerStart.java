package tv.zalvetra.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zalvetra.Host;
import tv.zalvetra.oe.installer.PackageManagerService;

/**
 * Starts PackageManagerService under Robolectric, the host, with an intent made from the command
 * line: -Daction=install|uninstall|move, -Dpackage=NAME, -DkeepData=true, -Dexternal=true and
 * -Dfile=PATH (the package file to install). The device has the named package installed before an
 * uninstall or a move. The platform then finishes what it was asked, and every broadcast the
 * service sent is printed with its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageInstallerStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String action = System.getProperty("action", "uninstall");
        String packageName = System.getProperty("package", "com.example.game");
        Intent intent = new Intent("tv.zalvetra.oe.installer.intent.action." + action.toUpperCase() + "_PACKAGE")
                .putExtra(PackageManagerService.EXTRA_PACKAGE_NAME, packageName)
                .putExtra(PackageManagerService.EXTRA_DONT_DELETE_DATA, Boolean.getBoolean("keepData"))
                .putExtra(PackageManagerService.EXTRA_TO_EXTERNAL, Boolean.getBoolean("external"));
        if (System.getProperty("file") != null) {
            intent.putExtra(PackageManagerService.EXTRA_PACKAGE_URI, Uri.fromFile(new File(System.getProperty("file"))).toString());
        }
        if (!action.equals("install")) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = packageName;
            shadowOf(app.getPackageManager()).installPackage(installed);
        }
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.out.println("The service failed: " + e));

        PackageManagerService service = Robolectric.buildService(PackageManagerService.class, intent).create().startCommand(0, 1).get();
        Host.waitFor(() -> shadowOf(service).isStoppedBySelf(), 5000);
        shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();

        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            System.out.println("Broadcast " + sent.getAction() + " " + extras(sent.getExtras()));
        }
    }

    private static String extras(Bundle bundle) {
        StringBuilder text = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            text.append(text.length() > 1 ? ", " : "").append(key).append('=')
                    .append(value instanceof Bundle ? extras((Bundle) value) : value);
        }
        return text.append('}').toString();
    }
}
