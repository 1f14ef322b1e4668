/*
 * Wraps the app's SQLite database, which has three tables: saved downloads, named playlists, and
 * playlist items linked to their playlist by its row id. The constructor opens a writable
 * connection through DatabaseHelper. Every data method runs one insert, delete or query on that
 * shared connection and then closes the helper, so one DBManager serves one operation and the next
 * call needs a new instance or open_db first. Query methods map each row to a DownloadItem,
 * AllPlaylistsItem or PlaylistItem by fixed column position, so they depend on the column order
 * DatabaseHelper creates.
 */
package com.cyralor.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.cyralor.AppClasses.AllPlaylistsItem;
import com.cyralor.AppClasses.DownloadItem;
import com.cyralor.AppClasses.PlaylistItem;

import java.util.ArrayList;

//خاص بالداتابيز
public class DBManager {

    /**
     * Replaced on every open_db call; close acts on whichever helper was created last.
     */
    private DatabaseHelper dbHelper;

    private Context context;

    /**
     * Connection from the latest open_db, shared by all methods and closed along with the helper.
     */
    private SQLiteDatabase database;



    public DBManager(Context c) {
        context = c;
        open_db();
    }

    /**
     * Builds a new helper and opens the database for writing, creating or upgrading it on first
     * use. It returns this so calls chain, as in manager.open_db().getAllPlaylists() after an
     * earlier close.
     */
    public DBManager open_db() throws SQLException {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }


    /**
     * Deletes at most one row, since _id is the primary key; an id that matches nothing deletes
     * nothing and raises no error.
     */
    public void downloads_delete(long _id) {
        database.delete(DatabaseHelper.Downloads_TABLE_NAME,
                DatabaseHelper.Downloads_ID + "=" + _id, null);
        close();

    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the row, for example when any argument is
     * null, since every column but the id is NOT NULL.
     */
    public long downloads_insert(String category_name,
                                 String subcategory_id, String url, String file_name, String name, String speaker_name) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(
                DatabaseHelper.DOWNLOADS_CATEGORY_NAME, category_name);
        contentValue.put(
                DatabaseHelper.DOWNLOADS_SUBCATEGORY_ID,
                subcategory_id);
        contentValue.put(
                DatabaseHelper.DOWNLOADS_URL,
                url);
        contentValue.put(
                DatabaseHelper.DOWNLOADS_FILE_NAME,
                file_name);
        contentValue.put(
                DatabaseHelper.DOWNLOADS_NAME,
                name);
        contentValue.put(
                DatabaseHelper.DOWNLOADS_SPEAKER_NAME,
                speaker_name);
        long res = database.insert(
                DatabaseHelper.Downloads_TABLE_NAME,
                null, contentValue);
        close();

        return res;
    }

