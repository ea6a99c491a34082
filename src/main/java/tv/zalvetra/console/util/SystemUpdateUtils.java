/*
 * Coordinates system firmware updates: it asks a bound updater service for available firmware as
 * JSON, picks a newer entry that matches this device, and records the chosen download's id, URL,
 * MD5, version and flags in the update-preferences content provider. A download is enqueued
 * through the app download manager into the partial file path. validateUpdateDownload then checks
 * its MD5 and renames it to the final path, and changeDownloadToReadyToApply marks that version as
 * waiting. Incremental packages can be checked against the current system files before they are
 * applied. Several read-then-write sequences hold the SystemUpdateUtils class lock, so a check, a
 * download start and a clear do not interleave.
 */
package tv.zalvetra.console.util;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.console.api.OuyaFacade;
import tv.zalvetra.provider.app.download.AppDownloadManager;
import tv.zalvetra.systemupdater.ISystemUpdaterService;
import tv.zalvetra.systemupdater.IUpdateInformationListener;
import tv.zalvetra.util.IoUtil;

public final class SystemUpdateUtils {
    /**
     * Final location of a validated update package; getWaitingVersionId treats its absence as
     * meaning no update is ready, whatever the provider says.
     */
    public static final String UPDATE_FILE_PATH = "/cache/ouya-update.zip";
    /**
     * Placeholder written by enforceUpdateSpaceReserved to hold cache space; startDownload deletes
     * it before enqueuing, so the download can use that space.
     */
    public static final String UPDATE_RESERVE_FILE_PATH = "/cache/ouya-update.zip.reserved_do_not_delete";
    /**
     * Download destination; validateUpdateDownload renames it to UPDATE_FILE_PATH only after its
     * MD5 matches the recorded one.
     */
    public static final String PARTIAL_UPDATE_FILE_PATH = "/cache/ouya-update.zip.partial";

    private static final String LOG_TAG = "SystemUpdateUtils";
    /**
     * JSON key giving the version up to which an update is mandatory; a device whose current
     * firmware compares lower, or is unknown, is treated as needing the update.
     */
    private static final String REQUIRED_UPTO_PROPERTY = "requiredUpto";
    public static final String UPDATE_PEREFERENCES = "sysupdate-prefs";
    /**
     * JSON key whose string value goes through Boolean.parseBoolean, so only a case-insensitive
     * "true" marks the firmware as incremental.
     */
    private static final String INCREMENTAL_PROPERTY = "incremental";
    /**
     * Entry inside the package whose apply_patch_check lines canApplyIncrementalUpdate inspects;
     * it is the only entry extracted.
     */
    private static final String INCREMENTAL_UPDATE_SCRIPT_PATH = "META-INF/com/google/android/updater-script";
    /**
     * Scratch directory that is created, filled and removed within a single
     * canApplyIncrementalUpdate call.
     */
    private static final String INCREMENTAL_VALIDATION_UNZIP_PATH = "/cache/__unzipDirectory";

    // the presence of this file on the filesystem will bypass the update check process
    private static final String BYPASS_FILE_PATH = "/data/local/tmp/_ouya__forget_me_not";

    /**
     * Binds to the updater service and blocks callers until the binder arrives. mUpdater is
     * guarded by the UpdateServiceConnection class lock, which every instance shares, while
     * mBindLock only carries the wake-up from onServiceConnected to a thread waiting in
     * bindToUpdaterService.
     */
    public static class UpdateServiceConnection implements ServiceConnection {
        private Context mContext;
        /**
         * Null until onServiceConnected runs, and null again after onServiceDisconnected; shutdown
         * uses it to decide whether to unbind.
         */
        protected ISystemUpdaterService mUpdater;
        private final Object mBindLock = new Object();

        public UpdateServiceConnection(Context context) {
            mContext = context;
        }

        /**
         * Unbinds only once a binder has been received, so calling it on a connection that never
         * connected does nothing.
         */
        public void shutdown() {
            if(mUpdater != null) {
                mContext.unbindService(this);
            }
        }

