/*
 * Acts as the local SQLite cache and writes the Firebase user record. Menu details live in one
 * table in two forms: XML text keyed by the unique identifier, and Base64 Java serialization keyed
 * by that identifier plus the suffix _BASE64, so both forms can sit side by side for the same menu
 * id. Favorites are stored as XML; when read back they are filtered against the current menu and
 * given its prices. init() must run after _context is set and before any database method, because
 * every query goes through _helper. The XML Persister and the FirebaseManager are both created on
 * first use.
 */
package com.ixnotix.topbrewer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.google.firebase.auth.FirebaseUser;
import com.ixnotix.topbrewer.entities.MenuItem;
import com.ixnotix.topbrewer.responses.MenuDetailsDeviceResponse;
import com.ixnotix.topbrewer.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import biz.source_code.base64Coder.Base64Coder;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class DatabaseConnection {

    private static final String TAG = "DatabaseConnection";

    /**
     * Must be set before init() or getFirebaseManager() runs, because both pass it on.
     */
    protected Context _context;

    /**
     * Stays null until init() runs, and every database method dereferences it.
     */
    private TopbrewerDatabaseHelper _helper;
    private Serializer _serializer;
    private FirebaseManager _firebaseManager;

    /**
     * Builds the helper from _context, so _context has to be assigned first. The database itself
     * is opened only on the first getReadableDatabase or getWritableDatabase call.
     */
    protected void init() {
        _helper = new TopbrewerDatabaseHelper(_context);
    }

    /**
     * Created on first use, so Firebase is set up only once sign-in is needed.
     */
    public FirebaseManager getFirebaseManager() {
        if (_firebaseManager == null) {
            _firebaseManager = new FirebaseManager(_context);
        }
        return _firebaseManager;
    }

    /**
     * Writes the user's record under users/<encoded e-mail> in the Firebase database. A null user
     * (nobody signed in) writes nothing.
     */
    public void updateUserData(FirebaseUser user) {
        if (user == null) {
            return;
        }
        Map<String, Object> userData = new HashMap<>();
        userData.put("uid", user.getUid());
        userData.put("email", user.getEmail());
        userData.put("name", user.getDisplayName());
        getFirebaseManager().getFirebaseRef().child(DatabaseConstants.Users.PATH)
                .child(FirebaseManager.encodePath(user.getEmail())).setValue(userData);
    }
    
    /**
     * Returns the stored XML text for this identifier and menu id. It returns null when the
     * identifier is null or no row matches. Base64 rows never match here, because their identifier
     * carries the _BASE64 suffix. If there are duplicate rows, only the first is read.
     */
    public String getMenuDetail(String uniqueIdentifier, int menuId) {

        if (uniqueIdentifier == null) {
            return null;
        }

        SQLiteDatabase db = _helper.getReadableDatabase();

        String response = null;

        Cursor detailCursor = db.query(
                DatabaseConstants.MenuDetail.TABLE_NAME,
                new String[] { DatabaseConstants.MenuDetail.DETAIL_RESPONSE },
                DatabaseConstants.MenuDetail.UNIQUE_IDENTIFIER + " = ? AND "
                        + DatabaseConstants.MenuDetail.MENU_ID + " = ?",
                new String[] { uniqueIdentifier, String.valueOf(menuId) },
                null, null, null);

        if (detailCursor != null && detailCursor.getCount() > 0) {
            detailCursor.moveToFirst();
            response = detailCursor.getString(detailCursor.getColumnIndex(DatabaseConstants.MenuDetail.DETAIL_RESPONSE));
        }
        if (detailCursor != null) {
            detailCursor.close();
        }

        return response;
    }

    /**
     * Reads the Base64 form. A row that fails to decode or cast is deleted and null is returned,
     * so a later insertMenuDetailsBase64 can store a fresh copy.
     */
    public MenuDetailsDeviceResponse getMenuDetailBase64(String uniqueIdentifier, int menuId) {

        if (uniqueIdentifier == null) {
            return null;
        }

        SQLiteDatabase db = _helper.getReadableDatabase();

        String response = null;
        // The suffix keeps Base64 rows apart from XML rows: identifier abc with menu 4 looks up
        // abc_BASE64 and 4.
        Cursor detailCursor = db.query(
                DatabaseConstants.MenuDetail.TABLE_NAME,
                new String[] { DatabaseConstants.MenuDetail.DETAIL_RESPONSE },
                DatabaseConstants.MenuDetail.UNIQUE_IDENTIFIER + " = ? AND "
                        + DatabaseConstants.MenuDetail.MENU_ID + " = ?",
                new String[] { uniqueIdentifier + "_BASE64", String.valueOf(menuId) },
                null, null, null);

        if (detailCursor != null && detailCursor.getCount() > 0) {
            detailCursor.moveToFirst();
            response = detailCursor.getString(detailCursor.getColumnIndex(DatabaseConstants.MenuDetail.DETAIL_RESPONSE));
        }
        if (detailCursor != null) {
            detailCursor.close();
        }
        
        MenuDetailsDeviceResponse detailsResponse = null;
        if (response != null) {
            try {
                // This throws when the text is not valid Base64, the bytes are not a serialized
                // object, or the object is another class; every one of these cases lands in the
                // catch.
                detailsResponse = (MenuDetailsDeviceResponse)fromBase64(response);
            }
            catch (Exception e) {
                Logger.debug(TAG, e.getMessage(), e);
                // Only the _BASE64 row is removed; any XML row with the same identifier and menu
                // id stays.
                deleteMenuDetails(uniqueIdentifier, menuId);
            }
        }
        return detailsResponse;
    }
    
    /**
     * Deletes Base64 rows only, matching on the identifier plus _BASE64 and the menu id. It
     * returns true when at least one row was removed, and false for a null identifier or no match.
     */
    public boolean deleteMenuDetails(String uniqueIdentifier, int menuId) {
        
        if (uniqueIdentifier == null) {
            return false;
        }
        
        SQLiteDatabase db = _helper.getWritableDatabase();
        
        int affectedRows = db.delete(
                DatabaseConstants.MenuDetail.TABLE_NAME, 
                DatabaseConstants.MenuDetail.UNIQUE_IDENTIFIER + " = ? AND "
                        + DatabaseConstants.MenuDetail.MENU_ID + " = ?",
                new String[] { uniqueIdentifier + "_BASE64", String.valueOf(menuId) }
        );
        
        if (affectedRows > 0) {
            return true;
        }
        return false;
    }

    public boolean insertMenuDetailsBase64(String uniqueIdentifier, int menuId, MenuDetailsDeviceResponse deviceResponse) {
        
        if (uniqueIdentifier == null) {
            return false;
        }
        
        // A row that already exists and decodes blocks the insert. A row that fails to decode has
        // just been deleted by this lookup, so the insert goes ahead and replaces it.
        if (getMenuDetailBase64(uniqueIdentifier, menuId) != null) {
            return false;
        }
        
        SQLiteDatabase db = _helper.getWritableDatabase();
        
        String response = null;

        try {
            // An IOException from serialization skips the insert, and the method then returns
            // false.
            response = toBase64(deviceResponse);
            
            ContentValues values = new ContentValues();
            values.put(DatabaseConstants.MenuDetail.UNIQUE_IDENTIFIER, uniqueIdentifier + "_BASE64");
            values.put(DatabaseConstants.MenuDetail.MENU_ID, menuId);
            values.put(DatabaseConstants.MenuDetail.DETAIL_RESPONSE, response);
            
            long newRowId = db.insert(DatabaseConstants.MenuDetail.TABLE_NAME, null, values);

            // SQLiteDatabase.insert returns -1 on failure, so any real row id counts as success.
            return newRowId > -1;
        } 
        catch (IOException e) {
            Logger.debug(TAG, e.getMessage(), e);
            
        }
        return false;
    }
    
    /**
     * Runs SELECT 1 with the table name and where clause pasted straight into the SQL, so these
     * must be fixed names, with values passed as ? placeholders bound from args. It returns true
     * when at least one row matches, and false if counting throws.
     */
    private boolean checkIfRecordExists(SQLiteDatabase db, String table, String where, String... args) {
        
        boolean doesExist = false;
        
        Cursor cursor = db.rawQuery("SELECT 1 FROM " + table + " WHERE " + where, args);
        try {
            if (cursor.getCount() > 0) {
                doesExist = true;
            }
        }
        catch (Exception e) {
            Logger.debug(TAG, e.getMessage(), e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return doesExist;
    }
    
    /**
     * Stores the XML form under the bare identifier. It returns false for a null identifier, when
     * a row already exists, or when serialization gives null or empty text.
     */
    public boolean insertMenuDetailsXml(String uniqueIdentifier, int menuId, MenuDetailsDeviceResponse deviceResponse) {

        if (uniqueIdentifier == null) {
            return false;
        }

        if (getMenuDetail(uniqueIdentifier, menuId) != null) {
            return false;
        }
        
        String response = readDetailsResponse(deviceResponse);

        if (response == null || response.length() == 0) {
            return false;
        }

        SQLiteDatabase db = _helper.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        values.put(DatabaseConstants.MenuDetail.UNIQUE_IDENTIFIER, uniqueIdentifier);
        values.put(DatabaseConstants.MenuDetail.MENU_ID, menuId);
        values.put(DatabaseConstants.MenuDetail.DETAIL_RESPONSE, response);
        
        long newRowId = db.insert(DatabaseConstants.MenuDetail.TABLE_NAME, null, values);

        return newRowId > -1;
    }

    /**
     * Returns the favorites for this identifier whose drink is still in availableMenu, or an empty
     * list for a null identifier. Every element of availableMenu must be a MenuItem: the unchecked
     * cast lets a wrong element fail in the loop below with ClassCastException, outside any catch.
     */
    public List<Object> getFavorites(List<Object> availableMenu, String uniqueIdentifier) {

        if (uniqueIdentifier == null) {
            return new ArrayList<Object>();
        }

        SQLiteDatabase db = _helper.getReadableDatabase();

        Cursor favoritesCursor = db.query(
                DatabaseConstants.Favorite.TABLE_NAME,
                new String[] {
                        DatabaseConstants.Favorite.ID,
                        DatabaseConstants.Favorite.CUSTOM_NAME,
                        DatabaseConstants.Favorite.DETAIL_RESPONSE },
                DatabaseConstants.Favorite.UNIQUE_IDENTIFIER + " = ?",
                new String[] { uniqueIdentifier },
                null, null, null);

        List<Object> favoritesList = new ArrayList<Object>();
        
        // Create sparse array with current menu.
        // Saved favorites are to be compared against this and only the ones that
        // can be found here will be presented.

        SparseArray<MenuItem> allDrinksOnSparseArray = new SparseArray<MenuItem>(20);
        // Indexes the menu by item id, and the 20 is only the initial capacity. When ids repeat,
        // the later item wins. Example: a menu with ids 3 and 7 keeps a favorite for item 7 and
        // drops one for item 5.
        for (MenuItem menuItem : (List<MenuItem>)(List)availableMenu) {
            allDrinksOnSparseArray.put(menuItem.getId(), menuItem);
        }

        if (favoritesCursor != null && favoritesCursor.getCount() > 0) {

            favoritesCursor.moveToFirst();

            do {
                try {
                    int columnIndex = favoritesCursor.getColumnIndex(DatabaseConstants.Favorite.DETAIL_RESPONSE);
                    String encodedFavorite = favoritesCursor.getString(columnIndex);

                    // A row whose XML fails to parse throws here and is logged and skipped by the
                    // catch, so one bad row does not stop the loop.
                    MenuDetailsDeviceResponse menuDetailsResponse = getSerializer().read(MenuDetailsDeviceResponse.class, encodedFavorite);
                    
                    // The favorite takes its price from the current menu.
                    int menuItemID = menuDetailsResponse.getMenuItem().getId();
                    
                    // indexOfKey returns a negative value for a missing key, so only favorites
                    // whose drink is on the current menu pass.
                    if (allDrinksOnSparseArray.indexOfKey(menuItemID) >= 0) {
                        menuDetailsResponse.setDatabaseId(favoritesCursor
                                .getInt(favoritesCursor.getColumnIndex(DatabaseConstants.Favorite.ID)));
                        menuDetailsResponse.setFavorite(true);
                        menuDetailsResponse.setCustomName(favoritesCursor
                                .getString(favoritesCursor.getColumnIndex(DatabaseConstants.Favorite.CUSTOM_NAME)));
                        
                        // The new price exists only on the returned object; the stored XML keeps
                        // the old price until updateFavorite writes it back.
                        menuDetailsResponse.getMenuItem().setPrice(allDrinksOnSparseArray.get(menuItemID).getPrice());

                        favoritesList.add(menuDetailsResponse);
                    }
                    else {
                        Logger.debug(TAG, "A saved favorite drink is no available in new device menu. Favorite ID=" + menuItemID);
                    }
                }
                catch (Exception e) {
                    Logger.debug(TAG, e.getMessage(), e);
                }
            } while (favoritesCursor.moveToNext());
        }
        if (favoritesCursor != null) {
            favoritesCursor.close();
        }

        return favoritesList;
    }

    /**
     * Adds a new row on every call with no duplicate check, then writes the new row id back into
     * detailsResponse. It returns false, writing nothing, when XML serialization fails.
     */
    public boolean insertFavorite(String uniqueIdentifier, MenuDetailsDeviceResponse detailsResponse) {

        // Store menu details response to database...
        // ... read out XML text of object.
        String response = readDetailsResponse(detailsResponse);

        if (response == null || response.length() == 0) {
            return false;
        }

        SQLiteDatabase db = _helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DatabaseConstants.Favorite.UNIQUE_IDENTIFIER, uniqueIdentifier);
        values.put(DatabaseConstants.Favorite.CUSTOM_NAME, detailsResponse.getCustomName());
        values.put(DatabaseConstants.Favorite.DETAIL_RESPONSE, response);

        long newRowId = db.insert(DatabaseConstants.Favorite.TABLE_NAME, null, values);

        // If the insert fails, this stores -1 as the database id.
        detailsResponse.setDatabaseId((int) newRowId);

        return newRowId > -1;
    }

    /**
     * Rewrites the custom name and XML of the row whose _id equals the response's database id. It
     * returns false if serialization fails or no row has that id.
     */
    public boolean updateFavorite(MenuDetailsDeviceResponse detailsResponse) {

        // Store menu details response to database...
        // ... read out XML text of object.
        String response = readDetailsResponse(detailsResponse);

        if (response == null || response.length() == 0) {
            return false;
        }

        SQLiteDatabase db = _helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DatabaseConstants.Favorite.CUSTOM_NAME, detailsResponse.getCustomName());
        values.put(DatabaseConstants.Favorite.DETAIL_RESPONSE, response);

        int affectedRows = db.update(DatabaseConstants.Favorite.TABLE_NAME, values, DatabaseConstants.Favorite.ID + " = ?",
                new String[] { String.valueOf(detailsResponse.getDatabaseId()) });

        return affectedRows > 0;
    }

    /**
     * Rebuilds a favorite from its XML row and sets its id, favorite flag and custom name. It
     * returns null when no row has the id or parsing fails. The cursor is closed on every path.
     */
    public MenuDetailsDeviceResponse getFavorite(int id) {

        SQLiteDatabase db = _helper.getReadableDatabase();

        Cursor detailCursor = db.query(
                DatabaseConstants.Favorite.TABLE_NAME,
                new String[] {
                        DatabaseConstants.Favorite.CUSTOM_NAME,
                        DatabaseConstants.Favorite.DETAIL_RESPONSE
                }, 
                DatabaseConstants.Favorite.ID + " = ?",
                new String[] { String.valueOf(id) },
                null, null, null);
        
        MenuDetailsDeviceResponse response = null;

        if (detailCursor != null && detailCursor.getCount() > 0) {
            detailCursor.moveToFirst();
            try {
                response = getSerializer().read(MenuDetailsDeviceResponse.class,
                        detailCursor.getString(detailCursor.getColumnIndex(DatabaseConstants.Favorite.DETAIL_RESPONSE)));
                response.setDatabaseId(id);
                response.setFavorite(true);
                response.setCustomName(detailCursor.getString(detailCursor.getColumnIndex(DatabaseConstants.Favorite.CUSTOM_NAME)));
            }
            catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }
            finally {
                detailCursor.close();
            }
        }
        else if (detailCursor != null) {
            detailCursor.close();
        }

        return response;
    }

    public boolean deleteFavorite(MenuDetailsDeviceResponse detailsResponse) {

        SQLiteDatabase db = _helper.getWritableDatabase();

        int affectedRows = db.delete(
                DatabaseConstants.Favorite.TABLE_NAME,
                DatabaseConstants.Favorite.ID + " = ?",
                new String[] { String.valueOf(detailsResponse.getDatabaseId()) });

        // True only when exactly one row with the response's database id was removed.
        return affectedRows == 1;
    }

    // Serializes the details response to XML text; null on failure.
    private String readDetailsResponse(MenuDetailsDeviceResponse detailsResponse) {

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        String response = null;

        try {
            getSerializer().write(detailsResponse, output);
            // An empty stream counts as a failure, so callers never store an empty string.
            if (output.size() == 0) {
                throw new IOException("Could not output object to stream, class=" + (detailsResponse == null ? "null" : detailsResponse.getClass().getName()));
            }
            // new String(byte[]) decodes with the platform default charset.
            response = new String(output.toByteArray());
        }
        catch (Exception e) {
            // Any failure is logged and gives null, which every caller here treats as a signal not
            // to store anything.
            Logger.error(TAG, "readDetailsResponse failed with: " + detailsResponse, e);
        }

        return response;
    }

    /**
     * Creates one Persister on first use and reuses it for all XML reads and writes.
     */
    private Serializer getSerializer() {
        if (_serializer == null) {
            _serializer = new Persister();
        }
        return _serializer;
    }
    
    /**
     * The inverse of toBase64: decodes the text to bytes and reads back one Java-serialized
     * object, which the caller casts.
     */
    private static Object fromBase64(String encoded) throws IOException, ClassNotFoundException {
        byte[] encodedCharsAsBytes = Base64Coder.decode(encoded);
        ObjectInputStream inputStream = new ObjectInputStream(new ByteArrayInputStream(encodedCharsAsBytes ) );
        Object readObject = inputStream.readObject();
        inputStream.close();
        return readObject;
    }

    /**
     * Writes the object with Java serialization, then Base64-encodes the bytes so they fit in a
     * TEXT column.
     */
    private static String toBase64(Serializable object) throws IOException {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(object);
        // Closing the stream before toByteArray flushes the object stream's buffered data; reading
        // the buffer first could return truncated bytes.
        objectOutputStream.close();
        return new String(Base64Coder.encode(byteArrayOutputStream.toByteArray()));
    }

}
