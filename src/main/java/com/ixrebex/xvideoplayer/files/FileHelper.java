package com.ixrebex.xvideoplayer.files;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

/**
 * File names, media store rows and document-tree operations for the video files.
 */
public class FileHelper {

    /**
     * The extension with its dot ("/a/b.mp4" gives ".mp4"), or "" when the name has none.
     */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot);
    }

    /**
     * The same folder with another file name: ("/a/b.mp4", "c.mp4") gives "/a/c.mp4".
     */
    public static String replaceFileName(String path, String newFileName) {
        String parent = new File(path).getParent();
        return parent == null ? newFileName : parent + File.separator + newFileName;
    }

    public static int deleteRow(ContentResolver resolver, long id) {
        return resolver.delete(ContentUris.withAppendedId(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), null, null);
    }

    public static int updateDisplayName(ContentResolver resolver, String newPath, long id,
                                        String newName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, newPath);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, newName);
        return resolver.update(ContentUris.withAppendedId(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), values, null, null);
    }

    /**
     * The document uri of a file under a granted volume tree. The tree's document id is
     * "uuid:" and the file's is "uuid:" followed by its path below the volume's root folder.
     */
    private static Uri documentUri(Uri treeUri, String filePath) {
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);
        String uuid = treeId.endsWith(":") ? treeId.substring(0, treeId.length() - 1) : treeId;
        int index = filePath.indexOf(File.separator + uuid + File.separator);
        String relative = index == -1 ? new File(filePath).getName()
                : filePath.substring(index + uuid.length() + 2);
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, uuid + ":" + relative);
    }

    /**
     * Deletes a file on a removable volume through its granted tree, then its media store row.
     */
    public static boolean deleteDocument(Context context, Uri treeUri, String treePath,
                                         String filePath, long id) {
        try {
            if (DocumentsContract.deleteDocument(context.getContentResolver(),
                    documentUri(treeUri, filePath))) {
                deleteRow(context.getContentResolver(), id);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Renames a file on a removable volume through its granted tree, then its media store row.
     */
    public static boolean renameDocument(Context context, Uri treeUri, String treePath,
                                         String filePath, long id, String newName) {
        try {
            Uri renamed = DocumentsContract.renameDocument(context.getContentResolver(),
                    documentUri(treeUri, filePath), newName);
            if (renamed != null) {
                updateDisplayName(context.getContentResolver(), replaceFileName(filePath, newName),
                        id, newName);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lines joined for an HTML text view.
     */
    public static String join(List<String> lines) {
        return TextUtils.join("<br>", lines);
    }

    /**
     * One column of the first row at uri, or null when there is none.
     */
    public static String queryColumn(ContentResolver resolver, Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The media store uri of the video at path, or null when the media store has no such row.
     */
    public static Uri getUriForPath(Context context, String path) {
        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
