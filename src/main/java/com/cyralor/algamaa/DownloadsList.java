/*
 * Shows the downloads stored in the local database as a list, beside a mini player bar and a
 * download progress bar that are both driven by a bound Player_Download_Service. onCreate loads a
 * banner ad, wires an adapter to an initially empty list, binds the service and starts a
 * background database query whose result a main-thread Handler puts into a fresh adapter. When the
 * service connects it is given every player and download control so it can update them, and the
 * bars' visibility and the download count are refreshed. Row buttons and the "download all" action
 * decide what to do from the service's running-state flags, then either call the service directly
 * or set its request and cancel flags after a confirmation dialog.
 */
package com.cyralor.algamaa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.cyralor.AppClasses.DownloadItem;
import com.cyralor.AppClasses.Global_Variables;
import com.cyralor.GUI.CustomTextView;
import com.cyralor.notifcations.MyParseReceiver;
import com.cyralor.services.Player_Download_Service;
import com.cyralor.sqlite.DBManager;

import java.util.ArrayList;

public class DownloadsList extends Activity {
	/**
	 * Replaced by a new adapter each time a background load finishes, so keep no other reference
	 * to it.
	 */
	LazyAdapter laDownloadsList;
public	ListView lstvDownloadsList;
public	RelativeLayout mediaplayerText;
 
public ImageView imgvPlay,imgvForward,imgvBackward,imgvVolume,btnCancelDownload;
public SeekBar songProgressBar;
public	TextView txtvsong_time,txtvspeaker_name,txtvspoken_item_name;
public	CustomTextView imgvNumberDownload;
/**
 * Null until onServiceConnected runs; start_download_all_items_process and download_from_list
 * return early while it is null.
 */
public Player_Download_Service mp3Service;
SharedPreferences stored_variables;
SharedPreferences.Editor editor;
public MyParseReceiver parsePushBroadcast;
public AlertDialog alert;
/**
 * player_onprepared is re-read from preferences in show_player_download, and volume_muted is set
 * by load_volume_muted.
 */
public boolean player_onprepared = false,volume_muted=false;
/**
 * Loaded in load_prefs and written back in save_prefs on pause; nothing else in this class changes
 * it.
 */
public int currentsongIndex=0;
RelativeLayout rldownload;
public ProgressBar progressBar;
public TextView progresst_txt,txtvspeaker_name_download,txtvspoken_item_name_download;
public String sCid, sCname;
public RelativeLayout rlmediaplayer;
/**
 * True from onServiceConnected until unbind_service or onServiceDisconnected; it keeps resume from
 * binding a second time and keeps unbind_service from unbinding a connection that is not bound.
 */
boolean bounded=false;
/**
 * The order matters: the adapter and list view exist before oncreate_onresume_commons requests the
 * binding, and the database load runs last and asynchronously.
 */
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_downloads_list);
	
	// Look up the AdView as a resource and load a request.
    AdView mAdView = (AdView) this.findViewById(R.id.adView);
    // For test
    AdRequest adRequest = new AdRequest.Builder()
    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
    .addTestDevice("7CDF9E8185BF6915F5EF83A995CDC824").build();
    mAdView.loadAd(adRequest);
	
	ParseAnalytics.trackAppOpened(getIntent());
	// The adapter starts on the still-empty downloadList, so the list shows no rows until
	// hanSuccess installs the loaded data.
	laDownloadsList = new LazyAdapter(this, downloadList);
	lstvDownloadsList=(ListView)findViewById(R.id.lstvDownloadsList);
	lstvDownloadsList.setAdapter(laDownloadsList);	
	// Row taps do nothing; each row's actions come from the buttons attached in
	// LazyAdapter.getView.
	lstvDownloadsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		}
	});
	TextView txtvHeader =(TextView)findViewById(R.id.txtvHeader);
	txtvHeader.setText(getResources().getString(R.string.downloads_list_header));
	oncreate_onresume_commons();
	LoadDownloadsListItems();
}

/**
 * Runs from both onCreate and onResume: it reloads preferences, finds the views again, binds the
 * service only when not already bound, and registers player_receiver.
 */
