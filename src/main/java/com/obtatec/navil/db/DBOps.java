/*
 * Minimal content-provider-style access: update and delete filter by selection and arguments,
 * insert returns the new row URI.
 */
package com.obtatec.navil.db;

import android.content.ContentValues;
import android.net.Uri;

/**
 * Interface for DB access.
 */
public interface DBOps {
	int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);
	int delete(Uri uri, String selection, String[] selectionArgs);
	Uri insert(Uri uri, ContentValues values);
}
