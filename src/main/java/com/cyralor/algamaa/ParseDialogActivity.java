/*
 * onCreate reads the pushed extras, shows the message and, by "type_of_parse", either binds
 * Player_Download_Service or reveals the url button. Only type 2 binds, so only type 2 reaches
 * onServiceConnected, which hands the player views to the service through prepare_ui_parse and
 * then calls play_item at once. The bounded flag follows the binding so that onDestroy unbinds
 * only when a bind succeeded. The player click handlers go straight to mp3Service and so assume
 * the binding has already connected.
 */
package com.cyralor.algamaa;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyralor.services.Player_Download_Service;

import java.io.File;

/**
 * The dialog a push message opens (MyParseReceiver): type 1 shows the message, type 2 shows it and
 * plays the item it names, type 3 shows it with a button that opens its url. The service knows
 * it as activity 8 and drives only its player views.
 */
public class ParseDialogActivity extends Activity {
    /**
     * These player views are looked up only for type 2, so they stay null for the other types.
     */
    public ImageView imgvPlay, imgvForward, imgvBackward, imgvVolume;
    public SeekBar songProgressBar;
    public TextView txtvsong_time, txtvspeaker_name, txtvspoken_item_name;
    public RelativeLayout rlmediaplayer, mediaplayerText;
    public Player_Download_Service mp3Service;
    /**
     * Set on connect and cleared on disconnect or unbind, so unbind_service never unbinds twice.
     */
    boolean bounded = false;

    public ServiceConnection mp3PlayerServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mp3Service = ((Player_Download_Service.LocalBinder) binder).getService();
            bounded = true;
            // prepare_ui_parse takes only player views, not download views, and 8 is the number
            // the service knows this screen by.
            mp3Service.prepare_ui_parse(imgvPlay, imgvForward, imgvBackward, imgvVolume,
                    songProgressBar, txtvsong_time, txtvspeaker_name, txtvspoken_item_name,
                    rlmediaplayer, mediaplayerText, ParseDialogActivity.this, 8);
            // Playing starts only here, once mp3Service is set, because play_item calls into the
            // service.
            play_item();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            bounded = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parse_dialog);
        final Intent in = getIntent();
        ((TextView) findViewById(R.id.txtvMessage)).setText(in.getStringExtra("message"));

        findViewById(R.id.btnCloseDialog).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // A missing extra defaults to 1, which only shows the message and does nothing else.
        int type_of_parse = in.getIntExtra("type_of_parse", 1);
        if (type_of_parse == 2) {
            mediaplayerText = (RelativeLayout) findViewById(R.id.mediaplayerText);
            rlmediaplayer = (RelativeLayout) findViewById(R.id.rlmediaplayer);
            imgvPlay = (ImageView) findViewById(R.id.imgvPlay);
            imgvForward = (ImageView) findViewById(R.id.imgvForward);
            imgvBackward = (ImageView) findViewById(R.id.imgvBackward);
            imgvVolume = (ImageView) findViewById(R.id.imgvVolume);
            txtvspeaker_name = (TextView) findViewById(R.id.txtvspeaker_name);
            txtvsong_time = (TextView) findViewById(R.id.txtvsong_time);
            txtvspoken_item_name = (TextView) findViewById(R.id.txtvspoken_item_name);
            songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
            // Binding is what starts playback: onServiceConnected calls play_item once the service
            // is ready.
            bindService(new Intent(this, Player_Download_Service.class), mp3PlayerServiceConnection, BIND_AUTO_CREATE);
        } else if (type_of_parse == 3) {
            Button btnOpenUrl = (Button) findViewById(R.id.btnOpenUrl);
            btnOpenUrl.setVisibility(View.VISIBLE);
            btnOpenUrl.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The url is read from the intent at click time, and the platform picks the
                    // app that shows it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(in.getStringExtra("url"))));
                }
            });
        }
    }

    /**
     * Plays the pushed item the way scItems.item_click_function does: the downloaded copy when it
     * is on disk, otherwise the stream while the network is up.
     */
    public void play_item() {
        Intent in = getIntent();
        String url = in.getStringExtra("url");
        String category_name = in.getStringExtra("category_name");
        String sub_category_id = in.getStringExtra("sub_category_id");
        // Takes the text after the last '/': "a/b/talk.mp3" gives "talk.mp3". A url with no '/'
        // gives lastIndexOf -1, so start index 0 keeps the whole url.
        String file_name = url.substring(url.lastIndexOf('/') + 1);
        // The downloaded copy is expected at external storage / app folder / category /
        // sub-category id / file name.
        File file = new File(Environment.getExternalStorageDirectory().getPath()
                + "/" + getResources().getString(R.string.folder_app_name_english) + "/"
                + category_name + "/" + sub_category_id + "/" + file_name);
        boolean is_local = file.exists();
        // Playback needs either the file on disk or a network; without both it only toasts and
        // returns, and leaves whatever the service is playing untouched.
        if (!is_local && !isNetworkAvailable()) {
            Toast.makeText(this, getResources().getString(R.string.download_failed) + " " + getResources().getString(R.string.check_internet_connection),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The current song is stopped first, and the text bar is shown while the new item loads.
        mp3Service.stopSong();
        mediaplayerText.setVisibility(View.VISIBLE);
        // All the player_* fields are set before playSong is called, with both playlist ids at -1.
        mp3Service.player_media_name = in.getStringExtra("name");
        mp3Service.player_media_speaker_name = in.getStringExtra("speaker_name");
        mp3Service.player_media_url = url;
        mp3Service.player_category_name = category_name;
        mp3Service.player_sub_categories_id = sub_category_id;
        mp3Service.player_media_file_name = file_name;
        mp3Service.player_running_cases = 1;
        mp3Service.player_allplaylists_id = -1;
        mp3Service.player_playlist_id = -1;
        // true plays the file on disk, false streams the url.
        mp3Service.playSong(is_local);
    }

    /**
     * Click handlers named by the layout; each one goes straight to mp3Service, so it needs the
     * binding to have connected first.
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

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void unbind_service() {
        if (bounded) {
            try {
                // The catch tolerates an unbind the platform rejects, and bounded is cleared
                // either way.
                unbindService(mp3PlayerServiceConnection);
            } catch (IllegalArgumentException e) {
                Log.e("error in unbindService", e.toString());
            }
            bounded = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbind_service();
    }
}
