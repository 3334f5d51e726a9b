/*
 * Names for the Firebase user node and for the two SQLite tables, with their columns and the SQL
 * that creates and drops them; TopbrewerDatabaseHelper runs these statements.
 */
package com.ixnotix.topbrewer.database;

public interface DatabaseConstants {

    public interface Users {
        String PATH = "users";
    }

    public interface MenuDetail {

        String TABLE_NAME = "menu_detail";

        String ID = "_id";
        String UNIQUE_IDENTIFIER = "uniqueIdentifier";
        String MENU_ID = "menuId";
        String DETAIL_RESPONSE = "detailResponse";

        /**
         * No column has a UNIQUE constraint, so duplicates are avoided only by DatabaseConnection
         * looking for an existing row before it inserts.
         */
        String CREATE_TABLE_STATEMENT = "CREATE TABLE " + TABLE_NAME + " ( "
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + UNIQUE_IDENTIFIER + " TEXT, " + MENU_ID + " INTEGER, "
                + DETAIL_RESPONSE + " TEXT " + " );";

        String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME
                + ";";
    }

    public interface Favorite {

        String TABLE_NAME = "favorite";

        String ID = "_id";
        String UNIQUE_IDENTIFIER = "uniqueIdentifier";
        String CUSTOM_NAME = "customName";
        String DETAIL_RESPONSE = "detailResponse";

        /**
         * There is no uniqueness constraint beyond _id, so each insertFavorite call adds a new
         * row.
         */
        String CREATE_TABLE_STATEMENT = "CREATE TABLE " + TABLE_NAME + " ( "
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + UNIQUE_IDENTIFIER + " TEXT, " + CUSTOM_NAME + " TEXT, "
                + DETAIL_RESPONSE + " TEXT " + " );";

        String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME
                + ";";
    }
}
