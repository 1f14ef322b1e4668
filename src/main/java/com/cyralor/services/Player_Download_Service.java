/*
 * Plays audio and downloads media files to external storage, drawing its progress into views
 * handed over by whichever activity is in front. An activity binds through LocalBinder and passes
 * its views and an activity number to prepare_ui or prepare_ui_parse. Every later UI change is
 * posted through the runOnUiThread of the activity that number selects. Downloads run on worker
 * threads along three separate channels (a single item, an item picked from the downloads list,
 * and the whole list), each with its own item fields and its own running, cancelled and completed
 * flags; the completion, cancel and failure handlers delete database rows and start the next row.
 * Playback uses one MediaPlayer built from a local file or a URL, is mirrored in a custom
 * notification whose buttons come back through onStartCommand, and in playlist mode moves through
 * database rows as each file ends.
 */
package com.cyralor.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.cyralor.AppClasses.DownloadItem;
import com.cyralor.AppClasses.Global_Variables;
import com.cyralor.AppClasses.PlaylistItem;
import com.cyralor.GUI.CustomTextView;
import com.cyralor.algamaa.AboutUs;
import com.cyralor.algamaa.AllPlaylists;
import com.cyralor.algamaa.DownloadsList;
import com.cyralor.algamaa.MainActivity;
import com.cyralor.algamaa.ParseDialogActivity;
import com.cyralor.algamaa.PlaylistItems;
import com.cyralor.algamaa.R;
import com.cyralor.algamaa.SubCategory;
import com.cyralor.algamaa.scItems;
import com.cyralor.sqlite.DBManager;
import com.cyralor.util.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Both a started and a bound service: onStartCommand handles the notification button actions, and
 * onBind hands out a LocalBinder so activities call public methods and read public fields
 * directly. It is also the prepared and error listener of its own MediaPlayer. Mute and prepared
 * state are persisted in SharedPreferences that are reached through the registered activity.
 */
public class Player_Download_Service extends Service implements OnPreparedListener, OnErrorListener {

	/**
	 * Single binder instance returned to every client by onBind, so all bound activities reach
	 * this same service object.
	 */
	public final IBinder localBinder = new LocalBinder();
	
	/**
	 * Binder that exposes the service object itself; clients in the same process cast the returned
	 * IBinder to it and call getService, then work on the service directly rather than through
	 * IPC.
	 */
	public class LocalBinder extends Binder {
		public Player_Download_Service getService() {
			return Player_Download_Service.this;
		}
	}
	
	/**
	 * Database helper; almost every use first replaces it with a new DBManager on the application
	 * context, so its value between calls does not matter.
	 */
	public DBManager dbManager ; 

	/**
	 * Player controls and labels of the currently registered activity; prepare_ui or
	 * prepare_ui_parse overwrites them, and most uses check for null because they stay unset until
	 * an activity registers.
	 */
	public ImageView imgvPlay;
	public ImageView imgvForward;
	public ImageView imgvBackward;
	public ImageView imgvVolume;
	public SeekBar songProgressBar;
	public TextView txtvsong_time;
	public TextView txtvspeaker_name;
	public TextView txtvspoken_item_name;
	
	/**
	 * Layout shown while an item is loading; the playlist helpers make it visible and onPrepared
	 * hides it again once playback starts.
	 */
	RelativeLayout mediaplayerText;
	
	/**
	 * Label showing how many rows remain in the downloads table; number_downloads_ui fills it from
	 * get_number_of_downloads.
	 */
	public CustomTextView imgvNumberDownload;
	
	/**
	 * Player bar, hidden by stop_player and stopSong and shown by onPrepared.
	 */
	RelativeLayout rlmediaplayer;
	
	/**
	 * Download panel of the registered activity with its progress views; the rldownload_* helpers
	 * show or hide it and reset progressBar and progresst_txt with it. Only prepare_ui sets these
	 * download views, prepare_ui_parse leaves them as they were.
	 */
	RelativeLayout rldownload;
	public ProgressBar progressBar;
	public TextView progresst_txt;
	public TextView txtvspeaker_name_download;
	public TextView txtvspoken_item_name_download;
	public ImageView btnCancelDownload;
	
	
	/**
	 * Time formatting and progress conversion helper, recreated by initialize_sound before each
	 * playback and used by mUpdateTimeTask and the seek bar listener.
	 */
	public Utilities utils;
	/**
	 * Last position in milliseconds computed by forward_mp3, backward_mp3 or onPrepared.
	 */
	public int currentPosition=0;

	// seekForward and seekBackward time in msecs
	public int seekForwardTime = 5000; // 5000 milliseconds
	public int seekBackwardTime = 5000; // 5000 milliseconds
	
	/**
	 * Last activity of each class registered through switch_act_no for numbers 1 to 8; the UI
	 * helpers pick one of them by activityNo, so the field matching activityNo must hold a live
	 * activity before any helper runs.
	 */
	public MainActivity mainAct; 
	public SubCategory subCategoryAct;
	public scItems scItemsAct;
	public DownloadsList DownloadsListAct;
	public AllPlaylists AllPlaylistsAct;
	public PlaylistItems PlaylistItemsAct;
	public AboutUs AboutUsAct;
	public ParseDialogActivity ParseDialogActivityAct;
	
	/**
	 * Item currently loaded into the player: a local file is addressed by category, sub category
	 * id and file name under the app folder, a stream by player_media_url; the name and speaker
	 * name feed the labels and the notification.
	 */
	public String player_category_name="";
	public String player_sub_categories_id="";
	public String player_media_url="";
	public String player_media_name="";
	public String player_media_file_name="";
	public String player_media_speaker_name="";
	
	/**
	 * Handler created on the main thread together with the service, so mUpdateTimeTask posted to
	 * it touches views on the UI thread.
	 */
	public Handler mHandler = new Handler();
	/**
	 * Message shown in every playback error toast and used as the log tag in onError.
	 */
	public String media_error = "\u062e\u0637\u0623 \u0641\u064a \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0645\u0644\u0641";
	/**
	 * True when the current item plays from a file on external storage, false when it streams; set
	 * by playSong and the playlist helpers from File.exists.
	 */
	boolean is_local=false;
	
	/**
	 * Item of the single-download channel, filled by download and by the completion and cancel
	 * handlers when they move on to the next row; the id is the downloads table row id, -1 when
	 * idle.
	 */
	public int current_download_id=-1;
	public String current_download_category_name = "";
	public String current_download_sub_category_id = "";
	public String current_download_media_url = "";
	public String current_download_file_name = "";
	public String current_download_media_name = "";
	public String current_download_media_speaker_name = "";
	
	/**
	 * Item of the downloads-list channel, filled by download_from_list; the cancel handlers start
	 * it when start_download_item_from_list is set.
	 */
	public String current_download_category_name_from_list = "";
	public String current_download_sub_category_id_from_list = "";
	public String current_download_media_url_from_list = "";
	public String current_download_file_name_from_list = "";
	public String current_download_media_name_from_list = "";
	public String current_download_media_speaker_name_from_list = "";
	public int current_download_id_from_list=-1;
	
	/**
	 * Item of the whole-list channel, filled by download_all_list and advanced row by row through
	 * getAllDownloads_after_ID.
	 */
	public String current_download_category_name_from_list_process_all_items = "";
	public String current_download_sub_category_id_from_list_process_all_items = "";
	public String current_download_media_url_from_list_process_all_items = "";
	public String current_download_file_name_from_list_process_all_items = "";
	public String current_download_media_name_from_list_process_all_items = "";
	public String current_download_media_speaker_name_from_list_process_all_items = "";
	public int current_download_id_from_list_process_all_items=-1;
	
	/**
	 * Per-channel flags: running marks a channel busy and decides which channel the failure and
	 * notification code use, cancelled is polled by that channel's read loop, completed stops the
	 * loop and is cleared again by the completion handler. The start_* and cancel_remove flags are
	 * only cleared in this class; they tell a cancel or completion handler what to run next.
	 */
	public boolean download_task_cancelled = false;
	public boolean download_task_completed = false;
	public boolean download_task_cancelled_from_list = false;
	public boolean download_task_completed_from_list = false;
	public boolean download_task_cancelled_from_list_process_all_items = false;
	public boolean download_task_cancelled_from_list_process_all_items_flag_certain_item = false;
	public boolean download_task_completed_from_list_process_all_items = false;
	public boolean download_task_running = false;
	public boolean download_task_running_from_list = false;
	public boolean download_task_running_from_list_process_all_items = false;
	public boolean start_download_item_from_list = false;
	public boolean cancel_remove_download_from_list = false;
	public boolean start_download_all_items_process = false;
	
	/**
	 * Text describing the last non-200 HTTP status, written by the worker threads.
	 */
	public String downloader_error_message = "";
	/**
	 * Value broadcast as RESULT whenever playback is stopped through stopPlayerSendNullStatus;
	 * nothing in this class changes it from 0.
	 */
	public int playerStatus = 0; 
	
	/**
	 * Bytes received by the running transfer; a single field shared by the three channels and
	 * reset to 0 when a transfer starts writing.
	 */
	public long total_byte_count = 0L;
	
	/**
	 * Number of the registered activity (1 to 8, -1 before any), which selects the activity used
	 * for runOnUiThread, toasts and SharedPreferences. prev_activityNo and prev_context record the
	 * last activity registered through prepare_ui, so switch_act_no can unbind it when the dialog
	 * activity (8) registers.
	 */
	public int activityNo=-1;
	public int prev_activityNo=-1;
	/**
	 * 3 marks playlist mode, which shows next and previous in the notification and advances on
	 * completion; any other value makes completion replay the same file. player_allplaylists_id
	 * and player_playlist_id select the playlist and the current row within it.
	 */
	public int player_running_cases=0;
	public int player_allplaylists_id=-1;
	public int player_playlist_id=-1;
	
	/**
	 * Notification ids: the running one is reused by every startForeground call so each new
	 * download replaces its notice, the complete one is incremented before each completion notice
	 * so those notices pile up instead of replacing each other.
	 */
	public int download_running_notification_id = 739798;
	public int download_complete_notification_id = 979;
	
	/**
	 * Rows loaded by next_mp3, previous_mp3 and mediaFileCompleteInPlaylist; only element 0 is
	 * ever used, as the item to play. playlistItem holds the single row used when next or previous
	 * wraps around.
	 */
	public ArrayList<PlaylistItem> playlistItemsList = new ArrayList<PlaylistItem>();
	public PlaylistItem playlistItem = new PlaylistItem();
	
	/**
	 * Rows of the downloads table loaded by the download handlers; only element 0 is read, as the
	 * next item to fetch.
	 */
	public ArrayList<DownloadItem> downloadList = new ArrayList<DownloadItem>();
	
	/**
	 * In-memory copy of the persisted mute flag; load_volume_muted refreshes it before each use,
	 * so the stored preference decides the state.
	 */
	public boolean volume_muted = false;
	
	/**
	 * Set true by onPrepared and false by stop_player and stopSong, and written to
	 * SharedPreferences each time it changes.
	 */
	public boolean player_onprepared = false;
	
	/**
	 * Action of the broadcast sent by stopPlayerSendNullStatus, and the key of its int extra.
	 */
	public static final String player_NOTIFICATION = "player_NOTIFICATION";
	public static final String RESULT = "result";
	
	/**
	 * Content-Length of the running transfer, or -1 when the server sent none; used for the
	 * completion check and the percentage.
	 */
	public long length_of_file;
	
	/**
	 * Last exception caught by a download thread, kept in one field per exception type.
	 */
	public IllegalStateException download_illegal_state_exception;
	public IllegalArgumentException download_illegal_argument_exception;
	public IOException download_io_exception;
	
	/**
	 * Activity registered by the last prepare_ui call, kept so a later registration with number 8
	 * can make it unbind.
	 */
	public Context prev_context;
	
	/**
	 * The single MediaPlayer; null whenever nothing is loaded, and the controls reached from the
	 * notification check it before use.
	 */
	public MediaPlayer mplayer;
	
	/**
	 * Every bind receives the same LocalBinder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return localBinder;
	}

	/**
	 * Nothing is set up here; fields get their values from their initialisers and from prepare_ui
	 * when an activity binds.
	 */
	@Override
	public void onCreate() {}

	/**
	 * Preferences file chosen by context_stored_variables through the registered activity; editor
	 * is recreated for every save.
	 */
	SharedPreferences stored_variables;
	SharedPreferences.Editor editor;

	/**
	 * PendingIntents fired by the notification buttons; prepare_notification_intents rebuilds
	 * them, each one sending its action string back to onStartCommand.
	 */
	PendingIntent play_pause_pendingIntent;
	Intent ACTION_PLAY_PAUSE_intent;
	
	PendingIntent forward_pendingIntent;
	Intent ACTION_FORWARD_intent;
	
	PendingIntent backward_pendingIntent;
	Intent ACTION_BACKWARD_intent;
	
	PendingIntent next_pendingIntent;
	Intent ACTION_NEXT_intent;
	
	PendingIntent previous_pendingIntent;
	Intent ACTION_PREVIOUS_intent;
	
	PendingIntent sound_pendingIntent;
	Intent ACTION_SOUND_intent;
	
	/**
	 * Custom notification layout built by prepare_player_notification or its volume variant, then
	 * updated by play_pause_mp3 and change_volume before the notification is posted.
	 */
	RemoteViews mRemoteViews;
	
	/**
	 * Entity of the latest HTTP response; each worker thread overwrites it before reading its
	 * length and stream.
	 */
	HttpEntity httpEntity;

    /**
     * Receives the actions fired by the notification buttons and runs the matching control; the
     * actions are compared with string resources, so they must equal the strings used in
     * prepare_notification_intents. START_STICKY asks the system to restart the service after it
     * is killed, and such a restart delivers a null intent, which the first check skips.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // dispatch the player controls sent from the notification
            if(action != null) {
	            if(action.equals(this.getResources().getString(R.string.ACTION_PLAY_PAUSE)))
	            	play_pause_mp3();
	            	
	            if(action.equals(this.getResources().getString(R.string.ACTION_FORWARD)))
	            	forward_mp3();
	            	
	            if(action.equals(this.getResources().getString(R.string.ACTION_BACKWARD)))
	            	backward_mp3();
	            
	            if(action.equals(this.getResources().getString(R.string.ACTION_NEXT)))
	            	next_mp3();
	            
	            if(action.equals(this.getResources().getString(R.string.ACTION_PREVIOUS)))
	            	previous_mp3();
	            
	            if(action.equals(this.getResources().getString(R.string.ACTION_SOUND)))
	            	change_volume();
	            	
            }
        }
        return START_STICKY;
    }
	
	/**
	 * Registers the views of the activity numbered 8, which has no download panel, so only player
	 * views are replaced and prev_activityNo and prev_context keep the activity registered before
	 * it. The play icon is set from the player's current state so a newly shown activity reflects
	 * playback that is already running.
	 */
	public void prepare_ui_parse(ImageView imgvPlay, ImageView imgvForward, ImageView imgvBackward, 
			ImageView imgvVolume, SeekBar songProgressBar, TextView txtvsong_time, 
			TextView txtvspeaker_name, TextView txtvspoken_item_name, 
			RelativeLayout rlmediaplayer, RelativeLayout mediaplayerText,
			Context context, int activityNo) {
		this.imgvPlay = imgvPlay;
		this.imgvForward = imgvForward;
		this.imgvBackward = imgvBackward;
		this.imgvVolume = imgvVolume;
		this.songProgressBar = songProgressBar;
		this.txtvsong_time = txtvsong_time;
		this.txtvspeaker_name = txtvspeaker_name;
		this.txtvspoken_item_name = txtvspoken_item_name;
		this.rlmediaplayer = rlmediaplayer;
		this.mediaplayerText = mediaplayerText;
		this.activityNo = activityNo;
		
		// Runs before the seek bar listener is attached so the activity field matching activityNo
		// is set; switch_act_no casts context to the class implied by the number, so a mismatched
		// pair throws ClassCastException.
		switch_act_no(this.activityNo, context);

		this.songProgressBar.setOnSeekBarChangeListener(customSeekBarListener);
	
		if(mplayer != null) {
			if(mplayer.isPlaying())
				imgvPlay.setBackgroundResource(R.drawable.pauseicon);
			else
				imgvPlay.setBackgroundResource(R.drawable.playicon);
		}
	}
	
