/*
 * Shows the items of one subcategory in a swipe-menu list and lets the user play, download, share
 * or add each one to a playlist. The items arrive as JSON on a background thread. Playback and
 * downloads are handed to a bound Player_Download_Service. Once onServiceConnected gives the
 * service this screen's views, show_player_download and the download badge follow the service's
 * state. Worker threads pass their results to handlers created on the main thread, and those
 * handlers fill the adapters and open the dialogs. The swipe menu creator and the menu click
 * listener both branch on player_category_name, so the menu indices they use match.
 */
package com.cyralor.algamaa;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.ParseAnalytics;
import com.cyralor.AppClasses.AllPlaylistsItem;
import com.cyralor.AppClasses.DownloadItem;
import com.cyralor.AppClasses.Global_Variables;
import com.cyralor.AppClasses.cItem;
import com.cyralor.GUI.CustomButton;
import com.cyralor.GUI.CustomTextView;
import com.cyralor.notifcations.MyParseReceiver;
import com.cyralor.services.Player_Download_Service;
import com.cyralor.sqlite.DBManager;
import com.cyralor.swiplist.SwipeMenu;
import com.cyralor.swiplist.SwipeMenuCreator;
import com.cyralor.swiplist.SwipeMenuItem;
import com.cyralor.swiplist.SwipeMenuListView;
import com.cyralor.util.WebService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class scItems extends Activity  {
    /**
     * Created by LoadItems before the worker starts, and dismissed by either handler or by the
     * no-network branch; cancelling it finishes the activity.
     */
    private ProgressDialog pdLoading;
    private Runnable runView;
    /**
     * Adapter over arrItems; created empty in onCreate and rebuilt by hanSuccess once the worker
     * delivers items.
     */
    LazyAdapter laItems;
    private SwipeMenuListView lstvItems;
    public  TextView txtvspeaker_name, txtvspoken_item_name, txtvspeaker_name_download, txtvspoken_item_name_download, txtvsong_time, progresst_txt;
    public  ImageView imgvPlay, imgvForward, imgvBackward, imgvVolume, btnCancelDownload;
    public RelativeLayout rlmediaplayer, mediaplayerText;
    RelativeLayout rldownload;
    /**
     * Subcategory id taken from the "scid" intent extra and sent to the web service to pick which
     * items are fetched.
     */
    private String scid = "";
    /**
     * Subcategory title from the "scname" intent extra; shown shortened in the header and stored
     * as the speaker name in download and playlist rows and in the service.
     */
    private String scname = "";
    public  SeekBar songProgressBar;
    /**
     * Row whose swipe menu was used last; the playlist dialogs read it later, after the user picks
     * or creates a playlist, to know which item to insert.
     */
    public int scItemsPositionClick;
   /**
    * Fetched again before each read under the package_name string resource, so every read sees the
    * same preferences file.
    */
   SharedPreferences stored_variables;
    SharedPreferences.Editor editor;
    /**
     * Filled from the "volume_muted" preference by load_volume_muted and used only to pick the
     * volume icon.
     */
    public  boolean volume_muted = false;
    /**
     * Backing list shared by laItems and every handler that indexes by list position, so its order
     * has to match the rows on screen.
     */
    public ArrayList<cItem> arrItems = new ArrayList<cItem>();
    /**
     * Position of the item to play; item_click_function reads it, and it survives pause and resume
     * through save_prefs and load_prefs.
     */
    public int currentsongIndex = 0;
    // Media Player
    public Player_Download_Service mp3Service;
    public DBManager dbManager;
    /**
     * Set by item_click_function from whether the item's file already exists on external storage,
     * and passed to playSong.
     */
    public  boolean is_local = false;
    /**
     * Reloaded from the database on each download request and scanned to see if the item's URL is
     * already queued.
     */
    ArrayList<DownloadItem> downloadList = new ArrayList<DownloadItem>();
    /**
     * True between onServiceConnected and unbind_service; it stops unbindService from being called
     * twice for one binding.
     */
    boolean bounded = false;
    public Handler internet_connection_and_media_handler = new Handler();

    /**
     * Dialog for typing a new playlist name; built again on each call to start_add_new_playlist.
     */
    public Dialog new_playlist_dialog;
    /**
     * Dialog listing existing playlists; start_add_new_playlist closes it too once a new playlist
     * has been created from its footer.
     */
    public Dialog playlist_dialog;
    /**
     * Replaced by loadAllPlaylists on the worker thread; read by hanSuccess_load_all_playlists
     * after the worker signals it is done.
     */
    public ArrayList<AllPlaylistsItem> allPlaylistList = new ArrayList<AllPlaylistsItem>();
    public ListView lstvAllPlayListslist;
    LazyAdapterAllPlaylists laAllPlaylistsList;

    /**
     * Read from preferences in load_prefs; together with player_category_name it names the folder
     * where an item's file is stored.
     */
    public String player_sub_categories_id = "";
    /**
     * Read from preferences; comparing it with folder_videos decides between YouTube playback and
     * audio playback, and which swipe menu items exist.
     */
    public String player_category_name = "";
    // boolean to know if media player is onprepared or if its on pause and this used to specify the logo to show to the user as if its play or pause
    public boolean player_onprepared = false;

    public MyParseReceiver parsePushBroadcast;
    public ProgressBar progressBar;
    /**
     * Badge showing how many rows the downloads table holds, updated after binding and after each
     * new download row.
     */
    public CustomTextView imgvNumberDownload;
    /**Set up service. can bind and onbind, can receive*/
    public ServiceConnection mp3PlayerServiceConnection = new ServiceConnection() {
        // The binder is a LocalBinder, so the service lives in this process and its fields and
        // methods are used directly from the UI thread.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mp3Service = ((Player_Download_Service.LocalBinder) binder).getService();
            bounded = true;

            // Hands the service every player and download view plus this activity, so the service
            // can update them itself while it plays or downloads.
            mp3Service.prepare_ui(imgvPlay,imgvForward,imgvBackward, imgvVolume,
                    songProgressBar, txtvsong_time, txtvspeaker_name, txtvspoken_item_name,
                    rldownload,  progressBar,  progresst_txt,
                    txtvspeaker_name_download,txtvspoken_item_name_download, btnCancelDownload, imgvNumberDownload,
                    rlmediaplayer,mediaplayerText,

                    scItems.this, 3);
            // Runs here because show_player_download does nothing until mp3Service is set, which
            // happens only once the binding completes.
            show_player_download();
            // get_number_of_downloads needs mp3Service, so the badge can only be filled once
            // connected.
            String count = get_number_of_downloads();
            if (imgvNumberDownload != null) {
                imgvNumberDownload.setText(count);
            }
        }

        // Only the flag is cleared; mp3Service keeps its last reference.
        public void onServiceDisconnected(ComponentName arg0) {
            bounded = false;
        }
    };

    /**
     * Created on the main thread, so handleMessage runs there. It closes the loading dialog and
     * shows the connection toast whenever the loader reports a parse or network failure.
     */
    Handler hanFailuer = new Handler() {
        public void handleMessage(Message msg) {
            pdLoading.dismiss();
            Toast.makeText(scItems.this, getResources().getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
        }
    };

    Handler hanSuccess = new Handler() {
        public void handleMessage(Message msg) {
            // The items the worker loaded join the list the adapter shows here, on the main thread.
            arrItems.addAll((ArrayList<cItem>) msg.obj);
            // A fresh adapter is built over the same arrItems list that has just been filled, then
            // attached and notified.
            laItems = new LazyAdapter(scItems.this, arrItems);
            lstvItems.setAdapter(laItems);
            laItems.notifyDataSetChanged();
            pdLoading.dismiss();

            // Replaces the listener set in onCreate with one that does the same thing: video
            // categories open YouTube, and the others play through the service.
            lstvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    currentsongIndex = position;
                    if (!player_category_name.equals(getResources().getString(R.string.folder_videos))) {
                        item_click_function();
                    } else {
                        play_youtube_url(arrItems.get(position).iurl);
                    }
                }
            });
        }
    };

    /**
     * add to new playlist
     */
    public void add_to_new_playlist() {
        /**load all playlist*/
        LoadAllPlayListsItems();
    }

    /**
     * Runs on the main thread after LoadAllPlayListsItems has refreshed allPlaylistList. With no
     * playlists it goes straight to the new-playlist dialog; otherwise it lists them.
     */
    Handler hanSuccess_load_all_playlists = new Handler() {
        public void handleMessage(Message msg) {
            /**if playlist list empty so open new playlist dialog*/
            if (allPlaylistList.size() == 0) {
                // With zero playlists there is nothing to choose from, so the user must name one
                // first; the item is then added to it in start_add_new_playlist.
                start_add_new_playlist();
            }

            /**open dialog to select one of playlist list*/
            if (allPlaylistList.size() > 0) {
                // The transparent window background lets the dialog layout draw its own shape.
                playlist_dialog = new Dialog(scItems.this);
                playlist_dialog.setContentView(R.layout.add_to_playlist_dialog);
                playlist_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                playlist_dialog.setCancelable(true);
                playlist_dialog.setCanceledOnTouchOutside(true);
                lstvAllPlayListslist = (ListView) playlist_dialog.findViewById(R.id.allplaylists);
                laAllPlaylistsList = new LazyAdapterAllPlaylists(scItems.this, allPlaylistList);
                // The footer button opens the new-playlist dialog on top of this one, so an item
                // can go into a playlist that does not exist yet.
                CustomButton footer = new CustomButton(scItems.this);
                footer.setBackgroundResource(R.drawable.bigaddbtn);
                footer.setText(getResources().getString(R.string.add_new_playlist));
                footer.setTextColor(Color.WHITE);
                footer.setAlpha(1);
                footer.setTextSize(18);
                /**Set event listener for footer*/
                footer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        start_add_new_playlist();
                    }
                });
                // Added as not selectable, so it does not fire the list's item listener, and added
                // before setAdapter as older platform versions require. With no header, list
                // positions 0 to size-1 match allPlaylistList indices.
                lstvAllPlayListslist.addFooterView(footer, null, false);
                lstvAllPlayListslist.setAdapter(laAllPlaylistsList);
                laAllPlaylistsList.notifyDataSetChanged();
                /**Set click event listener to item in list*/
                lstvAllPlayListslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        // The item is the one recorded in scItemsPositionClick when the swipe menu
                        // was opened, not the playlist row tapped here.
                        String file_name = get_file_name_with_extension(arrItems.get(scItemsPositionClick).iurl);
                        dbManager = new DBManager(getApplicationContext());
                        dbManager.playlist_insert(player_category_name, player_sub_categories_id,
                                arrItems.get(scItemsPositionClick).iurl,
                                file_name,
                                arrItems.get(scItemsPositionClick).iname,
                                scname,
                                allPlaylistList.get(position).getID()
                        );
                        // Closing the chooser after one insert means each tap adds the item to
                        // exactly one playlist.
                        playlist_dialog.cancel();
                    }
                });

                playlist_dialog.show();
            }

        }
    };


    /**
     * Listens for "player_NOTIFICATION" broadcasts from the player and hides both player areas
     * when the result code is 0.
     */
    private BroadcastReceiver player_receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();

                /**
                 * Geting result code back from service.
                 * */
            if (bundle != null) {
                // Bundle.getInt returns 0 when the key is missing, so a broadcast with extras but
                // no "result" also hides the player views.
                int resultCode = bundle.getInt("result");
                /**
                 * Hide the player views when the service reports result 0
                 * */
                if (resultCode == 0) {

                    if (mediaplayerText != null) {
                        mediaplayerText.setVisibility(View.GONE);
                    }

                    if (rlmediaplayer != null) {
                        rlmediaplayer.setVisibility(View.GONE);
                    }
                }

            }

        }

    };


    /**
     * Loads playlists off the main thread, then signals hanSuccess_load_all_playlists, which
     * builds the dialogs on the main thread. runView is shared with LoadItems and is simply
     * overwritten.
     */
    public void LoadAllPlayListsItems() {
        runView = new Runnable() {
            public void run() {
                loadAllPlaylists();

                // Sent only after loadAllPlaylists returns, so the handler sees the refreshed
                // list.
                hanSuccess_load_all_playlists.sendEmptyMessage(0);

            }

        };

        Thread thread = new Thread(null, runView, "MagentoBackground");

        thread.start();

    }

    /**
     * load all playlists from database
     */
    public void loadAllPlaylists() {
        // A new DBManager is made for each load, and the list is replaced by whatever
        // getAllPlaylists returns rather than appended to.
        dbManager = new DBManager(getApplicationContext());
        allPlaylistList = new ArrayList<AllPlaylistsItem>();
        allPlaylistList = dbManager.getAllPlaylists();


    }


    /**
     * start add new playlist
     */
    public void start_add_new_playlist() {
        // Builds a dialog that creates a playlist and adds the item at scItemsPositionClick to it
        // in the same step.
        new_playlist_dialog = new Dialog(this);
        new_playlist_dialog.setContentView(R.layout.add_playlist_dialog);
        new_playlist_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        new_playlist_dialog.setCancelable(true);
        new_playlist_dialog.setCanceledOnTouchOutside(true);

        final EditText edtxt_new_playlist_name = (EditText) new_playlist_dialog.findViewById(R.id.edtxt_new_playlist_name);
        final Button btn_close_dialog = (Button) new_playlist_dialog.findViewById(R.id.btn_close_dialog);
        final Button btn_add_new_playlist = (Button) new_playlist_dialog.findViewById(R.id.btn_add_new_playlist);

        btn_close_dialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                /** Closing dialog */
                new_playlist_dialog.cancel();
            }
        });
        btn_add_new_playlist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only an exactly empty name is refused; a name of spaces passes, because the text
                // is not trimmed.
                if (!edtxt_new_playlist_name.getText().toString().equals("")) {
                    /**insert to all playlist database*/
                    dbManager = new DBManager(getApplicationContext());
                    // The row id returned for the new playlist links the item row inserted next to
                    // that playlist.
                    long id = dbManager.allplaylist_insert(edtxt_new_playlist_name.getText().toString());
                    String file_name = get_file_name_with_extension(arrItems.get(scItemsPositionClick).iurl);
                    /**insert to playlist_database database*/
                    dbManager = new DBManager(getApplicationContext());
                    dbManager.playlist_insert(player_category_name, player_sub_categories_id,
                            arrItems.get(scItemsPositionClick).iurl,
                            file_name,
                            arrItems.get(scItemsPositionClick).iname,
                            scname,
                            id
                    );
                    /** Closing dialog */
                    new_playlist_dialog.cancel();
                    // When this dialog was opened from the chooser's footer, the chooser is closed
                    // too, so the user returns straight to the list.
                    if (playlist_dialog != null && playlist_dialog.isShowing()) {
                        playlist_dialog.cancel();
                    }
                } else {
                    // The alert cannot be cancelled by back or outside touch; only OK closes it,
                    // leaving the name dialog open for another try.
                    AlertDialog.Builder alert_builder = new AlertDialog.Builder(scItems.this)

                            .setCancelable(false)
                            .setIcon(R.drawable.attention)
                            .setTitle(getResources().getString(R.string.attention))
                            .setMessage(getResources().getString(R.string.please_write_playlist_name))
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {

                                    dialog.cancel();
                                }
                            });
                    alert_builder.show();
                }
            }
        });

        new_playlist_dialog.show();
    }

    /**
     * Defines a custom Adapter used for playlists
     */

    public class LazyAdapterAllPlaylists extends BaseAdapter {

        /**
         * Holds the same list object the caller passed, not a copy.
         */
        public ArrayList<AllPlaylistsItem> data = new ArrayList<AllPlaylistsItem>();
        private Activity activity;
        private LayoutInflater inflater;

        public LazyAdapterAllPlaylists(Activity act, ArrayList<AllPlaylistsItem> all_playlists_list) {
            activity = act;
            data = all_playlists_list;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return data.size();
        }

        /**
         * Returns the position rather than the playlist; callers index allPlaylistList themselves.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled: a new row is inflated only when convertView is null, and its child
         * views are cached in a holder stored as the tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {


            dialog_vhParentRow holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_add_to_playlist_dialog, null);

                holder = new dialog_vhParentRow();
                convertView.setTag(holder);

                holder.dialog_txtvItemName = (TextView) convertView.findViewById(R.id.txtvItemName);
                holder.dialog_imgvItem = (ImageView) convertView.findViewById(R.id.imgvItem);

            } else {
                holder = (dialog_vhParentRow) convertView.getTag();
            }
            // Long playlist names are cut by make_txt_small so they fit the row.
            holder.dialog_txtvItemName.setText(make_txt_small(data.get(position).getPlaylistName()));

            return convertView;
        }

    }
    /**
     * Caches a dialog row's child views so recycled rows skip findViewById.
     */
    final class dialog_vhParentRow {
        TextView dialog_txtvItemName;
        ImageView dialog_imgvItem;

    }

    /**
     * Opens the system chooser with a plain-text message naming the item and subcategory, followed
     * by its URL on a new line.
     */
    public void share(String iname, String scname, String iurl) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_body) + " " + iname + "  - " + scname + " " + "\n" + iurl);
        try {
            // createChooser shows the list of share targets; if none can be started,
            // ActivityNotFoundException is caught and a toast is shown instead.
            startActivity(Intent.createChooser(i, getString(R.string.share_title)));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.no_way_to_share),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        /**Inflate Layout*/
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items);
        // Look up the AdView as a resource and load a request.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // The emulator and one listed device are registered as test devices, so they receive test
        // ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("7CDF9E8185BF6915F5EF83A995CDC824")
                .build();
        mAdView.loadAd(adRequest);

        // Reports to Parse that the app was opened, using the launching intent.
        ParseAnalytics.trackAppOpened(getIntent());
        // The adapter starts over the empty arrItems, so the list is attached before the worker
        // returns any data.
        laItems = new LazyAdapter(this, arrItems);
        lstvItems = (SwipeMenuListView) findViewById(R.id.lstvItems);
        lstvItems.setAdapter(laItems);
        lstvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                currentsongIndex = position;
                if (!player_category_name.equals(getResources().getString(R.string.folder_videos))) {
                    item_click_function();
                } else {
                    play_youtube_url(arrItems.get(position).iurl);
                }
            }
        });
        /**Setting values passed with the intent*/
        Intent i = getIntent();
        // These extras must be read before LoadItems starts, because the worker sends scid and the
        // header uses scname.
        scid = i.getStringExtra("scid");
        scname = i.getStringExtra("scname");
        String small_txt = make_txt_small(scname);

        TextView txtvHeader = (TextView) findViewById(R.id.txtvHeader);
        txtvHeader.setText(small_txt);
        // Reads preferences, binds the service and registers the receiver before the items load.
        oncreate_onresume_commons();
        LoadItems();

        // Builds each row's swipe menu. Non-video categories get play, download, share and
        // playlist, in that order; videos get only play and share. The click listener below relies
        // on this order.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // The category is read again from preferences here, so the menu matches the
                // category saved at the moment the menu is built.
                stored_variables = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
                player_category_name = stored_variables.getString("player_category_name", "");
                // create "play" item
                SwipeMenuItem smiPlay = new SwipeMenuItem(
                        getApplicationContext());
                // set item width
                smiPlay.setWidth(dp2px(60));
                // set item icon
                smiPlay.setIcon(R.drawable.playbtn);
                // add to menu
                menu.addMenuItem(smiPlay);
                // Downloading and playlists are left out for videos, so share becomes index 1 in
                // that menu.
                if (!player_category_name.equals(getResources().getString(R.string.folder_videos))) {
                    // create "download" item
                    SwipeMenuItem smiDownload = new SwipeMenuItem(
                            getApplicationContext());
                    // set item width
                    smiDownload.setWidth(dp2px(60));
                    // set a icon
                    smiDownload.setIcon(R.drawable.downloadbtn);
                    // add to menu
                    menu.addMenuItem(smiDownload);
                }
                // create "share" item
                SwipeMenuItem smiShare = new SwipeMenuItem(
                        getApplicationContext());
                // set item width
                smiShare.setWidth(dp2px(60));
                // set a icon
                smiShare.setIcon(R.drawable.sharebtn);
                // add to menu
                menu.addMenuItem(smiShare);
                if (!player_category_name.equals(getResources().getString(R.string.folder_videos))) {
                    // create "playlist" item
                    SwipeMenuItem smiPlaylist = new SwipeMenuItem(
                            getApplicationContext());
                    // set item width
                    smiPlaylist.setWidth(dp2px(60));
                    // set item icon
                    smiPlaylist.setIcon(R.drawable.playlistbtn);
                    // add to menu
                    menu.addMenuItem(smiPlaylist);
                }


            }
        };
        // set creator
        lstvItems.setMenuCreator(creator);


        // set SwipeListener
        lstvItems.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                // Stored before the switch so the playlist dialogs, opened later through a worker
                // thread, still know which row was swiped.
                scItemsPositionClick = position;
                // Indices mirror the creator: for audio 0 is play, 1 download, 2 share and 3
                // playlist; for videos 0 is play and 1 is share.
                if (!player_category_name.equals(getResources().getString(R.string.folder_videos))) {
                    switch (index) {
                        case 0:
                            // play
                            currentsongIndex = position;
                            item_click_function();
                            break;
                        case 1:
                            // download

                            Log.e("Menu button clicked", "Download");
                            Log.e("download url", arrItems.get(position).iurl);
                            String file_name = get_file_name_with_extension(
                                    arrItems.get(position).iurl);

                            Log.e("file_name", "dd" + file_name);
                            File file = null;

                            // get_file_name_with_extension returns an empty string when the URL is
                            // malformed; then no File is made and the download is skipped.
                            if (!file_name.equals("")) {
                                file = new File(
                                        Environment.getExternalStorageDirectory().getPath()
                                                + "/" + getResources().getString(R.string.folder_app_name_english) + "/"
                                                + player_category_name + "/" + player_sub_categories_id + "/"
                                                + file_name
                                );
                            }
                            Log.e("path file",
                                    Environment.getExternalStorageDirectory().getPath()
                                            + "/" + getResources().getString(R.string.folder_app_name_english) + "/"
                                            + player_category_name + "/" + player_sub_categories_id + "/"
                                            + file_name
                            );
                            if (file != null) {
                                // A file already at the target path counts as downloaded, so
                                // nothing is queued.
                                if (file.exists()) {
                                    Toast.makeText(scItems.this, getResources().getString(R.string.file_downloaded_before), Toast.LENGTH_SHORT).show();
                                } else {
                                    dbManager = new DBManager(getApplicationContext());

                                    downloadList = new ArrayList<DownloadItem>();
                                    // Checks the downloads table so the same URL is not queued
                                    // twice; the match compares the full URL string.
                                    downloadList = dbManager.getAllDownloads();
                                    boolean found_in_download_list = false;
                                    for (int p = 0; p < downloadList.size(); p++) {
                                        if (arrItems.get(position).iurl.equals(downloadList.get(p).getUrl())) {
                                            found_in_download_list = true;
                                            break;
                                        }

                                    }
                                    if (found_in_download_list) {

                                        new AlertDialog.Builder(scItems.this)
                                                .setCancelable(false)
                                                .setIcon(R.drawable.attention)
                                                .setTitle(getResources().getString(R.string.attention))
                                                .setMessage(getResources().getString(R.string.found_in_downloads_list))
                                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog, int whichButton) {

                                                        dialog.cancel();
                                                    }
                                                })
                                                .show();


                                    } else {
                                        // Network is checked only after both duplicate checks, so
                                        // an offline user still learns that an item is already
                                        // downloaded.
                                        if (isNetworkAvailable()) {
                                            File myNewFolder = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.folder_app_name_english) + "/" +
                                                    player_category_name + "/" + player_sub_categories_id + "/");

                                            if (!myNewFolder.exists()) {
                                                // Creates the whole path of category and subcategory
                                                // folders if any part is missing, so the service can
                                                // write the file.
                                                myNewFolder.mkdirs();
                                            }


                                            dbManager = new DBManager(getApplicationContext());
                                            String item_type = "";
                                            String item_speaker_name = "";
                                            // Picks a type label by category; for any category
                                            // other than these three, item_type stays empty and
                                            // the stored title becomes a space followed by the
                                            // item name.
                                            if (player_category_name.equals(getResources().getString(R.string.folder_quran))) {
                                                item_type = getResources().getString(R.string.download_item_type_quran);
                                                item_speaker_name = getResources().getString(R.string.download_item_speaker_name_quran);

                                            } else if (player_category_name.equals(getResources().getString(R.string.folder_anasheed))) {
                                                item_type = getResources().getString(R.string.download_item_type_anasheed);
                                                item_speaker_name = getResources().getString(R.string.download_item_speaker_name_anasheed);

                                            } else if (player_category_name.equals(getResources().getString(R.string.folder_khotab))) {
                                                item_type = getResources().getString(R.string.download_item_type_khotab);
                                                item_speaker_name = getResources().getString(R.string.download_item_speaker_name_khotab);

                                            }

                                            Log.e("item_type", "item_type " + item_type);
                                            Log.e("item_speaker_name", "item_speaker_name " + item_speaker_name);

                                            // The returned row id is handed to the service so the
                                            // download can be matched to its database row.
                                            long id = dbManager.downloads_insert(player_category_name, player_sub_categories_id,
                                                    arrItems.get(position).iurl,
                                                    file_name,
                                                    item_type + " " + arrItems.get(position).iname,
                                                    scname
                                            );
                                            // Recounted right after the insert so the badge
                                            // includes the new row.
                                            String count = get_number_of_downloads();
                                            if (imgvNumberDownload != null) {
                                                imgvNumberDownload.setText(count);
                                            }

                                            // Starts the download in the bound service; mp3Service
                                            // must already be connected.
                                            mp3Service.download(id, player_category_name, player_sub_categories_id,
                                                    arrItems.get(position).iurl,
                                                    file_name,
                                                    arrItems.get(position).iname,
                                                    scname
                                            );
                                        } else {
                                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
                                        }


                                    }
                                }
                            }
                            break;
                        // Share, for audio categories.
                        case 2:
                            Log.e("Menu button clicked", "Share");
                            share(arrItems.get(position).iname, scname,
                                    arrItems.get(position).iurl
                            );
                            break;
                        // Playlist, which first loads the saved playlists on a worker thread.
                        case 3:
                            Log.e("Menu button clicked", "Playlist");
                            add_to_new_playlist();
                            break;
                    }
                } else {
                    // Video categories have only two menu items, so index 1 here is share.
                    switch (index) {
                        case 0:
                            // play
                            currentsongIndex = position;
                            play_youtube_url(arrItems.get(position).iurl);
                            break;

                        case 1:
                            Log.e("Menu button clicked", "Share");
                            share(arrItems.get(position).iname, scname,
                                    arrItems.get(position).iurl
                            );
                            break;
                    }

                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });
    }

    /**
     * Converts density-independent pixels to pixels; for example 60 dp on a screen with density
     * 2.0 becomes 120 px, cast down to an int.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * fix player and download view
     */
    public void show_player_download() {
        // Does nothing until the service is bound and mp3Service is set.
        if (mp3PlayerServiceConnection != null && mp3Service != null) {
            stored_variables = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
            player_onprepared = stored_variables.getBoolean("player_onprepared", false);
            // Three states: a prepared player shows the controls with the right play and volume
            // icons; a player that exists but is not prepared shows only the text bar; no player
            // hides both. The player notification is cancelled in the last two states.
            if (mp3Service.mplayer != null && player_onprepared) {
                mediaplayerText.setVisibility(View.GONE);
                rlmediaplayer.setVisibility(View.VISIBLE);
                if (mp3Service.mplayer.isPlaying()) {
                    imgvPlay.setBackgroundResource(R.drawable.pauseicon);
                } else {
                    imgvPlay.setBackgroundResource(R.drawable.playicon);
                }
                load_volume_muted();
                if (volume_muted) {
                    imgvVolume.setBackgroundResource(R.drawable.mute);
                } else {
                    imgvVolume.setBackgroundResource(R.drawable.soundicon);
                }
            } else {
                if (mp3Service.mplayer != null) {
                    mediaplayerText.setVisibility(View.VISIBLE);
                    rlmediaplayer.setVisibility(View.GONE);
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(Global_Variables.player_notification_id);
                } else {
                    mediaplayerText.setVisibility(View.GONE);
                    rlmediaplayer.setVisibility(View.GONE);
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(Global_Variables.player_notification_id);
                }
            }
            // The download bar is shown while any of the service's three download modes is
            // running.
            if (mp3Service.download_task_running || mp3Service.download_task_running_from_list || mp3Service.download_task_running_from_list_process_all_items) {
                rldownload.setVisibility(View.VISIBLE);
            } else {
                rldownload.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes volume_muted from preferences so the icon shows the latest saved state.
     */
    public void load_volume_muted() {
        stored_variables = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        volume_muted = stored_variables.getBoolean("volume_muted", false);
    }

    /**
     * Shared by onCreate and onResume: loads preferences, looks up the player and download views,
     * binds the service and registers the broadcast receiver.
     */
    public void oncreate_onresume_commons() {
        load_prefs();
        /**get view*/
        mediaplayerText = (RelativeLayout) findViewById(R.id.mediaplayerText);
        imgvNumberDownload = (CustomTextView) findViewById(R.id.imgvNumberDownload);
        rlmediaplayer = (RelativeLayout) findViewById(R.id.rlmediaplayer);
        rldownload = (RelativeLayout) findViewById(R.id.rldownload);
        // The three containers it toggles are looked up just above; before the binding completes
        // this call returns at once.
        show_player_download();
        imgvPlay = (ImageView) findViewById(R.id.imgvPlay);
        imgvForward = (ImageView) findViewById(R.id.imgvForward);
        imgvBackward = (ImageView) findViewById(R.id.imgvBackward);
        imgvVolume = (ImageView) findViewById(R.id.imgvVolume);
        txtvspeaker_name = (TextView) findViewById(R.id.txtvspeaker_name);
        txtvsong_time = (TextView) findViewById(R.id.txtvsong_time);
        txtvspoken_item_name = (TextView) findViewById(R.id.txtvspoken_item_name);
        songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
        progresst_txt = (TextView) findViewById(R.id.progresst_txt);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnCancelDownload = (ImageView) findViewById(R.id.btnCancelDownload);
        txtvspeaker_name_download = (TextView) findViewById(R.id.txtvspeaker_name_download);
        txtvspoken_item_name_download = (TextView) findViewById(R.id.txtvspoken_item_name_download);

        // BIND_AUTO_CREATE starts the service if it is not running; the views are passed to it
        // later, in onServiceConnected.
        Intent connectionIntent = new Intent(scItems.this, Player_Download_Service.class);
        bindService(connectionIntent, mp3PlayerServiceConnection, BIND_AUTO_CREATE);


        // The receiver is registered for the action name the player broadcasts; finish_act
        // unregisters it.
        registerReceiver(player_receiver, new IntentFilter("player_NOTIFICATION"));

    }

    /**
     * Fetches the subcategory's items on a background thread while a cancellable loading dialog is
     * shown, then posts them to hanSuccess or reports to hanFailuer.
     */
    public void LoadItems() {
        runView = new Runnable() {
            public void run() {
                try {
                    if (isNetworkAvailable()) {
                        // Setting up the web service and exhcnaging data
                        WebService ws = new WebService();
                        String json = ws.getItems(scItems.this, scid);
                        // The response is an object whose "result" field holds the item array; a
                        // missing field or bad JSON throws and lands in the outer catch.
                        JSONObject jRespond = new JSONObject(json);
                        // The name of the array on the webservice is result
                        JSONArray jArray = jRespond.getJSONArray("result");
                        ArrayList<cItem> loaded = new ArrayList<cItem>();

                        // Each element becomes a cItem built from seven string fields; a missing
                        // field throws JSONException for that element only.
                        for (int i = 0; i < jArray.length(); i++) {
                            try {
                                JSONObject jsonItem = jArray.getJSONObject(i);

                                // Use the JSONObject builder to add parameters
                                cItem item = new cItem(
                                        jsonItem.getString("id"), jsonItem
                                        .getString("name"), jsonItem
                                        .getString("url"), jsonItem
                                        .getString("download"), jsonItem.getString("shared"),
                                        jsonItem.getString("scid"), jsonItem.getString("played")
                                );

                                // Adds the JSONObject to the ArrayList array
                                loaded.add(item);

                            } catch (JSONException e) {
                                // A bad element reports a failure but the loop goes on, and the
                                // elements that parsed are still delivered below.
                                hanFailuer.sendEmptyMessage(0);
                            }
                        }
                        // The list goes to the main thread as the message object, so arrItems is
                        // changed only on the main thread.
                        hanSuccess.obtainMessage(0, loaded).sendToTarget();
                    } else {
                        // Without a connection nothing is requested: the dialog is closed and the
                        // toast is posted to the UI thread.
                        if (pdLoading != null) {
                            pdLoading.dismiss();
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(scItems.this, getResources().getString(R.string.check_internet_connection), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                } catch (Exception e) {
                    // Any other exception, such as an I/O error from the web service or a
                    // malformed response, ends in the failure handler.
                    hanFailuer.sendEmptyMessage(0);
                }
            }
        };

        // The dialog is indeterminate and can be cancelled; cancelling it closes this screen,
        // since it has nothing to show without items.
        pdLoading = ProgressDialog.show(this, "", getResources().getString(R.string.still_loading_data),
                true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
        // Touching outside does not cancel, so only the back key can end the load this way.
        pdLoading.setCanceledOnTouchOutside(false);
        Thread thread = new Thread(null, runView, "MagentoBackground");
        thread.start();

    }

    /**
     * @param youtube_url faster way to play youtube video
     *                    First we find the id of the video then we play it
     *                    if the youtube application is installed we play it from there
     *                    if the youtube application is not installed we play from the browser as usual
     */
    public void play_youtube_url(String youtube_url) {
        // java.net.URL is used only as a format check; on failure the user sees a toast and
        // nothing is started.
        URL mediaUrl = null;
        try {
            mediaUrl = new URL(youtube_url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e("error in youtube url", "error in youtube url");
            Log.e("error in youtube url", e.toString());
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_in_youtube_url), Toast.LENGTH_SHORT).show();
        }

        if (mediaUrl != null) {
            // The video id is the "v" query parameter; a URL whose query is v=abc123 yields
            // abc123, and a URL without that parameter gets the error toast.
            String youtube_video_id = Uri.parse(youtube_url).getQueryParameter("v");

            if (youtube_video_id != null) {
                try {
                    //Trying to play video using youtube app first
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtube_video_id));
                    Log.e("found youtube app", "found youtube app");
                    Log.e("  youtube id", youtube_video_id);
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    //If youtube app not found then play it from browser instead

                    Log.e("not found youtube app", "not found youtube app");
                    // When no app handles that scheme, the original URL is opened with
                    // ACTION_VIEW, which normally goes to a browser.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(youtube_url));
                    startActivity(intent);
                }
            } else {
                Log.e("error in youtube url2", "error in youtube url2");
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_in_youtube_url), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Play the item at currentsongIndex, from local storage if downloaded, otherwise streamed
     */
    public void item_click_function() {
        // The local path is external storage, the app folder, the category, the subcategory and
        // then the file name taken from the item URL, the same layout the download case uses.
        File file = new File(
                Environment.getExternalStorageDirectory().getPath()
                        + "/" + getResources().getString(R.string.folder_app_name_english) + "/"
                        + player_category_name + "/" + player_sub_categories_id + "/"
                        + get_file_name_with_extension(
                        arrItems.get(currentsongIndex).iurl
                )
        );
        if (file.exists()) {
            is_local = true;
        } else {
            is_local = false;
        }


        // Streaming needs a connection; a local file plays without one.
        if (!is_local) {
            if (isNetworkAvailable()) {

                // The current track is stopped before the service's fields are replaced, so the
                // new values describe only the new track.
                mp3Service.stopSong();

                mediaplayerText.setVisibility(View.VISIBLE);

                mp3Service.player_media_name = arrItems.get(currentsongIndex).iname;
                mp3Service.player_media_speaker_name = scname;
                mp3Service.player_media_url = arrItems.get(currentsongIndex).iurl;
                // Both branches set the same running-case and id values before playSong; they
                // differ only in whether the service gets a URL or the folder and file name.
                mp3Service.player_running_cases = 1;
                mp3Service.player_allplaylists_id = -1;
                mp3Service.player_playlist_id = -1;
                mp3Service.playSong(is_local);
            } else {
                Toast.makeText(this, getResources().getString(R.string.download_failed) + " " + getResources().getString(R.string.check_internet_connection),
                        Toast.LENGTH_SHORT).show();
            }

        } else {

            // Local playback passes the folder parts and file name instead of a URL, so the
            // service can build the same path.
            mp3Service.stopSong();

            mediaplayerText.setVisibility(View.VISIBLE);
            mp3Service.player_media_name = arrItems.get(currentsongIndex).iname;
            mp3Service.player_media_speaker_name = scname;
            mp3Service.player_category_name = player_category_name;
            mp3Service.player_sub_categories_id = player_sub_categories_id;
            mp3Service.player_media_file_name = get_file_name_with_extension(
                    arrItems.get(currentsongIndex).iurl
            );
            mp3Service.player_running_cases = 1;
            mp3Service.player_allplaylists_id = -1;
            mp3Service.player_playlist_id = -1;
            mp3Service.playSong(is_local);
        }

    }


    /**
     * The View parameter gives these methods the form a layout onClick attribute needs; each
     * forwards to the bound service and needs mp3Service to be set.
     */
    public void change_volume(View view) {
        mp3Service.change_volume();
    }

    public void play_pause_media(View view) {
        mp3Service.play_pause_mp3();
    }

    public void forward_media(View view) {
        mp3Service.forward_mp3();
    }

    public void backward_media(View view) {
        mp3Service.backward_mp3();
    }

    public void remove_player(View view) {
        mp3Service.remove_player();
    }

    public void cancel_download(View view) {
        mp3Service.cancel_download();
    }

    /**
     * Unbinds before opening the downloads screen; onResume binds again when this screen comes
     * back.
     */
    public void downloads_click(View view) {
        /**unbind service*/
        unbind_service();
        /**Launch downloads list activity*/

        Intent inDownloadsList = new Intent(scItems.this, DownloadsList.class);
        // REORDER_TO_FRONT brings an existing instance of the target screen forward instead of
        // stacking a new one.
        inDownloadsList.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(inDownloadsList);
    }

    /**
     * Same pattern as downloads_click, for the playlists screen.
     */
    public void playlists_click(View view) {
        /**unbind service*/
        unbind_service();

        /**Launch all playlists activity*/

        Intent inAllPlayLists = new Intent(scItems.this, AllPlaylists.class);
        inAllPlayLists.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(inAllPlayLists);
    }

    /**
     * Load shared preferences
     */
    public void load_prefs() {
        // Restores the song index and the category and subcategory that decide folder paths and
        // the video branch; missing keys give 0 and empty strings.
        stored_variables = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        currentsongIndex = stored_variables.getInt("currentsongIndex", 0);
        player_category_name = stored_variables.getString("player_category_name", "");
        player_sub_categories_id = stored_variables.getString("player_sub_categories_id", "");
    }

    /**
     * Save the current song index to shared preferences
     */
    public void save_prefs() {
        // Only currentsongIndex is written; commit writes synchronously before onPause returns.
        stored_variables = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        editor = stored_variables.edit();
        editor.putInt("currentsongIndex", currentsongIndex);
        editor.commit();
    }

    /**
     * Checks if the internet is active or not
     *
     * @return true if internet connection is available and false otherwise
     */
    public boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Save preferences when the activity is paused
     */
    @Override
    public void onPause() {

        super.onPause();
        // Saving on pause keeps the index when another screen or app takes over.
        save_prefs();
    }

    /**
     * Used to bind activity to service again
     */
    @Override
    public void onResume() {
        super.onResume();

        // Binds again and refreshes the player and download views, since the service's state may
        // have changed while paused.
        oncreate_onresume_commons();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity; finish_act then releases the receiver and the
        // binding.
        super.onBackPressed();
        finish_act();
    }

    /**
     * Can run twice, from onBackPressed and then onDestroy; the caught IllegalArgumentException
     * and the bounded flag make the second call harmless.
     */
    public void finish_act() {
        try {
            /**unregister player receiver*/
            unregisterReceiver(player_receiver);
        } catch (IllegalArgumentException e) {
            Log.e("error unregisterReciver", e.toString());
        }

        /**unbind service*/
        unbind_service();
        finish();
    }

    /**
     * get file name with extension
     */
    public String get_file_name_with_extension(String absUrl) {
        // Returns the last segment of the URL path; a malformed URL gives a toast and an empty
        // string, which callers treat as no file.
        String file_name = "";
        try {

            URL aURL = new URL(absUrl);

            String file_path = aURL.getPath();
            System.out.println("file_path = " + file_path);
            // A path such as /audio/12/track.mp3 splits into "", "audio", "12", "track.mp3",
            // giving track.mp3; split drops trailing empty strings, so /audio/12/ gives 12.
            String[] split_path = file_path.split("/");
            file_name = split_path[split_path.length - 1];
            System.out.println("file_name = " + file_name);

        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e("error in url", "error in url");
            Log.e("error in url", e.toString());
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_in_download_url), Toast.LENGTH_SHORT).show();
        }
        return file_name;
    }

    /**
     * unbind service
     */
    public void unbind_service() {

        // The bounded check skips unbinding when not bound, and the catch covers a connection the
        // system no longer knows.
        if (mp3PlayerServiceConnection != null && bounded) {
            try {
                unbindService(mp3PlayerServiceConnection);
            } catch (IllegalArgumentException e) {
                Log.e("error in unbindService", e.toString());
            }
            bounded = false;
        }
    }

    /**
     * get number of downloads
     */
    public String get_number_of_downloads() {
        // Uses the bound service's DBManager field, so it needs mp3Service to be set; the count is
        // returned as text for the badge.
        mp3Service.dbManager = new DBManager(getApplicationContext());
        return String.valueOf(mp3Service.dbManager.downloads_count());
    }

    /**
     * unregister receiver and unbind service
     */
    @Override
    protected void onDestroy() {

        // Runs the same cleanup as the back key, for screens closed in other ways.
        super.onDestroy();
        finish_act();
    }

    /**
     * Defines a custom Adapter used for filling the listView
     */
    public class LazyAdapter extends BaseAdapter {

        /**
         * Fills the main list with one row per item showing its name; it holds the arrItems object
         * itself, so changes to that list appear after notifyDataSetChanged.
         */
        private Activity activity;
        public ArrayList<cItem> data = new ArrayList<cItem>();
        private LayoutInflater inflater;

        public LazyAdapter(Activity act, ArrayList<cItem> itemsList) {
            activity = act;
            data = itemsList;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return data.size();
        }

        /**
         * Returns the position, not the cItem; the click handlers read arrItems by position
         * directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles rows with a cached holder, inflating row_item only when no view is offered for
         * reuse.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_item, null);

                holder = new ViewHolder();
                convertView.setTag(holder);

                holder.txtvItemName = (TextView) convertView.findViewById(R.id.txtvItemName);
                holder.imgvItem = (ImageView) convertView.findViewById(R.id.imgvItem);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Item names are shown in full here, unlike the header and the playlist rows.
            holder.txtvItemName.setText(data.get(position).iname);

            return convertView;
        }

    }

    /**
     * Caches a list row's child views to avoid repeated lookups.
     */
    final class ViewHolder {
        TextView txtvItemName;
        ImageView imgvItem;
    }

    /**
     * Shortens text longer than Global_Variables.max_txt_length: it keeps max_txt_length minus one
     * characters and appends the dots string. If the limit were 20, a 25-character name would
     * become its first 19 characters plus the dots; text at or under the limit is returned
     * unchanged.
     */
    public String make_txt_small(String txt_to_make_small) {
        String small_txt = "";
        if (txt_to_make_small.length() > Global_Variables.max_txt_length) {
            small_txt = txt_to_make_small.substring(0, Global_Variables.max_txt_length - 1);
            small_txt = small_txt + getApplicationContext().getResources().getString(R.string.dots);
        } else {
            small_txt = txt_to_make_small;
        }
        return small_txt;
    }

}
