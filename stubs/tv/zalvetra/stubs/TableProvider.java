/*
 * Base of the stand-ins for the console's content providers: one SQLite table held in memory,
 * rows addressed by the provider's URI or, for a single row, by the URI with its id appended.
 */
package tv.zalvetra.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class TableProvider extends ContentProvider {
    private final String table;
    private final String[] columns;
    private SQLiteDatabase db;

    protected TableProvider(String table, String... columns) {
        this.table = table;
        this.columns = columns;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : columns) {
            if (!column.equals("_id")) {
                sql.append(", ").append(column);
            }
        }
        db.execSQL(sql.append(")").toString());
        return true;
    }

    private static boolean isRow(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isRow(uri)) {
            return db.query(table, projection, "_id = ?", new String[] {uri.getLastPathSegment()}, null, null, sortOrder);
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (isRow(uri)) {
            return db.update(table, values, "_id = ?", new String[] {uri.getLastPathSegment()});
        }
        return db.update(table, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (isRow(uri)) {
            return db.delete(table, "_id = ?", new String[] {uri.getLastPathSegment()});
        }
        return db.delete(table, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