public void oncreate_onresume_commons()
{   load_prefs();
	mediaplayerText = (RelativeLayout) findViewById(R.id.mediaplayerText);
	imgvNumberDownload = (CustomTextView) findViewById(R.id.imgvNumberDownload);
	rlmediaplayer = (RelativeLayout) findViewById(R.id.rlmediaplayer);
	rldownload = (RelativeLayout) findViewById(R.id.rldownload);
	// On first creation mp3Service is still null, so this call changes nothing; on later resumes
	// it works on the views found during the previous pass.
	show_player_download();
	imgvPlay   = (ImageView)       findViewById(R.id.imgvPlay);
	imgvForward   = (ImageView)       findViewById(R.id.imgvForward);
	imgvBackward   = (ImageView)       findViewById(R.id.imgvBackward);
	imgvVolume   = (ImageView)       findViewById(R.id.imgvVolume);
	txtvspeaker_name   = (TextView)       findViewById(R.id.txtvspeaker_name);
	txtvsong_time   = (TextView)       findViewById(R.id.txtvsong_time);
	txtvspoken_item_name   = (TextView)       findViewById(R.id.txtvspoken_item_name);
	songProgressBar	 = (SeekBar)          findViewById(R.id.songProgressBar);
	rldownload = (RelativeLayout) findViewById(R.id.rldownload);
	progresst_txt = (TextView) findViewById(R.id.progresst_txt);
	progressBar = (ProgressBar) findViewById(R.id.progressBar);
	btnCancelDownload    = (ImageView)       findViewById(R.id.btnCancelDownload);
	txtvspeaker_name_download   = (TextView)       findViewById(R.id.txtvspeaker_name_download);
	txtvspoken_item_name_download   = (TextView)       findViewById(R.id.txtvspoken_item_name_download);
	 Intent connection_intent = new Intent(this, Player_Download_Service.class);
	if(!bounded){
	// BIND_AUTO_CREATE starts the service if it is not running; the result arrives later in
	// mp3PlayerServiceConnection.
	bindService(connection_intent,mp3PlayerServiceConnection,Context.BIND_AUTO_CREATE);
	}
	// Broadcasts with action "player_NOTIFICATION" reach player_receiver, which can hide the
	// player views.
	registerReceiver(player_receiver, new IntentFilter("player_NOTIFICATION"));
}
public ServiceConnection mp3PlayerServiceConnection=new ServiceConnection (){

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The LocalBinder cast only works because the service runs in this process and returns
		// that binder.
		mp3Service=((Player_Download_Service.LocalBinder)service).getService();
		bounded = true;
		// The views must already have been found by oncreate_onresume_commons, because the service
		// keeps these references to update the bars itself.
		mp3Service.prepare_ui(imgvPlay, imgvForward, imgvBackward, imgvVolume, songProgressBar, txtvsong_time, txtvspeaker_name, txtvspoken_item_name,rldownload,progressBar,progresst_txt,txtvspeaker_name_download,txtvspoken_item_name_download,btnCancelDownload,imgvNumberDownload,rlmediaplayer,mediaplayerText,DownloadsList.this,4);
		// Now that mp3Service is set, the bar visibility can be computed for the first time.
		show_player_download();
		String count = get_number_of_downloads();
		if (imgvNumberDownload != null) {
			imgvNumberDownload.setText(count);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		bounded = false;

	}
	
}; 
public boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager 
          = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    // Returns false both when no network is active and when the active one is not connected.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
}
/**
 * Picks one of four outcomes from the service flags, checked in order: an all-items run is already
 * going (toast only); a single list download is running (toast, then the all-items request flag is
 * set so it can start later); a plain download is running (ask to cancel it); nothing is running
 * (start at once).
 */
