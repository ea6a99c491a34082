package tv.zalvetra.util;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A class that has common convenience methods for
 * doing IO related tasks.
 */
public class IoUtil {
    /**
     * Default buffer size to use (4k).
     */
    private static final int DEFAULT_BUFFER_SIZE_BYTES = 4096;
    private static final String TAG = IoUtil.class.getSimpleName();

    /**
     * Holds only static helpers and is never instantiated.
     */
    private IoUtil() {
    }

    /**
     * Converts a stream to a string, does not include newlines.
     *
     * @param is InputStream to convert to string.
     * @return String that contains the contents of the stream
     *         with all newlines removed.
     */
    public static String convertStreamToString(InputStream is) {
        return convertStreamToString(is, false);
    }

    /**
     * Converts a stream to a string, can either include newlines,
     * or exclude them.
     *
     * @param is           InputStream to convert to string.
     * @param newlineChars If true then newlines are included,
     *                     else they are not included.
     * @return String that contains the contents of the stream.
     */
    public static String convertStreamToString(InputStream is, boolean newlineChars) {
        StringBuilder sb = new StringBuilder();
        String line;

        try {
            // readLine strips "\n", "\r\n" and "\r". With newlineChars, "a\r\nb" becomes "a\nb\n",
            // because a '\n' follows every line, including the last. The stream is left open for
            // the caller to close. On IOException, the text read so far is returned.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, Encodings.UTF_8), DEFAULT_BUFFER_SIZE_BYTES);
            line = reader.readLine();
            while (line != null) {
                sb.append(line);
                if (newlineChars) {
                    sb.append('\n');
                }
                line = reader.readLine();
            }
        } catch (IOException e) {
            Log.e(TAG, "Caught exception: " + e.getClass().getSimpleName(), e);
        }
        return sb.toString();
    }

    /**
     * Close a Closeable object.
     *
     * @param closeable Closeable object to close.  If it
     *                  is null, then we don't do anything.
     */
    public static void safeClose(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Caught exception: " + e.getClass().getSimpleName(), e);
        }
    }

    /**
     * Flush and close an Flushable object.
     *
     * @param flushable Flushable object to close.  If it
     *                  is null, then we don't do anything.
     */
    public static void safeFlushAndClose(Flushable flushable) {
        try {
            if (flushable != null) {
                flushable.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, "Caught exception: " + e.getClass().getSimpleName(), e);
        } finally {
            // Runs even when flush failed. The argument must also implement Closeable, or this
            // cast throws ClassCastException.
            safeClose((Closeable) flushable);
        }
    }

    /**
     * Reads a file to a string.
     *
     * @param file File to read from.
     * @return A string that contains the contents of the file.
     */
    public static String readFileToString(File file) {
        char[] buffer = new char[8192];
        StringBuilder builder = new StringBuilder();
        Reader reader = null;

        try {
            // A missing file raises FileNotFoundException, an IOException, so the result is "".
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Encodings.UTF_8));
            // read returns -1 at end of input, which ends the loop.
            int readSize = reader.read(buffer, 0, buffer.length);
            while (readSize > 0) {
                builder.append(buffer, 0, readSize);
                readSize = reader.read(buffer, 0, buffer.length);
            }
        } catch (IOException e) {
            // ignored; whatever was read so far
            // is returned to the caller below.
        } finally {
            safeClose(reader);
        }
        return builder.toString();
    }

    /**
     * Write a string to a file.
     * @param str String to write to file.
     * @param file File to write to.
     */
    public static void writeStringToFile(String str, File file) {
        BufferedOutputStream bos = null;
        try {
            // Truncates an existing file. Failures are only logged, so callers cannot detect them.
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bos.write(str.getBytes(Encodings.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "Caught exception: " + e.getClass().getSimpleName(), e);
        } finally {
            // Buffered bytes reach the file only through the flush here.
            safeFlushAndClose(bos);
        }
    }
}
