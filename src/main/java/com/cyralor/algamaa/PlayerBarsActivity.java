/*
 * Subclasses call set_screen in onCreate; onResume then runs oncreate_onresume_commons, which
 * looks up the bar views and binds Player_Download_Service if it is not already bound. On connect
 * the service receives every view together with activity_no, after which show_player_download
 * decides which bars show from the service's player and download flags and from SharedPreferences
 * stored under the package_name string. currentsongIndex is saved on pause and read back on
 * resume. Leaving through back, destroy or the downloads or playlists buttons unbinds, and
 * finish_act also drops the player broadcast receiver.
 */
package com.cyralor.algamaa;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.ParseAnalytics;
import com.cyralor.AppClasses.Global_Variables;
import com.cyralor.GUI.CustomTextView;
import com.cyralor.services.Player_Download_Service;
import com.cyralor.sqlite.DBManager;

/**
 * The header, ad banner, player bar and download bar that SubCategory and AboutUs carry like every
 * other screen: the service binding, the handlers their layouts name, unbind_service and
 * finish_act. activity_no is the number the service knows the screen by.
 */
public abstract class PlayerBarsActivity extends Activity {
    public TextView txtvspeaker_name, txtvspoken_item_name, txtvspeaker_name_download, txtvspoken_item_name_download, txtvsong_time, progresst_txt;
    public ImageView imgvPlay, imgvForward, imgvBackward, imgvVolume, btnCancelDownload;
    public RelativeLayout rlmediaplayer, mediaplayerText;
    RelativeLayout rldownload;
    public SeekBar songProgressBar;
    public ProgressBar progressBar;
    public CustomTextView imgvNumberDownload;
    public Player_Download_Service mp3Service;
    SharedPreferences stored_variables;
    SharedPreferences.Editor editor;
    /**
     * Loaded from the "volume_muted" preference by load_volume_muted; it only picks the volume
     * icon here.
     */
    public boolean volume_muted = false;
    public boolean player_onprepared = false;
    /**
     * Persisted under "currentsongIndex": saved in onPause, loaded in onResume.
     */
    public int currentsongIndex = 0;
    /**
     * Set on connect, cleared on disconnect or unbind; it keeps onResume from binding again and
     * unbind_service from unbinding twice.
     */
    boolean bounded = false;

    /**
     * The number passed to prepare_ui: 2 for SubCategory, 7 for AboutUs.
     */
    abstract int activity_no();