public void start_download_all_items_process(View view)
{  // Until the service is connected a tap does nothing.
   if (mp3Service == null) {
	return;
}
   if (mp3Service.download_task_running_from_list_process_all_items) {
	Toast toast = Toast.makeText(
			     getApplicationContext(),getResources().getString(R.string.download_all_items_already_running),
				     Toast.LENGTH_SHORT);
			     toast.show();
	
}else if ( mp3Service.download_task_running_from_list) {
	Toast.makeText(
		     getApplicationContext(),getResources().getString(R.string.your_order_will_begin_soon),
		     Toast.LENGTH_SHORT).show();
	mp3Service.start_download_all_items_process=true;
	} else if (mp3Service.download_task_running) {
		// On Yes the request flag is set and the running download is flagged cancelled;
		// download_all_list is not called here.
		AlertDialog.Builder alert_builder = new AlertDialog.Builder(this)
		.setCancelable(false)
		.setIcon(R.drawable.attention)
		.setTitle(getResources().getString(R.string.attention))
		.setMessage(
				getResources()
						.getString(R.string.do_want_cancel_current_download_start_this_download))
		.setPositiveButton(getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						mp3Service.start_download_all_items_process = true;
						mp3Service.download_task_cancelled = true;

					}
				})
		.setNegativeButton(getResources().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alert = alert_builder.show();
	}
	else{
		// The flag is set before download_all_list is called, so the service sees an all-items run
		// from the start.
		mp3Service.start_download_all_items_process=true;
		 mp3Service.download_all_list();
	}
	}
/**
 * Sets the player bar from three states. If mplayer exists and the "player_onprepared" preference
 * is true, the bar is shown with play/pause and mute icons. If mplayer exists but the preference
 * is false, the text view is shown instead and the player notification is cancelled. If there is
 * no mplayer, both are hidden and the notification is cancelled. The download bar is visible while
 * any of the three running flags is set.
 */
public void show_player_download() {
	// Does nothing until the service has connected.
	if (mp3PlayerServiceConnection!=null&&mp3Service != null) {
		stored_variables = getSharedPreferences(
				getResources().getString(R.string.package_name),
				Context.MODE_PRIVATE);
		player_onprepared = stored_variables
				.getBoolean("player_onprepared", false);
		if (mp3Service.mplayer != null && player_onprepared) {
			mediaplayerText.setVisibility(View.GONE);
			rlmediaplayer.setVisibility(View.VISIBLE);
			// To change button
			if (mp3Service.mplayer.isPlaying()) {
				imgvPlay.setBackgroundResource(R.drawable.pauseicon);
			} else {
				imgvPlay.setBackgroundResource(R.drawable.playicon);
			}
			load_volume_muted();
				// The mute icon follows the stored "volume_muted" preference, not the player's
				// live state.
				if (volume_muted == true) {
					imgvVolume
							.setBackgroundResource(R.drawable.mute);
				} else {
					imgvVolume
							.setBackgroundResource(R.drawable.soundicon);
				}
		
		}
		else if(mp3Service.mplayer!=null){
			mediaplayerText.setVisibility(View.VISIBLE);
			rlmediaplayer.setVisibility(View.GONE);
			NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(Global_Variables.player_notification_id);
		}
		else {
			mediaplayerText.setVisibility(View.GONE);
			rlmediaplayer.setVisibility(View.GONE);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(Global_Variables.player_notification_id);
		}
		if (mp3Service.download_task_running||mp3Service.download_task_running_from_list||mp3Service.download_task_running_from_list_process_all_items ) {
			rldownload.setVisibility(View.VISIBLE);
		}
	else 
		{
			rldownload.setVisibility(View.GONE);
		}
	}
}
public void load_volume_muted()
{
	stored_variables=getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
	volume_muted = stored_variables.getBoolean("volume_muted", false);
}
/**
 * These click handlers pass straight to the service and need mp3Service to be connected.
 */
public void change_volume(View view)
{
	mp3Service.change_volume();
}
public void play_pause_media(View view)
{
	mp3Service.play_pause_mp3();
}
public void forward_media(View view)
{
	mp3Service.forward_mp3();
}
public void backward_media(View view)
{
	mp3Service.backward_mp3();
}
public void remove_player(View view)
{
	mp3Service.remove_player();
}
public void cancel_download(View view)
{
	mp3Service.cancel_download();
}
public void downloads_click(View view)
{
	
}
/**
 * Unbinds before leaving; REORDER_TO_FRONT brings an existing AllPlaylists instance forward
 * instead of stacking a new one.
 */
public void playlists_click(View view)
{
	unbind_service();
	 Intent inAllPlayLists = new Intent(DownloadsList.this, AllPlaylists.class);
	inAllPlayLists.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	startActivity(inAllPlayLists);
}

@Override
public void onBackPressed() {
	// super.onBackPressed finishes the activity, so onDestroy will run finish_act a second time.
	super.onBackPressed();
	finish_act();
}
/**
 * Can run twice (back press, then onDestroy). The second unregisterReceiver throws
 * IllegalArgumentException, which is caught and logged, and unbind_service does nothing once
 * bounded is false.
 */
