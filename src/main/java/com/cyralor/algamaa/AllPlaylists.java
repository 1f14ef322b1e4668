/*
 * Shows the stored playlists from a local database and lets the user add, delete, open or play
 * one, while a bottom bar mirrors a bound player and download service. The list is read on a
 * worker thread and posted to hanSuccess, which installs a new adapter on the main thread.
 * oncreate_onresume_commons looks up the bar's views, binds the service and registers a broadcast
 * receiver. When the connection arrives, the service is handed those views and the bar and
 * download count are redrawn. Opening a playlist, going to downloads, pressing back or being
 * destroyed first unbinds, and all but downloads also unregister the receiver.
 */
package com.cyralor.algamaa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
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
import com.cyralor.AppClasses.Global_Variables;
import com.cyralor.AppClasses.PlaylistItem;
import com.cyralor.GUI.CustomTextView;
import com.cyralor.services.Player_Download_Service;
import com.cyralor.sqlite.DBManager;

import java.io.File;
import java.util.ArrayList;

public class AllPlaylists extends Activity {

	public DBManager dbManager;

	/**
	 * Rows behind the list; hanSuccess replaces it wholesale, and tap positions index into it.
	 */
	public ArrayList<AllPlaylistsItem> allPlaylistList = new ArrayList<AllPlaylistsItem>();
	/**
	 * Scratch list overwritten by start_playlistitems and by every getView call, so it holds
	 * whichever playlist was queried last.
	 */
	public ArrayList<PlaylistItem> playlistItemsListinView = new ArrayList<PlaylistItem>();

	LazyAdapter laAllPlaylistsList;
	public ListView lstvAllPlayListslist;
	/**
	 * Items of the playlist last passed to play_all_playlist_item; only its first entry is used to
	 * start playback.
	 */
	public ArrayList<PlaylistItem> playlistItemsList = new ArrayList<PlaylistItem>();

	public  TextView txtvspeaker_name;
	public  TextView txtvspoken_item_name;
	public  TextView txtvsong_time;


	public  TextView txtvspeaker_name_download;
	public  TextView txtvspoken_item_name_download;


	public  RelativeLayout rlmediaplayer;
	public  RelativeLayout mediaplayerText;

	public  boolean volume_muted = false;
	
	// Media Player
	public  SeekBar songProgressBar;
	public  ProgressBar progressBar;

	public  ImageView imgvPlay;
	public  ImageView imgvForward;
	public  ImageView imgvBackward;
	public  ImageView imgvVolume;

	/**
	 * Loaded from preferences on each create and resume and written back on pause; nothing here
	 * changes it in between.
	 */
	public  int currentsongIndex = 0;

	RelativeLayout rldownload;
	public  TextView progresst_txt;
	public  ImageView btnCancelDownload;

	public  CustomTextView imgvNumberDownload;

	// ----------- Service Variables -----------//
	public  Player_Download_Service mp3Service;
	/**
	 * True from onServiceConnected until unbind_service or a disconnect; it stops a second bind
	 * while connected and an unbind when not bound.
	 */
	boolean bounded = false;
	// --------------------------//

	SharedPreferences stored_variables;
	SharedPreferences.Editor editor;
	public  AlertDialog alert;
	public  String sCid, sCname;
	/**
	 * Set by play_all_playlist_item from whether the first item's file exists on external storage,
	 * then passed to playSong.
	 */
	public  boolean is_local = false;
	public  boolean player_onprepared = false;

	private Runnable runView;