	/**
	 * Registers a full activity: replaces all player and download views, records it as the
	 * previous activity for a later dialog registration, and syncs the play icon with the player.
	 * The caller must pass the activity itself as context, together with the number that matches
	 * its class.
	 */
	public void prepare_ui(ImageView imgvPlay, ImageView imgvForward, ImageView imgvBackward, 
			ImageView imgvVolume, SeekBar songProgressBar, TextView txtvsong_time, 
			TextView txtvspeaker_name, TextView txtvspoken_item_name, RelativeLayout rldownload
			, ProgressBar progressBar, TextView progresst_txt, TextView txtvspeaker_name_download
			, TextView txtvspoken_item_name_download, ImageView btnCancelDownload
			, CustomTextView imgvNumberDownload
			, RelativeLayout rlmediaplayer, RelativeLayout mediaplayerText, 
			Context context, int activityNo) {
		this.imgvPlay = imgvPlay;
		this.imgvForward = imgvForward;
		this.imgvBackward = imgvBackward;
		this.imgvVolume = imgvVolume;
		this.songProgressBar = songProgressBar;
		this.txtvsong_time = txtvsong_time;
		this.txtvspeaker_name = txtvspeaker_name;
		this.txtvspoken_item_name = txtvspoken_item_name;
		this.rldownload = rldownload;
		this.progressBar = progressBar;
		this.progresst_txt = progresst_txt;
		this.txtvspeaker_name_download = txtvspeaker_name_download;
		this.txtvspoken_item_name_download = txtvspoken_item_name_download;
		this.btnCancelDownload = btnCancelDownload;
		this.imgvNumberDownload = imgvNumberDownload;
		this.rlmediaplayer = rlmediaplayer;
		this.mediaplayerText = mediaplayerText;
		this.activityNo = activityNo;
		
		// Kept so switch_act_no can unbind this activity when the dialog activity registers next.
		this.prev_activityNo = activityNo;
		this.prev_context = context;
		
		switch_act_no(this.activityNo, context);

		this.songProgressBar.setOnSeekBarChangeListener(customSeekBarListener);
	
		if(mplayer != null) {
			if(mplayer.isPlaying())
				imgvPlay.setBackgroundResource(R.drawable.pauseicon);
			else
				imgvPlay.setBackgroundResource(R.drawable.playicon);
		}
	}
	
	/**
	 * Casts context to the activity class of the given number and stores it in that class's field;
	 * numbers 1 to 7 map to the seven activity fields, and any other number except 8 is ignored.
	 * For 8 it first casts prev_context back to its recorded class and calls its unbind_service,
	 * then stores the dialog activity.
	 */
	public void switch_act_no(int activityNo, Context context){
		switch (activityNo) {
		case 1:
			mainAct = (MainActivity)context;
			break;
		case 2:
			subCategoryAct = (SubCategory)context;
			break;
		case 3:
			scItemsAct = (scItems)context;
			break;
		case 4:
			DownloadsListAct = (DownloadsList)context;
			break;
		case 5:
			AllPlaylistsAct = (AllPlaylists)context;
			break;
		case 6:
			PlaylistItemsAct = (PlaylistItems)context;
			break;
		case 7:
			AboutUsAct = (AboutUs)context;
			break;
		case 8:
			// prev_context is only set by prepare_ui, so it is null when the dialog registers
			// before any full activity has.
			if(prev_context != null) {
				Log.e("prev_context!=null","prev_context!=null");
				switch (prev_activityNo) {
				case 1:
					mainAct = (MainActivity)prev_context;
					mainAct.unbind_service();
					break;
				case 2:
					subCategoryAct = (SubCategory)prev_context;
					subCategoryAct.unbind_service();
					break;
				case 3:
					scItemsAct = (scItems)prev_context;
					scItemsAct.unbind_service();
					break;
				case 4:
					DownloadsListAct = (DownloadsList)prev_context;
					DownloadsListAct.unbind_service();
					break;
				case 5:
					AllPlaylistsAct = (AllPlaylists)prev_context;
					AllPlaylistsAct.unbind_service();
					break;
				case 6:
					PlaylistItemsAct = (PlaylistItems)prev_context;
					PlaylistItemsAct.unbind_service();
					break;
				case 7:
					AboutUsAct = (AboutUs)prev_context;
					AboutUsAct.unbind_service();
					break;

				default:
					break;
				}
			}else
				Log.e("prev_context=null","prev_context=null");
			
			ParseDialogActivityAct = (ParseDialogActivity)context;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Starts a single-item download only when no channel is busy; otherwise it shows a toast and
	 * returns without touching the running transfer. The checks run from the whole-list channel
	 * down, so a busy list channel shows the download_added message even when the single channel
	 * is idle. When it starts, it fills the single-channel fields, shows the download panel and
	 * launches download_background.
	 */
	public void download(long id, String category_name, String sub_category_id, String url, String file_name
			, String name, String speaker_name) {
		
		if(download_task_running_from_list_process_all_items) 
			displayToast(getResources().getString(R.string.your_order_will_begin_soon));
		else if(download_task_running_from_list) 
			displayToast(getResources().getString(R.string.download_added) + " " + name + " " + getResources().getString(R.string.downloadsList));
		else if(download_task_running) 
			displayToast(getResources().getString(R.string.download_added) + " " + name + " " + getResources().getString(R.string.downloadsList));
		else {
			current_download_id = (int) id;
			Log.e("id",String.valueOf(id));
			current_download_category_name = category_name;
			current_download_sub_category_id = sub_category_id;
			current_download_media_url = url;
			current_download_file_name = file_name;
			current_download_media_name = name;
			current_download_media_speaker_name = speaker_name;
			// Touches views directly, so this method has to be called on the UI thread of the
			// registered activity.
			rldownload.setVisibility(View.VISIBLE);
			
			txtvspeaker_name_download.setText(make_txt_small(current_download_media_speaker_name));
			txtvspoken_item_name_download.setText(make_txt_small(current_download_media_name));
			// Cleared so download_background does not return early and the new read loop does not
			// stop at once.
			download_task_completed = false;
			download_background();
		}
	}
	
	/**
	 * Starts the downloads-list channel for one row without checking whether another channel is
	 * busy; it fills the _from_list fields, shows the panel on the caller's thread and calls
	 * download_background_from_downloadslist.
	 */
	public void download_from_list(long id, String category_name, String sub_category_id, String url, String file_name
			, String name, String speaker_name) {
		current_download_id_from_list = (int) id;
		current_download_category_name_from_list = category_name;
		current_download_sub_category_id_from_list = sub_category_id;
		current_download_media_url_from_list = url;
		current_download_file_name_from_list = file_name;
		current_download_media_name_from_list = name;
		current_download_media_speaker_name_from_list = speaker_name;
		rldownload.setVisibility(View.VISIBLE);
		
		txtvspeaker_name_download.setText(make_txt_small(current_download_media_speaker_name_from_list));
		txtvspoken_item_name_download.setText(make_txt_small(current_download_media_name_from_list));
		
		download_background_from_downloadslist();
	}
	
	/**
	 * Starts the whole-list channel at the first row returned by getAllDownloads. The completion
	 * handlers delete the finished row before calling this again, so each call picks up a pending
	 * row. With no rows it clears start_download_all_items_process, shows a toast, closes the
	 * DownloadsList dialog when that activity is registered and showing one, and leaves foreground
	 * state.
	 */
	public void download_all_list() {
		dbManager = new DBManager(getApplicationContext());
		// The empty list is replaced at once by the query result; only the result is read.
		downloadList = new ArrayList<DownloadItem>();
		downloadList = dbManager.getAllDownloads();
		if(downloadList.size() > 0 ) {
			current_download_id_from_list_process_all_items = downloadList.get(0).getID();
			current_download_category_name_from_list_process_all_items = downloadList.get(0).getCategoryName();
			current_download_sub_category_id_from_list_process_all_items = downloadList.get(0).getSubCategoryId();
			current_download_media_url_from_list_process_all_items = downloadList.get(0).getUrl();
			current_download_file_name_from_list_process_all_items = downloadList.get(0).getFileName();
			current_download_media_name_from_list_process_all_items = downloadList.get(0).getName();
			current_download_media_speaker_name_from_list_process_all_items = downloadList.get(0).getSpeakerName();
			
			// Posted to the UI thread before the transfer starts, so the panel already shows this
			// row's names at 0 %.
			rldownload_visible_from_list_process_all_items();
			
			download_background_from_downloadslist_process_all_items();
			
		} else {
			start_download_all_items_process = false;
			displayToast(getResources().getString(R.string.no_items_to_download));
			if(activityNo == 4)
				if(DownloadsListAct.alert != null) 
					if(DownloadsListAct.alert.isShowing()) 
						DownloadsListAct.alert.cancel();
			
			// Removes the download notice posted by startForeground, since no transfer follows.
			stopForeground(true);
		}
	}

	/**
	 * Only sets the cancelled flag of each channel that is running; the worker thread sees it at
	 * its next loop check, stops reading and runs that channel's cancel handler. An idle channel
	 * is left alone.
	 */
	public void cancel_download() {
		if(download_task_running)
			download_task_cancelled = true;
		if(download_task_running_from_list)
			download_task_cancelled_from_list = true;
		if(download_task_running_from_list_process_all_items)
			download_task_cancelled_from_list_process_all_items = true;
	}

	/**
	 * Runs the single-item channel: marks it running, posts the foreground notice with this item's
	 * names, then starts a worker thread that streams current_download_media_url into the app
	 * folder. It returns before the thread when the completed flag is still set, and skips the
	 * thread when the cancelled flag is set. The thread reads the item fields when it runs, so
	 * they must be filled before this call.
	 */
	public void download_background() {
		download_task_running = true;
		startDownloadforground();
		if(download_task_completed)
			return;
		
				try  
				{
					if(!download_task_cancelled) {
						Thread thread = new Thread(new Runnable() {
							public void run() {
								
								DefaultHttpClient httpClient = new DefaultHttpClient();
								// The streams and count are this transfer's own: the next download
								// starts from this thread when it completes and runs beside it.
								InputStream input = null;
								FileOutputStream output = null;
								int count;
								// Spaces are stripped from the URL before HttpGet parses it, so a
								// name like 'my file.mp3' is requested as 'myfile.mp3'.
								String url = current_download_media_url.replaceAll(" ", "");
								try {
									HttpGet httpGet = new HttpGet(url);

					        		HttpResponse httpResponse  = httpClient.execute(httpGet);
					       			int statusCode =  httpResponse.getStatusLine().getStatusCode();
					       			// Any status other than 200 goes to the failure path with code
					       			// -2, which deletes the downloads row and resets every
					       			// channel.
					       			if (statusCode != HttpStatus.SC_OK) {
					       				downloader_error_message = "error " + statusCode + " while retrieving mp3 from " + current_download_media_url;      
					       				toast_message_download_failed(-2);
					           		}else {
					           			
					           			httpEntity = httpResponse.getEntity();
					           			if (httpEntity != null) {

											// getContentLength returns -1 when the server sends no
											// length; that case is handled after the loop.
											length_of_file = httpEntity.getContentLength();						           			    
					           			    input = httpEntity.getContent();
					           			    
					           			    File folder = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.folder_app_name_english) + "/" + current_download_category_name + "/" + current_download_sub_category_id + "/");
					           			    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.folder_app_name_english) + "/" + current_download_category_name + "/" + current_download_sub_category_id + "/" + current_download_file_name );
					           			    if (!is_inside_app_folder(folder) || !is_inside_app_folder(file))
					           			    	throw new IOException("download path outside app folder");

									        // mkdirs creates every missing level, e.g. both the
									        // category and the sub category folders on the first
									        // download into a category.
									        if (!folder.exists()) {
									            folder.mkdirs();
									        }
									        
									        // Opening the stream creates or truncates the file, so
									        // a retried item is written from the start rather than
									        // appended.
									        output = new FileOutputStream(file);

			           			    		// Resets the panel to 0 % with this item's names
			           			    		// through the registered activity's UI thread, because
			           			    		// this code runs on the worker thread.
			           			    		initialize_download_background_ui();
									        
									        // Reads up to 4096 bytes per pass; the flags are
									        // tested before each read, so a cancel takes effect
									        // after at most one more chunk.
									        byte data[] = new byte[4096];
								            total_byte_count = 0;
								            
								            
								            while ((!download_task_cancelled && !download_task_completed) && (count = input.read(data)) != -1) {
								                total_byte_count += count;
								                if(output != null)
								                	output.write(data, 0, count);
								                
								                // Posts a progress update to the UI thread for every
								                // chunk, so a 4,096,000 byte file posts about 1,000
								                // updates.
								                ui_download_background();
					           			    	
					           			    	// Completion is detected when the byte count equals
					           			    	// the Content-Length; a response without one (-1)
					           			    	// completes at the end of its stream, below.
					           			    	if(total_byte_count == length_of_file) {
					           			    		download_task_completed = true;
					           			    		download_task_completed_function();
					           			    	}
								            }
								            // For a response without a length, reaching the end of
								            // the stream without a cancel counts as completion.
								            if(httpResponse.getEntity().getContentLength() < 0 && !download_task_cancelled && !download_task_completed) {
								            	download_task_completed = true;
								            	download_task_completed_function();
								            }
								            // The cancel handler deletes the partial file by
								            // rebuilding its path from the single-channel fields,
								            // then decides what runs next.
								            if(download_task_cancelled) {
							           			download_task_cancelled_function();
							           		}	
					           			}
					           		}
								} catch (IllegalStateException e) {
									Log.e("IllegalStateException", "IllegalStateException error " + e.toString());
									Log.e("download_failed", "download_failed");
									download_illegal_state_exception = e;
									// Failure codes passed on: -2 for a bad status, -1 for
									// IllegalStateException, 0 for IllegalArgumentException and 2
									// for IOException; the failure handler keeps the downloads row
									// only for 2.
									toast_message_download_failed(-1);
									e.printStackTrace();
								} catch (IllegalArgumentException e) {
									Log.e("download_failed", "download_failed");
									download_illegal_argument_exception = e;
									toast_message_download_failed(0);
									e.printStackTrace();
								} catch (IOException e) {
									Log.e("IOException ", "IOException error " + e.toString());
									download_io_exception = e;
									toast_message_download_failed(2);
									e.printStackTrace();
								} finally {
									// Streams are closed on every path, including after a failure
									// or completion handler has already reset the channel state.
									if (output != null) {
						            	try {
											output.flush();
							                output.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
						            }
						            if (input != null) {	
						            	try {
											input.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
						            }	
								}
				            }
						});
						// The calling thread returns right away; progress, completion and failure
						// handling all happen on the new thread.
						thread.start();
					}
				} catch (Exception e) {
					// Only errors raised while creating or starting the thread land here; errors
					// inside run are handled by the thread's own catches.
					Log.e("Exception ", "Exception error " + e.toString());
				}
	}
	