public void finish_act() {
	try {
		unregisterReceiver(player_receiver);
	} catch (IllegalArgumentException e) {
		Log.e("error unregisterReciver", e.toString());
	}
	unbind_service();
	finish();
}

@Override
protected void onDestroy() {
	super.onDestroy();
	finish_act();
}

@Override
public void onPause() {
	super.onPause();
	// Saves only currentsongIndex; the other preferences read here are written elsewhere.
	save_prefs();
}
@Override
public void onResume() {
	super.onResume();
	oncreate_onresume_commons();
}
/**
 * Queries the database on a new thread and then sends an empty message to hanSuccess, because the
 * list view may only be changed on the main thread.
 */
public void LoadDownloadsListItems() {
	
	runView = new Runnable() {

		@Override
		public void run() {
			dbManager = new DBManager(
					getApplicationContext());
			// This fresh list is replaced at once by the query result; the adapter still holds the
			// old list until hanSuccess runs.
			downloadList = new ArrayList<DownloadItem>();
			downloadList = dbManager.getAllDownloads();
			hanSuccess.sendEmptyMessage(0);

		}
	};
	Thread thread = new Thread(null, runView,
			"MagentoBackground");
	thread.start();

}
public DBManager dbManager;
private Runnable runView;
public ArrayList<DownloadItem> downloadList=new ArrayList<DownloadItem>();
/**
 * Created during activity construction on the main thread, so it is bound to the main looper and
 * handleMessage can touch views.
 */
Handler hanSuccess = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		// A new adapter wraps the current downloadList reference; the old adapter kept the
		// previous list.
		laDownloadsList = new LazyAdapter(DownloadsList.this, downloadList);
		lstvDownloadsList.setAdapter(laDownloadsList);
		laDownloadsList.notifyDataSetChanged();
		lstvDownloadsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});
	}
};
/**
 * Deletes by the ID of the item at pos in the adapter's list, updates the counter, then reloads
 * every row from the database rather than removing just the one row.
 */
public void delete_item_load_list(int pos,
		final ArrayList<DownloadItem> data) {
	dbManager = new DBManager(getApplicationContext());
	dbManager.downloads_delete(data.get(pos).getID());
	// get_number_of_downloads reads mp3Service, so this path needs the service to be connected.
	String count = get_number_of_downloads();
	if (imgvNumberDownload != null) {
		imgvNumberDownload.setText(count);
	}
	LoadDownloadsListItems();
}
/**
 * If a download of any kind is running, the user is asked to cancel it. On Yes, the chosen item's
 * seven fields are copied onto the service and start_download_item_from_list is set, along with
 * the cancel flag that matches the running kind. If nothing is running, the service downloads the
 * item directly.
 */
