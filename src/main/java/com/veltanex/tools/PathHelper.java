package com.veltanex.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

/**
 * Finds the file system path behind a shared or picked uri.
 */
public class PathHelper {

    private static final String DATA = MediaStore.MediaColumns.DATA;

    /**
     * Returns the path behind the uri, or null where there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        if (!"content".equals(uri.getScheme()))
            return null;
        // A document id such as "primary:Movies/a.mp4" or "video:12" is the last path segment.
        String[] id = String.valueOf(uri.getLastPathSegment()).split(":", 2);
        if ("com.android.externalstorage.documents".equals(uri.getAuthority()))
            return id.length == 2 && "primary".equals(id[0])
                    ? Environment.getExternalStorageDirectory() + "/" + id[1] : null;
        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
            Uri table = "image".equals(id[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : "video".equals(id[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : null;
            return table == null || id.length < 2 ? null
                    : queryData(context, table, MediaStore.MediaColumns._ID + "=?", new String[]{id[1]});
        }
        return queryData(context, uri, null, null);
    }

    private static String queryData(Context context, Uri uri, String selection, String[] args) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{DATA}, selection, args, null)) {
            if (cursor == null || !cursor.moveToFirst())
                return null;
            int column = cursor.getColumnIndex(DATA);
            return column < 0 ? null : cursor.getString(column);
        }
    }
}
