/*
 * Exercises the firmware update helpers against a stub updater service that answers with a JSON
 * list of firmware entries. A newer entry for this device gets its details recorded in the update
 * preferences provider and a download enqueued with the app download manager. Other tests cover
 * MD5 validation of the partial file, incremental patch checks driven by the update zip's updater
 * script, boot-check and applying flags, the waiting version and the space reserve file. Each test
 * gets providers, the download service and an installed version of 1.0.5 beforehand, and has its
 * /cache files deleted afterwards.
 */
package tv.zalvetra.console.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import tv.zalvetra.Host;
import tv.zalvetra.provider.app.download.AppDownloadManager;
import tv.zalvetra.provider.app.download.AppDownloadManagerConstants;
import tv.zalvetra.stubs.AppDownloadProvider;
import tv.zalvetra.stubs.SystemUpdaterService;
import tv.zalvetra.stubs.UpdatePreferencesProvider;
import tv.zalvetra.systemupdater.ISystemUpdaterService;
import tv.zalvetra.systemupdater.IUpdateInformationListener;
import tv.zalvetra.util.IoUtil;

@RunWith(RobolectricTestRunner.class)
public class SystemUpdateUtilsTest {
    /**
     * /cache may not exist on the host, so setup notes whether it created it and cleanup removes
     * it only in that case.
     */
    private static final File CACHE = new File("/cache");
    private static final File UPDATE = new File(SystemUpdateUtils.UPDATE_FILE_PATH);
    private static final File PARTIAL = new File(SystemUpdateUtils.PARTIAL_UPDATE_FILE_PATH);
    private static final File RESERVE = new File(SystemUpdateUtils.UPDATE_RESERVE_FILE_PATH);
    private static final File PATCHED = new File("/cache/patchtest/build.prop");

    private final Application context = RuntimeEnvironment.getApplication();
    private boolean madeCache;

    @Before
    public void setUpConsole() {
        madeCache = CACHE.mkdir();
        // Both providers and the download manager must be registered before any helper call, since
        // the helpers read and write through the content resolver and the download service.
        Robolectric.setupContentProvider(UpdatePreferencesProvider.class, SystemUpdateConstants.AUTHORITY);
        Robolectric.setupContentProvider(AppDownloadProvider.class, "tv.zalvetra.app.download");
        Host.registerSystemService(context, AppDownloadManagerConstants.APP_DOWNLOAD_SERVICE,
                new AppDownloadManager(context.getContentResolver()));
        // Every version comparison below is made against this installed 1.0.5.
        ShadowSystemProperties.override("ro.ouya.version", "1.0.5-6bc2f27c");
    }

    @After
    public void cleanUp() {
        // PATCHED is deleted before its parent directory because File.delete fails on a directory
        // that still has entries.
        for (File file : new File[] {UPDATE, PARTIAL, RESERVE, PATCHED, PATCHED.getParentFile()}) {
            file.delete();
        }
        if (madeCache) {
            CACHE.delete();
        }
    }

