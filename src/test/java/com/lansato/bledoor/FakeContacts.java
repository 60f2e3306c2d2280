/*
 * Address-book provider for tests: every query returns the same two contacts, and writes change
 * nothing.
 */
package com.lansato.bledoor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * The phone's address book for tests: name, sort key, contact id and number of each contact.
 */
public class FakeContacts extends ContentProvider {
    /**
     * Each row holds the name, sort key, contact id and number; the two numbers differ in format,
     * one with country code and spaces, one short.
     */
    public static final Object[][] CONTACTS = {
            {"Li Si", "LI SI", 1, "+86 138 0000 0002"},
            {"Wang Wu", "WANG WU", 2, "1380000"},
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Selection, arguments and sort order are ignored, and the caller's projection names the
        // columns, so it must list exactly four in this order, or addRow throws.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] contact : CONTACTS) {
            cursor.addRow(contact);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