	/**
	 * Same transfer as download_background, but for the downloads-list channel: it reads the
	 * _from_list fields, updates the panel through the _from_list UI helpers and hands off to the
	 * _from_list completion and cancel handlers.
	 */
	public void download_background_from_downloadslist() {
		download_task_running_from_list = true;
		startDownloadforground();
		if(download_task_completed_from_list)
			return;
		
				try  
				{
					if(!download_task_cancelled_from_list) {
						Thread thread = new Thread(new Runnable() {
							public void run() {
								
								DefaultHttpClient httpClient = new DefaultHttpClient();
								// The streams and count are this transfer's own: the next download
								// starts from this thread when it completes and runs beside it.
								InputStream input = null;
								FileOutputStream output = null;
								int count;
								// The URL is read once here, so later changes to the _from_list
								// fields do not redirect this transfer.
								String url = current_download_media_url_from_list.replaceAll(" ", "");
								try {
									HttpGet httpGet = new HttpGet(url);

					        		HttpResponse httpResponse  = httpClient.execute(httpGet);
					       			int statusCode =  httpResponse.getStatusLine().getStatusCode();
					       			if (statusCode != HttpStatus.SC_OK) {
					       				downloader_error_message = "error " + statusCode + " while retrieving mp3 from " + current_download_media_url_from_list;      
					       				toast_message_download_failed(-2);
					           		}else {
					           			
					           			httpEntity = httpResponse.getEntity();
					           			if (httpEntity != null) {

											length_of_file = httpEntity.getContentLength();						           			    
					           			    input = httpEntity.getContent();
					           			    
					           			    File folder = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.folder_app_name_english) + "/" + current_download_category_name_from_list + "/" + current_download_sub_category_id_from_list + "/");
					           			    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.folder_app_name_english) + "/" + current_download_category_name_from_list + "/" + current_download_sub_category_id_from_list + "/" + current_download_file_name_from_list );
					           			    if (!is_inside_app_folder(folder) || !is_inside_app_folder(file))
					           			    	throw new IOException("download path outside app folder");

									        if (!folder.exists()) {
									            folder.mkdirs();
									        }
									        output = new FileOutputStream(file);
									        
					           			    initialize_download_background_ui_from_list();
									        
									        byte data[] = new byte[4096];
								            total_byte_count = 0;
								            
								            // The list channel's own cancelled and completed flags
								            // end this loop, so cancelling one channel leaves the
								            // others reading.
								            while ((!download_task_cancelled_from_list && !download_task_completed_from_list) && (count = input.read(data)) != -1) {
								                total_byte_count += count;
								                if(output != null)
								                	output.write(data, 0, count);
								                
								                ui_download_background_from_list();
					           			    	
					           			    	// E.g. a 3,000,000 byte file completes on the read
					           			    	// that brings the count to exactly 3,000,000.
					           			    	if(total_byte_count == length_of_file) {
					           			    		download_task_completed_from_list = true;
					           			    		download_task_completed_function_from_list();
					           			    	}
								            }
								            if(httpResponse.getEntity().getContentLength() < 0 && !download_task_cancelled_from_list && !download_task_completed_from_list) {
								            	download_task_completed_from_list = true;
								            	download_task_completed_function_from_list();
								            }
								            if(download_task_cancelled_from_list) {
								            	// The downloads list may already hold the next item in the
								            	// _from_list fields, so this download's own file goes here.
								            	file.delete();
							           			download_task_cancelled_function_from_list();
							           		}	
					           			}
					           		}
								} catch (IllegalStateException e) {
									Log.e("IllegalStateException", "IllegalStateException error " + e.toString());
									Log.e("download_failed", "download_failed");
									download_illegal_state_exception = e;
									toast_message_download_failed(-1);
									e.printStackTrace();
								} catch (IllegalArgumentException e) {
									Log.e("download_failed", "download_failed");
									download_illegal_argument_exception = e;
									toast_message_download_failed(0);
									e.printStackTrace();
								} catch (IOException e) {
									Log.e("IOException ", "IOException error " + e.toString());
									download_io_exception = e;
									toast_message_download_failed(2);
									e.printStackTrace();
								} finally {
									if (output != null) {
						            	try {
											output.flush();
							                output.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
						            }
						            if (input != null) {	
						            	try {
											input.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
						            }	
								}
				            }
						});
						thread.start();
					}
				} catch (Exception e) {
					Log.e("Exception ", "Exception error " + e.toString());
				}
	}
	
	/**
	 * Whole-list variant of the transfer, driven by the _from_list_process_all_items fields; its
	 * completion and cancel handlers look up the next row themselves, so one call can chain
	 * through the whole downloads table.
	 */
	public void download_background_from_downloadslist_process_all_items() {
		download_task_running_from_list_process_all_items = true;
		startDownloadforground();
		if(download_task_completed_from_list_process_all_items)
			return;
		
				try  
				{
					if(!download_task_cancelled_from_list_process_all_items) {
						Thread thread = new Thread(new Runnable() {
							public void run() {
								
								DefaultHttpClient httpClient = new DefaultHttpClient();
								// The streams and count are this transfer's own: the next download
								// starts from this thread when it completes and runs beside it.
								InputStream input = null;
								FileOutputStream output = null;
								int count;
								// Taken from the row loaded by download_all_list or by the handler
								// that moved to the next row.
								String url = current_download_media_url_from_list_process_all_items.replaceAll(" ", "");
								try {
									HttpGet httpGet = new HttpGet(url);

					        		HttpResponse httpResponse  = httpClient.execute(httpGet);
					       			int statusCode =  httpResponse.getStatusLine().getStatusCode();
					       			if (statusCode != HttpStatus.SC_OK) {
					       				downloader_error_message = "error " + statusCode + " while retrieving mp3 from " + current_download_media_url_from_list_process_all_items;      
					       				toast_message_download_failed(-2);
					           		}else {
					           			
					           			httpEntity = httpResponse.getEntity();
					           			if (httpEntity != null) {

											length_of_file = httpEntity.getContentLength();						           			    
					           			    input = httpEntity.getContent();
					           			    
					           			    File folder = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.folder_app_name_english) + "/" + current_download_category_name_from_list_process_all_items + "/" + current_download_sub_category_id_from_list_process_all_items + "/");
					           			    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.folder_app_name_english) + "/" + current_download_category_name_from_list_process_all_items + "/" + current_download_sub_category_id_from_list_process_all_items + "/" + current_download_file_name_from_list_process_all_items );
					           			    if (!is_inside_app_folder(folder) || !is_inside_app_folder(file))
					           			    	throw new IOException("download path outside app folder");

									        if (!folder.exists()) {
									            folder.mkdirs();
									        }
									        output = new FileOutputStream(file);
									        
					           			    initialize_download_background_ui_from_list_process_all_items();
									        
									        byte data[] = new byte[4096];
								            total_byte_count = 0;
								            
								            // Polls the whole-list channel's own flags, so
								            // cancel_download stops this loop only while that
								            // channel is marked running.
								            while ((!download_task_cancelled_from_list_process_all_items && !download_task_completed_from_list_process_all_items) && (count = input.read(data)) != -1) {
								                total_byte_count += count;
								                if(output != null)
								                	output.write(data, 0, count);
								                
								                ui_download_background_from_list_process_all_items();
					           			    	
					           			    	if(total_byte_count == length_of_file) {
					           			    		download_task_completed_from_list_process_all_items = true;
					           			    		download_task_completed_function_from_list_process_all_items();
					           			    	}
								            }
								            if(httpResponse.getEntity().getContentLength() < 0 && !download_task_cancelled_from_list_process_all_items && !download_task_completed_from_list_process_all_items) {
								            	download_task_completed_from_list_process_all_items = true;
								            	download_task_completed_function_from_list_process_all_items();
								            }
								            Log.e("isNetworkAvailable22", String.valueOf(isNetworkAvailable()));
								            // Runs only when the loop stopped on a cancel; the
								            // handler removes the partial file and moves the run
								            // on or ends it.
								            if(download_task_cancelled_from_list_process_all_items) {
							           			download_task_cancelled_function_from_list_process_all_items();
							           		}	
					           			}
					           		}
								} catch (IllegalStateException e) {
									Log.e("IllegalStateException", "IllegalStateException error " + e.toString());
									Log.e("download_failed", "download_failed");
									download_illegal_state_exception = e;
									toast_message_download_failed(-1);
									e.printStackTrace();
								} catch (IllegalArgumentException e) {
									Log.e("download_failed", "download_failed");
									download_illegal_argument_exception = e;
									toast_message_download_failed(0);
									e.printStackTrace();
								} catch (IOException e) {
									Log.e("IOException ", "IOException error " + e.toString());
									download_io_exception = e;
									toast_message_download_failed(2);
									e.printStackTrace();
								} finally {
									if (output != null) {
						            	try {
											output.flush();
							                output.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
						            }
						            if (input != null) {	
						            	try {
											input.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
						            }	
								}
				            }
						});
						thread.start();
					}
				} catch (Exception e) {
					Log.e("Exception ", "Exception error " + e.toString());
				}
	}
	
	/**
	 * Cancel handler of the single channel: deletes the partial file built from the current fields
	 * when it lies inside the app folder, then clears the channel flags and picks the next job.
	 */
	public void download_task_cancelled_function() {
		Log.e("cancelled","cancelled");
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.folder_app_name_english) + "/" 
				+ current_download_category_name + "/" + current_download_sub_category_id + "/" + current_download_file_name );
		// The folder check compares canonical paths, so the delete never reaches a file outside
		// the app folder even if a stored name contains '..'.
		if (file.exists() && is_inside_app_folder(file)) {
			file.delete();
		}
		
		download_cancelled_initialize_progress_check_other_downloads();
	}
	
	/**
	 * Cancel handler of the list channel: deletes the file named by the _from_list fields inside
	 * the app folder, then continues with the list follow-up.
	 */
	public void download_task_cancelled_function_from_list() {
		Log.e("cancelled_from_list","cancelled_from_list");
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.folder_app_name_english) + "/" 
				+ current_download_category_name_from_list + "/" + current_download_sub_category_id_from_list + "/" + current_download_file_name_from_list );
		if (file.exists() && is_inside_app_folder(file)) {
			file.delete();
		}
		
		download_cancelled_initialize_progress_check_other_downloads_from_list();
	}
	
	/**
	 * Cancel handler of the whole-list channel: deletes the file named by its fields inside the
	 * app folder, then lets the whole-list follow-up decide whether the run goes on.
	 */
	public void download_task_cancelled_function_from_list_process_all_items() {
		Log.e("cancelled_from_all_list","cancelled_from_all_list");
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.folder_app_name_english) + "/" 
				+ current_download_category_name_from_list_process_all_items + "/" + current_download_sub_category_id_from_list_process_all_items + "/" + current_download_file_name_from_list_process_all_items );
		if (file.exists() && is_inside_app_folder(file)) {
			file.delete();
		}
		
		download_cancelled_initialize_progress_check_other_downloads_from_list_process_all_items();
	}

	/**
	 * Clears the single channel's running and cancelled flags and hides the panel, then chooses
	 * what runs next: a requested removal of the cancelled row comes first, then a pending
	 * whole-list run, then a pending list item, else the next single row with a larger id. With
	 * none of these the foreground notice is removed.
	 */
	public void download_cancelled_initialize_progress_check_other_downloads() {
		rldownload_gone();
		download_task_running = false;
		download_task_cancelled = false;
		// cancel_remove_download_from_list means the item itself should go, so its row is deleted
		// and the count label and the list are refreshed; without it the row stays for a later
		// download.
		if(cancel_remove_download_from_list) {
			dbManager = new DBManager(getApplicationContext());
			dbManager.downloads_delete(current_download_id);
			String count = get_number_of_downloads();
			number_downloads_ui(count);
        	if(activityNo == 4)
        		 DownloadsListAct.runOnUiThread(new Runnable() {
			        public void run() {
			        	DownloadsListAct.LoadDownloadsListItems();
			        }
				});
	        cancel_remove_download_from_list = false;
		}
		// download_all_list restarts from the full table, which still includes this row unless it
		// was removed above.
		if(start_download_all_items_process) 
			download_all_list();
		else {
			// Starts the list item whose _from_list fields are already set; the flag is cleared
			// before the start so a later cancel does not start the same item twice.
			if(start_download_item_from_list) {
				rldownload_visible_from_list();
				start_download_item_from_list = false;
				download_background_from_downloadslist();
			} else {
				dbManager = new DBManager(getApplicationContext());
				Log.e("current_download_id",String.valueOf(current_download_id));
				// Counts rows with ids above the cancelled one; e.g. after cancelling row 7 with
				// rows 8 and 12 pending, the count is 2 and the first row returned after id 7
				// becomes the next item.
				int count = dbManager.downloads_count_where_id_more_than(current_download_id);
				Log.e("cancelled count",String.valueOf(count));
				if(count > 0) {
					downloadList = new ArrayList<DownloadItem>();
					dbManager = new DBManager(getApplicationContext());
					downloadList = dbManager.getAllDownloads_after_ID(current_download_id);
					
					current_download_id = downloadList.get(0).getID();
					current_download_category_name = downloadList.get(0).getCategoryName();
					current_download_sub_category_id = downloadList.get(0).getSubCategoryId();
					current_download_media_url = downloadList.get(0).getUrl();
					current_download_file_name = downloadList.get(0).getFileName();
					current_download_media_name = downloadList.get(0).getName();
					current_download_media_speaker_name = downloadList.get(0).getSpeakerName();
					
					rldownload_visible();
					
					// Cleared so download_background does not return before starting the thread.
					download_task_completed = false;
					download_background();
					
				} else {
					// Nothing left for this channel, so the ongoing download notice is removed.
					stopForeground(true);
				}
			}
		}
	}
	
	/**
	 * Cancel follow-up of the list channel: the same removal and whole-list checks as the single
	 * channel, but when no list item is pending it stops instead of moving on to other rows.
	 */
	public void download_cancelled_initialize_progress_check_other_downloads_from_list() {
		rldownload_gone();
		download_task_running_from_list = false;
		download_task_cancelled_from_list = false;
        // Same removal step as in the single-channel follow-up, but deleting the list channel's
        // row id.
        if(cancel_remove_download_from_list) {
        	dbManager = new DBManager(getApplicationContext());
			dbManager.downloads_delete(current_download_id_from_list);
			String count = get_number_of_downloads();
			number_downloads_ui(count);
        	if(activityNo == 4)
        		 DownloadsListAct.runOnUiThread(new Runnable() {
			        public void run() {
			        	DownloadsListAct.LoadDownloadsListItems();
			        }
				});
	        cancel_remove_download_from_list = false;
        }
		if(start_download_all_items_process) 
			download_all_list();
		else {
			if(start_download_item_from_list) {
				rldownload_visible_from_list();
				start_download_item_from_list = false;
				download_background_from_downloadslist();
			} else {
				stopForeground(true);
			}
		}
	}
	
	/**
	 * Cancel follow-up of the whole-list channel. A pending list item takes priority and ends the
	 * whole-list run; otherwise a running whole-list continues from the first row after the
	 * cancelled id rather than from the start of the table.
	 */
	public void download_cancelled_initialize_progress_check_other_downloads_from_list_process_all_items() {
		rldownload_gone();
		download_task_running_from_list_process_all_items = false;
		download_task_cancelled_from_list_process_all_items = false;
        if(cancel_remove_download_from_list) {
        	dbManager = new DBManager(getApplicationContext());
			dbManager.downloads_delete(current_download_id_from_list_process_all_items);
			String count = get_number_of_downloads();
			number_downloads_ui(count);
        	if(activityNo == 4)
        		 DownloadsListAct.runOnUiThread(new Runnable() {
			        public void run() {
			        	DownloadsListAct.LoadDownloadsListItems();
			        }
				});
	        cancel_remove_download_from_list = false;
        }
        // The list item is started with start_download_all_items_process cleared, so its
        // completion handler does not resume the whole-list run.
        if(start_download_item_from_list) {
			start_download_all_items_process = false;
			rldownload_visible_from_list();
			start_download_item_from_list = false;
			download_background_from_downloadslist();
		} else {
			if(start_download_all_items_process) {
				downloadList = new ArrayList<DownloadItem>();
				dbManager = new DBManager(getApplicationContext());
				downloadList = dbManager.getAllDownloads_after_ID(current_download_id_from_list_process_all_items);
				// With no row after the cancelled id the run ends and the foreground notice is
				// removed.
				if(downloadList.size() > 0 ) {
					current_download_id_from_list_process_all_items = downloadList.get(0).getID();
					current_download_category_name_from_list_process_all_items = downloadList.get(0).getCategoryName();
					current_download_sub_category_id_from_list_process_all_items = downloadList.get(0).getSubCategoryId();
					current_download_media_url_from_list_process_all_items = downloadList.get(0).getUrl();
					current_download_file_name_from_list_process_all_items = downloadList.get(0).getFileName();
					current_download_media_name_from_list_process_all_items = downloadList.get(0).getName();
					current_download_media_speaker_name_from_list_process_all_items = downloadList.get(0).getSpeakerName();
					
					download_task_completed_from_list_process_all_items = false;
					
					rldownload_visible_from_list_process_all_items();
					
					// Tells the whole-list completion handler to fetch rows after the current id
					// instead of calling download_all_list, which would still return the cancelled
					// row when it was kept.
					download_task_cancelled_from_list_process_all_items_flag_certain_item = true;
					download_background_from_downloadslist_process_all_items();
				} else {
					start_download_all_items_process = false;
					stopForeground(true);
				}
			}
			else
				stopForeground(true);
		}
	}

	/**
	 * Completion handler of the single channel, called on the worker thread: clears the channel
	 * flags, deletes the finished row, refreshes the list, posts a completion notice and, if rows
	 * with larger ids remain, loads the first of them into the single-channel fields and starts
	 * it. Otherwise it closes the DownloadsList dialog if one is showing and leaves foreground
	 * state.
	 */
	public void download_task_completed_function() {
		Log.e("completed","completed");
		rldownload_gone();
		download_task_running = false;
		// Cleared here so the next transfer started below does not see the flag that the read loop
		// just set.
		download_task_completed = false;
		
		dbManager = new DBManager(getApplicationContext());
		// The row is deleted before counting, so the count label below already excludes it; e.g. 5
		// rows before completion show as 4.
		dbManager.downloads_delete(current_download_id);
		
		if(activityNo == 4)
        	DownloadsListAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	DownloadsListAct.LoadDownloadsListItems();
		        }
			});
						
        // Posted before the fields are replaced by the next row, so the notice names the finished
        // item.
        showDownloadCompleteNotification();

        dbManager = new DBManager(getApplicationContext());
		// The finished id no longer exists in the table but still serves as the lower bound for
		// the rows that follow it.
		int count = dbManager.downloads_count_where_id_more_than(current_download_id);
		
		String count2 = get_number_of_downloads();
		number_downloads_ui(count2);
		
		Log.e("complete count",String.valueOf(count));
		if(count > 0) {
			downloadList = new ArrayList<DownloadItem>();
			dbManager = new DBManager(getApplicationContext());
			downloadList = dbManager.getAllDownloads_after_ID(current_download_id);
			
			current_download_id = downloadList.get(0).getID();
			current_download_category_name = downloadList.get(0).getCategoryName();
			current_download_sub_category_id = downloadList.get(0).getSubCategoryId();
			current_download_media_url = downloadList.get(0).getUrl();
			current_download_file_name = downloadList.get(0).getFileName();
			current_download_media_name = downloadList.get(0).getName();
			current_download_media_speaker_name = downloadList.get(0).getSpeakerName();
			
			rldownload_visible();
			
			// download_task_completed was already cleared at the top of this method, so
			// download_background starts the next thread.
			download_background();
		} else {
			if(activityNo == 4)
				if(DownloadsListAct.alert != null) 
					if(DownloadsListAct.alert.isShowing()) 
						DownloadsListAct.alert.cancel();
			
			stopForeground(true);
		}
	}

	/**
	 * Completion handler of the list channel: deletes the row, refreshes the count label and the
	 * list, closes the DownloadsList dialog, leaves foreground state and posts a completion
	 * notice. A whole-list run that is marked pending starts afterwards through download_all_list;
	 * otherwise no further row is started.
	 */
	public void download_task_completed_function_from_list() {
		Log.e("completed from list","compledted from list");
		rldownload_gone();
		download_task_running_from_list = false;
		download_task_completed_from_list = false;
		
		dbManager = new DBManager(getApplicationContext());
		dbManager.downloads_delete(current_download_id_from_list);
		String count = get_number_of_downloads();
		number_downloads_ui(count);
		
		if(activityNo == 4)
        	DownloadsListAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	DownloadsListAct.LoadDownloadsListItems();
		        }
			});
		
		if(activityNo == 4)
			if(DownloadsListAct.alert != null) 
				if(DownloadsListAct.alert.isShowing()) 
					DownloadsListAct.alert.cancel();
		
		// Foreground is dropped before any whole-list run below, which calls startForeground again
		// when it begins.
		stopForeground(true);
		
		showDownloadCompleteNotification_from_list();
		if(start_download_all_items_process) 
			download_all_list();
	}
	
	/**
	 * Completion handler of the whole-list channel. After deleting the row and posting a notice it
	 * continues the run: with flag_certain_item set it takes the first row after the finished id
	 * and clears the flag when none is left; without it download_all_list takes a row from the
	 * full table, which no longer holds the finished row.
	 */
	public void download_task_completed_function_from_list_process_all_items() {
		rldownload_gone();
		download_task_running_from_list_process_all_items = false;
		download_task_completed_from_list_process_all_items = false;
		
		dbManager = new DBManager(getApplicationContext());
		dbManager.downloads_delete(current_download_id_from_list_process_all_items);
		String count = get_number_of_downloads();
		number_downloads_ui(count);
		
		if(activityNo == 4)
        	DownloadsListAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	DownloadsListAct.LoadDownloadsListItems();
		        }
			});
		
		showDownloadCompleteNotification_from_list_process_all_items();
		// A run only continues while start_download_all_items_process is set; a list item started
		// from the cancel follow-up clears it, so that run ends here.
		if(start_download_all_items_process) {
			if(download_task_cancelled_from_list_process_all_items_flag_certain_item) {
				downloadList = new ArrayList<DownloadItem>();
				dbManager = new DBManager(getApplicationContext());
				downloadList = dbManager.getAllDownloads_after_ID(current_download_id_from_list_process_all_items);
				if(downloadList.size() > 0 ) {
					current_download_id_from_list_process_all_items = downloadList.get(0).getID();
					current_download_category_name_from_list_process_all_items = downloadList.get(0).getCategoryName();
					current_download_sub_category_id_from_list_process_all_items = downloadList.get(0).getSubCategoryId();
					current_download_media_url_from_list_process_all_items = downloadList.get(0).getUrl();
					current_download_file_name_from_list_process_all_items = downloadList.get(0).getFileName();
					current_download_media_name_from_list_process_all_items = downloadList.get(0).getName();
					current_download_media_speaker_name_from_list_process_all_items = downloadList.get(0).getSpeakerName();
					
					download_task_completed_from_list_process_all_items = false;
					
					rldownload_visible_from_list_process_all_items();
					
					download_background_from_downloadslist_process_all_items();
				} else {
					start_download_all_items_process = false;
					download_task_cancelled_from_list_process_all_items_flag_certain_item = false;
					stopForeground(true);
				}
				
			} else 
				download_all_list();
		}
	}
	
	/**
	 * Posts an auto-cancelling completion notice for the single channel. The id is incremented
	 * first, so three completions use 980, 981 and 982 and all stay visible.
	 */
	public void showDownloadCompleteNotification() {
		download_complete_notification_id++;
		
		long[] pattern = {500};
		
		 NotificationCompat.Builder mBuilder =
        	        new NotificationCompat.Builder(getApplicationContext())
        	        .setSmallIcon(R.drawable.ic_launcher)
        	        .setWhen(System.currentTimeMillis())
        	        .setLights(Color.BLUE, 500, 500)
        	        .setVibrate(pattern)
        	        .setAutoCancel(true)
        	        .setContentTitle(getResources().getString(R.string.download_complete))
        	        .setContentText(getResources().getString(R.string.downloading_completed) + " " + current_download_media_name 
        	        		+ " " + getResources().getString(R.string.l) + current_download_media_speaker_name);
            	        
        NotificationManager mNotificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        Notification mNotification = mBuilder.build();
        
        mNotificationManager.notify(download_complete_notification_id, mNotification);
	}
	
	/**
	 * Completion notice for the list channel, named from the _from_list fields, with its own
	 * incremented id.
	 */
	public void showDownloadCompleteNotification_from_list() {
		download_complete_notification_id++;
		
		long[] pattern = {500};
		
		 NotificationCompat.Builder mBuilder =
        	        new NotificationCompat.Builder(getApplicationContext())
        	        .setSmallIcon(R.drawable.ic_launcher)
        	        .setWhen(System.currentTimeMillis())
        	        .setLights(Color.BLUE, 500, 500)
        	        .setVibrate(pattern)
        	        .setAutoCancel(true)
        	        .setContentTitle(getResources().getString(R.string.download_complete))
        	        .setContentText(getResources().getString(R.string.downloading_completed) + " " + current_download_media_name_from_list 
        	        		+ " " + getResources().getString(R.string.l) + current_download_media_speaker_name_from_list);
            	        
        NotificationManager mNotificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        Notification mNotification = mBuilder.build();
        
        mNotificationManager.notify(download_complete_notification_id, mNotification);
	}
	
	/**
	 * Completion notice for the whole-list channel, named from its fields, with its own
	 * incremented id.
	 */
	public void showDownloadCompleteNotification_from_list_process_all_items() {
		download_complete_notification_id++;
		
		long[] pattern = {500};
		
		 NotificationCompat.Builder mBuilder =
        	        new NotificationCompat.Builder(getApplicationContext())
        	        .setSmallIcon(R.drawable.ic_launcher)
        	        .setWhen(System.currentTimeMillis())
        	        .setLights(Color.BLUE, 500, 500)
        	        .setVibrate(pattern)
        	        .setAutoCancel(true)
        	        .setContentTitle(getResources().getString(R.string.download_complete))
        	        .setContentText(getResources().getString(R.string.downloading_completed) + " " + current_download_media_name_from_list_process_all_items 
        	        		+ " " + getResources().getString(R.string.l) + current_download_media_speaker_name_from_list_process_all_items);
            	        
        NotificationManager mNotificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        Notification mNotification = mBuilder.build();
        
        mNotificationManager.notify(download_complete_notification_id, mNotification);
	}

	/**
	 * Shows the same download_error toast for each known failure code and nothing for any other,
	 * then always runs the failure handler with the code, which decides whether the row is kept.
	 */
	public void toast_message_download_failed(int id) {
		
		
		switch (id) {
		case -2:
			displayToast(getResources().getString(R.string.download_error));
			break;
			
		case -1:
			displayToast(getResources().getString(R.string.download_error));
			break;
			
		case 0:
			displayToast(getResources().getString(R.string.download_error));
			break;
			
		case 2:
			displayToast(getResources().getString(R.string.download_error));
			break;

		default:
			break;
		}		
		download_task_failed_function(id);
	}
	
	/**
	 * Failure handler, called on a worker thread. It picks the channel by running flag in the
	 * order whole list, list, single, deletes that channel's partial file inside the app folder
	 * and, unless the code is 2, its downloads row as well. It then leaves foreground state and
	 * resets every channel's fields and flags, so no queued row is started after a failure.
	 */
	public void download_task_failed_function(int id) {
		Log.e("download failed","download failed");
		if(download_task_running_from_list_process_all_items) {
		 
		 File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.folder_app_name_english) + "/" + 
				 current_download_category_name_from_list_process_all_items + "/" + current_download_sub_category_id_from_list_process_all_items + "/" + current_download_file_name_from_list_process_all_items );
			boolean is_deleted = false;
		 if(file.exists() && is_inside_app_folder(file)) {
			 is_deleted = file.delete();
			}
		 Log.e("is_deleted",String.valueOf(is_deleted));
		 
		 // Code 2 comes from IOException, such as a dropped connection or a path outside the app
		 // folder; the row is kept so the item can be downloaded again later. Codes -2, -1 and 0
		 // remove it.
		 if(id != 2) {
			dbManager = new DBManager(getApplicationContext());
			dbManager.downloads_delete(current_download_id_from_list_process_all_items);
			String count = get_number_of_downloads();
			number_downloads_ui(count);
			 
			if(activityNo == 4)
				 DownloadsListAct.runOnUiThread(new Runnable() {
				        public void run() {
				        	DownloadsListAct.LoadDownloadsListItems();
				        }
					});
		 }
		}
		else if(download_task_running_from_list) {
			 // The list channel is chosen only when the whole-list channel is not marked running.
			 File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.folder_app_name_english) + "/" + 
					 current_download_category_name_from_list + "/" + current_download_sub_category_id_from_list + "/" + current_download_file_name_from_list );
				boolean is_deleted = false;
			 if(file.exists() && is_inside_app_folder(file)) {
				 is_deleted = file.delete();
				}
			 Log.e("is_deleted",String.valueOf(is_deleted));
			 
			 if(id != 2) {
				dbManager = new DBManager(getApplicationContext());
				dbManager.downloads_delete(current_download_id_from_list);
				String count = get_number_of_downloads();
				number_downloads_ui(count);
				 
				if(activityNo == 4)
					 DownloadsListAct.runOnUiThread(new Runnable() {
					        public void run() {
					        	DownloadsListAct.LoadDownloadsListItems();
					        }
						});
			 }
		}
		else if(download_task_running) {
			
			 // The single channel is chosen last, only when neither list channel is marked
			 // running.
			 File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.folder_app_name_english) + "/" 
					 + current_download_category_name + "/" + current_download_sub_category_id + "/" + current_download_file_name );
				boolean is_deleted = false;
				if(file.exists() && is_inside_app_folder(file)) {
					 is_deleted = file.delete();
					}
				Log.e("is_deleted",String.valueOf(is_deleted));
				
				if(id != 2) {
					dbManager = new DBManager(getApplicationContext());
					dbManager.downloads_delete(current_download_id);
					String count = get_number_of_downloads();
					number_downloads_ui(count);
					
					if(activityNo == 4)
						 DownloadsListAct.runOnUiThread(new Runnable() {
						        public void run() {
						        	DownloadsListAct.LoadDownloadsListItems();
						        }
							});
				}
		}
		
		// Removes the download notice and hides the panel whichever channel failed.
		stopForeground(true);
		rldownload_gone();
		
		// Clears all three channels at once, so a failure in one also drops the pending work of
		// the others.
		current_download_id = -1;
		current_download_category_name = "";
		current_download_sub_category_id = "";
		current_download_media_url = "";
		current_download_file_name = "";
		current_download_media_name = "";
		current_download_media_speaker_name = "";
		
		current_download_category_name_from_list = "";
		current_download_sub_category_id_from_list = "";
		current_download_media_url_from_list = "";
		current_download_file_name_from_list = "";
		current_download_media_name_from_list = "";
		current_download_media_speaker_name_from_list = "";
		current_download_id_from_list=-1;
		
		current_download_category_name_from_list_process_all_items = "";
		current_download_sub_category_id_from_list_process_all_items = "";
		current_download_media_url_from_list_process_all_items = "";
		current_download_file_name_from_list_process_all_items = "";
		current_download_media_name_from_list_process_all_items = "";
		current_download_media_speaker_name_from_list_process_all_items = "";
		current_download_id_from_list_process_all_items=-1;
		
		download_task_cancelled = false;
		download_task_completed = false;
		download_task_cancelled_from_list = false;
		download_task_completed_from_list = false;
		download_task_cancelled_from_list_process_all_items = false;
		download_task_cancelled_from_list_process_all_items_flag_certain_item = false;
		download_task_completed_from_list_process_all_items = false;
		download_task_running = false;
		download_task_running_from_list = false;
		download_task_running_from_list_process_all_items = false;
		start_download_item_from_list = false;
		cancel_remove_download_from_list = false;
		start_download_all_items_process = false;
		
		// Reset so the next transfer's progress starts from 0.
		total_byte_count = 0;
	}
	
	/**
	 * Posts the download progress notice and makes the service a foreground service, using the
	 * names of the running channel (whole list first, then list, then single). Every call uses the
	 * same id, so each new download replaces the previous notice instead of adding one.
	 */
	public void startDownloadforground() {
		String media_name="";
		String media_speaker_name="";
		if(download_task_running_from_list_process_all_items) {
			media_name = current_download_media_name_from_list_process_all_items;
			media_speaker_name = current_download_media_speaker_name_from_list_process_all_items;
		}
		else if(download_task_running_from_list) {
			media_name = current_download_media_name_from_list;
			media_speaker_name = current_download_media_speaker_name_from_list;
		} else if(download_task_running) {
			media_name = current_download_media_name;
			media_speaker_name = current_download_media_speaker_name;
		}
		
		Log.e("media_name","media_name " + media_name);
		Log.e("media_speaker_name","media_speaker_name " + media_speaker_name);
		NotificationCompat.Builder mBuilder =
    	        new NotificationCompat.Builder(getApplicationContext())
    	        .setSmallIcon(R.drawable.ic_launcher)
    	        .setWhen(System.currentTimeMillis())
    	        .setLights(Color.BLUE, 500, 500)
    	        .setOngoing(false)
    	        .setContentTitle(getResources().getString(R.string.downloading_still))
    	        .setContentText(getResources().getString(R.string.downloading_still1) + " " + media_name + " " + getResources().getString(R.string.l) + media_speaker_name);
	    
		Notification mNotification = mBuilder.build();
	   
	    // Called before the worker thread starts, so the service stays in the foreground for the
	    // whole transfer.
	    startForeground(download_running_notification_id, mNotification);
	}

	/**
	 * Shows the single-channel panel through the UI thread of the registered activity; activity 8
	 * and unknown numbers fall to default and show nothing. The nearly identical switches below
	 * differ only in the function they post.
	 */
	public void rldownload_visible() {
		switch (activityNo) {
		case 1:
			mainAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_function();
		        }
			});
			break;
		
		case 2:
			subCategoryAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_function();
		        }
			});
			break;
		
		case 3:
			scItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_function();
		        }
			});
			break;
		
		case 4:
			DownloadsListAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_function();
		        }
			});
			
			break;
		case 5:
			AllPlaylistsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_function();
		        }
			});
			break;
		
		case 6:
			PlaylistItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_function();
		        }
			});
			break;
		
		case 7:
			AboutUsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_function();
		        }
			});
			break;
	
		default:
			break;
		}
	}
	
	/**
	 * Runs on the UI thread: labels from the single-channel fields, progress reset to 0 % and the
	 * panel made visible.
	 */
	public void rldownload_visible_function() {
		txtvspeaker_name_download.setText(make_txt_small(current_download_media_speaker_name));
		txtvspoken_item_name_download.setText(make_txt_small(current_download_media_name));
		progressBar.setProgress(0);
		progresst_txt.setText(String.valueOf(0) + " %");
		rldownload.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the panel with the _from_list names, posted through the registered activity like
	 * rldownload_visible.
	 */
	public void rldownload_visible_from_list() {
		switch (activityNo) {
		case 1:
			mainAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_from_list_function();
		        }
			});
			break;
		
		case 2:
			subCategoryAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_from_list_function();
		        }
			});
			break;
		
		case 3:
			scItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_from_list_function();
		        }
			});
			break;
		
		case 4:
			DownloadsListAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_from_list_function();
		        }
			});
			
			break;
		case 5:
			AllPlaylistsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_from_list_function();
		        }
			});
			break;
		
		case 6:
			PlaylistItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_from_list_function();
		        }
			});
			break;
		
		case 7:
			AboutUsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_from_list_function();
		        }
			});
			break;
	
		default:
			break;
		}
	}
	
	/**
	 * Runs on the UI thread with the list channel's names and a 0 % bar.
	 */
	public void rldownload_visible_from_list_function() {
		txtvspeaker_name_download.setText(make_txt_small(current_download_media_speaker_name_from_list));
		txtvspoken_item_name_download.setText(make_txt_small(current_download_media_name_from_list));
		progressBar.setProgress(0);
		progresst_txt.setText(String.valueOf(0) + " %");
		rldownload.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the panel with the whole-list channel's names, posted through the registered activity.
	 */
	public void rldownload_visible_from_list_process_all_items() {
		switch (activityNo) {
		case 1:
			mainAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_from_list_process_all_items_function();
		        }
			});
			break;
		
		case 2:
			subCategoryAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_from_list_process_all_items_function();
		        }
			});
			break;
		
		case 3:
			scItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_from_list_process_all_items_function();
		        }
			});
			break;
		
		case 4:
			DownloadsListAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_from_list_process_all_items_function();
		        }
			});
			
			break;
		case 5:
			AllPlaylistsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_from_list_process_all_items_function();
		        }
			});
			break;
		
		case 6:
			PlaylistItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_from_list_process_all_items_function();
		        }
			});
			break;
		
		case 7:
			AboutUsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_visible_from_list_process_all_items_function();
		        }
			});
			break;
	
		default:
			break;
		}
	}
	
	/**
	 * Runs on the UI thread with the whole-list channel's names and a 0 % bar.
	 */
	public void rldownload_visible_from_list_process_all_items_function() {
		txtvspeaker_name_download.setText(make_txt_small(current_download_media_speaker_name_from_list_process_all_items));
		txtvspoken_item_name_download.setText(make_txt_small(current_download_media_name_from_list_process_all_items));
		progressBar.setProgress(0);
		progresst_txt.setText(String.valueOf(0) + " %");
		rldownload.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the panel and resets it to 0 %, posted the same way as rldownload_visible.
	 */
	public void rldownload_gone() {
		switch (activityNo) {
		case 1:
			mainAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_gone_function();
		        }
			});
			break;
		
		case 2:
			subCategoryAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_gone_function();
		        }
			});
			break;
		
		case 3:
			scItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_gone_function();
		        }
			});
			break;
		
		case 4:
			DownloadsListAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_gone_function();
		        }
			});
			
			break;
		case 5:
			AllPlaylistsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_gone_function();
		        }
			});
			break;
		
		case 6:
			PlaylistItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_gone_function();
		        }
			});
			break;
		
		case 7:
			AboutUsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	rldownload_gone_function();
		        }
			});
			break;
	
		default:
			break;
		}
	}
	
	/**
	 * Resets the bar before hiding it, so the next show starts from an empty panel.
	 */
	public void rldownload_gone_function() {
		progressBar.setProgress(0);
		progresst_txt.setText(String.valueOf(0) + " %");
		rldownload.setVisibility(View.GONE);
	}

	/**
	 * Posted from the worker thread once the output file is open, so the cancel button only
	 * appears after the transfer has really begun writing.
	 */
	public void initialize_download_background_ui() {
		switch (activityNo) {
		case 1:
			mainAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_function();
		        }
			});
			break;
		
		case 2:
			subCategoryAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_function();
		        }
			});
			break;
		
		case 3:
			scItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_function();
		        }
			});
			break;
		
		case 4:
			DownloadsListAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_function();
		        }
			});
			
			break;
		case 5:
			AllPlaylistsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_function();
		        }
			});
			break;
		
		case 6:
			PlaylistItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_function();
		        }
			});
			break;
		
		case 7:
			AboutUsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_function();
		        }
			});
			break;
	
		default:
			break;
		}
	}
	
	/**
	 * Runs on the UI thread: cancel button shown, single-channel names set and the bar reset to 0
	 * %.
	 */
	public void initialize_download_background_ui_function() {
		btnCancelDownload.setVisibility(View.VISIBLE);
		txtvspeaker_name_download.setText(make_txt_small(current_download_media_speaker_name));
		txtvspoken_item_name_download.setText(make_txt_small(current_download_media_name));
		progressBar.setProgress(0);
		progresst_txt.setText(String.valueOf(0) + " %");
	}
	
	/**
	 * Same start-of-transfer reset for the list channel, posted through the registered activity.
	 */
	public void initialize_download_background_ui_from_list() {
		switch (activityNo) {
		case 1:
			mainAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_from_list_function();
		        }
			});
			break;
		
		case 2:
			subCategoryAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_from_list_function();
		        }
			});
			break;
		
		case 3:
			scItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_from_list_function();
		        }
			});
			break;
		
		case 4:
			DownloadsListAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_from_list_function();
		        }
			});
			
			break;
		case 5:
			AllPlaylistsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_from_list_function();
		        }
			});
			break;
		
		case 6:
			PlaylistItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_from_list_function();
		        }
			});
			break;
		
		case 7:
			AboutUsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_from_list_function();
		        }
			});
			break;
	
		default:
			break;
		}
	}
	
	/**
	 * Runs on the UI thread with the list channel's names.
	 */
	public void initialize_download_background_ui_from_list_function() {
		btnCancelDownload.setVisibility(View.VISIBLE);
		txtvspeaker_name_download.setText(make_txt_small(current_download_media_speaker_name_from_list));
		txtvspoken_item_name_download.setText(make_txt_small(current_download_media_name_from_list));
		progressBar.setProgress(0);
		progresst_txt.setText(String.valueOf(0) + " %");
	}
	
	/**
	 * Same start-of-transfer reset for the whole-list channel.
	 */
	public void initialize_download_background_ui_from_list_process_all_items() {
		switch (activityNo) {
		case 1:
			mainAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_from_list_process_all_items_function();
		        }
			});
			break;
		
		case 2:
			subCategoryAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_from_list_process_all_items_function();
		        }
			});
			break;
		
		case 3:
			scItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_from_list_process_all_items_function();
		        }
			});
			break;
		
		case 4:
			DownloadsListAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_from_list_process_all_items_function();
		        }
			});
			
			break;
		case 5:
			AllPlaylistsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_from_list_process_all_items_function();
		        }
			});
			break;
		
		case 6:
			PlaylistItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_from_list_process_all_items_function();
		        }
			});
			break;
		
		case 7:
			AboutUsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	initialize_download_background_ui_from_list_process_all_items_function();
		        }
			});
			break;
	
		default:
			break;
		}
	}
	
	/**
	 * Runs on the UI thread with the whole-list channel's names.
	 */
	public void initialize_download_background_ui_from_list_process_all_items_function() {
		btnCancelDownload.setVisibility(View.VISIBLE);
		txtvspeaker_name_download.setText(make_txt_small(current_download_media_speaker_name_from_list_process_all_items));
		txtvspoken_item_name_download.setText(make_txt_small(current_download_media_name_from_list_process_all_items));
		progressBar.setProgress(0);
		progresst_txt.setText(String.valueOf(0) + " %");
	}
	
	/**
	 * Posts one progress update per chunk to the registered activity's UI thread.
	 */
	public void ui_download_background() {
		switch (activityNo) {
		case 1:
			mainAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_function();
		        }
			});
			break;
		
		case 2:
			subCategoryAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_function();
		        }
			});
			break;
		
		case 3:
			scItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_function();
		        }
			});
			break;
		
		case 4:
			DownloadsListAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_function();
		        }
			});
			
			break;
		case 5:
			AllPlaylistsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_function();
		        }
			});
			break;
		
		case 6:
			PlaylistItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_function();
		        }
			});
			break;
		
		case 7:
			AboutUsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_function();
		        }
			});
			break;
	
		default:
			break;
		}
	}
	
	/**
	 * The percentage is bytes so far times 100 divided by the Content-Length, computed in long and
	 * truncated; e.g. 1,536,000 of 6,144,000 bytes gives 153,600,000 / 6,144,000 = 25 %. The names
	 * are set again on each update, so an activity that registers mid-transfer gets them too.
	 */
	public void ui_download_background_function() {
		txtvspeaker_name_download.setText(make_txt_small(current_download_media_speaker_name));
		txtvspoken_item_name_download.setText(make_txt_small(current_download_media_name));
		progressBar.setProgress((int)(total_byte_count * 100 / (int)length_of_file));
		progresst_txt.setText(String.valueOf((int)(total_byte_count * 100 / (int)length_of_file)) + " %");
	}

	/**
	 * Per-chunk progress for the list channel, posted like ui_download_background.
	 */
	public void ui_download_background_from_list() {
		switch (activityNo) {
		case 1:
			mainAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_from_list_function();
		        }
			});
			break;
		
		case 2:
			subCategoryAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_from_list_function();
		        }
			});
			break;
		
		case 3:
			scItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_from_list_function();
		        }
			});
			break;
		
		case 4:
			DownloadsListAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_from_list_function();
		        }
			});
			
			break;
		case 5:
			AllPlaylistsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_from_list_function();
		        }
			});
			break;
		
		case 6:
			PlaylistItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_from_list_function();
		        }
			});
			break;
		
		case 7:
			AboutUsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_from_list_function();
		        }
			});
			break;
	
		default:
			break;
		}
	}
	
	/**
	 * Same percentage as the single channel, from the shared total_byte_count and length_of_file,
	 * with the list channel's names.
	 */
	public void ui_download_background_from_list_function() {
		txtvspeaker_name_download.setText(make_txt_small(current_download_media_speaker_name_from_list));
		txtvspoken_item_name_download.setText(make_txt_small(current_download_media_name_from_list));
		progressBar.setProgress((int)(total_byte_count * 100 / (int)length_of_file));
		progresst_txt.setText(String.valueOf((int)(total_byte_count * 100 / (int)length_of_file)) + " %");
	}
	
	/**
	 * Per-chunk progress for the whole-list channel.
	 */
	public void ui_download_background_from_list_process_all_items() {
		switch (activityNo) {
		case 1:
			mainAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_from_list_process_all_items_function();
		        }
			});
			break;
		
		case 2:
			subCategoryAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_from_list_process_all_items_function();
		        }
			});
			break;
		
		case 3:
			scItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_from_list_process_all_items_function();
		        }
			});
			break;
		
		case 4:
			DownloadsListAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_from_list_process_all_items_function();
		        }
			});
			
			break;
		case 5:
			AllPlaylistsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_from_list_process_all_items_function();
		        }
			});
			break;
		
		case 6:
			PlaylistItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_from_list_process_all_items_function();
		        }
			});
			break;
		
		case 7:
			AboutUsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	ui_download_background_from_list_process_all_items_function();
		        }
			});
			break;
	
		default:
			break;
		}
	}
	
	/**
	 * Same percentage, with the whole-list channel's names.
	 */
	public void ui_download_background_from_list_process_all_items_function() {
		txtvspeaker_name_download.setText(make_txt_small(current_download_media_speaker_name_from_list_process_all_items));
		txtvspoken_item_name_download.setText(make_txt_small(current_download_media_name_from_list_process_all_items));
		progressBar.setProgress((int)(total_byte_count * 100 / (int)length_of_file));
		progresst_txt.setText(String.valueOf((int)(total_byte_count * 100 / (int)length_of_file)) + " %");
	}
	
	/**
	 * Shows a short toast through the registered activity, posting it to that activity's UI thread
	 * so worker threads can call this. With activityNo 8 or unset, nothing is shown.
	 */
	public void displayToast(final String msg) {
		switch (activityNo) {
		case 1:
			mainAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	Toast.makeText(mainAct, msg, Toast.LENGTH_SHORT).show();
		        }
			});
			break;
		
		case 2:
			subCategoryAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	Toast.makeText(subCategoryAct, msg, Toast.LENGTH_SHORT).show();
		        }
			});
			break;
		
		case 3:
			scItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	Toast.makeText(scItemsAct, msg, Toast.LENGTH_SHORT).show();
		        }
			});
			break;
		
		case 4:
			DownloadsListAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	Toast.makeText(DownloadsListAct, msg, Toast.LENGTH_SHORT).show();
		        }
			});
			
			break;
		case 5:
			AllPlaylistsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	Toast.makeText(AllPlaylistsAct, msg, Toast.LENGTH_SHORT).show();
		        }
			});
			break;
		
		case 6:
			PlaylistItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	Toast.makeText(PlaylistItemsAct, msg, Toast.LENGTH_SHORT).show();
		        }
			});
			break;
		
		case 7:
			AboutUsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	Toast.makeText(AboutUsAct, msg, Toast.LENGTH_SHORT).show();
		        }
			});
			break;
	
		default:
			break;
		}
	}

	/**
	 * Stops the player and broadcasts player_NOTIFICATION with the given result, so any receiver
	 * registered for that action learns that playback ended.
	 */
	public void stopPlayerSendNullStatus(int result) {
		stop_player();
    	Intent intent = new Intent(player_NOTIFICATION);
	    intent.putExtra(RESULT, result);
	    sendBroadcast(intent);
	}
	
	/**
	 * Full stop: removes the timer updates, releases the MediaPlayer, cancels the player
	 * notification, disables the controls, clears the labels and hides both player layouts, then
	 * persists player_onprepared as false. Views are touched directly, so this has to run on the
	 * main thread.
	 */
	public void stop_player() {
		Log.e("dd11","dddd111");
		// Removed first so the timer task does not run against a player that is being released.
		mHandler.removeCallbacks(mUpdateTimeTask);
		
		if(mplayer != null) {
			mplayer.stop();
			mplayer.reset();
			mplayer.release();
		}
		// Set to null even when already null, so initialize_sound builds a new player afterwards.
		mplayer = null;
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(Global_Variables.player_notification_id);
		
		Log.e("dd22","dddd222");
		
		if(songProgressBar!=null)
			songProgressBar.setClickable(false);
		if(imgvPlay!=null)
			imgvPlay.setClickable(false);
		if(imgvForward!=null)
			imgvForward.setClickable(false);
		if(imgvBackward!=null)
			imgvBackward.setClickable(false);
		
		if(txtvspeaker_name!=null)
			txtvspeaker_name.setText("");
		if(txtvspoken_item_name!=null)
			txtvspoken_item_name.setText("");
		if(txtvsong_time!=null)
			txtvsong_time.setText("");
		
		if(mediaplayerText!=null)
			mediaplayerText.setVisibility(View.GONE);
		
		if(rlmediaplayer!=null)
			rlmediaplayer.setVisibility(View.GONE);
		
		player_onprepared = false;
		save_player_onprepared();
	}
	
	/**
	 * Lighter stop used before loading another playlist item: releases the player and cancels its
	 * notification but leaves the labels and controls as they are and only hides the player bar.
	 */
	public void stopSong() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(Global_Variables.player_notification_id);
		
		if(mplayer != null) {
			mplayer.stop();
			mplayer.reset();
			mplayer.release();
		}
		mplayer = null;
		
		if(rlmediaplayer!=null)
			rlmediaplayer.setVisibility(View.GONE);
		
		player_onprepared = false;
		save_player_onprepared();
	}

	/**
	 * Moves to the next row of the current playlist, or wraps to the playlist's first row when the
	 * current one is the last; e.g. with row 9 as the last, the query after 9 is empty and the
	 * first row is loaded instead.
	 */
	public void next_mp3() {
		dbManager = new DBManager(getApplicationContext());
 		playlistItemsList = new ArrayList<PlaylistItem>();
 		Log.e("player_playlist_id1",String.valueOf(player_playlist_id));
 		// Both ids must be set by earlier playback in playlist mode; with the initial -1 values
 		// the query runs against playlist -1.
 		playlistItemsList =  dbManager.getPlaylistItems_at_id_more_than_playlist_id_at_all_playlist_id(player_playlist_id, player_allplaylists_id);
 		if(playlistItemsList.size() > 0)
 			next_previous_common_function(1);
 		else {
 			dbManager = new DBManager(getApplicationContext());
 			playlistItem = new PlaylistItem();
 			Log.e("player_playlist_id1",String.valueOf(player_playlist_id));
 			playlistItem = dbManager.getPlaylistItem_at_playlist_id_first_at_all_playlist_id(player_allplaylists_id);
 			next_previous_common_function(2);
 		}
	}
	
	/**
	 * Mirror of next_mp3: the row before the current one, wrapping to the playlist's last row when
	 * nothing precedes it.
	 */
	public void previous_mp3() {
		dbManager = new DBManager(getApplicationContext());
 		playlistItemsList = new ArrayList<PlaylistItem>();
 		Log.e("player_playlist_id1",String.valueOf(player_playlist_id));
 		playlistItemsList =  dbManager.getPlaylistItems_at_id_less_than_playlist_id_at_all_playlist_id(player_playlist_id, player_allplaylists_id);
 		if(playlistItemsList.size() > 0)
 			next_previous_common_function(1);
 		else {
 			dbManager = new DBManager(getApplicationContext());
 			playlistItem = new PlaylistItem();
 			Log.e("player_playlist_id1",String.valueOf(player_playlist_id));
 			playlistItem = dbManager.getPlaylistItem_at_playlist_id_last_at_all_playlist_id(player_allplaylists_id);
 			next_previous_common_function(2);
 		}
	}
	
	/**
	 * Loads the playlist row picked by next_mp3 or previous_mp3: differ 1 takes element 0 of
	 * playlistItemsList, differ 2 takes playlistItem. It plays the local copy if the file exists
	 * under the app folder, otherwise streams its URL when a network is available, and with
	 * neither it stops playback and shows a toast naming the item. player_running_cases is set to
	 * 3 in each case so the notification keeps next and previous.
	 */
	public void next_previous_common_function(int differ){
		
		// The current row id is updated before playback is tried, so a following next or previous
		// moves on from this row even when it could not be played.
		if(differ == 1)
 			player_playlist_id = playlistItemsList.get(0).getID();
 		
 		if(differ == 2)
 			player_playlist_id = playlistItem.getID();
		
		Log.e("player_playlist_id2",String.valueOf(player_playlist_id));
		
		File file = null;
		
		if(differ == 1) 
			 file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.folder_app_name_english) + "/" 
					 + playlistItemsList.get(0).getCategoryName() + "/" + playlistItemsList.get(0).getSubCategoryId() + "/" + playlistItemsList.get(0).getFileName() );
	
		if(differ == 2) 
			file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.folder_app_name_english) + "/" 
					 + playlistItem.getCategoryName() + "/" + playlistItem.getSubCategoryId() + "/" + playlistItem.getFileName() );
		
		// The local path is built the same way as a download target, so a finished download of
		// this row plays from storage instead of streaming.
		if(file.exists()) 
			is_local = true;
		else 
			is_local = false;
		
		if(!is_local) {
			if(isNetworkAvailable()) {
				stopSong();
				
				// Shows the loading layout until onPrepared hides it.
				mediaplayerText.setVisibility(View.VISIBLE);
				
				if(differ == 1) {
					// Only the URL and names are set for a stream; the local path fields keep
					// their previous values and are not read while is_local is false.
					player_media_url = playlistItemsList.get(0).getUrl();
					player_media_name = playlistItemsList.get(0).getName();
					player_media_speaker_name = playlistItemsList.get(0).getSpeakerName();
				}
					
				if(differ == 2) {
					player_media_url = playlistItem.getUrl();
					player_media_name = playlistItem.getName();
					player_media_speaker_name = playlistItem.getSpeakerName();
				}
				
				player_running_cases = 3;
				
				playSong(is_local);
			}else {
				player_running_cases = 3;
				
				if(differ == 1) {
					player_media_name = playlistItemsList.get(0).getName();
					player_media_speaker_name = playlistItemsList.get(0).getSpeakerName();
				}
					
				if(differ == 2) {
					player_media_name = playlistItem.getName();
					player_media_speaker_name = playlistItem.getSpeakerName();
				}
				
				// The names are set before stopSong, and the toast below reads them.
				stopSong();
				
				displayToast(getResources().getString(R.string.download_failed2) + " " + player_media_name + "  - " + player_media_speaker_name + " - " + getResources().getString(R.string.check_internet_connection));
			}
		}else {
			stopSong();
			
			mediaplayerText.setVisibility(View.VISIBLE);
			
			if(differ == 1) {
				player_media_name = playlistItemsList.get(0).getName();
				player_media_speaker_name = playlistItemsList.get(0).getSpeakerName();
				
				// The local path fields set here are what initialize_sound reads to build the file
				// path when is_local is true.
				player_category_name = playlistItemsList.get(0).getCategoryName() ;
				player_sub_categories_id = playlistItemsList.get(0).getSubCategoryId();
				player_media_file_name = playlistItemsList.get(0).getFileName() ;
			}
				
			if(differ == 2) {
				player_media_name = playlistItem.getName();
				player_media_speaker_name = playlistItem.getSpeakerName();
				
				player_category_name = playlistItem.getCategoryName() ;
				player_sub_categories_id = playlistItem.getSubCategoryId();
				player_media_file_name = playlistItem.getFileName() ;
			}
			
			player_running_cases = 3;
			playSong(is_local);
		}
	}
	
	/**
	 * Rebuilds the button intents and picks the custom layout by the current state, the pause
	 * layout while playing, then wires clicks and labels. Requires a non-null mplayer.
	 */
	public void prepare_player_notification() {
		prepare_notification_intents();
		if(mplayer.isPlaying())
    		mRemoteViews = new RemoteViews(getResources().getString(R.string.package_name), R.layout.customnotification_pause);
    	else
    		mRemoteViews = new RemoteViews(getResources().getString(R.string.package_name), R.layout.customnotification);
		
		prepare_remote_view();
	}

	/**
	 * Used by change_volume: picks customnotification while playing and the pause layout
	 * otherwise, then wires the same clicks and labels; change_volume sets the play and sound
	 * images itself afterwards.
	 */
	public void prepare_player_notification_volume() {
		prepare_notification_intents();
		if(mplayer.isPlaying())
    		mRemoteViews = new RemoteViews(getResources().getString(R.string.package_name), R.layout.customnotification);
    	else
    		mRemoteViews = new RemoteViews(getResources().getString(R.string.package_name), R.layout.customnotification_pause);
		
		prepare_remote_view();
	}
	
	/**
	 * Attaches every button's PendingIntent and the truncated labels; next and previous are shown
	 * only in playlist mode (player_running_cases 3).
	 */
	public void prepare_remote_view() {
		mRemoteViews.setOnClickPendingIntent(R.id.imgvPlay_notify, play_pause_pendingIntent);
		mRemoteViews.setOnClickPendingIntent(R.id.imgvForward_notify, forward_pendingIntent);
		mRemoteViews.setOnClickPendingIntent(R.id.imgvBackward_notify, backward_pendingIntent);
		mRemoteViews.setOnClickPendingIntent(R.id.imgvNext_notify, next_pendingIntent);
		mRemoteViews.setOnClickPendingIntent(R.id.imgvPrev_notify, previous_pendingIntent);
		mRemoteViews.setOnClickPendingIntent(R.id.imgvSound_notify, sound_pendingIntent);
		
		mRemoteViews.setTextViewText(R.id.txtvspeaker_name, make_txt_small(player_media_speaker_name));
		mRemoteViews.setTextViewText(R.id.txtvspoken_item_name, make_txt_small(player_media_name));
		
		if(player_running_cases==3) {
			mRemoteViews.setViewVisibility(R.id.imgvNext_notify, View.VISIBLE);
			mRemoteViews.setViewVisibility(R.id.imgvPrev_notify, View.VISIBLE);
		}
		else {
			mRemoteViews.setViewVisibility(R.id.imgvNext_notify, View.GONE);
			mRemoteViews.setViewVisibility(R.id.imgvPrev_notify, View.GONE);
		}
	}
	
	/**
	 * Builds one service PendingIntent per button action. All use request code 0, but intents with
	 * different actions do not match each other, so each button gets its own PendingIntent, and
	 * FLAG_UPDATE_CURRENT refreshes an existing one when rebuilt.
	 */
	public void prepare_notification_intents() {
		ACTION_PLAY_PAUSE_intent = new Intent(this.getResources().getString(R.string.ACTION_PLAY_PAUSE));
		play_pause_pendingIntent = PendingIntent.getService(getApplicationContext(), 0, ACTION_PLAY_PAUSE_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		ACTION_FORWARD_intent = new Intent(this.getResources().getString(R.string.ACTION_FORWARD));
		forward_pendingIntent = PendingIntent.getService(getApplicationContext(), 0, ACTION_FORWARD_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		ACTION_BACKWARD_intent = new Intent(this.getResources().getString(R.string.ACTION_BACKWARD));
		backward_pendingIntent = PendingIntent.getService(getApplicationContext(), 0, ACTION_BACKWARD_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		ACTION_NEXT_intent = new Intent(this.getResources().getString(R.string.ACTION_NEXT));
		next_pendingIntent = PendingIntent.getService(getApplicationContext(), 0, ACTION_NEXT_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		ACTION_PREVIOUS_intent = new Intent(this.getResources().getString(R.string.ACTION_PREVIOUS));
		previous_pendingIntent = PendingIntent.getService(getApplicationContext(), 0, ACTION_PREVIOUS_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		ACTION_SOUND_intent = new Intent(this.getResources().getString(R.string.ACTION_SOUND));
		sound_pendingIntent = PendingIntent.getService(getApplicationContext(), 0, ACTION_SOUND_intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Toggles play and pause from the app or the notification, then reposts the player
	 * notification: while paused it is not ongoing and can be dismissed, while playing it is
	 * ongoing. The volume icon is refreshed from the stored mute flag each time. Does nothing when
	 * no player exists.
	 */
	@SuppressLint("NewApi")
	public void play_pause_mp3() {

        if(mplayer != null) {

        	// Built before the toggle; the play image is then overwritten below to match the new
        	// state.
        	prepare_player_notification();
        	
        	if(mplayer.isPlaying()) {
        		mplayer.pause();
        		
        		if(imgvPlay!=null)
        			imgvPlay.setBackgroundResource(R.drawable.playicon);
        		
        		mRemoteViews.setImageViewResource(R.id.imgvPlay_notify, R.drawable.btn_play_notif);
        		load_volume_muted();
        		Log.e("volume_muted", String.valueOf(volume_muted));
        		if(volume_muted) {
        			if(imgvVolume!=null)
        				imgvVolume.setBackgroundResource(R.drawable.mute);
        			mRemoteViews.setImageViewResource(R.id.imgvSound_notify, R.drawable.mutenottifi);
        		}
        		else {
        			if(imgvVolume!=null)
        				imgvVolume.setBackgroundResource(R.drawable.soundicon);
        			mRemoteViews.setImageViewResource(R.id.imgvSound_notify, R.drawable.soundiconnottifi);
        		}

        		build_false_ongoing_notif();
        		
        	} else {
        		mplayer.start();
        		
        		if(imgvPlay!=null)
        			imgvPlay.setBackgroundResource(R.drawable.pauseicon);
        		
        		mRemoteViews.setImageViewResource(R.id.imgvPlay_notify, R.drawable.btn_pause_notif);
        		load_volume_muted();
        		if(volume_muted) {
        			if(imgvVolume!=null)
        				imgvVolume.setBackgroundResource(R.drawable.mute);
        			mRemoteViews.setImageViewResource(R.id.imgvSound_notify, R.drawable.mutenottifi);
        		}
        		else {
        			if(imgvVolume!=null)
        				imgvVolume.setBackgroundResource(R.drawable.soundicon);
        			mRemoteViews.setImageViewResource(R.id.imgvSound_notify, R.drawable.soundiconnottifi);
        		}
        		
        		build_true_ongoing_notif();
        	}
        }
	}
	
	/**
	 * Posts mRemoteViews as an ongoing player notification under
	 * Global_Variables.player_notification_id, replacing any earlier one; bigContentView is only
	 * set on Jelly Bean and later, where that field exists. mRemoteViews must be prepared before
	 * this call.
	 */
	public void build_true_ongoing_notif() {
		long[] pattern = {500};
		NotificationCompat.Builder mBuilder =
	        new NotificationCompat.Builder(getApplicationContext())
	        .setSmallIcon(R.drawable.ic_launcher)
	        .setWhen(System.currentTimeMillis())
	        .setLights(Color.BLUE, 500, 500)
    	    .setVibrate(pattern)
	        .setOngoing(true);
    	
    	NotificationManager mNotificationManager =
    	        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	Notification mNotification = mBuilder.build();
    	mNotification.contentView = mRemoteViews;
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
    		mNotification.bigContentView = mRemoteViews;
    	
    	mNotificationManager.notify(Global_Variables.player_notification_id, mNotification);
	}
	
	/**
	 * Same as build_true_ongoing_notif but not ongoing, so the notice can be swiped away while
	 * paused.
	 */
	public void build_false_ongoing_notif() {
		long[] pattern = {500};
		NotificationCompat.Builder mBuilder =
	        new NotificationCompat.Builder(getApplicationContext())
	        .setSmallIcon(R.drawable.ic_launcher)
	        .setWhen(System.currentTimeMillis())
	        .setLights(Color.BLUE, 500, 500)
    	    .setVibrate(pattern)
	        .setOngoing(false);
    	
    	NotificationManager mNotificationManager =
    	        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	Notification mNotification = mBuilder.build();
    	mNotification.contentView = mRemoteViews;
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
    		mNotification.bigContentView = mRemoteViews;
    	
    	mNotificationManager.notify(Global_Variables.player_notification_id, mNotification);
	}
	
	/**
	 * Toggles mute from the stored flag rather than the field, so a state saved while another
	 * activity was registered is honoured; muting sets both channels to 0 and unmuting to 1, and
	 * the flag is saved at once. The notification is then rebuilt with play and sound images that
	 * match the player.
	 */
	public void change_volume() {

        if(mplayer != null) {

        	prepare_player_notification_volume();
        	
        	load_volume_muted();
        	
        	if(volume_muted==false) {
            	mplayer.setVolume(0, 0);
            	volume_muted = true;
            	save_volume_muted();
            	
            	if(imgvVolume!=null)
            		imgvVolume.setBackgroundResource(R.drawable.mute);
            	
            	mRemoteViews.setImageViewResource(R.id.imgvSound_notify, R.drawable.mutenottifi);
        		
        	} else {
        		mplayer.setVolume(1, 1);
        		volume_muted = false;
            	save_volume_muted();
            	
            	if(imgvVolume!=null)
            		imgvVolume.setBackgroundResource(R.drawable.soundicon);
            	
            	mRemoteViews.setImageViewResource(R.id.imgvSound_notify, R.drawable.soundiconnottifi);
        	}
        	
        	// The play state itself is not changed here; only the icons and the ongoing flag
        	// follow it.
        	if(mplayer.isPlaying()) {
        		
        		if(imgvPlay!=null)
        			imgvPlay.setBackgroundResource(R.drawable.pauseicon);
        		
        		mRemoteViews.setImageViewResource(R.id.imgvPlay_notify, R.drawable.btn_pause_notif);
        		
        		build_true_ongoing_notif();
        		
        	} else {
        		
        		if(imgvPlay!=null)
        			imgvPlay.setBackgroundResource(R.drawable.playicon);
        		
        		mRemoteViews.setImageViewResource(R.id.imgvPlay_notify, R.drawable.btn_play_notif);
        		
        		build_false_ongoing_notif();
        	}

        }
	}
	
	/**
	 * Jumps ahead seekForwardTime ms, clamped to the duration; e.g. at 58,000 ms of 60,000 ms,
	 * 63,000 exceeds the length, so it seeks to 60,000.
	 */
	public void forward_mp3() {
        
        if(mplayer != null) {

            currentPosition = mplayer.getCurrentPosition();
            // check if seekForward time is lesser than song duration
            if(currentPosition + seekForwardTime <= mplayer.getDuration()){
            	currentPosition = currentPosition + seekForwardTime;
                // forward song
                mplayer.seekTo(currentPosition);
            }else{
            	currentPosition = mplayer.getDuration();
                // forward to end position
                mplayer.seekTo(currentPosition);
            }

        }
	}
	
	/**
	 * Jumps back seekBackwardTime ms, clamped at 0; e.g. at 3,000 ms it seeks to 0 rather than
	 * -2,000.
	 */
	public void backward_mp3() {
        
        if(mplayer != null) {

            currentPosition = mplayer.getCurrentPosition();
            // check if seekBackward time is greater than 0 sec
            if(currentPosition - seekBackwardTime >= 0){
            	currentPosition = currentPosition - seekBackwardTime;
                // backward song
                mplayer.seekTo(currentPosition);
            }else{
            	currentPosition = 0;
                // backward to starting position
                mplayer.seekTo(currentPosition);
            }

        }
	}

	/**
	 * Stops playback and broadcasts playerStatus as the result.
	 */
	public void remove_player() {
		stopPlayerSendNullStatus(playerStatus);
	}
	
	/**
	 * Stores the source type, builds and prepares a player through initialize_sound and shows the
	 * pause icon straight away; actual playback starts in onPrepared. The caller must have set the
	 * player_* fields for that source and released any previous player, since initialize_sound
	 * only builds a player when mplayer is null.
	 */
	public void playSong(boolean is_local) {
        this.is_local=is_local;
		initialize_sound();
		
		   try {
	        	
	        	// mplayer is null here when initialize_sound failed and stopped playback.
	        	if(mplayer!=null)
	        		mplayer.setOnCompletionListener(customCompletionListener);
	        		
	        	if(imgvPlay!=null)
	        		imgvPlay.setBackgroundResource(R.drawable.pauseicon);
	        	
	        	if(songProgressBar!=null)
	        		songProgressBar.setProgress(0);

	    		
	        } catch (IllegalArgumentException e) {
	        	e.printStackTrace();
	        } catch (IllegalStateException e) {
	        	e.printStackTrace();
	        } 
	}
	
	/**
	 * Builds and prepares a new MediaPlayer for the current item when none exists. Local files are
	 * prepared synchronously, streams with prepareAsync, so this call returns before a stream has
	 * buffered. Any setup error shows the error toast and stops playback with a broadcast.
	 */
	public void initialize_sound() {
		utils = new Utilities();
		if (mplayer == null) {
			mplayer = new MediaPlayer();
			mplayer.reset();

			mplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			try {
				if(is_local) {
					mplayer.setDataSource(Environment.getExternalStorageDirectory().getPath() + "/" + this.getResources().getString(R.string.folder_app_name_english) + "/" 
							+ player_category_name + "/" + player_sub_categories_id + "/" + player_media_file_name);
				}
				else {
					Log.e("player_media_url",player_media_url);
					mplayer.setDataSource(player_media_url);
				}
				
				if(is_local)
					mplayer.prepare();
				else
					mplayer.prepareAsync();

				mplayer.setOnErrorListener(this);
				mplayer.setOnPreparedListener(this);
			} catch (IllegalArgumentException e) {
				Log.e("e.toString()", e.toString());
				Toast.makeText(getApplicationContext(), media_error + " ", Toast.LENGTH_SHORT).show();
				stopPlayerSendNullStatus(playerStatus);
				e.printStackTrace();
	        } catch (SecurityException e) {
	        	Log.e("e.toString()", e.toString());
	        	Toast.makeText(getApplicationContext(), media_error + " ", Toast.LENGTH_SHORT).show();
	        	stopPlayerSendNullStatus(playerStatus);
				e.printStackTrace();
	        } catch (IllegalStateException e) {
	        	Log.e("e.toString()", e.toString());
	        	Toast.makeText(getApplicationContext(), media_error + " ", Toast.LENGTH_SHORT).show();
	        	stopPlayerSendNullStatus(playerStatus);
				e.printStackTrace();
	        } catch (IOException e) {
	        	Log.e("e.toString()", e.toString());
	        	Toast.makeText(getApplicationContext(), media_error + " ", Toast.LENGTH_SHORT).show();
	        	stopPlayerSendNullStatus(playerStatus);
				e.printStackTrace();
	        } catch (IndexOutOfBoundsException e) {
	        	Log.e("e.toString()", e.toString());
	        	Toast.makeText(getApplicationContext(), media_error + " ", Toast.LENGTH_SHORT).show();
	        	stopPlayerSendNullStatus(playerStatus);
				e.printStackTrace();
	        }
		}
		// Controls stay disabled here whether or not a new player was built; onPrepared enables
		// them again.
		if(songProgressBar!=null)
			songProgressBar.setClickable(false);
			
		if(imgvPlay!=null)
			imgvPlay.setClickable(false);
			
		if(imgvForward!=null)
			imgvForward.setClickable(false);
        
		if(imgvBackward!=null)
			imgvBackward.setClickable(false);
        
	}

	/**
	 * Completion listener: outside playlist mode start() replays the finished file from its
	 * beginning, so a single item loops; in playlist mode it moves on to the next row.
	 */
	public OnCompletionListener customCompletionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			 if(player_running_cases != 3)
				 mp.start();
			 else 
				 mediaFileCompleteInPlaylist();
		}
	};
	
	/**
	 * Advances to the playlist row after the finished one, playing its local copy or streaming it
	 * as next_previous_common_function does. A row that cannot be played (no local file and no
	 * network) is skipped by calling this method again for the following row, until one plays or
	 * the list ends. At the end it leaves playlist mode and stops with a broadcast; unlike
	 * next_mp3 it does not wrap.
	 */
	public void mediaFileCompleteInPlaylist() {
		dbManager = new DBManager(getApplicationContext());
 		playlistItemsList = new ArrayList<PlaylistItem>();
 		Log.e("player_playlist_id1",String.valueOf(player_playlist_id));
 		playlistItemsList =  dbManager.getPlaylistItems_at_id_more_than_playlist_id_at_all_playlist_id(player_playlist_id, player_allplaylists_id);
 		if(playlistItemsList.size() > 0) {
 	
 			// Moved forward before playback is tried, so the recursive call below looks after this
 			// row.
 			player_playlist_id = playlistItemsList.get(0).getID();
 			
 			Log.e("player_playlist_id2",String.valueOf(player_playlist_id));
 			
 			File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + this.getResources().getString(R.string.folder_app_name_english) + "/" 
 					 + playlistItemsList.get(0).getCategoryName() + "/" + playlistItemsList.get(0).getSubCategoryId() + "/" + playlistItemsList.get(0).getFileName() );
 			
 			if(file.exists()) 
 				is_local = true;
 			else 
 				is_local = false;
 			
 			if(!is_local) {
 				if(isNetworkAvailable()) {
 					stopSong();
 					
 					mediaplayerText.setVisibility(View.VISIBLE);
 					
 					player_media_url = playlistItemsList.get(0).getUrl();
 					player_media_name = playlistItemsList.get(0).getName();
 					player_media_speaker_name = playlistItemsList.get(0).getSpeakerName();
 					
 					player_running_cases = 3;
 					
 					playSong(is_local);
 				}else {
 					player_running_cases = 3;
 					
 					player_media_name = playlistItemsList.get(0).getName();
 					player_media_speaker_name = playlistItemsList.get(0).getSpeakerName();
 					
 					stopSong();
 					
 					displayToast(getResources().getString(R.string.download_failed2) + " " + player_media_name + "  - " + player_media_speaker_name + " - " + getResources().getString(R.string.check_internet_connection));

 					// E.g. with rows 4, 6 and 8 where 6 is not stored locally and there is no
 					// network, 6 is skipped and 8 is tried next.
 					mediaFileCompleteInPlaylist();
 				}
 			}else {
 				stopSong();
 				
 				mediaplayerText.setVisibility(View.VISIBLE);
 				
 				player_media_name = playlistItemsList.get(0).getName();
 				player_media_speaker_name = playlistItemsList.get(0).getSpeakerName();
 				
 				player_category_name = playlistItemsList.get(0).getCategoryName() ;
 				player_sub_categories_id = playlistItemsList.get(0).getSubCategoryId();
 				player_media_file_name = playlistItemsList.get(0).getFileName() ;
 				
 				player_running_cases = 3;
 				
 				playSong(is_local);
 			}
 			} else {
 			// Leaving playlist mode means a later completion replays the file instead of searching
 			// the playlist.
 			player_running_cases = 0;
 			stopPlayerSendNullStatus(playerStatus);
 		}	
	}
	
	/**
	 * Schedules the first timer update 100 ms from now; the task then reschedules itself.
	 */
	public void updateProgressBar() {
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}
	
	/**
	 * Timer that runs every 100 ms on the main thread: writes elapsed/total time, sets the seek
	 * bar from utils.getProgressPercentage and refreshes the labels. It reposts itself even when
	 * mplayer is null, and only removeCallbacks in stop_player, stopSong or the seek listener ends
	 * it.
	 */
	public Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			if (mplayer != null) {
				long totalDuration = mplayer.getDuration();
				long currentDuration = mplayer.getCurrentPosition();

				if(totalDuration!=1)
					if(txtvsong_time!=null)
						txtvsong_time.setText("" + utils.milliSecondsToTimer(currentDuration)
								+ "/" + utils.milliSecondsToTimer(totalDuration));

				int progress = utils.getProgressPercentage(currentDuration,
						totalDuration);
				if(songProgressBar!=null)
					songProgressBar.setProgress(progress);
				
				if(txtvspeaker_name!=null)
					txtvspeaker_name.setText(make_txt_small(player_media_speaker_name));
				
				try  {
					if(txtvspoken_item_name!=null)
						txtvspoken_item_name.setText(make_txt_small(player_media_name));
				} catch (IndexOutOfBoundsException e) {
		        	Toast.makeText(getApplicationContext(), media_error + " " + e.toString(), Toast.LENGTH_SHORT).show();
		        	stopPlayerSendNullStatus(playerStatus);
		        	e.printStackTrace();
		        }
				
			}

			mHandler.postDelayed(this, 100);
		}
	};
	
	/**
	 * Seek bar handling: touch start cancels the timer so it does not move the thumb under the
	 * finger, and touch end converts the thumb position to milliseconds through
	 * utils.progressToTimer, seeks there and restarts the timer. Progress changes during dragging
	 * are ignored.
	 */
	public OnSeekBarChangeListener customSeekBarListener = new OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Assumes a prepared player; the seek bar is only made clickable in onPrepared.
			int totalDuration = mplayer.getDuration();
			int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);

			// forward or backward to certain seconds
			mplayer.seekTo(currentPosition);

			// update timer progress again
			updateProgressBar();
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mHandler.removeCallbacks(mUpdateTimeTask);
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};
	
	/**
	 * Called when preparation finishes: records the prepared state, applies the stored mute flag,
	 * swaps the loading layout for the player bar, starts playback and posts the player
	 * notification, with next and previous in playlist mode. It then enables the controls,
	 * attaches the completion listener and starts the timer.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		
		Log.e("prepared","prepared");
		player_onprepared = true;
		save_player_onprepared();
		load_volume_muted();
		if(volume_muted) {
			mp.setVolume(0, 0);
			imgvVolume.setBackgroundResource(R.drawable.mute);
		}else {
			mp.setVolume(1, 1);
			imgvVolume.setBackgroundResource(R.drawable.soundicon);
		}
		
		mediaplayerText.setVisibility(View.GONE);
		
		rlmediaplayer.setVisibility(View.VISIBLE);
        mp.start();
        imgvPlay.setBackgroundResource(R.drawable.pauseicon);
        
        // The notification is posted after start(), so it is built with the pause image.
        if(player_running_cases == 3)
        	showControllerInNotificationPlaylist();
        else
        	showControllerInNotification();
        
        if(imgvPlay!=null)
        imgvPlay.setClickable(true);
		if(imgvForward!=null)
		imgvForward.setClickable(true);
        if(imgvBackward!=null)
		imgvBackward.setClickable(true);
        
		if(songProgressBar!=null) {
			songProgressBar.setProgress(0);
			songProgressBar.setClickable(true);
		}
        
		try {
			currentPosition = mp.getCurrentPosition();
			mp.seekTo(currentPosition);
			mp.setOnCompletionListener(customCompletionListener);
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} 
		
		// The timer starts only now that a prepared player exists for it to read.
		updateProgressBar();
		
		if(txtvspeaker_name!=null)
			txtvspeaker_name.setText(make_txt_small(player_media_speaker_name));
    
		try  {
			if(txtvspoken_item_name!=null)
				txtvspoken_item_name.setText(make_txt_small(player_media_name));
		} catch (IndexOutOfBoundsException e) {
        	Toast.makeText(getApplicationContext(), media_error + " " + e.toString(), Toast.LENGTH_SHORT).show();
        	stopPlayerSendNullStatus(playerStatus);
        	e.printStackTrace();
        }
	}
	
	/**
	 * Reports connectivity from the active network only: true when it is connected or is Wi-Fi,
	 * false when there is no active network.
	 */
	public boolean isNetworkAvailable() {
		boolean is_connected=false;
		boolean is_wifi=false;

		ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

	    if(activeNetworkInfo != null) {
	    	is_connected = activeNetworkInfo.isConnected();
		    if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
		    	is_wifi=true;
		    else
		    	is_wifi=false;
		}
		return (is_connected || is_wifi);
	}
	
	/**
	 * Reports the error as a toast and log line for both the what and the extra code, then
	 * releases the player and stops playback with a broadcast. Returning true marks the error as
	 * handled, which keeps MediaPlayer from also calling the completion listener.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		switch (what) {
	    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
	        Log.e(media_error, "unknown media playback error");
	        Toast.makeText(getApplicationContext(), media_error, Toast.LENGTH_SHORT).show();
	        break;
	    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
	        Log.e(media_error, "server connection died");
	        Toast.makeText(getApplicationContext(), media_error, Toast.LENGTH_SHORT).show();
	    default:
	         Log.e(media_error, "generic audio playback error");
	         Toast.makeText(getApplicationContext(), media_error, Toast.LENGTH_SHORT).show();
	        break;
	    }

	    // extra carries a more specific code; when it matches none of the listed values it still
	    // logs and toasts once more.
	    switch (extra) {
	    case MediaPlayer.MEDIA_ERROR_MALFORMED:
	        Log.e(media_error, "media error, malformed");
	        Toast.makeText(getApplicationContext(), media_error, Toast.LENGTH_SHORT).show();
	        break;
	    case MediaPlayer.MEDIA_ERROR_IO:
	        Log.e(media_error, "MEDIA_ERROR_IO");
	        Toast.makeText(getApplicationContext(), media_error, Toast.LENGTH_SHORT).show();
	        break;
	    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
	        Log.e(media_error, "media timeout error");
	        Toast.makeText(getApplicationContext(), media_error, Toast.LENGTH_SHORT).show();
	        break;
	    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
	        Log.e(media_error, "unsupported media content");
	        Toast.makeText(getApplicationContext(), media_error, Toast.LENGTH_SHORT).show();
	        break;
	    default:
	         Log.e(media_error, "unknown playback error");
	         Toast.makeText(getApplicationContext(), media_error, Toast.LENGTH_SHORT).show();
	         break;
	    }
	       // Releases the failed player here; stopPlayerSendNullStatus then finds mplayer null and
	       // only clears the UI and the notification.
	       mp.stop();
	       mp.reset();
	       mp.release();
	       mplayer = null;
	    
	    stopPlayerSendNullStatus(playerStatus);
		return true;
	}
	
	/**
	 * Posts the ongoing player notification for playlist mode with next and previous visible and
	 * the pause image, since it runs just after playback starts. It builds its own local
	 * PendingIntents and RemoteViews, leaving the fields used by play_pause_mp3 untouched.
	 */
	@SuppressLint("NewApi")
	public void showControllerInNotificationPlaylist() {
		Intent ACTION_PLAY_PAUSE_intent = new Intent(this.getResources().getString(R.string.ACTION_PLAY_PAUSE));
		PendingIntent play_pause_pendingIntent = PendingIntent.getService(getApplicationContext(), 0, ACTION_PLAY_PAUSE_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent ACTION_FORWARD_intent = new Intent(this.getResources().getString(R.string.ACTION_FORWARD));
		PendingIntent forward_pendingIntent = PendingIntent.getService(getApplicationContext(), 0, ACTION_FORWARD_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent ACTION_BACKWARD_intent = new Intent(this.getResources().getString(R.string.ACTION_BACKWARD));
		PendingIntent backward_pendingIntent = PendingIntent.getService(getApplicationContext(), 0, ACTION_BACKWARD_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent ACTION_NEXT_intent = new Intent(this.getResources().getString(R.string.ACTION_NEXT));
		PendingIntent next_pendingIntent = PendingIntent.getService(getApplicationContext(), 0, ACTION_NEXT_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent ACTION_PREVIOUS_intent = new Intent(this.getResources().getString(R.string.ACTION_PREVIOUS));
		PendingIntent previous_pendingIntent = PendingIntent.getService(getApplicationContext(), 0, ACTION_PREVIOUS_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent ACTION_SOUND_intent = new Intent(this.getResources().getString(R.string.ACTION_SOUND));
		PendingIntent sound_pendingIntent = PendingIntent.getService(getApplicationContext(), 0, ACTION_SOUND_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
	    RemoteViews mRemoteViews = new RemoteViews(this.getResources().getString(R.string.package_name), R.layout.customnotification);
	    
	    mRemoteViews.setViewVisibility(R.id.imgvNext_notify, View.VISIBLE);
		mRemoteViews.setViewVisibility(R.id.imgvPrev_notify, View.VISIBLE);
	    
	    mRemoteViews.setImageViewResource(R.id.imgvPlay_notify, R.drawable.btn_pause_notif);
	    
	    mRemoteViews.setOnClickPendingIntent(R.id.imgvPlay_notify, play_pause_pendingIntent);
	    mRemoteViews.setOnClickPendingIntent(R.id.imgvForward_notify, forward_pendingIntent);
	    mRemoteViews.setOnClickPendingIntent(R.id.imgvBackward_notify, backward_pendingIntent);
	    mRemoteViews.setOnClickPendingIntent(R.id.imgvNext_notify, next_pendingIntent);
	    mRemoteViews.setOnClickPendingIntent(R.id.imgvPrev_notify, previous_pendingIntent);
	    mRemoteViews.setOnClickPendingIntent(R.id.imgvSound_notify, sound_pendingIntent);
		
	    mRemoteViews.setTextViewText(R.id.txtvspeaker_name, make_txt_small(player_media_speaker_name));
	    mRemoteViews.setTextViewText(R.id.txtvspoken_item_name, make_txt_small(player_media_name));
	    
	    load_volume_muted();
		if(volume_muted) 
			mRemoteViews.setImageViewResource(R.id.imgvSound_notify, R.drawable.mutenottifi);
		else 
			mRemoteViews.setImageViewResource(R.id.imgvSound_notify, R.drawable.soundiconnottifi);
	    
	    long[] pattern = {500};
	    
	    
	    NotificationCompat.Builder mBuilder =
	        new NotificationCompat.Builder(getApplicationContext())
	        .setSmallIcon(R.drawable.ic_launcher)
	        .setWhen(System.currentTimeMillis())
	        .setLights(Color.BLUE, 500, 500)
    	    .setVibrate(pattern)
	        .setOngoing(true)
    	    ;
    	
    	NotificationManager mNotificationManager =
    	        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	Notification mNotification = mBuilder.build();
    	mNotification.contentView = mRemoteViews;
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
    		mNotification.bigContentView = mRemoteViews;
    	
    	mNotificationManager.notify(Global_Variables.player_notification_id, mNotification);
	}
	
	/**
	 * Same notification for a single item: next and previous are hidden and get no click intents.
	 */
	@SuppressLint("NewApi")
	public void showControllerInNotification() {
		
		Intent ACTION_PLAY_PAUSE_intent = new Intent(this.getResources().getString(R.string.ACTION_PLAY_PAUSE));
		PendingIntent play_pause_pendingIntent = PendingIntent.getService(getApplicationContext(), 0, ACTION_PLAY_PAUSE_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent ACTION_FORWARD_intent = new Intent(this.getResources().getString(R.string.ACTION_FORWARD));
		PendingIntent forward_pendingIntent = PendingIntent.getService(getApplicationContext(), 0, ACTION_FORWARD_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent ACTION_BACKWARD_intent = new Intent(this.getResources().getString(R.string.ACTION_BACKWARD));
		PendingIntent backward_pendingIntent = PendingIntent.getService(getApplicationContext(), 0, ACTION_BACKWARD_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent ACTION_SOUND_intent = new Intent(this.getResources().getString(R.string.ACTION_SOUND));
		PendingIntent sound_pendingIntent = PendingIntent.getService(getApplicationContext(), 0, ACTION_SOUND_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
	    RemoteViews mRemoteViews = new RemoteViews(this.getResources().getString(R.string.package_name), R.layout.customnotification);
	    
	    mRemoteViews.setViewVisibility(R.id.imgvNext_notify, View.GONE);
		mRemoteViews.setViewVisibility(R.id.imgvPrev_notify, View.GONE);
	    
	    mRemoteViews.setImageViewResource(R.id.imgvPlay_notify, R.drawable.btn_pause_notif);
	    
	    mRemoteViews.setOnClickPendingIntent(R.id.imgvPlay_notify, play_pause_pendingIntent);
	    mRemoteViews.setOnClickPendingIntent(R.id.imgvForward_notify, forward_pendingIntent);
	    mRemoteViews.setOnClickPendingIntent(R.id.imgvBackward_notify, backward_pendingIntent);
	    mRemoteViews.setOnClickPendingIntent(R.id.imgvSound_notify, sound_pendingIntent);
	    
	    mRemoteViews.setTextViewText(R.id.txtvspeaker_name, make_txt_small(player_media_speaker_name));
	    mRemoteViews.setTextViewText(R.id.txtvspoken_item_name, make_txt_small(player_media_name));
	    
	    load_volume_muted();
		if(volume_muted) 
			mRemoteViews.setImageViewResource(R.id.imgvSound_notify, R.drawable.mutenottifi);
		else 
			mRemoteViews.setImageViewResource(R.id.imgvSound_notify, R.drawable.soundiconnottifi);
	    
	    long[] pattern = {500};
	    
	    
	    NotificationCompat.Builder mBuilder =
	        new NotificationCompat.Builder(getApplicationContext())
	        .setSmallIcon(R.drawable.ic_launcher)
	        .setWhen(System.currentTimeMillis())
	        .setLights(Color.BLUE, 500, 500)
    	    .setVibrate(pattern)
	        .setOngoing(true)
    	 	;
    	
    	NotificationManager mNotificationManager =
    	        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	Notification mNotification = mBuilder.build();
    	mNotification.contentView = mRemoteViews;
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
    		mNotification.bigContentView = mRemoteViews;
    	
    	mNotificationManager.notify(Global_Variables.player_notification_id, mNotification);
	}

	/**
	 * Total rows in the downloads table, as text for the count label.
	 */
	public String get_number_of_downloads() {
		dbManager = new DBManager(getApplicationContext());
		return String.valueOf(dbManager.downloads_count());
	}
	
	/**
	 * Sets the count label on the registered activity's UI thread, since the callers run on worker
	 * threads.
	 */
	public void number_downloads_ui(final String count) {
		switch (activityNo) {
		case 1:
			mainAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	if(imgvNumberDownload!=null)
		        		imgvNumberDownload.setText(count);
		        }
			});
			break;
		
		case 2:
			subCategoryAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	if(imgvNumberDownload!=null)
		        		imgvNumberDownload.setText(count);
		        }
			});
			break;
		
		case 3:
			scItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	if(imgvNumberDownload!=null)
		        		imgvNumberDownload.setText(count);
		        }
			});
			break;
		
		case 4:
			DownloadsListAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	if(imgvNumberDownload!=null)
		        		imgvNumberDownload.setText(count);
		        }
			});
			
			break;
		case 5:
			AllPlaylistsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	if(imgvNumberDownload!=null)
		        		imgvNumberDownload.setText(count);
		        }
			});
			break;
		
		case 6:
			PlaylistItemsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	if(imgvNumberDownload!=null)
		        		imgvNumberDownload.setText(count);
		        }
			});
			break;
		
		case 7:
			AboutUsAct.runOnUiThread(new Runnable() {
		        public void run() {
		        	if(imgvNumberDownload!=null)
		        		imgvNumberDownload.setText(count);
		        }
			});
			break;
	
		default:
			break;
		}
	}
	
	/**
	 * Resolves both paths with getCanonicalPath, which removes '.' and '..' segments and follows
	 * symbolic links, and accepts the app folder itself or anything under it. The separator suffix
	 * keeps a sibling such as '<app folder>Extra' from passing as a prefix of '<app folder>'. Any
	 * error while resolving counts as outside.
	 */
	private boolean is_inside_app_folder(File file) {
		try {
			String base = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.folder_app_name_english)).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(base) || path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Shortens labels longer than Global_Variables.max_txt_length to max_txt_length - 1 characters
	 * plus the dots string; e.g. with a limit of 10, a 14-character name keeps its first 9
	 * characters. Text at or under the limit is returned unchanged, and txt must not be null.
	 */
	public String make_txt_small(String txt) {
		if(txt.length() > Global_Variables.max_txt_length) {
			txt = txt.substring(0, Global_Variables.max_txt_length - 1);
			
			txt = txt + getApplicationContext().getResources().getString(R.string.dots);
		}
		return txt;
	}

	/**
	 * Persists the mute flag with commit, which writes synchronously before returning.
	 */
	public void save_volume_muted() {
		context_stored_variables();
		editor = stored_variables.edit();
		editor.putBoolean("volume_muted", volume_muted);
		editor.commit();
	}
	
	/**
	 * Reads the mute flag back, defaulting to unmuted when it was never saved.
	 */
	public void load_volume_muted() {
		context_stored_variables();
		volume_muted = stored_variables.getBoolean("volume_muted", false);
	}
	
	/**
	 * Persists the prepared flag the same way, synchronously through commit.
	 */
	public void save_player_onprepared() {
		context_stored_variables();
		editor = stored_variables.edit();
		editor.putBoolean("player_onprepared", player_onprepared);
		editor.commit();
	}
	
	/**
	 * Opens the preferences file named by the package_name string through the registered activity,
	 * including the dialog activity 8. With an unknown activityNo the previous value is kept, so
	 * an activity must have registered before any load or save.
	 */
	public void context_stored_variables(){
		switch (activityNo) {
		case 1:
			stored_variables = mainAct.getSharedPreferences(getResources().getString(R.string.package_name),Context.MODE_PRIVATE);
			break;
		case 2:
			stored_variables = subCategoryAct.getSharedPreferences(getResources().getString(R.string.package_name),Context.MODE_PRIVATE);
			break;
		case 3:
			stored_variables = scItemsAct.getSharedPreferences(getResources().getString(R.string.package_name),Context.MODE_PRIVATE);
			break;
		case 4:
			stored_variables = DownloadsListAct.getSharedPreferences(getResources().getString(R.string.package_name),Context.MODE_PRIVATE);
			break;
		case 5:
			stored_variables = AllPlaylistsAct.getSharedPreferences(getResources().getString(R.string.package_name),Context.MODE_PRIVATE);
			break;
		case 6:
			stored_variables = PlaylistItemsAct.getSharedPreferences(getResources().getString(R.string.package_name),Context.MODE_PRIVATE);
			break;
		case 7:
			stored_variables = AboutUsAct.getSharedPreferences(getResources().getString(R.string.package_name),Context.MODE_PRIVATE);
			break;
		case 8:
			stored_variables = ParseDialogActivityAct.getSharedPreferences(getResources().getString(R.string.package_name),Context.MODE_PRIVATE);
			break;
		
		default:
			break;
		}
	}
}