    private void serveFirmware(String... entries) {
        // For example, one entry yields {"result":[{...}]}, which is the shape the stub service
        // hands back to the update check.
        String list = "{\"result\":[" + String.join(",", entries) + "]}";
        // Binding to this component name then connects to a stub that answers with the list.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName("tv.zalvetra", "tv.zalvetra.systemupdater.SystemUpdaterService"),
                new SystemUpdaterService(list));
    }

    private static String firmware(String version, String device, String requiredUpto) {
        return "{\"filename\":\"ouya_" + version + "-6bc2f27c-20130613.ouf\",\"url\":\"http://updates/" + version
                + "\",\"md5sum\":\"0123abcd\",\"incremental\":\"true\",\"device\":\"" + device
                + "\",\"requiredUpto\":\"" + requiredUpto + "\"}";
    }

    /** Runs a blocking call off the main thread, and runs the main looper while the call waits. */
    private static <T> T offMainThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        Thread worker = new Thread(task);
        worker.start();
        long deadline = System.currentTimeMillis() + 20000;
        // The worker blocks waiting for the service connection and answer, which arrive on the
        // main looper, so the looper is idled only while the worker waits; after 20 s, get throws
        // a timeout instead.
        while (!task.isDone() && System.currentTimeMillis() < deadline) {
            if (worker.getState() == Thread.State.WAITING) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(5);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    private SystemUpdateUtils.UpdateStatus checkForWaitingUpdates() throws Exception {
        // The two string resources supply the text for the download notification.
        return offMainThread(() -> SystemUpdateUtils.checkForWaitingUpdates(context, false,
                R.string.update_download_description, R.string.update_download_title,
                new SystemUpdateUtils.GetUpdateInformationListener()));
    }

    private void setPreferences(ContentValues values) {
        context.getContentResolver().insert(SystemUpdateConstants.UPDATE_PREFERENCES_BASE_URI, values);
    }

    private Cursor downloads() {
        return context.getContentResolver().query(AppDownloadManagerConstants.APP_DOWNLOADS_URI,
                AppDownloadManagerConstants.ALL_DOWNLOAD_COLUMNS, null, null, null);
    }

    private static String hash(String algorithm, String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, for example 0x0a gives "0a", matching
        // how MD5 and SHA-1 sums are written.
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void newerFirmwareForThisDeviceStartsItsDownload() throws Exception {
        // 1.0.4 is older than the installed 1.0.5 and 2.0.0 is for another board, so 1.0.9 is the
        // only candidate; as the first download row it gets id 1.
        serveFirmware(firmware("1.0.4", Build.DEVICE, "1.0.0"), firmware("2.0.0", "other-board", "2.0.0"),
                firmware("1.0.9", Build.DEVICE, "1.0.7"));

        SystemUpdateUtils.UpdateStatus status = checkForWaitingUpdates();
        assertFalse(status.isUpdateAlreadyDownloaded);
        assertEquals(Long.valueOf(1), status.downloadId);
        assertEquals(Long.valueOf(1), SystemUpdateUtils.getCurrentDownloadId(context));
        assertEquals("http://updates/1.0.9", SystemUpdateUtils.getCurrentDownloadURL(context));
        assertEquals("0123abcd", SystemUpdateUtils.getCurrentDownloadMD5(context));
        // The update is required because its requiredUpto of 1.0.7 is above the installed 1.0.5.
        assertTrue(SystemUpdateUtils.isUpdateRequired(context));
        assertTrue(SystemUpdateUtils.isUpdateIncremental(context));

        Cursor download = downloads();
        assertTrue(download.moveToNext());
        assertEquals("http://updates/1.0.9", download.getString(download.getColumnIndex(AppDownloadManagerConstants.COLUMN_SOURCE_URI)));
        // The download goes to the partial path; the file reaches the update path only after
        // validateUpdateDownload checks it.
        assertEquals("file://" + SystemUpdateUtils.PARTIAL_UPDATE_FILE_PATH,
                download.getString(download.getColumnIndex(AppDownloadManagerConstants.COLUMN_DESTINATION_URI)));
        assertEquals(AppDownloadManagerConstants.PRIORITY_SYSTEM, download.getInt(download.getColumnIndex(AppDownloadManagerConstants.COLUMN_DOWNLOAD_PRIORITY)));
        assertEquals(AppDownloadManagerConstants.CONTROL_RUN, download.getInt(download.getColumnIndex(AppDownloadManagerConstants.COLUMN_DOWNLOAD_CONTROL_STATUS)));
        download.close();

        // Clearing the recorded information also deletes the enqueued download row.
        SystemUpdateUtils.clearCurrentDownloadInformation(context);
        assertNull(SystemUpdateUtils.getCurrentDownloadId(context));
        download = downloads();
        assertEquals("the download is removed too", 0, download.getCount());
        download.close();
    }

    @Test
    public void connectionAndAnswerThatComeBeforeTheWaitAreKept() throws Exception {
        final String list = "{\"result\":[" + firmware("1.0.9", Build.DEVICE, "1.0.7") + "]}";
        // The stub answers synchronously inside getUpdateDetails, so the list is delivered before
        // the caller would start waiting.
        final IBinder answeringService = new ISystemUpdaterService.Stub() {
            public boolean applyUpdate(String file) {
                return false;
            }

            public void getUpdateDetails(boolean forceUpdate, boolean fromOOBE, IUpdateInformationListener listener) throws RemoteException {
                listener.onSuccess(list);
            }
        };
        final Context host = new ContextWrapper(context) {
            @Override
            public boolean bindService(Intent service, ServiceConnection connection, int flags) {
                // The connection is reported inside bindService itself, before
                // checkForWaitingUpdates can reach its wait; the check must keep both this early
                // connection and the early answer to end with download id 1.
                connection.onServiceConnected(service.getComponent(), answeringService);
                return true;
            }
        };
        SystemUpdateUtils.UpdateStatus status = offMainThread(() -> SystemUpdateUtils.checkForWaitingUpdates(host, false,
                R.string.update_download_description, R.string.update_download_title,
                new SystemUpdateUtils.GetUpdateInformationListener()));
        assertEquals(Long.valueOf(1), status.downloadId);
    }

    @Test
    public void waitingFirmwareIsReportedAlreadyDownloaded() throws Exception {
        serveFirmware(firmware("1.0.9", Build.DEVICE, "1.0.0"));
        ContentValues waiting = new ContentValues();
        // Recording 1.0.9's file name as both waiting and downloading, with the update file
        // present, makes the served 1.0.9 count as already downloaded.
        waiting.put(SystemUpdateConstants.COLUMN_DOWNLOAD_WAITING_VERSION, "ouya_1.0.9-6bc2f27c-20130613.ouf");
        waiting.put(SystemUpdateConstants.COLUMN_DOWNLOADING_VERSION, "ouya_1.0.9-6bc2f27c-20130613.ouf");
        setPreferences(waiting);
        IoUtil.writeStringToFile("update", UPDATE);

        assertTrue(checkForWaitingUpdates().isUpdateAlreadyDownloaded);
    }

    @Test
    public void noNewerFirmwareOrNotTheConsoleStartsNothing() throws Exception {
        // 1.0.5 equals the installed version and 1.2.0 is for another board, so neither is newer
        // for this device and no download id is returned.
        serveFirmware(firmware("1.0.5", Build.DEVICE, "1.0.0"), firmware("1.2.0", "other-board", "1.0.0"));
        assertNull(checkForWaitingUpdates().downloadId);

        // With the version property empty the check returns id 0 instead of null, and still
        // enqueues no download.
        ShadowSystemProperties.override("ro.ouya.version", "");
        assertEquals(Long.valueOf(0), checkForWaitingUpdates().downloadId);
        Cursor download = downloads();
        assertEquals(0, download.getCount());
        download.close();
    }

    @Test
    public void requiredUpdateFollowsRequiredUpto() throws Exception {
        serveFirmware(firmware("1.0.9", Build.DEVICE, "1.0.6"));
        // Installed 1.0.5 is below requiredUpto 1.0.6, so the update is required; with
        // requiredUpto 1.0.5 the versions are equal and it is not.
        assertTrue(offMainThread(() -> SystemUpdateUtils.hasWaitingRequiredUpdate(context, false, false, true,
                new SystemUpdateUtils.GetUpdateInformationListener())));
        serveFirmware(firmware("1.0.9", Build.DEVICE, "1.0.5"));
        assertFalse(offMainThread(() -> SystemUpdateUtils.hasWaitingRequiredUpdate(context, false, false, true,
                new SystemUpdateUtils.GetUpdateInformationListener())));
        // With the last flag false and no listener, the call returns false on the test thread
        // without going through offMainThread.
        assertFalse(SystemUpdateUtils.hasWaitingRequiredUpdate(context, false, false, false, null));
    }

    @Test
    public void downloadWithTheRecordedMd5MovesToTheUpdatePath() throws Exception {
        IoUtil.writeStringToFile("firmware", PARTIAL);
        ContentValues md5 = new ContentValues();
        md5.put(SystemUpdateConstants.COLUMN_MD5, "not-the-md5");
        setPreferences(md5);
        // A recorded MD5 that does not match fails validation and leaves the partial file where it
        // is.
        assertFalse(SystemUpdateUtils.validateUpdateDownload(context));
        assertTrue(PARTIAL.exists());

        md5.put(SystemUpdateConstants.COLUMN_MD5, hash("MD5", "firmware"));
        context.getContentResolver().update(SystemUpdateConstants.UPDATE_PREFERENCES_BASE_URI, md5, null, null);
        // With the MD5 of "firmware" recorded, validation moves the partial file to the update
        // path with its contents unchanged.
        assertTrue(SystemUpdateUtils.validateUpdateDownload(context));
        assertFalse(PARTIAL.exists());
        assertEquals("firmware", IoUtil.readFileToString(UPDATE));
    }

    @Test
    public void incrementalUpdateChecksEachPatchedFile() throws Exception {
        PATCHED.getParentFile().mkdirs();
        IoUtil.writeStringToFile("old", PATCHED);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(UPDATE));
        zip.putNextEntry(new ZipEntry("META-INF/com/google/android/updater-script"));
        // apply_patch_check lists the file's path with the SHA-1 of the patched content and of the
        // content it patches from; the file holds "old", which matches the second hash, so the
        // check passes.
        zip.write(("ui_print(\"Verifying\");\nassert(apply_patch_check(\"" + PATCHED + "\", \"" + hash("SHA-1", "new")
                + "\", \"" + hash("SHA-1", "old") + "\"));\n").getBytes("UTF-8"));
        zip.close();
        ContentValues incremental = new ContentValues();
        // Only an update marked incremental has its patch checks run.
        incremental.put(SystemUpdateConstants.COLUMN_IS_INCREMENTAL, true);
        setPreferences(incremental);

        assertTrue(SystemUpdateUtils.canApplyIncrementalUpdate(context));
        assertNull(SystemUpdateUtils.getValidationFailureDetails(context));

        // "modified" matches neither listed hash, so the check fails and the failure details name
        // the file.
        IoUtil.writeStringToFile("modified", PATCHED);
        assertFalse(SystemUpdateUtils.canApplyIncrementalUpdate(context));
        assertEquals("File " + PATCHED + " is modified.  Unable to apply incremental update.",
                SystemUpdateUtils.getValidationFailureDetails(context));
        // The updater script is unpacked under /cache for reading and must be deleted afterwards,
        // whether or not the check passes.
        assertFalse("the unpacked script is removed", new File("/cache/__unzipDirectory").exists());
    }

    @Test
    public void bootCheckApplyingFlagAndWaitingVersion() {
        // The boot check is keyed on this property, so recording it under 1000 does not count for
        // a boot reporting 2000.
        ShadowSystemProperties.override("ro.runtime.firstboot", "1000");
        assertFalse(SystemUpdateUtils.hasBootTimeCheckBeenPerformed(context));
        SystemUpdateUtils.recordBootCheck(context);
        assertTrue(SystemUpdateUtils.hasBootTimeCheckBeenPerformed(context));
        ShadowSystemProperties.override("ro.runtime.firstboot", "2000");
        assertFalse("a new boot needs a new check", SystemUpdateUtils.hasBootTimeCheckBeenPerformed(context));

        SystemUpdateUtils.setIsApplyingUpdate(context, true);
        assertTrue(SystemUpdateUtils.isApplyingUpdate(context));
        SystemUpdateUtils.setIsApplyingUpdate(context, false);
        assertFalse(SystemUpdateUtils.isApplyingUpdate(context));

        ContentValues downloading = new ContentValues();
        downloading.put(SystemUpdateConstants.COLUMN_DOWNLOADING_VERSION, "ouya_1.0.9.ouf");
        context.getContentResolver().update(SystemUpdateConstants.UPDATE_PREFERENCES_BASE_URI, downloading, null, null);
        // Moving the download to ready-to-apply makes its version the waiting version, which is
        // reported only while the update file exists.
        SystemUpdateUtils.changeDownloadToReadyToApply(context);
        IoUtil.writeStringToFile("update", UPDATE);
        assertEquals("ouya_1.0.9.ouf", SystemUpdateUtils.getWaitingVersionId(context));
        UPDATE.delete();
        // Once the file is missing, the waiting version is dropped from the preferences, so
        // recreating the file does not bring it back.
        assertNull("a version whose file is gone is dropped", SystemUpdateUtils.getWaitingVersionId(context));
        IoUtil.writeStringToFile("update", UPDATE);
        assertNull(SystemUpdateUtils.getWaitingVersionId(context));
    }

    @Test
    public void spaceIsReservedOnlyWhenNoUpdateFileExists() throws Exception {
        IoUtil.writeStringToFile("update", UPDATE);
        // An existing update file already holds the space, so no reserve file is made.
        SystemUpdateUtils.enforceUpdateSpaceReserved();
        assertFalse(RESERVE.exists());

        UPDATE.delete();
        SystemUpdateUtils.enforceUpdateSpaceReserved();
        assertTrue(RESERVE.exists());
        // The reserve must reach 200 MiB, 200 × 1024 × 1024 = 209,715,200 bytes, and may still be
        // growing after the call returns, so the test polls for up to a minute.
        assertTrue(Host.waitFor(() -> RESERVE.length() == 200L * 1024 * 1024, 60000));
    }
}
