/*
 * Shows the entries of one saved playlist and lets the user play or remove each one through a
 * bound playback and download service. onCreate reads the playlist id and name from the launching
 * intent and sets up the list. It then looks up the player and download widgets, binds the service
 * and registers a receiver for player broadcasts; onResume repeats these steps. The entries are
 * read from the local database on a background thread and handed to the UI thread through a
 * Handler. Once the service connects, it receives the widgets so it can drive them itself, and the
 * player bar and download panel are shown or hidden from service flags and a stored prepared flag.
 * Playing an entry passes its details to the service, using a local file when one exists and
 * streaming otherwise; removing an entry deletes its row and reloads the list, stopping playback
 * first when that entry is the one playing.
 */
package com.cyralor.algamaa;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.cyralor.AppClasses.Global_Variables;
import com.cyralor.AppClasses.PlaylistItem;
import com.cyralor.GUI.CustomTextView;
import com.cyralor.notifcations.MyParseReceiver;
import com.cyralor.services.Player_Download_Service;
import com.cyralor.sqlite.DBManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class PlaylistItems extends Activity {

	/**
	 * Set in onServiceConnected and null until the bind completes; the button handlers below call
	 * it without a null check, so they rely on the connection having completed.
	 */
	public Player_Download_Service mp3Service;

	/**
	 * Copied from shared preferences in show_player_download; when the service has a player, it
	 * decides whether the control bar or the text strip is shown.
	 */
	public boolean player_onprepared = false;

	public ImageView imgvForward;

	public ImageView imgvBackward;

	public ImageView imgvPlay;

	public TextView txtvspoken_item_name;

	public TextView txtvspeaker_name;

	public TextView txtvsong_time;

	public SeekBar songProgressBar;

	/**
	 * Loaded from shared preferences by load_volume_muted and used only to pick the volume icon.
	 */
	public boolean volume_muted = false;

	public ImageView imgvVolume;

	/**
	 * Restored by load_prefs with a default of 0 and written back by save_prefs on every pause.
	 */
	public int currentsongIndex = 0;

	public RelativeLayout mediaplayerText;

	public CustomTextView imgvNumberDownload;

	public RelativeLayout rlmediaplayer;

	public RelativeLayout rldownload;
	public ProgressBar progressBar;
	public TextView progresst_txt;
	public TextView txtvspeaker_name_download;
	public TextView txtvspoken_item_name_download;
	public ImageView btnCancelDownload;
	public DBManager dbManager;
	public MyParseReceiver parsePushBroadcast;
	SharedPreferences stored_variables;
	SharedPreferences.Editor editor;

	/**
	 * True from onServiceConnected until unbind_service or onServiceDisconnected; it stops
	 * onResume from binding a second time and stops unbind_service from unbinding when nothing is
	 * bound.
	 */
	boolean bounded = false;
	public String sCname;
	public String sCid;

	LazyAdapter laPlaylistItemsList;
	public ListView lstvPlaylistItemslist;
	/**
	 * The background loader replaces this list with a new object, so hanSuccess builds its adapter
	 * over whichever list the field holds when it runs.
	 */
	public ArrayList<PlaylistItem> playlistItemsList = new ArrayList<PlaylistItem>();
	private Runnable runView;

	public AlertDialog alert;
	/**
	 * Falls back to -1 when the intent has no id; it is compared with the service's current
	 * playlist id to tell whether a removed entry is the one playing.
	 */
	public int all_playlist_id;
	public boolean is_local = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playlist);

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("7CDF9E8185BF6915F5EF83A995CDC824").build();
		mAdView.loadAd(adRequest);

		ParseAnalytics.trackAppOpened(getIntent());

		laPlaylistItemsList = new LazyAdapter(this, playlistItemsList);
		lstvPlaylistItemslist = (ListView) findViewById(R.id.lstvPlayListItemslist);
		lstvPlaylistItemslist.setAdapter(laPlaylistItemsList);
		lstvPlaylistItemslist
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

					}
				});

		Intent in = getIntent();
		all_playlist_id = in.getIntExtra("playlist_allplaylists_id", -1);
		String name = in.getStringExtra("playlist_allplaylists_name");

		TextView txtvHeader = (TextView) findViewById(R.id.txtvHeader); // Titleheader
		txtvHeader.setText(getResources().getString(
				R.string.playlist_itemslist_header)
				+ " " + name);

		// The service bind and the list load finish independently; the rows appear only when
		// hanSuccess runs.
		oncreate_onresume_commons();
		LoadPlaylistItems();

	}

	/**
	 * Shared by onCreate and onResume, so its lookups, binding and receiver registration are all
	 * repeated on each resume.
	 */
	public void oncreate_onresume_commons() {
		load_prefs();
		mediaplayerText = (RelativeLayout) findViewById(R.id.mediaplayerText);

		imgvNumberDownload = (CustomTextView) findViewById(R.id.imgvNumberDownload);

		rlmediaplayer = (RelativeLayout) findViewById(R.id.rlmediaplayer);

		rldownload = (RelativeLayout) findViewById(R.id.rldownload);
		// On first creation the service is not yet connected, so this call does nothing;
		// onServiceConnected calls it again once mp3Service is set.
		show_player_download();

		imgvPlay = (ImageView) findViewById(R.id.imgvPlay);
		imgvForward = (ImageView) findViewById(R.id.imgvForward);
		imgvBackward = (ImageView) findViewById(R.id.imgvBackward);
		imgvVolume = (ImageView) findViewById(R.id.imgvVolume);

		txtvspeaker_name = (TextView) findViewById(R.id.txtvspeaker_name);
		txtvsong_time = (TextView) findViewById(R.id.txtvsong_time);
		txtvspoken_item_name = (TextView) findViewById(R.id.txtvspoken_item_name);

		songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);

		rldownload = (RelativeLayout) findViewById(R.id.rldownload);
		progresst_txt = (TextView) findViewById(R.id.progresst_txt);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		btnCancelDownload = (ImageView) findViewById(R.id.btnCancelDownload);
		txtvspeaker_name_download = (TextView) findViewById(R.id.txtvspeaker_name_download);
		txtvspoken_item_name_download = (TextView) findViewById(R.id.txtvspoken_item_name_download);

		Intent i = new Intent(PlaylistItems.this, Player_Download_Service.class);
		// The widget lookups above must come before the bind, because onServiceConnected passes
		// those views to the service.
		if (!bounded) {
			bindService(i, mp3PlayerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		registerReceiver(player_receiver, new IntentFilter(
				"player_NOTIFICATION"));

	}

	// --begin-player-------------------------------------------------------
	public void show_player_download() {
		// Does nothing until the service is bound. With a player and the stored prepared flag set,
		// the control bar is shown with a play or pause icon and a mute or sound icon. With a
		// player that is not prepared, only the text strip is shown. With no player, both are
		// hidden. In the last two cases the player notification is also cancelled.
		if (mp3PlayerServiceConnection != null && mp3Service != null) {
			stored_variables = getSharedPreferences(
					getResources().getString(R.string.package_name),
					Context.MODE_PRIVATE);
			player_onprepared = stored_variables.getBoolean(
					"player_onprepared", false);
			if (mp3Service.mplayer != null && player_onprepared) {
				mediaplayerText.setVisibility(View.GONE);
				rlmediaplayer.setVisibility(View.VISIBLE);
				if (mp3Service.mplayer.isPlaying()) {
					imgvPlay.setBackgroundResource(R.drawable.pauseicon);
				} else {
					imgvPlay.setBackgroundResource(R.drawable.playicon);
				}

				load_volume_muted();
				if (volume_muted) {// mute
					imgvVolume.setBackgroundResource(R.drawable.mute);
				} else {// sound
					imgvVolume.setBackgroundResource(R.drawable.soundicon);
				}
			} else if (mp3Service.mplayer != null) {
				mediaplayerText.setVisibility(View.VISIBLE);
				rlmediaplayer.setVisibility(View.GONE);
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager
						.cancel(Global_Variables.player_notification_id);
			} else {
				mediaplayerText.setVisibility(View.GONE);
				rlmediaplayer.setVisibility(View.GONE);
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager
						.cancel(Global_Variables.player_notification_id);
			}
			// The download panel stays visible while any of the three download flags is set.
			if (mp3Service.download_task_running == true
					|| mp3Service.download_task_running_from_list == true
					|| mp3Service.download_task_running_from_list_process_all_items == true) {
				rldownload.setVisibility(View.VISIBLE);
			} else {
				rldownload.setVisibility(View.GONE);
			}
		}
	}

	public ServiceConnection mp3PlayerServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// set binder object
			Player_Download_Service.LocalBinder binder = (Player_Download_Service.LocalBinder) service;
			// set the media player object
			mp3Service = binder.getService();

			bounded = true;
			// Gives the service references to this activity's player and download widgets so it
			// can update them directly.
			mp3Service
					.prepare_ui(imgvPlay, imgvForward, imgvBackward, imgvVolume,
							songProgressBar, txtvsong_time, txtvspeaker_name,
							txtvspoken_item_name, rldownload, progressBar,
							progresst_txt, txtvspeaker_name_download,
							txtvspoken_item_name_download, btnCancelDownload,
							imgvNumberDownload, rlmediaplayer, mediaplayerText,
							PlaylistItems.this, 6);

			show_player_download();
			// The badge count comes from the downloads table of a fresh DBManager that
			// get_number_of_downloads installs on the service.
			String count = get_number_of_downloads();
			if (imgvNumberDownload != null) {
				imgvNumberDownload.setText(count);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; mp3Service keeps its last value.
			bounded = false;
		}
	};
	/**
	 * Created on the main thread, so handleMessage runs there; the loader thread sends an empty
	 * message so that the adapter is rebuilt on the UI thread.
	 */
	Handler hanSuccess = new Handler() {
		public void handleMessage(Message msg) {

			// A fresh adapter is needed because the loader replaced playlistItemsList with a new
			// list object, and the old adapter still holds the previous one.
			laPlaylistItemsList = new LazyAdapter(PlaylistItems.this,
					playlistItemsList);
			lstvPlaylistItemslist.setAdapter(laPlaylistItemsList);
			laPlaylistItemsList.notifyDataSetChanged();

			lstvPlaylistItemslist
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

						}
					});

		};
	};

	/**
	 * Holds a row's child views so that a recycled row skips the findViewById lookups.
	 */
	final class vhParent {
		TextView txtvItemName;
		TextView txtvSpeakerName;
		ImageView imgvPlayListItemPlay;
		ImageView imgvStopRemovePlaylistItem;
	}

	/**
	 * Binds each playlist entry to a row showing its truncated name and speaker, with a play
	 * button and a remove button.
	 */
	public class LazyAdapter extends BaseAdapter {

		private Activity activity;
		public ArrayList<PlaylistItem> data = new ArrayList<PlaylistItem>();
		private LayoutInflater inflater = null;

		public LazyAdapter(Activity a, ArrayList<PlaylistItem> arrPlaylistsItems) {
			activity = a;

			// Keeps the caller's list object itself, so the rows follow that list rather than a
			// snapshot.
			data = arrPlaylistsItems;

			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return data.size();
		}

		/**
		 * Returns the position rather than the entry; the click handlers read entries from data
		 * directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View vi = convertView;
			final vhParent holder;

			// A row is inflated only when there is no recycled view; otherwise the holder stored
			// in the view's tag supplies the children.
			if (convertView == null) {

				vi = inflater.inflate(R.layout.row_playlist_item, null);

				holder = new vhParent();

				vi.setTag(holder);

				holder.txtvItemName = (TextView) vi
						.findViewById(R.id.txtvItemName);
				holder.txtvSpeakerName = (TextView) vi
						.findViewById(R.id.txtvSpeakerName);
				holder.imgvPlayListItemPlay = (ImageView) vi
						.findViewById(R.id.imgvPlayListItemPlay);
				holder.imgvStopRemovePlaylistItem = (ImageView) vi
						.findViewById(R.id.imgvStopRemovePlaylistItem);

			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (vhParent) vi.getTag();
			}

			holder.txtvItemName.setText(make_txt_small(data.get(position)
					.getName()));
			holder.txtvSpeakerName.setText(make_txt_small(data.get(position)
					.getSpeakerName()));
			// The listeners are reattached on every bind, so a recycled row acts on its current
			// position, not the one it was created for.
			holder.imgvPlayListItemPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					play_playlist_item(position, data);
				}
			});
			holder.imgvStopRemovePlaylistItem
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Playback is stopped before deleting only when the entry is the one
							// playing. In case 3, both the playlist id and the entry id must
							// match; in case 2, the value play_playlist_item sets, only the entry
							// id is checked. Every other path, including a missing service or
							// player, deletes without touching the player.
							if (mp3PlayerServiceConnection != null) {
								if (mp3Service != null) {
									if (mp3Service.mplayer != null) {
										if (mp3Service.player_running_cases == 3) {
											if (mp3Service.player_allplaylists_id == all_playlist_id
													&& mp3Service.player_playlist_id == data
															.get(position).getID()) {
												mp3Service.stop_player();
												mediaplayerText
														.setVisibility(View.GONE);
												rlmediaplayer
														.setVisibility(View.GONE);
												delete_item_load_list(position, data);
											} else {
												delete_item_load_list(position, data);
											}

										} else if (mp3Service.player_running_cases == 2) {

											if (mp3Service.player_playlist_id == data
													.get(position).getID()) {
												mp3Service.stop_player();
												mediaplayerText
														.setVisibility(View.GONE);
												rlmediaplayer
														.setVisibility(View.GONE);
												delete_item_load_list(position, data);
											} else {
												delete_item_load_list(position, data);
											}

										} else {
											delete_item_load_list(position, data);
										}
									} else {
										delete_item_load_list(position, data);
									}
								} else {
									delete_item_load_list(position, data);
								}
							} else {
								delete_item_load_list(position, data);
							}
						}
					});
			return vi;
		}
	}

	/**
	 * Forwards to the service, which must already be connected.
	 */
	public void change_volume(View v) {
		mp3Service.change_volume();
	}

	/**
	 * A null active network counts as offline, as does one that exists but is not connected.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Each call starts a new thread to run the database query off the UI thread, then signals
	 * hanSuccess to show the result; removing an entry triggers another load.
	 */
	public void LoadPlaylistItems() {
		runView = new Runnable() {
			@Override
			public void run() {
				dbManager = new DBManager(getApplicationContext());
				playlistItemsList = new ArrayList<PlaylistItem>();
				playlistItemsList = dbManager
						.getPlaylistItems_at_all_playlist_id(all_playlist_id);
				hanSuccess.sendEmptyMessage(0);
			}
		};
		Thread thread = new Thread(null, runView, "MagentoBackground");
		thread.start();
	}

	/**
	 * Deletes by entry id, then reloads the whole list from the database instead of removing the
	 * row from the adapter.
	 */
	public void delete_item_load_list(int pos, final ArrayList<PlaylistItem> data) {
		dbManager = new DBManager(getApplicationContext());
		dbManager.playlist_delete((data.get(pos).getID()));
		LoadPlaylistItems();
	}

	public void play_playlist_item(int pos, final ArrayList<PlaylistItem> data) {
		Log.e("jj", "kk " + data.get(pos).getFileName());
		// The file is looked for at storage/folder/category name/sub category id/file name; for
		// example, category Talks, sub category 5 and file a.mp3 give
		// <storage>/<folder>/Talks/5/a.mp3.
		final File mediaFile = new File(Environment
				.getExternalStorageDirectory().getPath()
				+ "/"
				+ getResources().getString(R.string.folder_app_name_english)
				+ "/"
				+ data.get(pos).getCategoryName()
				+ "/"
				+ data.get(pos).getSubCategoryId()
				+ "/"
				+ data.get(pos).getFileName());
		if (mediaFile.exists()) {
			is_local = true;
		} else {
			is_local = false;
		}

		// Without a local copy, playback needs a network. When offline, a toast joins the failed
		// download and check connection messages, and nothing is sent to the service.
		if (is_local == false) {
			if (isNetworkAvailable()) {
				// Stops the current song before the service's media fields are overwritten. The
				// streaming branch sets the URL, while the local branch below sets the category,
				// sub category and file name instead.
				mp3Service.stopSong();
				mediaplayerText.setVisibility(View.VISIBLE);
				mp3Service.player_media_name = data.get(pos).getName();
				mp3Service.player_media_speaker_name = data.get(pos)
						.getSpeakerName();
				mp3Service.player_media_url = data.get(pos).getUrl();
				// Records this playlist and entry in the service; the remove button compares
				// against these values to decide whether to stop playback.
				mp3Service.player_running_cases = 2;
				mp3Service.player_allplaylists_id = all_playlist_id;
				mp3Service.player_playlist_id = data.get(pos).getID();
				mp3Service.playSong(is_local);
			} else {
				Toast.makeText(
						PlaylistItems.this,
						getResources().getString(R.string.download_failed)
								+ " "
								+ getResources().getString(
										R.string.check_internet_connection),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			mp3Service.stopSong();
			mediaplayerText.setVisibility(View.VISIBLE);
			mp3Service.player_media_name = data.get(pos).getName();
			mp3Service.player_media_speaker_name = data.get(pos)
					.getSpeakerName();
			mp3Service.player_category_name = data.get(pos).getCategoryName();
			mp3Service.player_sub_categories_id = data.get(pos)
					.getSubCategoryId();
			mp3Service.player_media_file_name = data.get(pos).getFileName();
			mp3Service.player_running_cases = 2;
			mp3Service.player_allplaylists_id = all_playlist_id;
			mp3Service.player_playlist_id = data.get(pos).getID();
			mp3Service.playSong(is_local);
		}

	}

	/**
	 * Reads from the same preferences file as load_prefs; a missing key means not muted.
	 */
	public void load_volume_muted() {
		stored_variables = getSharedPreferences(
				this.getResources().getString(R.string.package_name),
				Context.MODE_PRIVATE);
		volume_muted = stored_variables.getBoolean("volume_muted", false);
	}

	/**
	 * The player and download handlers here simply forward to the connected service.
	 */
	public void play_pause_media(View v) {
		mp3Service.play_pause_mp3();
	}

	public void forward_media(View v) {
		mp3Service.forward_mp3();
	}

	public void backward_media(View v) {
		mp3Service.backward_mp3();
	}

	public void remove_player(View v) {
		mp3Service.remove_player();
	}

	public void cancel_download(View v) {
		mp3Service.cancel_download();
	}

	// --end-player-------------------------------------------------------

	public void downloads_click(View v) {
		unbind_service();

		Intent intent = new Intent(this, DownloadsList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * Replaces the service's dbManager with a new instance before counting, so the service must be
	 * connected.
	 */
	public String get_number_of_downloads() {
		mp3Service.dbManager = new DBManager(getApplicationContext());
		return String.valueOf(mp3Service.dbManager.downloads_count());
	}

	/**
	 * Texts longer than max_txt_length are cut to max_txt_length - 1 characters and the dots
	 * string is appended; with a limit of 20, a 25-character name keeps 19 characters plus the
	 * dots. Texts at or under the limit are returned unchanged.
	 */
	public String make_txt_small(String txt) {
		String new_txt = txt;
		if (new_txt.length() > Global_Variables.max_txt_length) {
			new_txt = new_txt
					.substring(0, Global_Variables.max_txt_length - 1);
			new_txt = new_txt
					+ getApplicationContext().getResources().getString(
							R.string.dots);
		}
		return new_txt;
	}

	public void playlists_click(View v) {
		// Unbinds before navigating, since this activity is only reordered to the front and not
		// finished.
		unbind_service();

		Intent intent = new Intent(this, AllPlaylists.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	public void load_prefs() {
		stored_variables = getSharedPreferences(
				getResources().getString(R.string.package_name),
				Context.MODE_PRIVATE);
		currentsongIndex = stored_variables.getInt("currentsongIndex", 0);
	}

	public void save_prefs() {
		stored_variables = getSharedPreferences(
				getResources().getString(R.string.package_name),
				Context.MODE_PRIVATE);

		// commit writes synchronously, so the index is stored before onPause returns.
		editor = stored_variables.edit();
		editor.putInt("currentsongIndex", currentsongIndex);
		editor.commit();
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
		// Unregisters the receiver and unbinds before opening the playlists screen and finishing.
		// onDestroy then runs the same teardown through finish_act, so the catch also absorbs the
		// IllegalArgumentException from the second unregister.
		super.onBackPressed();

		try {
			unregisterReceiver(player_receiver);
		} catch (IllegalArgumentException e) {
			Log.e("error unregisterReciver", e.toString());
		}
		unbind_service();

		Intent intent = new Intent(this, AllPlaylists.class);
		startActivity(intent);
		finish();
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; it
	 * is logged and ignored, and unbind_service checks bounded itself.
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

	public String get_file_name_with_extension(String url) {
		String file_name = "";
		try {
			URL aURL = new URL(url);
			String file_path = aURL.getPath();
			System.out.println("file_path = " + file_path);
			String s[] = file_path.split("/");
			file_name = s[s.length - 1];
			System.out.println("file_name = " + file_name);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return file_name;
	}

	/**
	 * Called before navigating away and during teardown. bounded is cleared even if unbindService
	 * threw, so a later call does not try again.
	 */
	public void unbind_service() {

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
	 * Only a result code of 0 is acted on, and it hides the text strip and the player bar. An
	 * intent without a result extra also reads as 0, because Bundle.getInt defaults to 0; an
	 * intent with no extras at all is ignored.
	 */
	private BroadcastReceiver player_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				int resultCode = bundle.getInt("result");
				// 0: playback finished, hide the player views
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
}
