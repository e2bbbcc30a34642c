/*
 * Keeps collected records as rows of one SQLite table with a type, a blob and its size, split into
 * two kinds on type 1. insert writes a list in one transaction, get reads the oldest rows of one
 * kind into an UploadData batch, and delete removes that kind's rows up to the batch's largest id.
 * prepareStorageForDataSize trims the oldest rows of both kinds so the summed size column plus
 * incoming data stays under a 2 MB cap. The size sums tell how much of each kind is stored.
 */
package com.amap.location.collection.uploadsave.save;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amap.location.collection.uploadsave.upload.UploadData;

import java.util.List;

/**
 * Stored records in one SQLite table. Type 1 rows are the locator (fps) data; all other types are
 * the others.
 */
public class DbManager {
    private static final String DB_NAME = "location_collection.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "collection";
    private static final String ID = "id";
    private static final String TYPE = "type";
    private static final String DATA = "data";
    private static final String SIZE = "size";
    private static final int LOCATOR_TYPE = 1;
    /**
     * Both clauses bind the same single argument, so LOCATOR_TYPE_ARG serves either kind.
     */
    private static final String WHERE_LOCATOR = TYPE + " = ?";
    private static final String WHERE_OTHERS = TYPE + " != ?";
    private static final String[] LOCATOR_TYPE_ARG = {String.valueOf(LOCATOR_TYPE)};
    /**
     * Stored sizes never add up to more than this.
     */
    private static final long MAX_STORAGE_SIZE = 2 * 1024 * 1024;

    private final SQLiteOpenHelper mHelper;

    public DbManager(Context context) {
        // The helper opens the database on the first getReadableDatabase or getWritableDatabase
        // call, and onCreate runs only when the database file does not exist yet.
        mHelper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT never reuses an id, even after deletes, so ascending id is
                // insertion order and "id <= max" only reaches rows at or before a given point.
                db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + TYPE + " INTEGER, " + DATA + " BLOB, " + SIZE + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void insert(List<CollectDataItem> list) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // The whole list goes into one transaction, so if an insert throws, none of the rows stay,
        // and the batch costs one commit instead of one per row.
        db.beginTransaction();
        try {
            for (CollectDataItem item : list) {
                ContentValues values = new ContentValues();
                values.put(TYPE, item.getType());
                values.put(DATA, item.getData());
                values.put(SIZE, item.getDataSize());
                db.insert(TABLE, null, values);
            }
            // Without this mark endTransaction rolls everything back, which is what happens when
            // the loop throws.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads the oldest rows of one kind while their sizes fit in maxSize, at least one row; null
     * when there are none.
     */
    public UploadData get(boolean isLocator, int maxCount, long maxSize) {
        // maxCount is enforced by the SQL limit and maxSize by the loop below; ascending id yields
        // the oldest rows first.
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, new String[]{ID, TYPE, DATA, SIZE},
                isLocator ? WHERE_LOCATOR : WHERE_OTHERS, LOCATOR_TYPE_ARG, null, null, ID + " ASC",
                String.valueOf(maxCount));
        UploadData uploadData = new UploadData();
        try {
            while (cursor.moveToNext()) {
                int size = cursor.getInt(3);
                // The first row is taken even when it alone exceeds maxSize, so an oversized row
                // still gets read; e.g. with maxSize 1000 and sizes 600, 300, 200, the batch takes
                // 900 and stops before the third row (1100).
                if (!uploadData.mDataList.isEmpty() && uploadData.mTotalSize + size > maxSize) {
                    break;
                }
                uploadData.mDataList.add(new CollectDataItem(cursor.getInt(1), cursor.getBlob(2)));
                // Rows arrive in ascending id, so the last row added holds the batch's largest id,
                // which delete uses as its cut-off.
                uploadData.mMaxId = cursor.getLong(0);
                uploadData.mTotalSize += size;
            }
        } finally {
            cursor.close();
        }
        return uploadData.mDataList.isEmpty() ? null : uploadData;
    }

    /**
     * Removes the rows of the batch's kind up to its largest id.
     */
    public void delete(UploadData data) {
        if (data.mMaxId == UploadData.INVALID_ID || data.mDataList.isEmpty()) {
            return;
        }
        // The kind comes from the first item; a batch from get holds rows of only one kind.
        boolean isLocator = data.mDataList.get(0).getType() == LOCATOR_TYPE;
        // Rows of the other kind with smaller ids stay, so removing one kind's batch never drops
        // rows of the other kind.
        mHelper.getWritableDatabase().delete(TABLE, ID + " <= ? AND " + (isLocator ? WHERE_LOCATOR : WHERE_OTHERS),
                new String[]{String.valueOf(data.mMaxId), String.valueOf(LOCATOR_TYPE)});
    }

    public int getTotalLocatorDataSize() {
        return (int) sumSize(WHERE_LOCATOR, LOCATOR_TYPE_ARG);
    }

    public int getTotalOthersDataSize() {
        return (int) sumSize(WHERE_OTHERS, LOCATOR_TYPE_ARG);
    }

    private long sumSize(String where, String[] args) {
        // With null where and args the sum covers every row of both kinds, as
        // prepareStorageForDataSize needs.
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, new String[]{"SUM(" + SIZE + ")"}, where, args,
                null, null, null);
        try {
            // The aggregate always yields one row; over no matching rows SUM is NULL, which
            // getLong reads as 0, so an empty kind sums to 0.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Drops the oldest rows until dataSize fits under the cap; false only when dataSize alone is over
     * it.
     */
    public boolean prepareStorageForDataSize(long dataSize) {
        // Data larger than the whole cap of 2,097,152 bytes can never fit, so nothing is deleted
        // for it.
        if (dataSize > MAX_STORAGE_SIZE) {
            return false;
        }
        // Bytes over the cap if dataSize were added now; e.g. 2,000,000 stored plus 200,000 new
        // gives 102,848 to free.
        long toFree = sumSize(null, null) + dataSize - MAX_STORAGE_SIZE;
        if (toFree <= 0) {
            return true;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // All kinds are scanned together, oldest first, so the oldest rows go whatever their type.
        Cursor cursor = db.query(TABLE, new String[]{ID, SIZE}, null, null, null, null, ID + " ASC");
        long lastId = UploadData.INVALID_ID;
        try {
            // Continuing the example, rows of 60,000 and 50,000 bytes bring toFree to -7,152, so
            // the loop stops and the second row's id becomes the cut-off.
            while (toFree > 0 && cursor.moveToNext()) {
                lastId = cursor.getLong(0);
                toFree -= cursor.getLong(1);
            }
        } finally {
            cursor.close();
        }
        // One statement deletes every row up to and including the cut-off id.
        db.delete(TABLE, ID + " <= ?", new String[]{String.valueOf(lastId)});
        return true;
    }

    /**
     * A later read or write reopens the database through the helper.
     */
    public void close() {
        mHelper.close();
    }
}
