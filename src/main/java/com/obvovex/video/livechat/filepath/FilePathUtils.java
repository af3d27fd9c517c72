/*
 * Turns an Android Uri into a filesystem path string, or null when no path can be found. On API 19
 * and later, document URIs from the external storage, downloads and media providers are rewritten
 * first. An external storage id maps straight to a path under the external storage root. A
 * downloads id becomes a downloads content URI, and a media id becomes a MediaStore collection
 * plus an _id selection. Content URIs are then looked up through the content resolver's data
 * column, and file URIs return their own path.
 */
package com.obvovex.video.livechat.filepath;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.net.URISyntaxException;

public class FilePathUtils {


    /**
     * Lint's new-API warning is suppressed because every DocumentsContract call sits behind
     * needToCheckUri, which short-circuits on devices before API 19.
     */
    @SuppressLint("NewApi")
    public static String getPath(Uri uri, Context ctx) throws URISyntaxException {

        final boolean needToCheckUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        String selection = null;
        String[] selectionArgs = null;
        // Document URIs are only resolved on API 19 and later
        if (needToCheckUri && DocumentsContract.isDocumentUri(ctx, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Expects an id of the form "vol:rest", for example "x:Music/b.mp3", which splits
                // into {"x", "Music/b.mp3"}. Only the part after the colon is appended to the
                // storage root, and an id with no colon makes split[1] throw.
                final String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // Recent versions give "raw:<path>", which is the path itself. Any other id that is
                // not a number (for example "msf:12") gives null.
                if (id.startsWith("raw:")) {
                    return id.substring(4);
                } else if (!id.matches("\\d+")) {
                    return null;
                }
                uri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                // For a type prefix other than image, video or audio, uri is left as the document
                // URI, but the _id selection below is still applied to it.
                final String type = split[0];
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // The part after the colon is bound to the placeholder, so "image:57" queries the
                // images collection for the row whose _id is 57.
                selection = "_id=?";
                selectionArgs = new String[]{
                        split[1]
                };
            }
        }
        // Both plain URIs and the ones rewritten above arrive here. A scheme other than content or
        // file falls through to the final null.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Read the file path column
            String[] projection = {
                    MediaStore.Images.Media.DATA
            };
            Cursor cursor = null;
            try {
                cursor = ctx.getContentResolver().query(uri, projection, selection, selectionArgs,
                        null);
                // If the provider lacks the data column this throws, and a null cursor throws on
                // use. Either case lands in the catch and yields null.
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // An empty cursor skips the return and ends at the final null after the finally
                // block has closed it.
                if (cursor.moveToFirst()) {
                    return cursor.getString(columnIndex);
                }
            } catch (Exception e) {
                return null;
            } finally {
                // The finally block closes the cursor on every exit, including the returns inside
                // the try and the catch.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }


    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }


    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }


    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

}
