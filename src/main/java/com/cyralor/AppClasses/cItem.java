package com.cyralor.AppClasses;

/**
 * An item of a sub-category as the web service sends it; every field is kept as the text it came
 * in.
 */
public class cItem {
    public String iid;
    public String iname;
    public String iurl;
    public String idownload;
    public String ishared;
    public String iscid;
    public String iplayed;

    /**
     * Stores the arguments in order, without parsing or checking them; a null argument stays null.
     */
    public cItem(String id, String name, String url, String download, String shared, String scid, String played) {
        iid = id;
        iname = name;
        iurl = url;
        idownload = download;
        ishared = shared;
        iscid = scid;
        iplayed = played;
    }
}