        /**
         * Returns at once if already connected; otherwise it requests a bind with
         * BIND_AUTO_CREATE, which starts the service if needed, and blocks until
         * onServiceConnected stores the binder. Android delivers onServiceConnected on the
         * application's main thread, so calling this on the main thread would wait forever. It
         * throws InterruptedException if the thread is interrupted while waiting.
         */
        public void bindToUpdaterService() throws InterruptedException {
            synchronized(UpdateServiceConnection.class) {
                if(mUpdater != null) {
                    return;
                }

                Intent updaterIntentService = new Intent();
                // Targets the service by explicit package and class name, so the bind reaches only
                // that component.
                updaterIntentService.setClassName("tv.zalvetra", "tv.zalvetra.systemupdater.SystemUpdaterService");
                mContext.bindService(updaterIntentService, this, Context.BIND_AUTO_CREATE);
            }

            // The connection may arrive before this wait starts, so wait only while there is none.
            synchronized(mBindLock) {
                while(mUpdater == null) {
                    mBindLock.wait();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the binder makes a later bindToUpdaterService bind again instead of
            // returning early with a dead reference.
            synchronized (UpdateServiceConnection.class) {
                mUpdater = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (UpdateServiceConnection.class) {
                // The binder is stored before the notify below, so a woken waiter rechecking
                // mUpdater in its loop finds it set and leaves.
                mUpdater = ISystemUpdaterService.Stub.asInterface(service);
            }

            synchronized (mBindLock) {
                mBindLock.notifyAll();
            }
        }

        /**
         * Precondition: bindToUpdaterService has completed, because mUpdater is used without a
         * null check. The request is sent while holding the class lock, and the wait for the
         * answer happens outside it, so onServiceDisconnected and other callers are not blocked
         * during that wait.
         */
        public void
        getUpdateDetails(boolean forceFullUpdate,
                         boolean fromOOBE,
                         GetUpdateInformationListener listener)
                throws RemoteException, InterruptedException {
            synchronized(UpdateServiceConnection.class) {
                mUpdater.getUpdateDetails(forceFullUpdate, fromOOBE, listener);
            }

            listener.waitForResponse();
        }
    }

    /**
     * Turns the service's single binder callback into a blocking result. Whichever of onSuccess,
     * onFailure or onCancel arrives sets mResponded and wakes waitForResponse. After a failure or
     * a cancel, getResult stays null, which getLatestFirmware treats as having no update
     * information. Nothing resets an instance, so once it has been answered, any later
     * waitForResponse returns at once.
     */
    public static class GetUpdateInformationListener extends IUpdateInformationListener.Stub {
        private final Object mLock = new Object();
        private String mResult;
        /**
         * Stays 0 unless onFailure supplies a code.
         */
        private int mErrorCode;
        private String mErrorMessage;
        private boolean mResponded;

        /**
         * Null until onSuccess, and it stays null after a failure or a cancel.
         */
        public String getResult() {
            return mResult;
        }

        public int getErrorCode() {
            return mErrorCode;
        }

        /**
         * Package-private; UpdateServiceConnection.getUpdateDetails calls it right after sending
         * the request.
         */
        void waitForResponse() throws InterruptedException {
            // The answer may arrive before this wait starts, so wait only while there is none.
            synchronized(mLock) {
                while(!mResponded) {
                    mLock.wait();
                }
            }
        }

        @Override
        public void onSuccess(String result) throws RemoteException {
            synchronized(mLock) {
                // Runs on a binder thread; the result is set under the same lock the waiter uses,
                // before mResponded, so the woken waiter reads it.
                mResult = result;
                mResponded = true;
                mLock.notifyAll();
            }
        }

        @Override
        public void onFailure(int errorCode, String errorMessage, Bundle optional) throws RemoteException {
            synchronized(mLock) {
                // Only the error code has a getter here, and getResult stays null, so callers of
                // getLatestFirmware see a failure as a missing result.
                mErrorCode = errorCode;
                mErrorMessage = errorMessage;
                mResponded = true;
                mLock.notifyAll();
            }
        }

        @Override
        public void onCancel() throws RemoteException {
            // Ends the wait with neither a result nor an error code, so callers see null and 0.
            synchronized(mLock) {
                mResponded = true;
                mLock.notifyAll();
            }
        }

    }

    /**
     * Reads download_id from the first row of the update-preferences provider. It returns null
     * when there is no cursor, no row, or a null column. The class lock is re-entrant, so
     * clearCurrentDownloadInformation and checkForWaitingUpdates can call this while they already
     * hold it.
     */
    public static Long getCurrentDownloadId(Context context) {
        synchronized (SystemUpdateUtils.class) {
            Cursor c = context.getContentResolver().query(SystemUpdateConstants.UPDATE_PREFERENCES_BASE_URI,
                    new String[] {
                        "download_id"
                    },
                    null,
                    null,
                    null,
                    null);

            try {
                // moveToNext positions on the first row; only that row is read, and the other
                // methods here also treat it as the current update record.
                if(c != null && c.moveToNext() && !c.isNull(0)) {
                    long downloadId = c.getLong(0);
                    return downloadId;
                }
            }
            finally {
                if(c != null) {
                    c.close();
                }
            }
        }

        return null;
    }

    /**
     * Same single-row read as getCurrentDownloadId, for download_url; null means no URL is
     * recorded.
     */
    public static String getCurrentDownloadURL(Context context) {
        synchronized (SystemUpdateUtils.class) {
            Cursor c = context.getContentResolver().query(SystemUpdateConstants.UPDATE_PREFERENCES_BASE_URI,
                    new String[] {
                    "download_url"
                    },
                    null,
                    null,
                    null,
                    null);

            try {
                if(c != null && c.moveToNext() && !c.isNull(0)) {
                    return c.getString(0);
                }
            }
            finally {
                if(c != null) {
                    c.close();
                }
            }
        }

        return null;
    }

    /**
     * Returns the expected checksum saved by startDownload; validateUpdateDownload compares the
     * computed MD5 with it using an exact, case-sensitive equals.
     */
    public static String getCurrentDownloadMD5(Context context) {
        synchronized (SystemUpdateUtils.class) {
            Cursor c = context.getContentResolver().query(SystemUpdateConstants.UPDATE_PREFERENCES_BASE_URI,
                    new String[] {
                    "download_md5"
                    },
                    null,
                    null,
                    null,
                    null);

            try {
                if(c != null && c.moveToNext() && !c.isNull(0)) {
                    return c.getString(0);
                }
            }
            finally {
                if(c != null) {
                    c.close();
                }
            }
        }

        return null;
    }

    /**
     * Returns the reason canApplyIncrementalUpdate stored on a failed check. A passing check
     * writes null, and a failure to read the update script stores nothing, so null does not by
     * itself mean the check passed.
     */
    public static String getValidationFailureDetails(Context context) {
        synchronized (SystemUpdateUtils.class) {
            Cursor c = context.getContentResolver().query(SystemUpdateConstants.UPDATE_PREFERENCES_BASE_URI,
                    new String[] {
                    "i_validation_failure_details"
                    },
                    null,
                    null,
                    null,
                    null);

            try {
                if(c != null && c.moveToNext() && !c.isNull(0)) {
                    return c.getString(0);
                }
            }
            finally {
                if(c != null) {
                    c.close();
                }
            }
        }

        return null;
    }

    /**
     * Copies downloading_version into waiting_version to mark the downloaded package as ready;
     * getWaitingVersionId and checkForWaitingUpdates read it back later.
     */
    public static void changeDownloadToReadyToApply(Context context) {
        String version = null;
        Cursor c = context.getContentResolver().query(SystemUpdateConstants.UPDATE_PREFERENCES_BASE_URI,
                new String[] {
                        "downloading_version"
                },
                null,
                null,
                null,
                null);
        
        try {
            if(c != null && c.moveToNext() && !c.isNull(0)) {
                version = c.getString(0);
            }
        }
        finally {
            if(c != null) {
                c.close();
            }
        }

        // The warning does not stop the write, so null is stored in waiting_version and reads back
        // as no waiting update.
        if(version == null) {
            Log.w(LOG_TAG, "Unable to set a version to ready. Update version is not known");
        }

        ContentValues cv = new ContentValues();
        cv.put("waiting_version", version);
        updateOrInsert(context, cv);
    }

    /**
     * Returns the version marked ready, but only while UPDATE_FILE_PATH exists. If the file is
     * gone, it clears waiting_version in the provider as a side effect and returns null, so later
     * calls return null even if a file appears again.
     */
    public static String getWaitingVersionId(Context context) {
        String version = null;
        Cursor c = context.getContentResolver().query(SystemUpdateConstants.UPDATE_PREFERENCES_BASE_URI,
                new String[] {
                    "waiting_version"
                },
                null,
                null,
                null,
                null);

        try {
            if(c != null && c.moveToNext() && !c.isNull(0)) {
                version = c.getString(0);
            }
        }
        finally {
            if(c != null) {
                c.close();
            }
        }

        // Our db might think an update is ready.  Do a sanity check to ensure the update file exists.
        if(version != null) {
            File updateFile = new File(UPDATE_FILE_PATH);
            if(updateFile.exists() == false) {
                ContentValues cv = new ContentValues();
                cv.putNull("waiting_version");
                updateOrInsert(context, cv);
                return null;
            }
        }

        return version;

    }

    /**
     * Removes the recorded download from the download manager, then asks the update-preferences
     * provider to delete with no selection, so nothing narrows which update rows are removed.
     */
    public static void clearCurrentDownloadInformation(Context context) {
        // Off the supported hardware, neither the download manager service nor the provider is
        // touched.
        if (!OuyaFacade.getInstance().isRunningOnOUYAHardware()) {
            // avoid interacting with ouya services, we don't have any
            return;
        }

        Log.d(LOG_TAG, "Clearing download information");
        synchronized (SystemUpdateUtils.class) {
            Long downloadId = getCurrentDownloadId(context);
            // Zero is skipped as well as null, matching the 0L that startDownload returns when it
            // does not download.
            if(downloadId != null && downloadId != 0) {
                AppDownloadManager dm = (AppDownloadManager)context.getApplicationContext().getSystemService("ouya_app_download_manager");
                dm.remove(downloadId);
            }
            context.getContentResolver().delete(SystemUpdateConstants.UPDATE_PREFERENCES_BASE_URI, null, null);
        }
    }

    /**
     * Decides whether the downloaded incremental package fits the current system files. It
     * extracts only the updater-script and, for each apply_patch_check assertion in it, runs
     * applypatch -c to see whether the target file already has one of the two listed hashes. On
     * failure it stores a reason in i_validation_failure_details; on a full pass it clears that
     * column. The scratch directory is removed in the finally block whether extraction or reading
     * succeeded or not.
     */
    public static boolean canApplyIncrementalUpdate(Context context) {
        boolean valid = true;
        // A non-incremental record returns true, and no failure details are written or cleared on
        // this path.
        if(isUpdateIncremental(context) == false) {
            valid = true;   // Technically we can apply it since it isn't an incremental
                            // But a non-incremental should be applied without a validation.
            Log.e(LOG_TAG, "Unable to verify if this incremental update can be applied - it is not incremental");
        }
        else {
            try {
                // unzipIncremental returns false when the package is missing, when extraction
                // fails, or when the scratch directory cannot be created, which includes the case
                // where it already exists, because mkdirs then returns false.
                if (unzipIncremental() == false) {
                    valid = false;
                    Log.e(LOG_TAG, "Unable to validate incremental update.");

                    // record the reason for the failure
                    ContentValues cv = new ContentValues();
                    cv.put("i_validation_failure_details", "Unable to unzip incremental update");
                    updateOrInsert(context, cv);
                } else {
                    // With the update script in hand, now we can validate what the incremental is trying to change
                    File updateScript = new File(INCREMENTAL_VALIDATION_UNZIP_PATH, INCREMENTAL_UPDATE_SCRIPT_PATH);

                    BufferedReader reader = null;
                    try {
                        FileInputStream fis = new FileInputStream(updateScript);
                        InputStreamReader isr = new InputStreamReader(fis);
                        reader = new BufferedReader(isr);
                        // Matches a whole trimmed line such as
                        // assert(apply_patch_check("/system/app/A.apk", "abc1", "def2")); giving
                        // file "/system/app/A.apk", newHash "abc1" and oldHash "def2". Each field
                        // may hold only letters, digits, slashes and dots, so a line with other
                        // characters, other spacing or another argument count is ignored rather
                        // than checked.
                        Pattern p = Pattern.compile("^assert\\(apply_patch_check\\(\"([[A-Z][a-z][0-9][/\\.]]+)\", \"([[A-Z][a-z][0-9][/\\.]]+)\", \"([[A-Z][a-z][0-9][/\\.]]+)\"\\)\\);$");
                        String line = null;

                        // The loop ends at end of file or as soon as one file fails. Because the
                        // pattern is anchored to the whole line, the inner loop runs at most once
                        // per line, so only the first failing file's reason is stored.
                        while (valid) {
                            line = reader.readLine();
                            if (line == null) {
                                break;
                            }

                            line = line.trim();

                            Matcher m = p.matcher(line);
                            while (m.find()) {
                                String file = m.group(1);
                                String newHash = m.group(2);
                                String oldHash = m.group(3);

                                // A file passes when it matches either hash, so files the update
                                // has already patched do not block it.
                                if (canPatch(file, oldHash) || canPatch(file, newHash)) {
                                    // can apply the patch (or it is already applied) -- do nothing
                                } else {
                                    valid = false;
                                    String errorDetail = String.format("File %s is modified.  Unable to apply incremental update.", file);
                                    Log.i(LOG_TAG, errorDetail);

                                    // record the reason for the failure
                                    ContentValues cv = new ContentValues();
                                    cv.put("i_validation_failure_details", errorDetail);
                                    updateOrInsert(context, cv);
                                }
                            }
                        }
                    }
                    catch(FileNotFoundException fnfe) {
                        // A script missing from the package fails the check without storing a
                        // reason, so any earlier stored reason is kept.
                        valid = false;
                        Log.w(LOG_TAG, "Unable to find updater-script in incremental update", fnfe);
                    }
                    catch(IOException ioe) {
                        valid = false;
                        Log.e(LOG_TAG, "Error reading updater-script", ioe);
                    }
                    finally {
                        IoUtil.safeClose(reader);
                    }
                }
            } finally {
                // Runs even when unzipIncremental failed, removing any partly created directory so
                // that the next check's mkdirs can succeed.
                destroyUnzippedIncremental();
            }

            // Only a full pass clears the stored reason, which removes one left over from an
            // earlier failed check.
            if (valid) {
                Log.i(LOG_TAG, "Incremental update can be applied");
                ContentValues cv = new ContentValues();
                cv.putNull("i_validation_failure_details");
                updateOrInsert(context, cv);
            }
        }
        
        return valid;
    }

    /**
     * Runs the applypatch tool with -c, the file and the hash, and treats exit status 0 as a
     * match. Any other status, an interruption, or a failure to start the process counts as not
     * patchable. The call blocks until the process exits.
     */
    private static boolean canPatch(String filename, String sha1) {
        boolean canPatch = false;

        Log.d(LOG_TAG, "canPatch(" + filename + ", " + sha1 + ")");

        ArrayList<String> command = new ArrayList<String>();
        command.add("applypatch");
        command.add("-c");
        command.add(filename);
        command.add(sha1);

        try {
            // The list always holds four arguments, so the four-slot array is filled exactly.
            Process p = Runtime.getRuntime().exec(command.toArray(new String[4]));
            int exitCode = p.waitFor();
            canPatch = exitCode == 0;
        } catch (InterruptedException e) {
            canPatch = false;
            Log.e(LOG_TAG, "Unable to determine if patch is applicable", e);
        } catch (IOException e) {
            canPatch = false;
            Log.e(LOG_TAG, "Unable to determine if patch is applicable", e);
        }

        return canPatch;
    }

    /**
     * Extracts only the updater-script entry from UPDATE_FILE_PATH into the scratch directory and
     * reports whether FileUtils.unpackZip succeeded; a missing package yields false without
     * touching the directory.
     */
    private static boolean unzipIncremental() {
        boolean unpacked = false;
        File updateFile = new File(UPDATE_FILE_PATH);
        if(updateFile.exists()) {
            File unzipDirectory = new File(INCREMENTAL_VALIDATION_UNZIP_PATH);
            if(unzipDirectory.mkdirs() == false) {
                Log.e(LOG_TAG, "Unable to create unzip directory for incremental validation.");
            }
            else {
                unpacked = FileUtils.unpackZip(unzipDirectory, updateFile, INCREMENTAL_UPDATE_SCRIPT_PATH);
            }
        }
        else {
            Log.w(LOG_TAG, "Cannot unzip incremental update - update file does not exist.");
        }

        return unpacked;
    }

    /**
     * Deletes the scratch directory and everything under it; canApplyIncrementalUpdate calls it
     * from its finally block.
     */
    private static void destroyUnzippedIncremental() {
        File unzipDirectory = new File(INCREMENTAL_VALIDATION_UNZIP_PATH);
        FileUtils.deleteRecursive(unzipDirectory);
    }

    /**
     * Checks the partial download against the recorded MD5 and, on a match, moves it to
     * UPDATE_FILE_PATH, deleting an older final file first. It returns true only after the rename
     * succeeds, or through the FORCE_OTA override. Every other outcome is logged and returns
     * false, leaving the partial file where it was.
     */
    public static boolean validateUpdateDownload(Context context) {
        boolean valid = false;

        Log.i(LOG_TAG, "Update validation started");
        File partialFile = new File(PARTIAL_UPDATE_FILE_PATH);
        File finalLocation = new File(UPDATE_FILE_PATH);

        // Neither file exists, so nothing has been downloaded.
        if((partialFile.exists() == false) && (finalLocation.exists() == false)) {
            // no update file to validate
            return false;
        }

        // Only the final file exists, which is what an earlier successful validation leaves
        // behind.
        if((partialFile.exists() == false) && (finalLocation.exists() == true)) {
            // no partial file
            // partial file already moved to final location?

            // check for a debugging override to force the OTA download
            if (System.getProperty("FORCE_OTA", "0").equals("1")) {
                Log.v(LOG_TAG, "Forcing OTA validation due to config.");
                return true;
            }

            // Execution still continues to the checksum step below, which is given the partial
            // file path.
            Log.w(LOG_TAG, "Partial update file has already been moved to final location!");
        }

        try {
            String md5sum = FileUtils.calculateMD5(partialFile);
            if(md5sum == null) {
                Log.e(LOG_TAG, "Unable to calculate MD5 for download.");
            }
            else {
                String expectedMd5 = getCurrentDownloadMD5(context);
                if(expectedMd5 == null) {
                    Log.e(LOG_TAG, "Tried to calculate an MD5 when no update was expected");
                }
                else if(expectedMd5.equals(md5sum) == false) {
                    Log.e(LOG_TAG, "MD5 check failed. Wanted " + expectedMd5 + " got " + md5sum);
                }
                else if(finalLocation.exists() && finalLocation.delete() == false) {
                    Log.e(LOG_TAG, "Unable to delete previous update file");
                }
                else if(partialFile.renameTo(finalLocation) == false) {
                    Log.e(LOG_TAG, "Unable to rename temporary update to correct name");
                }
                else {
                    Log.i(LOG_TAG, "Update validation succeeded.");
                    valid = true;
                }
            }
        }
        catch(IOException ioe) {
            // Separates a file that vanished between the existence checks and the checksum from
            // other read errors; both cases return false.
            if(partialFile.exists() == false) {
                Log.e(LOG_TAG, "MD5 file disappeared right before we could check it.");
            }
            Log.e(LOG_TAG, "Problem checking MD5 of downloaded update.", ioe);
        }
        catch(GeneralSecurityException gse) {
            Log.e(LOG_TAG, "Problem checking MD5 of downloaded update.", gse);
        }

        return valid;
    }

    /**
     * Enqueues a download of url into PARTIAL_UPDATE_FILE_PATH and records its id, url, md5,
     * version name and flags in the provider. If a download is already recorded for the same URL,
     * its id is returned and nothing new is enqueued. A recorded download for another URL is
     * removed and the record is cleared first. It returns 0L off the supported hardware, and
     * Long.MIN_VALUE when an old partial or placeholder file cannot be deleted.
     */
    public static Long startDownload(Context context, String filename, String url, String md5, boolean isRequired, boolean isIncremental, int descriptionResId, int titleResId) {
        Long downloadId = 0L;

        if (!OuyaFacade.getInstance().isRunningOnOUYAHardware()) {
            // not running on an OUYA console just return 0L
            return downloadId;
        }

        AppDownloadManager dm = (AppDownloadManager)context.getApplicationContext().getSystemService("ouya_app_download_manager");
        synchronized (SystemUpdateUtils.class) {
            String currentUrl = null;
            // Long.MIN_VALUE marks no recorded download here, kept apart from real ids and from
            // the 0L returned off the supported hardware.
            downloadId = Long.MIN_VALUE;
            Cursor c = context.getContentResolver().query(SystemUpdateConstants.UPDATE_PREFERENCES_BASE_URI,
                    new String[] {
                            "download_id",
                            "download_url"
                    },
                    null,
                    null,
                    null,
                    null
            );

            try {
                if (c != null && c.moveToNext()) {
                    if (!c.isNull(0)) {
                        downloadId = c.getLong(0);
                    } else {
                        downloadId = Long.MIN_VALUE;
                    }
                    currentUrl = c.getString(1);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // For example, with stored id 42 and url A, a call with url A returns 42 at once,
            // while a call with url B removes download 42, clears the record and goes on to
            // enqueue a new one.
            if (downloadId != Long.MIN_VALUE) {
                if (currentUrl != null && currentUrl.equals(url)) {
                    return downloadId;
                } else {
                    dm.remove(downloadId);
                    // Clearing the record first means that, once isKnown finds no row, the
                    // updateOrInsert below inserts a new record.
                    clearCurrentDownloadInformation(context);
                }
            }

            File updateFile = new File(PARTIAL_UPDATE_FILE_PATH);
            // A leftover partial file is deleted so the download manager writes into an empty
            // destination; if the delete fails, no download is started.
            if (updateFile.exists()) {
                Log.d(LOG_TAG, "Deleting existing partial update file");
                if (updateFile.delete() == false) {
                    downloadId = Long.MIN_VALUE;
                    Log.e(LOG_TAG, "Unable to delete temporary update file");
                    return downloadId;
                }
            }

            // The space-reserving placeholder is deleted so its space is free for the download.
            File emptyFile = new File(UPDATE_RESERVE_FILE_PATH);
            if(emptyFile.exists() && emptyFile.delete() == false) {
                Log.e(LOG_TAG, "Unable to delete update placeholder file");
                downloadId = Long.MIN_VALUE;
                return downloadId;
            }

            AppDownloadManager.Request dmr = new AppDownloadManager.Request(
                    Uri.parse(url),
                    AppDownloadManager.DownloadType.System);

            dmr.setDescription(context.getText(descriptionResId));
            dmr.setNotificationVisibility(3);
            dmr.setTitle(context.getText(titleResId));
            dmr.setVisibleInDownloadsUi(false);
            dmr.setDestinationUri(Uri.fromFile(updateFile));

            // The id returned by enqueue is stored as download_id, so later calls find and reuse
            // this download instead of starting another.
            downloadId = dm.enqueue(dmr);

            ContentValues cv = new ContentValues();
            cv.put("downloading_version", filename);
            cv.put("download_id", downloadId);
            cv.put("download_url", url);
            cv.put("download_md5", md5);
            // isUpdateRequired and isUpdateIncremental read these flags back with getInt and treat
            // any nonzero value as true.
            cv.put("is_required_update", isRequired);
            cv.put("is_incremental", isIncremental);
            updateOrInsert(context, cv);
        }

        return downloadId;
    }

    /**
     * Reads is_required_update; any nonzero value is true, and a missing cursor, row or value
     * gives false.
     */
    public static boolean isUpdateRequired(Context context) {
        Cursor c = context.getContentResolver().query(SystemUpdateConstants.UPDATE_PREFERENCES_BASE_URI,
                new String[] {
                        "is_required_update"
                },
                null,
                null,
                null,
                null);

        try {
            if(c != null && c.moveToNext() && !c.isNull(0)) {
                return c.getInt(0) != 0;
            }
        }
        finally {
            if(c != null) {
                c.close();
            }
        }

        return false;
    }

    /**
     * Same rule for is_incremental; when this is false, canApplyIncrementalUpdate skips validation
     * entirely.
     */
    public static boolean isUpdateIncremental(Context context) {
        Cursor c = context.getContentResolver().query(SystemUpdateConstants.UPDATE_PREFERENCES_BASE_URI,
                new String[] {
                        "is_incremental"
                },
                null,
                null,
                null,
                null);

        try {
            if(c != null && c.moveToNext() && !c.isNull(0)) {
                return c.getInt(0) != 0;
            }
        }
        finally {
            if(c != null) {
                c.close();
            }
        }

        return false;
    }

    /**
     * Result of checkForWaitingUpdates. downloadId stays null when no download is recorded or
     * started. startDownload can put 0 here off the supported hardware, and Long.MIN_VALUE when it
     * could not clear old files.
     */
    public static final class UpdateStatus {
        public boolean isUpdateAlreadyDownloaded = false;
        public Long downloadId = null;

        // package visibility
        boolean isIncremental = false;
    }

    /**
     * Keeps fromOOBE false; the overload it calls always sets initiateDownload to true.
     */
    public static UpdateStatus checkForWaitingUpdates(Context context, boolean forceFullUpdate, int descriptionResId, int titleResId, GetUpdateInformationListener resultsListener) throws IOException, JSONException, RemoteException, InterruptedException {
        return checkForWaitingUpdates(context, forceFullUpdate, false, descriptionResId, titleResId, resultsListener);
    }

    /**
     * Always allows a download to be started.
     */
    public static UpdateStatus checkForWaitingUpdates(Context context, boolean forceFullUpdate, boolean fromOOBE, int descriptionResId, int titleResId, GetUpdateInformationListener resultsListener) throws IOException, JSONException, RemoteException, InterruptedException {
        return checkForWaitingUpdates(context, true, forceFullUpdate, fromOOBE, descriptionResId, titleResId, resultsListener);
    }

    /**
     * Finds a newer firmware for this device and does one of three things. It reports the firmware
     * as already downloaded, or returns the recorded download id, or, when initiateDownload is
     * true and no id is recorded, starts a download. An empty UpdateStatus means there is no newer
     * firmware, or an optional update during OOBE. The call blocks while binding to the updater
     * service and while waiting for its answer.
     */
    public static UpdateStatus
    checkForWaitingUpdates(
            Context context,
            boolean initiateDownload,
            boolean forceFullUpdate,
            boolean fromOOBE,
            int descriptionResId,
            int titleResId,
            GetUpdateInformationListener resultsListener)
            throws IOException, JSONException, RemoteException, InterruptedException {
        VersionDetails currentFirmware = getCurrentFirmware();

        UpdateStatus response = null;
        // check for a debugging override to force the OTA download
        if (System.getProperty("FORCE_OTA", "0").equals("1")) {
        	File updateFile = new File(UPDATE_FILE_PATH);
        	if (updateFile.exists()) {
	            Log.v(LOG_TAG, "Forcing waiting update due to config.");
	            response = new UpdateStatus();
	            response.isUpdateAlreadyDownloaded = true;
	            return response;
        	}
        }

        JSONObject latestFirmware = getLatestFirmware(context, currentFirmware, forceFullUpdate, fromOOBE, resultsListener);
        if(latestFirmware == null) {
            // We couldn't find a newer version than what is already on the device
            response = new UpdateStatus();
        }
        else {
            boolean isRequiredUpdate = false;
            if(latestFirmware.has(REQUIRED_UPTO_PROPERTY)) {
                VersionDetails requiredUpto = new VersionDetails(latestFirmware.getString(REQUIRED_UPTO_PROPERTY));
                // For example, with current firmware 1.0.9 and requiredUpto 1.1.0, the major parts
                // give 0 and the minor parts give 0 - 1 = -1, so the update is required; an
                // unknown current firmware also counts as required.
                if(currentFirmware == null || (currentFirmware.compareTo(requiredUpto) < 0)) {
                    isRequiredUpdate = true;
                }

                // During OOBE, an optional update is dropped only when the entry has requiredUpto;
                // an entry without that key still goes on to the download path.
                if(fromOOBE && isRequiredUpdate == false) {
                    // This is an OOBE and we don't need to install the firmware for this to be valid
                    return new UpdateStatus();
                }
            }

            // So we found one, it is possible that it is already downloaded
            // compare file names so we don't have to redownload
            response = new UpdateStatus();
            response.isIncremental = latestFirmware.has(INCREMENTAL_PROPERTY) && Boolean.parseBoolean(latestFirmware.getString(INCREMENTAL_PROPERTY));
            String waitingVersion = getWaitingVersionId(context);
            if(waitingVersion != null) {
                String fileBeingDownloaded = null;
                Cursor c = context.getContentResolver().query(SystemUpdateConstants.UPDATE_PREFERENCES_BASE_URI,
                                                              new String[] {
                                                                         "downloading_version"
                                                              },
                                                              null,
                                                              null,
                                                              null,
                                                              null);

                try {
                    if(c != null && c.moveToNext()) {
                        fileBeingDownloaded = c.getString(0);
                    }
                }
                finally {
                    if(c != null) {
                        c.close();
                    }
                }

                String filename = latestFirmware.getString("filename");
                // The package counts as downloaded only when the entry's filename equals both
                // downloading_version and waiting_version; waiting_version is set by
                // changeDownloadToReadyToApply and cleared when the final file is missing.
                if(filename != null && fileBeingDownloaded != null && filename.equals(fileBeingDownloaded) && filename.equals(waitingVersion)) {
                    // this file is already downloaded
                    response.isUpdateAlreadyDownloaded = true;
                    return response;
                }
            }

            // The lock keeps reading the recorded id and possibly calling startDownload together,
            // so two concurrent checks cannot both find no id and enqueue twice.
            synchronized (SystemUpdateUtils.class) {
                response.isUpdateAlreadyDownloaded = false;
                response.downloadId = getCurrentDownloadId(context);

                // A recorded id is returned as it is, even if it was started for another filename;
                // startDownload, which compares URLs, is reached only when no id is recorded.
                if (response.downloadId == null && initiateDownload) {
                    String filename = latestFirmware.getString("filename");
                    String downloadURL = latestFirmware.getString("url");
                    String expectedMD5 = latestFirmware.getString("md5sum");
                    response.downloadId = startDownload(context, filename, downloadURL, expectedMD5, isRequiredUpdate, response.isIncremental, descriptionResId, titleResId);
                }
            }
        }

        return response;
    }

    /**
     * Reports only whether a newer firmware for this device is mandatory for the current version,
     * using the same requiredUpto comparison as checkForWaitingUpdates; it never starts a download
     * or reads the recorded state. When the caller passes false for the hardware flag, the result
     * is always false. With FORCE_OTA and a final package present, it is true without asking the
     * service.
     */
    public static boolean hasWaitingRequiredUpdate(Context context,
                                                   boolean forceFullUpdate,
                                                   boolean fromOOBE,
                                                   boolean isRunningOnOuyaHardware,
                                                   GetUpdateInformationListener resultsListener)
            throws IOException, JSONException,
            RemoteException, InterruptedException {

        boolean requiredUpdateIsWaiting = false;
        if (isRunningOnOuyaHardware) {
            File updateFile = new File(UPDATE_FILE_PATH);
            if (System.getProperty("FORCE_OTA", "0").equals("1") &&
                    updateFile.exists()) {
                requiredUpdateIsWaiting = true;
                Log.v(LOG_TAG, "forcing OTA status to true");
            } else {
                VersionDetails currentFirmware = getCurrentFirmware();
                JSONObject latestFirmware =
                        getLatestFirmware(
                                context,
                                currentFirmware,
                                forceFullUpdate,
                                fromOOBE,
                                resultsListener);

                if (latestFirmware != null) {
                    if (latestFirmware.has(REQUIRED_UPTO_PROPERTY)) {
                        VersionDetails requiredUpto = new VersionDetails(latestFirmware.getString(REQUIRED_UPTO_PROPERTY));

                        if (currentFirmware == null || (currentFirmware.compareTo(requiredUpto) < 0)) {
                            requiredUpdateIsWaiting = true;
                        }
                    }
                }
            }
        }

        return requiredUpdateIsWaiting;
    }

    /**
     * Parses the firmware version system property into VersionDetails after cutting it at the
     * first dash, so "1.2.3-abc" becomes 1.2.3. It returns null when the property is absent, and
     * callers treat null as older than any update. A value without two dots makes the
     * VersionDetails constructor throw.
     */
    public static VersionDetails getCurrentFirmware() {
        VersionDetails currentFirmware = null;
        String thisFirmwareVersion = SystemSettingsBridge.getSystemProperty("ro.ouya.version", null);
        if(thisFirmwareVersion == null) {
            Log.w(LOG_TAG, "Could not determine current firmware version");
        }
        else {
            int indexOfDash = thisFirmwareVersion.indexOf('-');
            if(indexOfDash != -1) {
                thisFirmwareVersion = thisFirmwareVersion.substring(0, indexOfDash);
            }

            currentFirmware = new VersionDetails(thisFirmwareVersion);
        }

        return currentFirmware;
    }

    /**
     * Binds to the updater service, blocks until the listener answers, and always unbinds in the
     * finally block. It then scans the JSON result array for entries that match this device and
     * are newer than currentFirmware. Each qualifying entry replaces the previous one, so the last
     * one in array order is returned; qualifying entries are not compared with each other. It
     * returns null for a missing or unparsable result, or when no entry is newer.
     */
    private static JSONObject getLatestFirmware(Context context, VersionDetails currentFirmware, boolean forceFullUpdate, boolean fromOOBE, GetUpdateInformationListener resultsListener) throws IOException, RemoteException, InterruptedException {
        String updateInformation;

        UpdateServiceConnection updater = null;
        try {
            updater = new UpdateServiceConnection(context);
            updater.bindToUpdaterService();
            updater.getUpdateDetails(forceFullUpdate, fromOOBE, resultsListener);
            updateInformation = resultsListener.getResult();
        } finally {
            if(updater != null) {
                updater.shutdown();
            }
        }

        JSONObject latestFirmware = null;

        // check for a stashed file override to bypass the check
        File bypassFile = new File(BYPASS_FILE_PATH);
        // The bypass file is checked after the service call, so the service is still contacted and
        // its answer is discarded, giving null.
        if (bypassFile.exists()) {
            Log.i(LOG_TAG, "Bypassing update check");
        }
        else if(updateInformation == null) {
            Log.e(LOG_TAG, "Result is null");
        }
        else {
            try {
                JSONObject updateJson = new JSONObject(updateInformation);
                if(updateJson.has("result") == false) {
                    Log.e(LOG_TAG, "No results found in JSON " + updateJson.toString());
                }
                else {
                    JSONArray results = updateJson.getJSONArray("result");
                    for(int i=0; i < results.length(); i++) {
                        JSONObject thisEntry = results.getJSONObject(i);
                        // A JSONException from one entry's fields is logged and that entry is
                        // skipped; an element that is not an object, or a result that is not an
                        // array, is caught by the outer handler and ends the scan.
                        try {
                            if(isForThisDevice(thisEntry)) {
                                if(isNewerFirmware(currentFirmware, thisEntry)) {
                                    latestFirmware = thisEntry;
                                }
                            }
                        }
                        catch(JSONException je) {
                            Log.e(LOG_TAG, "Problem parsing update information ; " + thisEntry.toString());
                        }
                    }
                }
            }
            catch(JSONException je) {
                Log.e(LOG_TAG, "Error trying to parse update information", je);
            }
        }

        return latestFirmware;
    }

    /**
     * Entries without a device key apply to every device; otherwise the key must equal
     * Build.DEVICE exactly.
     */
    private static boolean isForThisDevice(JSONObject firmwareInformation) throws JSONException {
        boolean isThisDevice = true;

        if(firmwareInformation.has("device")) {
            String updateForBoard = firmwareInformation.getString("device");
            if(Build.DEVICE.equals(updateForBoard) == false) {
                isThisDevice = false;
            }
        }

        return isThisDevice;
    }

    /**
     * The version is the text between the first underscore and the next dash of filename; for
     * "name_1.2.3-build.ouf" that is "1.2.3". The entry counts as newer when the current version
     * compares lower or is unknown.
     */
    private static boolean isNewerFirmware(VersionDetails currentFirmware, JSONObject firmwareInformation) throws JSONException {
        // As an example filename, we will use ouya_1.0.9-6bc2f27c-20130613.ouf
        boolean isNewer = false;

        String entryFilename = firmwareInformation.getString("filename");  // "ouya_0.9.5-2345jklffd-20130606.ouf"
        int underscore = entryFilename.indexOf('_');         // The underscore - "ouya_0.9.5..."
        int dash = entryFilename.indexOf('-', underscore + 1);      // The dash after it - "...5-2345jklffd..."
        String version = entryFilename.substring(underscore + 1, dash);    // "0.9.5"

        VersionDetails entryVersion = new VersionDetails(version);

        if(currentFirmware == null || (currentFirmware.compareTo(entryVersion)) < 0) {
            isNewer = true;
        }

        return isNewer;
    }

    /**
     * Stores the first-boot runtime property in launcher_prefs, so hasBootTimeCheckBeenPerformed
     * returns true until that property changes. apply writes to disk in the background, but the
     * in-memory preferences change at once, so an immediate check sees the new value.
     */
    public static void recordBootCheck(Context context) {
        String bootTime = SystemSettingsBridge.getSystemProperty("ro.runtime.firstboot", "X");
        context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                .edit()
                    .putString("update_check", bootTime)
                .apply();
    }

    /**
     * When the property is absent, both methods use "X", so a recorded check still matches on the
     * next call.
     */
    public static boolean hasBootTimeCheckBeenPerformed(Context context) {
        boolean bootTimeCheckPerformed = false;
        String bootTime = SystemSettingsBridge.getSystemProperty("ro.runtime.firstboot", "X");
        String lastQueriedBootTime =
                    context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                    .getString("update_check", null);

        if(lastQueriedBootTime != null && lastQueriedBootTime.equals(bootTime)) {
            bootTimeCheckPerformed = true;
        }

        return bootTimeCheckPerformed;
    }

    /**
     * Creates a placeholder file on the filesystem to reserve space for the update when no
     * update file (complete or partial) exists.  The placeholder is deleted before a download starts.
     */
    public static void enforceUpdateSpaceReserved() {
        File updateFile = new File(SystemUpdateUtils.UPDATE_FILE_PATH);
        if(updateFile.exists() == false) {
            File partialUpdateFile = new File(SystemUpdateUtils.PARTIAL_UPDATE_FILE_PATH);
            if(partialUpdateFile.exists() == false) {
                File reservedUpdateFile = new File(SystemUpdateUtils.UPDATE_RESERVE_FILE_PATH);
                if(reservedUpdateFile.exists() == false) {
                    Log.d(LOG_TAG, "No update files exist.  Creating " + SystemUpdateUtils.UPDATE_RESERVE_FILE_PATH + " to reserve space.");
                    try {
                        // Opening in rwd mode creates the empty file on the calling thread, so a
                        // second call sees that it exists and starts no second writer; rwd also
                        // writes content synchronously to the device.
                        final RandomAccessFile file = new RandomAccessFile(reservedUpdateFile, "rwd");

                        AsyncTask<Void, Void, Void> createFile = new AsyncTask<Void,Void,Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                Log.d(LOG_TAG, "Starting file build");

                                // Writes whole 50 MB blocks (52,428,800 bytes) while the length is
                                // below 200 MB (209,715,200 bytes); from an empty file that is
                                // four writes: 50, 100, 150, then 200 MB.
                                byte[] block = new byte[50 * 1024 * 1024];  // 50MB empty blocks
                                long desired = 200 * 1024 * 1024;           // 200MB

                                try {
                                    while (file.length() < desired) {
                                        file.write(block);
                                    }
                                }
                                catch(IOException ioe) {
                                    Log.e(LOG_TAG, "Unable to reserve enough space for system updates.", ioe);
                                    // A partially written file still reserves as much space as it could.
                                }
                                finally {
                                    IoUtil.safeClose(file);
                                }

                                Log.d(LOG_TAG, "Ending file build");

                                return null;
                            }
                        };

                        // Runs on the shared thread pool, so the long writes neither hold the
                        // caller nor queue behind other AsyncTasks on the serial executor; this
                        // method returns before the file is filled.
                        createFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    catch (FileNotFoundException fnfe) {
                        //ignored - we checked that the file didn't exist
                    }
                }
            }
        }
    }

    /**
     * Reads is_applying_update; any nonzero value is true, and the result defaults to false when
     * there is no cursor or no row.
     */
    public static boolean isApplyingUpdate(Context context) {
        Cursor c = null;
        boolean isApplying = false;
        try {
            c = context.getContentResolver().query(
                    SystemUpdateConstants.UPDATE_PREFERENCES_BASE_URI,
                    new String[] {
                            "is_applying_update"
                    },
                    null,
                    null,
                    null);

            if ((c != null) && c.moveToNext()) {
                isApplying = c.getInt(0) != 0;
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return isApplying;
    }

    public static void setIsApplyingUpdate(Context context, boolean isApplyingUpdate) {
        ContentValues cv = new ContentValues();
        // Stored as 1 or 0, matching the nonzero check in isApplyingUpdate.
        cv.put("is_applying_update", isApplyingUpdate ? 1 : 0);
        updateOrInsert(context, cv);
    }

    /**
     * Updates the existing record when isKnown finds a row, and inserts one otherwise, so callers
     * can write a few columns without knowing whether a record exists. On update, only the columns
     * in cv change.
     */
    private static void updateOrInsert(Context context, ContentValues cv) {
        if(isKnown(context)) {
            context.getContentResolver().update(SystemUpdateConstants.UPDATE_PREFERENCES_BASE_URI, cv, null, null);
        }
        else {
            context.getContentResolver().insert(SystemUpdateConstants.UPDATE_PREFERENCES_BASE_URI, cv);
        }
    }

    /**
     * True when the provider returns at least one row for the update_id projection, whatever that
     * row's values are.
     */
    public static boolean isKnown(Context context) {
        // If any row exists in the update preferences, then we know about an update
        boolean known = false;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(SystemUpdateConstants.UPDATE_PREFERENCES_BASE_URI,
                                                   new String[] {
                                                                  "update_id"
                                                   },
                                                   null,
                                                   null,
                                                   null);
            if(c != null) {
                if(c.moveToNext()) {
                    known = true;
                }
            }
        }
        finally {
            if(c!=null) {
                c.close();
            }
        }

        return known;
    }

    /**
     * Holds a "major.minor.patch" version with exactly three integer parts and orders versions
     * numerically part by part, so 1.10.0 counts as newer than 1.9.0 even though it sorts lower as
     * text.
     */
    public static final class VersionDetails implements Comparable<VersionDetails> {
        private int mMajor;
        private int mMinor;
        private int mPatchLevel;

        VersionDetails(String versionDetails) {
            int dotIdx = versionDetails.indexOf('.');
            mMajor = Integer.parseInt(versionDetails.substring(0, dotIdx));

            int nextDotIdx = versionDetails.indexOf('.', dotIdx+1);
            mMinor = Integer.parseInt(versionDetails.substring(dotIdx+1, nextDotIdx));

            mPatchLevel = Integer.parseInt(versionDetails.substring(nextDotIdx+1));
        }

        @Override
        public int compareTo(VersionDetails another) {
            int result = 0;
            result = mMajor - another.mMajor;

            if(result == 0) {
                result = mMinor - another.mMinor;
                if(result == 0) {
                    result = mPatchLevel - another.mPatchLevel;
                }
            }

            return result;
        }

        @Override
        public String toString() {
            // The "v" prefix means this string cannot be passed back to the constructor, whose
            // parseInt would reject "v1".
            return String.format("v%d.%d.%d", mMajor, mMinor, mPatchLevel);
        }
    }
}