    /**
     * Returns downloads with ids above _id. Rows come in the order SQLite returns them, since the
     * query has no ORDER BY.
     */
    public ArrayList<DownloadItem> getAllDownloads_after_ID(long _id) {

        ArrayList<DownloadItem> downloadList = new ArrayList<DownloadItem>();
        // The id is quoted, but _id has integer affinity, so SQLite turns '5' into 5 before
        // comparing; for _id 5 the result holds rows 6, 7 and so on.
        String selectQuery = "SELECT  * FROM " + DatabaseHelper.Downloads_TABLE_NAME + " WHERE " + DatabaseHelper.Downloads_ID + " > '" + _id + "'";

        SQLiteDatabase db = this.database;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                DownloadItem downloadItem = new DownloadItem();
                // Reads by position, from 0 for _id to 6 for speaker_name, matching SELECT * in
                // table order; the id text is parsed to an int.
                downloadItem.setID(Integer.parseInt(cursor.getString(0)));
                downloadItem.setCategoryName(cursor.getString(1));
                downloadItem.setSubCategoryId(cursor.getString(2));
                downloadItem.setUrl(cursor.getString(3));
                downloadItem.setFileName(cursor.getString(4));
                downloadItem.setName(cursor.getString(5));
                downloadItem.setSpeakerName(cursor.getString(6));


                // Adding download to list
                downloadList.add(downloadItem);
            } while (cursor.moveToNext());
        }

        // return download list
        cursor.close();
        close();
        return downloadList;
    }


    /**
     * Same mapping over the whole table, but naming the columns fixes positions 0 to 6 to the
     * order listed here.
     */
    public ArrayList<DownloadItem> getAllDownloads() {

        // Select All Query
        ArrayList<DownloadItem> downloadList = new ArrayList<DownloadItem>();
        String[] columns = new String[]{DatabaseHelper.Downloads_ID,
                DatabaseHelper.DOWNLOADS_CATEGORY_NAME,
                DatabaseHelper.DOWNLOADS_SUBCATEGORY_ID,
                DatabaseHelper.DOWNLOADS_URL,
                DatabaseHelper.DOWNLOADS_FILE_NAME,
                DatabaseHelper.DOWNLOADS_NAME,
                DatabaseHelper.DOWNLOADS_SPEAKER_NAME
        };

        SQLiteDatabase db = this.database;

        Cursor cursor = db.query(DatabaseHelper.Downloads_TABLE_NAME, columns, null, null, null,
                null, null);


        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst()) {
            do {
                DownloadItem downloadItem = new DownloadItem();
                downloadItem.setID(Integer.parseInt(cursor.getString(0)));
                downloadItem.setCategoryName(cursor.getString(1));
                downloadItem.setSubCategoryId(cursor.getString(2));
                downloadItem.setUrl(cursor.getString(3));
                downloadItem.setFileName(cursor.getString(4));
                downloadItem.setName(cursor.getString(5));
                downloadItem.setSpeakerName(cursor.getString(6));


                // Adding download to list
                downloadList.add(downloadItem);
            } while (cursor.moveToNext());
        }

        // return download list
        cursor.close();
        close();
        return downloadList;
    }


    /**
     * Counts by loading every row and taking the cursor's size; an empty table gives 0.
     */
    public int downloads_count() {
        String countQuery = "SELECT  * FROM " + DatabaseHelper.Downloads_TABLE_NAME;
        SQLiteDatabase db = this.database;
        Cursor cursor = db.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        close();
        return cnt;
    }

    /**
     * Uses the same quoted comparison as getAllDownloads_after_ID, so for _id 3 it counts rows
     * with ids 4 and up.
     */
    public int downloads_count_where_id_more_than(long _id) {
        String countQuery = "SELECT  * FROM " + DatabaseHelper.Downloads_TABLE_NAME + " WHERE " + DatabaseHelper.Downloads_ID + " > '" + _id + "'";

        SQLiteDatabase db = this.database;

        Cursor cursor = db.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        close();

        return cnt;
    }


    /**
     * The returned row id, or -1 on failure, is the value to pass as _id to playlist_insert to
     * attach items to this playlist.
     */
    public long allplaylist_insert(String playlist_name) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(DatabaseHelper.allPLAYLISTS_NAME,
                playlist_name);

        long res = database.insert(DatabaseHelper.allPlaylists_TABLE_NAME, null,
                contentValue);
        close();

        return res;
    }

    /**
     * _id is the owning playlist's row id; nothing checks that such a playlist exists, and the
     * insert result is not returned.
     */
    public void playlist_insert(String category_name_item,
                                String sub_category_id_item, String url_item, String file_name_item, String name_item, String speaker_name_item, long _id) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(
                DatabaseHelper.PLAYLIST_CATEGORY_NAME, category_name_item);
        contentValue.put(DatabaseHelper.PLAYLIST_SUBCATEGORY_ID,
                sub_category_id_item);
        contentValue.put(
                DatabaseHelper.PLAYLIST_URL, url_item
        );
        contentValue.put(
                DatabaseHelper.PLAYLIST_FILE_NAME, file_name_item
        );
        contentValue.put(
                DatabaseHelper.PLAYLIST_NAME, name_item
        );
        contentValue.put(
                DatabaseHelper.PLAYLIST_SPEAKER_NAME, speaker_name_item
        );
        contentValue.put(
                DatabaseHelper.PLAYLIST_ALLPLAYLISTS_ID, _id
        );

        database.insert(
                DatabaseHelper.Playlist_TABLE_NAME, null,
                contentValue);
        close();
    }


    /**
     * Returns one entry per playlist, holding only its id and name; an empty table gives an empty
     * list.
     */
    public ArrayList<AllPlaylistsItem> getAllPlaylists() {

        // Select All Query
        ArrayList<AllPlaylistsItem> all_playListsList = new ArrayList<AllPlaylistsItem>();
        String[] columns = new String[]{DatabaseHelper.allPlaylists_ID, DatabaseHelper.allPLAYLISTS_NAME};

        SQLiteDatabase db = this.database;

        Cursor cursor = db.query(DatabaseHelper.allPlaylists_TABLE_NAME, columns, null, null, null,
                null, null);

        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst()) {
            do {
                AllPlaylistsItem allPlaylistsItem = new AllPlaylistsItem();
                allPlaylistsItem.setID(Integer.parseInt(cursor.getString(0)));
                allPlaylistsItem.setPlaylistName(cursor.getString(1));

                all_playListsList.add(allPlaylistsItem);
            } while (cursor.moveToNext());
        }

        // return playlist list
        cursor.close();
        close();
        return all_playListsList;
    }


    /**
     * Positions 0 to 6 match the item columns; the owning playlist id at position 7 is not read
     * into the item.
     */
    public ArrayList<PlaylistItem> getPlaylistItems_at_all_playlist_id(long _id) {

        ArrayList<PlaylistItem> PlaylistItemsList = new ArrayList<PlaylistItem>();

        String selectQuery = "SELECT  * FROM " + DatabaseHelper.Playlist_TABLE_NAME + " WHERE " + DatabaseHelper.PLAYLIST_ALLPLAYLISTS_ID + " = '" + _id + "'";

        SQLiteDatabase db = this.database;

        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst()) {
            do {
                PlaylistItem playlistItem = new PlaylistItem();
                playlistItem.setID(Integer.parseInt(cursor.getString(0)));
                playlistItem.setCategoryName(cursor.getString(1));
                playlistItem.setSubCategoryId(cursor.getString(2));
                playlistItem.setUrl(cursor.getString(3));
                playlistItem.setFileName(cursor.getString(4));
                playlistItem.setName(cursor.getString(5));
                playlistItem.setSpeakerName(cursor.getString(6));

                PlaylistItemsList.add(playlistItem);
            } while (cursor.moveToNext());
        }
        // return playlist item list
        cursor.close();
        close();
        return PlaylistItemsList;
    }


    /**
     * Returns one playlist's items whose ids exceed playlist_id, in cursor order. If the playlist
     * holds items 3, 5 and 8 and playlist_id is 5, only item 8 comes back.
     */
    public ArrayList<PlaylistItem> getPlaylistItems_at_id_more_than_playlist_id_at_all_playlist_id(long playlist_id, long all_playlist_id) {

        ArrayList<PlaylistItem> PlaylistItemsList = new ArrayList<PlaylistItem>();

        String selectQuery = "SELECT  * FROM " + DatabaseHelper.Playlist_TABLE_NAME + " WHERE " + DatabaseHelper.Playlist_ID + " > '" + playlist_id + "'" + " and " + DatabaseHelper.PLAYLIST_ALLPLAYLISTS_ID + " = '" + all_playlist_id + "'";

        SQLiteDatabase db = this.database;

        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst()) {
            do {
                PlaylistItem playlistItem = new PlaylistItem();
                playlistItem.setID(Integer.parseInt(cursor.getString(0)));
                playlistItem.setCategoryName(cursor.getString(1));
                playlistItem.setSubCategoryId(cursor.getString(2));
                playlistItem.setUrl(cursor.getString(3));
                playlistItem.setFileName(cursor.getString(4));
                playlistItem.setName(cursor.getString(5));
                playlistItem.setSpeakerName(cursor.getString(6));

                PlaylistItemsList.add(playlistItem);
            } while (cursor.moveToNext());
        }
        // return playlist item list
        cursor.close();
        close();
        return PlaylistItemsList;
    }

    public ArrayList<PlaylistItem> getPlaylistItems_at_id_less_than_playlist_id_at_all_playlist_id(long playlist_id, long all_playlist_id) {

        ArrayList<PlaylistItem> PlaylistItemsList = new ArrayList<PlaylistItem>();

        String selectQuery = "SELECT  * FROM " + DatabaseHelper.Playlist_TABLE_NAME + " WHERE " + DatabaseHelper.Playlist_ID + " < '" + playlist_id + "'" + " and " + DatabaseHelper.PLAYLIST_ALLPLAYLISTS_ID + " = '" + all_playlist_id + "'";

        SQLiteDatabase db = this.database;

        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows backwards and adding to list
        if (cursor != null && cursor.moveToLast()) {
            do {
                PlaylistItem playlistItem = new PlaylistItem();
                playlistItem.setID(Integer.parseInt(cursor.getString(0)));
                playlistItem.setCategoryName(cursor.getString(1));
                playlistItem.setSubCategoryId(cursor.getString(2));
                playlistItem.setUrl(cursor.getString(3));
                playlistItem.setFileName(cursor.getString(4));
                playlistItem.setName(cursor.getString(5));
                playlistItem.setSpeakerName(cursor.getString(6));


                PlaylistItemsList.add(playlistItem);
            } while (cursor.moveToPrevious());
        }
        // return playlist item list
        cursor.close();
        close();
        return PlaylistItemsList;
    }


    /**
     * Reads only the first matching row. If the playlist has no items, it still returns a
     * PlaylistItem rather than null, holding whatever its no-argument constructor sets.
     */
    public PlaylistItem getPlaylistItem_at_playlist_id_first_at_all_playlist_id(long all_playlist_id) {

        PlaylistItem playlistItem = new PlaylistItem();
        String[] columns = new String[]{DatabaseHelper.Playlist_ID,
                DatabaseHelper.PLAYLIST_CATEGORY_NAME,
                DatabaseHelper.PLAYLIST_SUBCATEGORY_ID,
                DatabaseHelper.PLAYLIST_URL,
                DatabaseHelper.PLAYLIST_FILE_NAME,
                DatabaseHelper.PLAYLIST_NAME,
                DatabaseHelper.PLAYLIST_SPEAKER_NAME,
                DatabaseHelper.PLAYLIST_ALLPLAYLISTS_ID};

        SQLiteDatabase db = this.database;

        Cursor cursor = db.query(DatabaseHelper.Playlist_TABLE_NAME, columns, DatabaseHelper.PLAYLIST_ALLPLAYLISTS_ID + " = '" + all_playlist_id + "'", null, null,
                null, null);

        // read the first row only
        if (cursor != null && cursor.moveToFirst()) {
            playlistItem.setID(Integer.parseInt(cursor.getString(0)));
            playlistItem.setCategoryName(cursor.getString(1));
            playlistItem.setSubCategoryId(cursor.getString(2));
            playlistItem.setUrl(cursor.getString(3));
            playlistItem.setFileName(cursor.getString(4));
            playlistItem.setName(cursor.getString(5));
            playlistItem.setSpeakerName(cursor.getString(6));


        }
        // return playlist item
        cursor.close();
        close();
        return playlistItem;
    }

    /**
     * Mirrors the first-item lookup but reads the row the cursor holds last; it likewise returns
     * an unfilled item when nothing matches.
     */
    public PlaylistItem getPlaylistItem_at_playlist_id_last_at_all_playlist_id(long all_playlist_id) {

        PlaylistItem playlistItem = new PlaylistItem();
        String[] columns = new String[]{DatabaseHelper.Playlist_ID,
                DatabaseHelper.PLAYLIST_CATEGORY_NAME,
                DatabaseHelper.PLAYLIST_SUBCATEGORY_ID,
                DatabaseHelper.PLAYLIST_URL,
                DatabaseHelper.PLAYLIST_FILE_NAME,
                DatabaseHelper.PLAYLIST_NAME,
                DatabaseHelper.PLAYLIST_SPEAKER_NAME,
                DatabaseHelper.PLAYLIST_ALLPLAYLISTS_ID};

        SQLiteDatabase db = this.database;

        Cursor cursor = db.query(DatabaseHelper.Playlist_TABLE_NAME, columns, DatabaseHelper.PLAYLIST_ALLPLAYLISTS_ID + " = '" + all_playlist_id + "'", null, null,
                null, null);

        // read the last row only
        if (cursor != null && cursor.moveToLast()) {
            playlistItem.setID(Integer.parseInt(cursor.getString(0)));
            playlistItem.setCategoryName(cursor.getString(1));
            playlistItem.setSubCategoryId(cursor.getString(2));
            playlistItem.setUrl(cursor.getString(3));
            playlistItem.setFileName(cursor.getString(4));
            playlistItem.setName(cursor.getString(5));
            playlistItem.setSpeakerName(cursor.getString(6));


        }
        // return playlist item
        cursor.close();
        close();
        return playlistItem;
    }

    /**
     * Removes only the playlist row; its items stay until
     * playlist_delete_where_all_playlist_id_equal runs. Both calls close the helper, so the second
     * one needs a reopened manager.
     */
    public void allPlaylists_delete(long _id) {
        database.delete(DatabaseHelper.allPlaylists_TABLE_NAME,
                DatabaseHelper.allPlaylists_ID + "=" + _id, null);
        close();

    }

    /**
     * Removes every item whose owner id equals _id; with no matches, nothing is deleted.
     */
    public void playlist_delete_where_all_playlist_id_equal(long _id) {
        database.delete(DatabaseHelper.Playlist_TABLE_NAME,
                DatabaseHelper.PLAYLIST_ALLPLAYLISTS_ID + "=" + _id, null);
        close();

    }

    /**
     * Deletes a single playlist item by its own row id, not by its owning playlist.
     */
    public void playlist_delete(long _id) {
        database.delete(DatabaseHelper.Playlist_TABLE_NAME,
                DatabaseHelper.Playlist_ID + "=" + _id, null);
        close();

    }


}
