/*
 * Stand-in for the device's media store (content authority "media") for runs under Robolectric,
 * whose own fake refuses "_data" and has no thumbnail table. It keeps the video and video
 * thumbnail tables in SQLite and answers query, insert, update and delete on
 * content://media/external/video/media[/id] and content://media/external/video/thumbnails[/id].
 * The start and the tests register it in place of Robolectric's.
 */
package mediastore.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class MediaStoreProvider extends ContentProvider {
    private static final int VIDEOS = 1;
    private static final int VIDEO_ID = 2;
    private static final int THUMBNAILS = 3;
    private static final int THUMBNAIL_ID = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "*/video/media", VIDEOS);
        MATCHER.addURI("media", "*/video/media/#", VIDEO_ID);
        MATCHER.addURI("media", "*/video/thumbnails", THUMBNAILS);
        MATCHER.addURI("media", "*/video/thumbnails/#", THUMBNAIL_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name makes SQLiteOpenHelper keep the database in memory, so rows last only as
        // long as this provider; the device media store keeps them across runs.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, date_modified INTEGER, mime_type TEXT,"
                        + " album TEXT, duration INTEGER, _size INTEGER)");
                db.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT, video_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case VIDEOS:
            case VIDEO_ID:
                return "video";
            case THUMBNAILS:
            case THUMBNAIL_ID:
                return "videothumbnails";
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private static boolean hasId(Uri uri) {
        int match = MATCHER.match(uri);
        return match == VIDEO_ID || match == THUMBNAIL_ID;
    }

    /**
     * For an uri that ends in an id, the selection narrowed to that row; whereArgs gives the id
     * as the first argument.
     */
    private static String where(Uri uri, String selection) {
        if (!hasId(uri)) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!hasId(uri)) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        if (id == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Only a single video uri gets a type here, and list and thumbnail uris give null. The
        // platform media store also answers the video list, for example with
        // vnd.android.cursor.dir/video.
        return MATCHER.match(uri) == VIDEO_ID ? "vnd.android.cursor.item/video" : null;
    }
}