public void download_from_list(final int pos,
		final ArrayList<DownloadItem> data) {
	// Until the service is connected a tap does nothing.
	if (mp3Service == null) {
		return;
	}
	// The checks follow the same order as start_download_all_items_process, so an all-items run
	// takes priority over a single list download.
	if (mp3Service.download_task_running_from_list_process_all_items) {
		AlertDialog.Builder alert_builder = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setIcon(R.drawable.attention)
				.setTitle(getResources().getString(R.string.attention))
				.setMessage(
						getResources()
								.getString(
										R.string.do_want_cancel_current_download_start_this_download))
				.setPositiveButton(
						getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								mp3Service.start_download_item_from_list = true;
								mp3Service.current_download_id_from_list = data
										.get(pos).getID();
								mp3Service.current_download_category_name_from_list = data
										.get(pos).getCategoryName();
								mp3Service.current_download_sub_category_id_from_list = data
										.get(pos).getSubCategoryId();
								mp3Service.current_download_media_url_from_list = data
										.get(pos).getUrl();
								mp3Service.current_download_file_name_from_list = data
										.get(pos).getFileName();
								mp3Service.current_download_media_name_from_list = data
										.get(pos).getName();
								mp3Service.current_download_media_speaker_name_from_list = data
										.get(pos).getSpeakerName();
								// Only the all-items cancel flag is set here; the item fields
								// above must be in place before it, since they describe the
								// replacement download.
								mp3Service.download_task_cancelled_from_list_process_all_items = true;
							}
						})
				.setNegativeButton(getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		alert = alert_builder.show();
	} else if (mp3Service.download_task_running_from_list) {
		AlertDialog.Builder alert_builder = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setIcon(R.drawable.attention)
				.setTitle(getResources().getString(R.string.attention))
				.setMessage(
						getResources()
								.getString(
										R.string.do_want_cancel_current_download_start_this_download))
				.setPositiveButton(
						getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								mp3Service.start_download_item_from_list = true;
								mp3Service.current_download_id_from_list = data
										.get(pos).getID();
								mp3Service.current_download_category_name_from_list = data
										.get(pos).getCategoryName();
								mp3Service.current_download_sub_category_id_from_list = data
										.get(pos).getSubCategoryId();
								mp3Service.current_download_media_url_from_list = data
										.get(pos).getUrl();
								mp3Service.current_download_file_name_from_list = data
										.get(pos).getFileName();
								mp3Service.current_download_media_name_from_list = data
										.get(pos).getName();
								mp3Service.current_download_media_speaker_name_from_list = data
										.get(pos).getSpeakerName();
								// This branch cancels a single list download, so it sets the
								// list-specific flag instead.
								mp3Service.download_task_cancelled_from_list = true;
							}
						})
				.setNegativeButton(getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		alert = alert_builder.show();
	} else if (mp3Service.download_task_running) {
		AlertDialog.Builder alert_builder = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setIcon(R.drawable.attention)
				.setTitle(getResources().getString(R.string.attention))
				.setMessage(
						getResources()
								.getString(
										R.string.do_want_cancel_current_download_start_this_download))
				.setPositiveButton(
						getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								mp3Service.start_download_item_from_list = true;
								mp3Service.current_download_id_from_list = data
										.get(pos).getID();
								mp3Service.current_download_category_name_from_list = data
										.get(pos).getCategoryName();
								mp3Service.current_download_sub_category_id_from_list = data
										.get(pos).getSubCategoryId();
								mp3Service.current_download_media_url_from_list = data
										.get(pos).getUrl();
								mp3Service.current_download_file_name_from_list = data
										.get(pos).getFileName();
								mp3Service.current_download_media_name_from_list = data
										.get(pos).getName();
								mp3Service.current_download_media_speaker_name_from_list = data
										.get(pos).getSpeakerName();
								// This branch cancels a plain download, so it sets the general
								// download_task_cancelled flag.
								mp3Service.download_task_cancelled = true;
							}
						})
				.setNegativeButton(getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		alert = alert_builder.show();
	} else {
		// Nothing is running, so the service receives the item's ID, category, subcategory, URL,
		// file name, name and speaker directly.
		mp3Service.download_from_list(data.get(pos).getID(), data
				.get(pos).getCategoryName(), data.get(pos)
				.getSubCategoryId(), data.get(pos).getUrl(), data
				.get(pos).getFileName(), data.get(pos).getName(),
				data.get(pos).getSpeakerName());
	}
}
/**
 * Shares its data list by reference with the activity; row buttons pass that same list to
 * download_from_list and delete_item_load_list.
 */
public class LazyAdapter extends BaseAdapter {
	private Activity activity;
	public ArrayList<DownloadItem> data = new ArrayList<DownloadItem>();
	private LayoutInflater inflater;

