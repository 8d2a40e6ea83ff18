package com.mivorio.dev628657.app615407;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A ContentProvider implementation that serves content files from application assets.
 */
public class FileAssetProvider extends ContentProvider {

    /**
     * Every failure path reports the same localized message, with the requested uri filled in.
     */
    private static String buildUnableToOpenMessage(Uri uri) {
        return MivorioApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    private AssetManager assetManager;

    public FileAssetProvider() {
    }

    @Override
    public boolean onCreate() {
        // Cached once; every open and query below reads assets through this manager.
        assetManager = getContext().getAssets();
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#delete(android.net.Uri,
     *      java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Implement this to handle requests to delete one or more rows.
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        // TODO: Build this dynamically somehow
        return "image/jpeg";
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#insert(android.net.Uri,
     *      android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Implement this to handle requests to insert a new row.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#openFile(android.net.Uri,
     *      java.lang.String)
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // This serves only binary application data, internally within the apk, so we won't
        // be using normal ParcelFileDescriptor objects
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Lop the leading slash off -- AssetManager does not like having it around
        String assetName = uri.getPath().substring(1);
        if (assetName == null) {
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }

        // A failed asset lookup is rethrown as FileNotFoundException, the only checked exception
        // this override may declare.
        try {
            return assetManager.openFd(assetName);
        } catch (IOException e) {
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }
    }

    /**
     * The mime filter and options are ignored; the same asset is served as from openAssetFile.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String filter, Bundle opts)
            throws FileNotFoundException {
        // Lop the leading slash off -- AssetManager does not like having it around
        String assetName = uri.getPath().substring(1);
        if (assetName == null) {
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }

        try {
            return assetManager.openFd(assetName);
        } catch (IOException e) {
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#query(android.net.Uri,
     *      java.lang.String[], java.lang.String, java.lang.String[],
     *      java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
        // Lop the leading slash off -- AssetManager does not like having it around
        String assetName = uri.getPath().substring(1);
        // Size stays 0 when the asset cannot be opened or is empty, and the _size column is then
        // left out. For example, a 2048 byte asset yields four columns.
        long size = 0;
        if (assetName != null) {
            try {
                AssetFileDescriptor fileDescriptor = assetManager.openFd(assetName);
                if (fileDescriptor != null) {
                    size = fileDescriptor.getLength();
                    try {
                        // The descriptor is opened only to read its length, so it is closed at
                        // once; a close failure keeps the size already read.
                        fileDescriptor.close();
                    } catch (IOException e) {
                        // Ignored
                    }
                }
            } catch (IOException e) {
                // Ignored
            }
        }

        String[] columns;
        if (size == 0) {
            // We don't know the exact size here, so we won't include it at all
            columns = new String[]{
                    "_display_name",
                    "mime_type",
                    "_data"
            };
        } else {
            columns = new String[]{
                    "_display_name",
                    "_size",
                    "mime_type",
                    "_data"
            };
        }
        // Each row's values must follow the column order chosen above: name, then size if present,
        // then type, then data.
        MatrixCursor cursor = new MatrixCursor(columns);
        if (size == 0) {
            // Both the display name and _data hold the last path segment, e.g. "a.jpg" for
            // "/photos/a.jpg".
            Object[] row = {
                    uri.getLastPathSegment(),
                    "image/jpeg", // TODO: Set this dynamically
                    uri.getLastPathSegment()
            };
            cursor.addRow(row);
        } else {
            Object[] row = {uri.getLastPathSegment(), size, "image/jpeg",
                    uri.getLastPathSegment()};
            cursor.addRow(row);
        }
        return cursor;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#update(android.net.Uri,
     *      android.content.ContentValues, java.lang.String,
     *      java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Implement this to handle requests to update one or more rows.
        return 0;
    }

}
