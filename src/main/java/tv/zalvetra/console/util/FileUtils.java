/*
 * Stateless static helpers that locate shared storage, extract one zip entry, delete a file tree
 * and hash a file with MD5.
 */
package tv.zalvetra.console.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tv.zalvetra.util.IoUtil;

public class FileUtils {

    /**
     * The device's shared storage, where the configuration files live.
     */
    public static File getInternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Extracts the single entry entryPath of zip under destDir, keeping its path. Returns false
     * when the entry is missing or anything fails.
     */
    public static boolean unpackZip(File destDir, File zip, String entryPath) {
        // The streams are declared outside the try so that finally can close whichever of them
        // opened, in the reverse order of opening.
        ZipFile zipFile = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            zipFile = new ZipFile(zip);
            ZipEntry entry = zipFile.getEntry(entryPath);
            // A missing entry returns false before anything is written to disk.
            if (entry == null) {
                return false;
            }
            // The entry path is kept below destDir, so "a/b.txt" lands at destDir/a/b.txt. If
            // mkdirs fails, the FileOutputStream below throws and the method returns false.
            File target = new File(destDir, entryPath);
            target.getParentFile().mkdirs();
            in = zipFile.getInputStream(entry);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Only IOException is turned into false; ZipFile reports a corrupt archive as
            // ZipException, a subclass, so a bad zip also returns false.
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IoUtil.safeClose(out);
            IoUtil.safeClose(in);
            IoUtil.safeClose(zipFile);
        }
    }

    /**
     * Children are deleted first because a directory must be empty before it can be deleted.
     * listFiles returns null for a plain file, which is then deleted directly; failed deletes are
     * ignored.
     */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * The MD5 of the file's contents in lowercase hex.
     */
    public static String calculateMD5(File file) throws IOException, GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // The stream is closed in finally, and a read failure propagates as IOException.
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Each byte becomes two lowercase hex digits with a leading zero, so the 16-byte
            // digest gives 32 characters; byte 10 gives "0a" and byte -1 gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
