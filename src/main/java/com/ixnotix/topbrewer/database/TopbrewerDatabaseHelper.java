/*
 * Creates and migrates the local database by running one step per version, in order.
 */
package com.ixnotix.topbrewer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TopbrewerDatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 8;
    private static final String DATABASE_NAME = "topbrewer";

    public TopbrewerDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database runs the steps for versions 1 through 7, and step 6 creates both
        // tables.
        onUpgrade(db, 1, DATABASE_VERSION);
    }

    private static void upgradeFromVersion(SQLiteDatabase db, int version) {

        // Only version 6 has a step, and it drops and recreates both tables, losing their rows. An
        // upgrade from 5 runs steps 5, 6 and 7 and wipes the data; an upgrade from 7 runs only
        // step 7 and keeps it.
        switch (version) {
        case 6:

            db.execSQL(DatabaseConstants.MenuDetail.DROP_TABLE_STATEMENT);
            db.execSQL(DatabaseConstants.Favorite.DROP_TABLE_STATEMENT);

            db.execSQL(DatabaseConstants.MenuDetail.CREATE_TABLE_STATEMENT);
            db.execSQL(DatabaseConstants.Favorite.CREATE_TABLE_STATEMENT);

            break;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each recursive call runs the step for oldVersion and then moves up by one, stopping at
        // newVersion.
        if (oldVersion < newVersion) {
            upgradeFromVersion(db, oldVersion);
            onUpgrade(db, oldVersion + 1, newVersion);
        }
    }
}
