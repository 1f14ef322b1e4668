/*
 * Defines the on-device SQLite schema that DBManager uses. The schema has a Downloads table, and a
 * PlayLists table with the same item columns plus the integer id of an owning row in allPlayLists.
 * SQLiteOpenHelper calls onCreate when the database file is first created and onUpgrade when
 * DB_VERSION exceeds the stored version. The public column constants are the names DBManager
 * builds its queries from.
 */
package com.cyralor.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    static final String DB_NAME = "CYRALOR_ALGAMAA.DB";

    // all playlists
    public static final String allPlaylists_TABLE_NAME = "allPlayLists";
    public static final String allPlaylists_ID = "_id";
    public static final String allPLAYLISTS_NAME = "playlist_name";

    //playlist
    public static final String Playlist_TABLE_NAME = "PlayLists";
    public static final String Playlist_ID = "_id";
    public static final String PLAYLIST_CATEGORY_NAME = "category_name";
    public static final String PLAYLIST_SUBCATEGORY_ID = "sub_category_id";
    public static final String PLAYLIST_URL = "url";
    public static final String PLAYLIST_FILE_NAME = "file_name";
    public static final String PLAYLIST_NAME = "name";
    public static final String PLAYLIST_SPEAKER_NAME = "speaker_name";
    public static final String PLAYLIST_ALLPLAYLISTS_ID = "playlist_allplaylists_id";


    // offline
    public static final String Downloads_TABLE_NAME = "Downloads";
    public static final String Downloads_ID = "_id";
    public static final String DOWNLOADS_CATEGORY_NAME = "category_name";
    public static final String DOWNLOADS_SUBCATEGORY_ID = "sub_category_id";
    public static final String DOWNLOADS_URL = "url";
    public static final String DOWNLOADS_FILE_NAME = "file_name";
    public static final String DOWNLOADS_NAME = "name";
    public static final String DOWNLOADS_SPEAKER_NAME = "speaker_name";


    /**
     * This column order is the positional order DBManager reads with SELECT *, so moving or
     * inserting a column shifts every getString index. AUTOINCREMENT keeps deleted ids from being
     * reused, so new ids are always larger than any issued before.
     */
    private static final String CREATE_DOWNLOADS_TABLE = "create table "
            + Downloads_TABLE_NAME
            + "("
            + Downloads_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DOWNLOADS_CATEGORY_NAME + " TEXT NOT NULL, "
            + DOWNLOADS_SUBCATEGORY_ID + " TEXT NOT NULL, "
            + DOWNLOADS_URL + " TEXT NOT NULL, "
            + DOWNLOADS_FILE_NAME + " TEXT NOT NULL, "
            + DOWNLOADS_NAME + " TEXT NOT NULL, "
            + DOWNLOADS_SPEAKER_NAME + " TEXT NOT NULL"
            + ");";

    private static final String CREATE_allPLAYLISTS_TABLE = "create table "
            + allPlaylists_TABLE_NAME
            + "("
            + allPlaylists_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + allPLAYLISTS_NAME + " TEXT NOT NULL "
            + ");";


    /**
     * The owner column is a plain INTEGER with no foreign key, so deleting a playlist row does not
     * remove its items.
     */
    private static final String CREATE_PLAYLIST_TABLE = "create table "
            + Playlist_TABLE_NAME
            + "("
            + Playlist_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + PLAYLIST_CATEGORY_NAME + " TEXT NOT NULL, "
            + PLAYLIST_SUBCATEGORY_ID + " TEXT NOT NULL, "
            + PLAYLIST_URL + " TEXT NOT NULL, "
            + PLAYLIST_FILE_NAME + " TEXT NOT NULL, "
            + PLAYLIST_NAME + " TEXT NOT NULL, "
            + PLAYLIST_SPEAKER_NAME + " TEXT NOT NULL" + " , "
            + PLAYLIST_ALLPLAYLISTS_ID + " INTEGER NOT NULL "
            + ");";


    /**
     * Raising this value makes existing installs run onUpgrade on their next open.
     */
    static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_DOWNLOADS_TABLE);
        db.execSQL(CREATE_allPLAYLISTS_TABLE);
        db.execSQL(CREATE_PLAYLIST_TABLE);

    }

    /**
     * Drops and recreates all three tables whatever oldVersion and newVersion are, so an upgrade
     * loses every saved download and playlist.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS " + Downloads_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + allPlaylists_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + Playlist_TABLE_NAME);
        onCreate(db);
    }

}