    public ServiceConnection mp3PlayerServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mp3Service = ((Player_Download_Service.LocalBinder) binder).getService();
            bounded = true;
            // The service gets the player bar views, the download bar views, the count badge and
            // this activity in one call.
            mp3Service.prepare_ui(imgvPlay, imgvForward, imgvBackward, imgvVolume,
                    songProgressBar, txtvsong_time, txtvspeaker_name, txtvspoken_item_name,
                    rldownload, progressBar, progresst_txt,
                    txtvspeaker_name_download, txtvspoken_item_name_download, btnCancelDownload, imgvNumberDownload,
                    rlmediaplayer, mediaplayerText, PlayerBarsActivity.this, activity_no());
            // This call is where the bars first show, because the call in
            // oncreate_onresume_commons does nothing while mp3Service is still null.
            show_player_download();
            String count = get_number_of_downloads();
            // The badge is optional: a layout without imgvNumberDownload leaves the count unshown.
            if (imgvNumberDownload != null) {
                imgvNumberDownload.setText(count);
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            bounded = false;
        }
    };

    /**
     * Shows the layout, loads the ad banner and reports the opening to Parse, as every screen does.
     */
    protected void set_screen(int layout) {
        setContentView(layout);
        // R.id.adView must exist in every layout passed here.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("7CDF9E8185BF6915F5EF83A995CDC824")
                .build();
        mAdView.loadAd(adRequest);
        // Records this screen's opening intent with Parse analytics.
        ParseAnalytics.trackAppOpened(getIntent());
    }

    /**
     * Looks the bars' views up, then binds the service, which takes them in prepare_ui.
     */
    public void oncreate_onresume_commons() {
        // Runs on every onResume, so the views are looked up again each time the screen returns.
        load_prefs();
        mediaplayerText = (RelativeLayout) findViewById(R.id.mediaplayerText);
        imgvNumberDownload = (CustomTextView) findViewById(R.id.imgvNumberDownload);
        rlmediaplayer = (RelativeLayout) findViewById(R.id.rlmediaplayer);
        rldownload = (RelativeLayout) findViewById(R.id.rldownload);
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

        // On a later resume while still bound, no new bind happens and no new onServiceConnected
        // follows.
        if (!bounded) {
            bindService(new Intent(this, Player_Download_Service.class), mp3PlayerServiceConnection, BIND_AUTO_CREATE);
        }
        // Receives the service's "player_NOTIFICATION" broadcasts; finish_act unregisters it.
        registerReceiver(player_receiver, new IntentFilter("player_NOTIFICATION"));
    }

    public void show_player_download() {
        // Nothing changes until the service is connected.
        if (mp3PlayerServiceConnection != null && mp3Service != null) {
            stored_variables = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
            player_onprepared = stored_variables.getBoolean("player_onprepared", false);
            // The full player bar needs both a media player object and the "player_onprepared"
            // flag; a player without that flag only gets the text bar.
            if (mp3Service.mplayer != null && player_onprepared) {
                mediaplayerText.setVisibility(View.GONE);
                rlmediaplayer.setVisibility(View.VISIBLE);
                if (mp3Service.mplayer.isPlaying()) {
                    imgvPlay.setBackgroundResource(R.drawable.pauseicon);
                } else {
                    imgvPlay.setBackgroundResource(R.drawable.playicon);
                }
                // The mute state is read from preferences, not from the service.
                load_volume_muted();
                if (volume_muted) {
                    imgvVolume.setBackgroundResource(R.drawable.mute);
                } else {
                    imgvVolume.setBackgroundResource(R.drawable.soundicon);
                }
            } else {
                // With no player at all both bars hide and the player notification, found by
                // Global_Variables.player_notification_id, is cancelled.
                mediaplayerText.setVisibility(mp3Service.mplayer != null ? View.VISIBLE : View.GONE);
                rlmediaplayer.setVisibility(View.GONE);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotificationManager.cancel(Global_Variables.player_notification_id);
            }
            // The download bar shows while any one of the three download modes is running.
            if (mp3Service.download_task_running || mp3Service.download_task_running_from_list || mp3Service.download_task_running_from_list_process_all_items) {
                rldownload.setVisibility(View.VISIBLE);
            } else {
                rldownload.setVisibility(View.GONE);
            }
        }
    }

    public void load_volume_muted() {
        stored_variables = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        volume_muted = stored_variables.getBoolean("volume_muted", false);
    }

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

    public void downloads_click(View view) {
        // This screen unbinds before the next one comes forward; FLAG_ACTIVITY_REORDER_TO_FRONT
        // brings an existing DownloadsList up instead of creating another one.
        unbind_service();
        Intent inDownloadsList = new Intent(this, DownloadsList.class);
        inDownloadsList.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(inDownloadsList);
    }

    public void playlists_click(View view) {
        unbind_service();
        Intent inAllPlayLists = new Intent(this, AllPlaylists.class);
        inAllPlayLists.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(inAllPlayLists);
    }

    public void load_prefs() {
        stored_variables = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        currentsongIndex = stored_variables.getInt("currentsongIndex", 0);
    }

    public void save_prefs() {
        stored_variables = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        editor = stored_variables.edit();
        editor.putInt("currentsongIndex", currentsongIndex);
        // commit writes synchronously, so the index is stored before onPause returns.
        editor.commit();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onPause() {
        super.onPause();
        save_prefs();
    }

    @Override
    public void onResume() {
        super.onResume();
        oncreate_onresume_commons();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The super call already finishes the activity; finish_act adds the receiver and service
        // cleanup.
        finish_act();
    }

    public void finish_act() {
        try {
            // finish_act can run twice, from back and then onDestroy, so the second unregister
            // throws IllegalArgumentException and is only logged.
            unregisterReceiver(player_receiver);
        } catch (IllegalArgumentException e) {
            Log.e("error unregisterReciver", e.toString());
        }
        unbind_service();
        finish();
    }

    public void unbind_service() {
        // bounded is cleared even when unbind throws, so a later call does nothing.
        if (mp3PlayerServiceConnection != null && bounded) {
            try {
                unbindService(mp3PlayerServiceConnection);
            } catch (IllegalArgumentException e) {
                Log.e("error in unbindService", e.toString());
            }
            bounded = false;
        }
    }

    public String get_number_of_downloads() {
        // Each call replaces the service's dbManager with a new DBManager before counting, so it
        // needs mp3Service to be set.
        mp3Service.dbManager = new DBManager(getApplicationContext());
        return String.valueOf(mp3Service.dbManager.downloads_count());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish_act();
    }

    /** Result 0 from the service means the player was removed: both player bars hide. */
    private BroadcastReceiver player_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Any other result, or a broadcast without extras, is ignored.
            if (bundle != null && bundle.getInt("result") == 0) {
                if (mediaplayerText != null) {
                    mediaplayerText.setVisibility(View.GONE);
                }
                if (rlmediaplayer != null) {
                    rlmediaplayer.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Text of 30 characters or fewer comes back unchanged; longer text is cut to its first 29
     * characters and R.string.dots is appended, so 35 characters become 29 plus the dots.
     */
    public String make_txt_small(String txt) {
        if (txt.length() > Global_Variables.max_txt_length) {
            txt = txt.substring(0, Global_Variables.max_txt_length - 1) + getResources().getString(R.string.dots);
        }
        return txt;
    }
}