	/**
	 * The service gets every bar view through prepare_ui before anything here calls into it, then
	 * the bar and download counter are drawn.
	 */
	public  ServiceConnection mp3PlayerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mp3Service = ((Player_Download_Service.LocalBinder) service).getService();
			bounded = true;
			// prepare ! very important nor null pointer will be occur
			mp3Service.prepare_ui(imgvPlay, imgvForward, imgvBackward, imgvVolume, songProgressBar, txtvsong_time,
					txtvspeaker_name, txtvspoken_item_name, rldownload, progressBar, progresst_txt,
					txtvspeaker_name_download, txtvspoken_item_name_download, btnCancelDownload, imgvNumberDownload,
					rlmediaplayer, mediaplayerText, AllPlaylists.this, 5);
			Log.e("ddf", "ddf");
			// show_player_download does nothing while mp3Service is null, so this is the first
			// call that can draw real player state.
			show_player_download();
			// get_number_of_downloads dereferences mp3Service, so it is only safe to call once the
			// service is connected, as here.
			String count = get_number_of_downloads();
			if (imgvNumberDownload != null)
				imgvNumberDownload.setText(count);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; mp3Service keeps its reference.
			bounded = false;
		}

	};

	/**
	 * A no-argument Handler built with the activity uses the main looper, so lists posted from the
	 * loader thread are applied on the UI thread; msg.obj carries the whole list.
	 */
	Handler hanSuccess = new Handler() {
		public void handleMessage(Message msg) {
			// The list a tap reads is swapped here, on the main thread, together with the adapter.
			allPlaylistList = (ArrayList<AllPlaylistsItem>) msg.obj;
			laAllPlaylistsList = new LazyAdapter(AllPlaylists.this, allPlaylistList);

			lstvAllPlayListslist.setAdapter(laAllPlaylistsList);
			laAllPlaylistsList.notifyDataSetChanged();
			lstvAllPlayListslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					start_playlistitems(position);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_playlists);
		// Look up the AdView as a resource and load a request.
		AdView mAdView = (AdView) this.findViewById(R.id.adView);

		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("YOUR_TEST_DEVICE_ID")
				.build();
		mAdView.loadAd(adRequest);

		// ----------------- Parse ---------------//
		ParseAnalytics.trackAppOpened(getIntent());
		// ---------------------- Parse -----------------------//

		laAllPlaylistsList = new LazyAdapter(this, allPlaylistList);
		// The list starts empty; rows appear once LoadAllPlayListsItems posts its result.
		lstvAllPlayListslist = (ListView) findViewById(R.id.lstvAllPlayListslist);
		lstvAllPlayListslist.setAdapter(laAllPlaylistsList);
		lstvAllPlayListslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				start_playlistitems(position);
			}
		});
		TextView txtvHeader = (TextView) findViewById(R.id.txtvHeader);
		txtvHeader.setText(getResources().getString(R.string.all_playlists_list_header));
		// Views, binding and receiver are set up before the first load is queued.
		oncreate_onresume_commons();
		LoadAllPlayListsItems();
	}

	/**
	 * Runs from onCreate and again on every onResume; the bind is skipped while bounded is true.
	 */
	public  void oncreate_onresume_commons() {

		load_prefs();
		mediaplayerText = (RelativeLayout) findViewById(R.id.mediaplayerText);
		imgvNumberDownload = (CustomTextView) findViewById(R.id.imgvNumberDownload);
		rlmediaplayer = (RelativeLayout) findViewById(R.id.rlmediaplayer);
		rldownload = (RelativeLayout) findViewById(R.id.rldownload);
		// Called before the player views below are looked up; it is a no-op until the first
		// connection sets mp3Service, and on later resumes the fields still hold the views from
		// the earlier lookup.
		show_player_download();
		imgvPlay = (ImageView) findViewById(R.id.imgvPlay);
		imgvForward = (ImageView) findViewById(R.id.imgvForward);
		imgvBackward = (ImageView) findViewById(R.id.imgvBackward);
		imgvVolume = (ImageView) findViewById(R.id.imgvVolume);

		txtvspeaker_name = (TextView) findViewById(R.id.txtvspeaker_name); // speaker
		txtvsong_time = (TextView) findViewById(R.id.txtvsong_time);
		txtvspoken_item_name = (TextView) findViewById(R.id.txtvspoken_item_name); // song

		// Songs progress bar
		songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
		rldownload = (RelativeLayout) findViewById(R.id.rldownload);
		progresst_txt = (TextView) findViewById(R.id.progresst_txt);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		btnCancelDownload = (ImageView) findViewById(R.id.btnCancelDownload);

		txtvspeaker_name_download = (TextView) findViewById(R.id.txtvspeaker_name_download);
		txtvspoken_item_name_download = (TextView) findViewById(R.id.txtvspoken_item_name_download);
		Intent connectionIntent = new Intent(this, Player_Download_Service.class);
		if (!bounded) {
			bindService(connectionIntent, mp3PlayerServiceConnection, Context.BIND_AUTO_CREATE);

		}
		// Listens for "player_NOTIFICATION" broadcasts; start_playlistitems and finish_act
		// unregister it.
		registerReceiver(player_receiver, new IntentFilter("player_NOTIFICATION"));
	}

	/**
	 * Opens PlaylistItems with the tapped playlist's id and name only when it has items, otherwise
	 * shows a toast. It unregisters, unbinds and finishes before leaving, so this screen is not
	 * kept on the back stack.
	 */
	public  void start_playlistitems(int position) {
		dbManager = new DBManager(getApplicationContext());
		playlistItemsListinView = new ArrayList<PlaylistItem>();
		playlistItemsListinView = dbManager.getPlaylistItems_at_all_playlist_id(allPlaylistList.get(position).getID());

		if (playlistItemsListinView.size() > 0) {
			try {
				// unregisterReceiver throws IllegalArgumentException when the receiver is not
				// registered; that case is logged and ignored.
				unregisterReceiver(player_receiver);
			} catch (IllegalArgumentException e) {

				Log.e("error unregisterReciver", e.toString());
			}
			unbind_service();

			Intent playlistItems = new Intent(AllPlaylists.this, PlaylistItems.class);

			playlistItems.putExtra("playlist_allplaylists_id", allPlaylistList.get(position).getID());
			playlistItems.putExtra("playlist_allplaylists_name", allPlaylistList.get(position).getPlaylistName());
            startActivity(playlistItems);
            finish();
		} else {
			Toast.makeText(AllPlaylists.this, getResources().getString(R.string.there_is_no_items_in_this_playlist),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Layout click handler. A blank name shows an alert and leaves the dialog open; any other name
	 * is inserted, the dialog closes and the list reloads.
	 */
	public  void add_new_playlist(View v) {
		final Dialog new_playlist_dialog = new Dialog(AllPlaylists.this);
		new_playlist_dialog.setContentView(R.layout.add_playlist_dialog);
		new_playlist_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		new_playlist_dialog.setCancelable(true);
		new_playlist_dialog.setCanceledOnTouchOutside(true);

		final EditText edtxt_new_playlist_name = (EditText) new_playlist_dialog
				.findViewById(R.id.edtxt_new_playlist_name);
		final Button btn_close_dialog = (Button) new_playlist_dialog.findViewById(R.id.btn_close_dialog);
		final Button btn_add_new_playlist = (Button) new_playlist_dialog.findViewById(R.id.btn_add_new_playlist);

		btn_close_dialog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new_playlist_dialog.cancel();
			}
		});
		btn_add_new_playlist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the exact empty string is rejected, so a name made only of spaces is
				// inserted.
				if (!edtxt_new_playlist_name.getText().toString().equals("")) {
					dbManager = new DBManager(getApplicationContext());
					dbManager.allplaylist_insert(edtxt_new_playlist_name.getText().toString());
					new_playlist_dialog.cancel();
					// The reload is asynchronous; the new row shows once hanSuccess receives the
					// fresh list.
					LoadAllPlayListsItems();
				} else {
					AlertDialog.Builder alert_builder = new AlertDialog.Builder(AllPlaylists.this)
							.setCancelable(false)
							.setIcon(R.drawable.attention)
							.setTitle(getResources().getString(R.string.attention))
							.setMessage(getResources().getString(R.string.please_write_playlist_name))
							.setPositiveButton(getResources().getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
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
	 * Removes the playlist row and then every entry carrying its id, and reloads. pos and data
	 * come from the adapter, so they index the adapter's list.
	 */
	public  void delete_item_load_list(int pos, ArrayList<AllPlaylistsItem> data) {
		dbManager = new DBManager(getApplicationContext());
		dbManager.allPlaylists_delete(data.get(pos).getID());
		dbManager = new DBManager(getApplicationContext());
		dbManager.playlist_delete_where_all_playlist_id_equal(data.get(pos).getID());
		LoadAllPlayListsItems();
	}

	/**
	 * Starts the service on the first item of the chosen playlist and requires mp3Service to be
	 * connected. A file found on disk plays locally with its category, subcategory and file name
	 * set. Otherwise, with a network it plays from the item's URL. Without one it shows a toast
	 * and calls mediaFileCompleteInPlaylist with the playlist ids already set.
	 */
	public  void play_all_playlist_item(final int pos, final ArrayList<AllPlaylistsItem> data) {

		dbManager = new DBManager(getApplicationContext());
		playlistItemsList = new ArrayList<PlaylistItem>();
		playlistItemsList = dbManager.getPlaylistItems_at_all_playlist_id(data.get(pos).getID());

		if (playlistItemsList.size() > 0) {
			File file = new File(Environment.getExternalStorageDirectory().getPath() + "/"
					+ getResources().getString(R.string.folder_app_name_english) + "/"
					+ playlistItemsList.get(0).getCategoryName() + "/" + playlistItemsList.get(0).getSubCategoryId()
					+ "/" + playlistItemsList.get(0).getFileName());
			if (file.exists()) {
				is_local = true;
			} else {
				is_local = false;
			}

			if (!is_local) {
				if (isNetworkAvailable()) {
					mp3Service.stopSong();
					mediaplayerText.setVisibility(View.VISIBLE);
					mp3Service.player_media_name = playlistItemsList.get(0).getName();
					mp3Service.player_media_speaker_name = playlistItemsList.get(0).getSpeakerName();
					mp3Service.player_media_url = playlistItemsList.get(0).getUrl();

					// Case value 3 and the two ids are what the row's remove button compares to
					// decide whether the deleted playlist is the one playing.
					mp3Service.player_running_cases = 3;
					mp3Service.player_allplaylists_id = data.get(pos).getID();
					mp3Service.player_playlist_id = playlistItemsList.get(0).getID();

					mp3Service.playSong(is_local);

				} else {
					mp3Service.player_running_cases = 3;
					mp3Service.player_allplaylists_id = data.get(pos).getID();
					mp3Service.player_playlist_id = playlistItemsList.get(0).getID();
					mp3Service.player_media_name = playlistItemsList.get(0).getName();
					mp3Service.player_media_speaker_name = playlistItemsList.get(0).getSpeakerName();
					Toast.makeText(
							AllPlaylists.this,
							getResources().getString(R.string.download_failed2) + " "
									+ mp3Service.player_media_name + " -  "
									+ mp3Service.player_media_speaker_name + " - "
									+ getResources().getString(R.string.check_internet_connection),
							Toast.LENGTH_SHORT).show();
					mp3Service.stopSong();
					mediaplayerText.setVisibility(View.VISIBLE);
					// Name and speaker are set above so both the toast and the service have them
					// before this call.
					mp3Service.mediaFileCompleteInPlaylist();
				}

			} else {
				mp3Service.stopSong();
				mediaplayerText.setVisibility(View.VISIBLE);
				mp3Service.player_media_name = playlistItemsList.get(0).getName();
				mp3Service.player_media_speaker_name = playlistItemsList.get(0).getSpeakerName();
				mp3Service.player_category_name = playlistItemsList.get(0).getCategoryName();
				mp3Service.player_sub_categories_id = playlistItemsList.get(0).getSubCategoryId();
				mp3Service.player_media_file_name = playlistItemsList.get(0).getFileName();

				mp3Service.player_running_cases = 3;
				mp3Service.player_allplaylists_id = data.get(pos).getID();
				mp3Service.player_playlist_id = playlistItemsList.get(0).getID();

				mp3Service.playSong(is_local);
			}

		} else {
			Toast.makeText(AllPlaylists.this, getResources().getString(R.string.there_is_no_items_in_this_playlist),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Does nothing until the service is connected. The player bar shows only when a player exists
	 * and the stored "player_onprepared" flag is true. A player without that flag shows the text
	 * panel instead; with no player both are hidden. Both of these cases cancel the player
	 * notification. The download panel shows while any of the service's three download flags is
	 * set.
	 */
	public  void show_player_download() {
		if (mp3PlayerServiceConnection != null && mp3Service != null) {

			stored_variables = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
			player_onprepared = stored_variables.getBoolean("player_onprepared", false);

			if (mp3Service.mplayer != null && player_onprepared) {
				mediaplayerText.setVisibility(View.GONE);
				rlmediaplayer.setVisibility(View.VISIBLE);
				if (mp3Service.mplayer.isPlaying()) {
					imgvPlay.setBackgroundResource(R.drawable.pauseicon);

				} else {
					imgvPlay.setBackgroundResource(R.drawable.playicon);
				}
				load_volume_muted();

				if (volume_muted)
                    imgvVolume.setBackgroundResource(R.drawable.mute);
				else
					imgvVolume.setBackgroundResource(R.drawable.soundicon);

			} else if (mp3Service.mplayer != null) {
				mediaplayerText.setVisibility(View.VISIBLE);
				rlmediaplayer.setVisibility(View.GONE);
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(Global_Variables.player_notification_id);
			} else {
				mediaplayerText.setVisibility(View.GONE);
				rlmediaplayer.setVisibility(View.GONE);
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(Global_Variables.player_notification_id);
			}

			if (mp3Service.download_task_running || mp3Service.download_task_running_from_list
                    || mp3Service.download_task_running_from_list_process_all_items) {
				rldownload.setVisibility(View.VISIBLE);

			} else {
				rldownload.setVisibility(View.GONE);
			}

		}
	}

	public  void load_volume_muted() {
		stored_variables = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
		volume_muted = stored_variables.getBoolean("volume_muted", false);
	}

	/**
	 * Each call starts a new thread that reads all playlists off the main thread and posts them to
	 * hanSuccess; when calls overlap, the last message handled decides the list.
	 */
	public  void LoadAllPlayListsItems() {
		runView = new Runnable() {
			public void run() {
				dbManager = new DBManager(getApplicationContext());
				ArrayList<AllPlaylistsItem> loaded = dbManager.getAllPlaylists();
				hanSuccess.obtainMessage(0, loaded).sendToTarget();
			}
		};
		Thread thread = new Thread(null, runView, "MagentoBackground");
		thread.start();
	}

	/**
	 * This and the five handlers below forward layout button taps to the service and dereference
	 * mp3Service, which is set only after the first connection.
	 */
	public  void change_volume(View v) {
		mp3Service.change_volume();
	}

	public  void play_pause_media(View v) {
		mp3Service.play_pause_mp3();
	}

	public  void forward_media(View v) {
		mp3Service.forward_mp3();
	}

	public  void backward_media(View v) {
		mp3Service.backward_mp3();
	}

	public  void remove_player(View v) {
		mp3Service.remove_player();
	}

	public  void cancel_download(View v) {
		mp3Service.cancel_download();
	}

	/**
	 * Row view holder, stored with setTag so recycled rows skip findViewById.
	 */
	final class vhParentRow {
		ImageView imgvPlayListPlay;
		TextView txtvItemName;
		ImageView imgvStopRemovePlaylist;

	}

	/**
	 * Adapter over the list it is given; the reference is kept, not copied, and getItem and
	 * getItemId both return the position.
	 */
	public  class LazyAdapter extends BaseAdapter {

		public ArrayList<AllPlaylistsItem> data = new ArrayList<AllPlaylistsItem>();
		private Activity activity;
		private LayoutInflater inflater;

		public LazyAdapter(Activity a, ArrayList<AllPlaylistsItem> arrAllPlaylistsItems) {
			activity = a;
			data = arrAllPlaylistsItems;
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int pos, View convertView, ViewGroup parent) {
			// ViewHolder
			vhParentRow vhRow;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_all_playlists_list, null);
				vhRow = new vhParentRow();
				convertView.setTag(vhRow);

				vhRow.txtvItemName = (TextView) convertView.findViewById(R.id.txtvItemName);
				vhRow.imgvPlayListPlay = (ImageView) convertView.findViewById(R.id.imgvPlayListPlay111);
				vhRow.imgvStopRemovePlaylist = (ImageView) convertView.findViewById(R.id.imgvStopRemovePlaylist);

			} else {
				vhRow = (vhParentRow) convertView.getTag();
			}

			// Each row bind runs a database query to decide whether the play icon shows; INVISIBLE
			// keeps its space in the layout.
			dbManager = new DBManager(getApplicationContext());
			playlistItemsListinView = new ArrayList<PlaylistItem>();
			playlistItemsListinView = dbManager.getPlaylistItems_at_all_playlist_id(data.get(pos).getID());

			if (playlistItemsListinView.size() > 0)
                vhRow.imgvPlayListPlay.setVisibility(View.VISIBLE);
			else
				vhRow.imgvPlayListPlay.setVisibility(View.INVISIBLE);

			vhRow.txtvItemName.setText(make_txt_small(data.get(pos).getPlaylistName()));
			// Listeners are set on every bind so a recycled row's buttons act on its current pos
			// and on this adapter's data.
			vhRow.imgvPlayListPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					play_all_playlist_item(pos, data);
				}
			});
			// When a player exists, the running case is 3 or 2 and the service's playlist id
			// matches this row, the player is stopped and the bar hidden before deleting; every
			// other branch only deletes. If playlist 7 is playing under case 3, removing row 7
			// stops it, while removing row 9 does not.
			vhRow.imgvStopRemovePlaylist.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mp3PlayerServiceConnection != null) {
						if (mp3Service != null) {
							if (mp3Service.mplayer != null) {
								if (mp3Service.player_running_cases == 3) {
									if (mp3Service.player_allplaylists_id == data.get(pos).getID()) {
										mp3Service.stop_player();
										mediaplayerText.setVisibility(View.GONE);
										rlmediaplayer.setVisibility(View.GONE);
										delete_item_load_list(pos, data);
									} else {
										delete_item_load_list(pos, data);
									}
								} else if (mp3Service.player_running_cases == 2) {
									if (mp3Service.player_allplaylists_id == data.get(pos).getID()) {
										mp3Service.stop_player();
										mediaplayerText.setVisibility(View.GONE);
										rlmediaplayer.setVisibility(View.GONE);
										delete_item_load_list(pos, data);
									} else {
										delete_item_load_list(pos, data);
									}
								} else {
									delete_item_load_list(pos, data);
								}

							} else {
								delete_item_load_list(pos, data);
							}
						} else {
							delete_item_load_list(pos, data);

						}

					} else {
						delete_item_load_list(pos, data);
					}
				}
			});

			return convertView;
		}

	}

	/**
	 * Hides both player views when the broadcast's "result" is 0; Bundle.getInt returns 0 for a
	 * missing key, so extras without "result" also hide them.
	 */
	private  BroadcastReceiver player_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				int resultCode = bundle.getInt("result");
				if (resultCode == 0) {
					if (mediaplayerText != null)
						mediaplayerText.setVisibility(View.GONE);
					if (rlmediaplayer != null)
						rlmediaplayer.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Tapping the playlists tab on this screen has no effect.
	 */
	public  void playlists_click(View v) {

	}

	/**
	 * Unbinds but keeps the receiver and this activity; REORDER_TO_FRONT brings an existing
	 * DownloadsList in the task forward instead of stacking another.
	 */
	public  void downloads_click(View v) {

		unbind_service();
		Intent inDownloadsList = new Intent(AllPlaylists.this, DownloadsList.class);
		inDownloadsList.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(inDownloadsList);

	}

	/**
	 * All preferences in this class share one file named by the package_name string resource.
	 */
	public  void load_prefs() {
		stored_variables = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
		currentsongIndex = stored_variables.getInt("currentsongIndex", 0);
	}

	public  void save_prefs() {
		stored_variables = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
		editor = stored_variables.edit();
		editor.putInt("currentsongIndex", currentsongIndex);
		// commit writes synchronously, so the index is stored before onPause returns.
		editor.commit();
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public  boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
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
		Log.e("onresumedd", "onresumedd");
		// Redoes the view lookups and receiver registration, and binds again only when not bound.
		oncreate_onresume_commons();
	}

	/**
	 * Clears the flag after the attempt even if unbindService threw IllegalArgumentException.
	 */
	public  void unbind_service() {
		if (mp3PlayerServiceConnection != null) {
			if (bounded) {
				try {
					unbindService(mp3PlayerServiceConnection);
				} catch (IllegalArgumentException e) {
					Log.e("error unbindService", e.toString());
				}
				bounded = false;
			}
		}
	}

	/**
	 * Needs a connected service; replaces the service's dbManager with a new instance and returns
	 * the count as text.
	 */
	public  String get_number_of_downloads() {

		mp3Service.dbManager = new DBManager(getApplicationContext());
		return String.valueOf(mp3Service.dbManager.downloads_count());

	}

	/**
	 * super.onBackPressed already finishes; onDestroy then calls finish_act again, and the caught
	 * exception and the bounded check absorb that second pass.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish_act();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish_act();
	}

	public  void finish_act() {
		try {
			unregisterReceiver(player_receiver);
		} catch (IllegalArgumentException e) {
			Log.e("error unregisterReciver", e.toString());
		}
		unbind_service();
		finish();
	}

	/**
	 * Names longer than max_txt_length keep max_txt_length - 1 characters plus the dots string;
	 * with a limit of 20, a 25-character name keeps 19. Names at or under the limit are returned
	 * unchanged.
	 */
	public  String make_txt_small(String txt) {
		if (txt.length() > Global_Variables.max_txt_length) {
			txt = txt.substring(0, Global_Variables.max_txt_length - 1);
			txt = txt + getApplicationContext().getResources().getString(R.string.dots);
		}
		return txt;
	}

}
