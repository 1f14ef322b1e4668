package com.cyralor.AppClasses;

/**
 * One row of the allPlayLists table: a playlist's id and name.
 */
public class AllPlaylistsItem {
    private int id;
    /**
     * Starts as an empty string rather than null, and stays so until setPlaylistName is called.
     */
    private String playlist_name = "";

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public String getPlaylistName() {
        return playlist_name;
    }

    public void setPlaylistName(String playlist_name) {
        this.playlist_name = playlist_name;
    }
}
