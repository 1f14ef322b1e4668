/*
 * Holds the columns of one queued download as plain values with getters and setters and no logic,
 * so a DownloadItem only carries what DBManager put in it.
 */
package com.cyralor.AppClasses;

/**
 * One row of the Downloads table: an item waiting to be downloaded, as DBManager reads it.
 */
public class DownloadItem {
    /**
     * Stays 0 until setID is called.
     */
    private int id;
    /**
     * Every text column starts as an empty string, so a getter returns "" rather than null for a
     * column that was never set; a setter can still store null.
     */
    private String category_name = "";
    private String sub_category_id = "";
    private String url = "";
    private String file_name = "";
    private String name = "";
    private String speaker_name = "";

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public String getCategoryName() {
        return category_name;
    }

    public void setCategoryName(String category_name) {
        this.category_name = category_name;
    }

    public String getSubCategoryId() {
        return sub_category_id;
    }

    public void setSubCategoryId(String sub_category_id) {
        this.sub_category_id = sub_category_id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return file_name;
    }

    public void setFileName(String file_name) {
        this.file_name = file_name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSpeakerName() {
        return speaker_name;
    }

    public void setSpeakerName(String speaker_name) {
        this.speaker_name = speaker_name;
    }
}