	public LazyAdapter(Activity a, ArrayList<DownloadItem> arrDownloadsItems) {
		activity = a;
		data = arrDownloadsItems;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	
	public int getCount() {
		return data.size();
	}
	
	/**
	 * Returns the position, not the DownloadItem; code that needs the item reads data directly.
	 */
	public Object getItem(int position) {
		return position;
	}
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Reuses recycled rows through a vhParentRow stored in the view's tag, so findViewById runs
	 * only when a row is first inflated.
	 */
	public View getView(final int pos, View view, ViewGroup parent) {
		final vhParentRow holder;
		if (view == null) {
			view = inflater.inflate(R.layout.row_downloads_list, null);
			holder = new vhParentRow();
			view.setTag(holder);
			holder.txtvItemName= (TextView) view.findViewById(R.id.txtvItemName);
			holder.txtvSpeakerName= (TextView) view.findViewById(R.id.txtvSpeakerName);
			holder.imgvDownload = (ImageView) view.findViewById(R.id.imgvDownload);
			holder.imgvCancelRemoveDownload = (ImageView) view.findViewById(R.id.imgvCancelRemoveDownload);
		} else {
			holder = (vhParentRow) view.getTag();
		}
		// Long names are cut by make_txt_small so rows keep a fixed width.
		holder.txtvItemName.setText(make_txt_small(data.get(
				pos).getName()));
		holder.txtvSpeakerName.setText(make_txt_small(data.get(
				pos).getSpeakerName()));
		// Listeners are attached again on every bind, so a recycled row always acts on its current
		// pos.
		holder.imgvDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				download_from_list(pos, data);
			}
		});
		// For each running kind, if this row is the item being downloaded, the download is
		// cancelled and flagged for removal; any other row is deleted at once. For example, during
		// an all-items run, a row whose ID equals current_download_id_from_list_process_all_items
		// is cancelled, while every other row is deleted.
		holder.imgvCancelRemoveDownload
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// cancel the running download of this item, or remove the item
						if (mp3Service.download_task_running_from_list_process_all_items) {
							if (mp3Service.current_download_id_from_list_process_all_items == data
									.get(pos).getID()) {
								mp3Service.cancel_remove_download_from_list = true;
								mp3Service.download_task_cancelled_from_list_process_all_items = true;

							} else {
								delete_item_load_list(pos, data);
							}
						} else if (mp3Service.download_task_running_from_list) {
							if (mp3Service.current_download_id_from_list == data
									.get(pos).getID()) {
								mp3Service.cancel_remove_download_from_list = true;
								mp3Service.download_task_cancelled_from_list = true;

							} else {
								delete_item_load_list(pos, data);
							}
						} else if (mp3Service.download_task_running) {
							if (mp3Service.current_download_id == data.get(pos)
									.getID()) {
								mp3Service.cancel_remove_download_from_list = true;
								mp3Service.download_task_cancelled = true;

							} else {
								delete_item_load_list(pos, data);
							}
						} else {
							delete_item_load_list(pos, data);
						}
					}
				});
		return view;
	}
}

/**
 * Holds the four views of one row so getView can skip repeated lookups.
 */
final class vhParentRow {
	TextView txtvItemName, txtvSpeakerName;
	ImageView imgvDownload, imgvCancelRemoveDownload;
}
/**
 * Bundle.getInt returns 0 when "result" is missing, so a bundle without that extra also hides both
 * player views; other codes are ignored.
 */
private BroadcastReceiver player_receiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			int resultCode = bundle.getInt("result");
		if  (resultCode==0) {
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
 * Both preference methods use the file named by the package_name string resource.
 */
public void load_prefs()
{
	stored_variables=getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
	currentsongIndex = stored_variables.getInt("currentsongIndex", 0);	
}
public void save_prefs()
{
	stored_variables=getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
	editor = stored_variables.edit();
	editor.putInt("currentsongIndex", currentsongIndex);
	// commit writes synchronously on the main thread during onPause.
	editor.commit();
}
/**
 * bounded is cleared even when unbindService throws, so a later call will not try again.
 */
public void unbind_service()
{
	if (mp3PlayerServiceConnection != null) {
		if (bounded) {
			try{
			unbindService(mp3PlayerServiceConnection);
			}
		catch(IllegalArgumentException e)
		{
			Log.e("error unbindService", e.toString());
		}	
			bounded = false;
		}
	}
}
public String get_number_of_downloads()
{
	// Replaces the service's dbManager with a new one before counting, so it needs mp3Service to
	// be connected.
	mp3Service.dbManager = new DBManager(getApplicationContext());
	return String.valueOf(mp3Service.dbManager.downloads_count());
}
/**
 * Strings longer than max_txt_length keep max_txt_length minus one characters plus the dots
 * string; with a limit of 20, a 25-character name keeps 19 characters and then the dots. A string
 * whose length equals the limit is returned unchanged.
 */
public String make_txt_small(String txt)
{
	if (txt.length() > Global_Variables.max_txt_length) {
		txt = txt.substring(0, (Global_Variables.max_txt_length - 1));
		txt = txt + getApplicationContext().getResources().getString(R.string.dots);
	}
	return txt;
}
}
