/*
 * Shows the app's top-level category list, along with a mini player and download panel whose state
 * lives in the bound Player_Download_Service. Each creation and resume finds the player views,
 * starts and binds the service, and registers a receiver for player broadcasts. Once the binding
 * connects, the views are handed to the service, and their visibility is set from the service's
 * fields and from shared preferences. Tapping a category unbinds, saves the category's folder name
 * to preferences, and opens SubCategory with a numeric id. Leaving through the back dialog stops
 * playback, clears the notification, unbinds and finishes.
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
import android.os.Environment;
import android.os.IBinder;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.ParseAnalytics;
import com.cyralor.AppClasses.Global_Variables;
import com.cyralor.GUI.CustomTextView;
import com.cyralor.notifcations.MyParseReceiver;
import com.cyralor.services.Player_Download_Service;
import com.cyralor.sqlite.DBManager;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity 
{
	private ListView lstvCategory;
	RelativeLayout rldownload;
	LazyAdapter laMainCategory;
	public ImageView imgvPlay,btnCancelDownload,imgvForward,imgvBackward,imgvVolume;
	public CustomTextView imgvNumberDownload;
	public TextView txtvsong_time,txtvspeaker_name,txtvspoken_item_name;
	public TextView progresst_txt;
	public TextView txtvspeaker_name_download,txtvspoken_item_name_download;
	public Player_Download_Service mp3Service;
	public ProgressBar progressBar;
	SharedPreferences.Editor editor;
	/**
	 * Neither flag is kept live: show_player_download and load_volume_muted reread them from
	 * preferences each time they run.
	 */
	public boolean player_onprepared=false,volume_muted=false;
	public RelativeLayout rlmediaplayer,mediaplayerText;
	public SeekBar songProgressBar;
	/**
	 * Persisted under the key "currentsongIndex": save_prefs writes it in onPause, and load_prefs
	 * reads it back with a default of 0.
	 */
	public int currentsongIndex=0;
	/**
	 * Set true only by onServiceConnected and false on disconnect or unbind, so unbind_service
	 * never calls unbindService twice for one binding.
	 */
	boolean bounded = false;
	SharedPreferences stored_variables;
	/**
	 * Set from the chosen category's folder resource and mirrored into preferences so other
	 * screens can read it.
	 */
	public String player_sub_categories_id="",player_category_name="";
	/**
	 * Holds the binding to Player_Download_Service; mp3Service is null until the first connection
	 * arrives, and every method that touches it depends on that.
	 */
	public ServiceConnection mp3PlayerServiceConnection =new ServiceConnection()
	{
			public void onServiceConnected(ComponentName className, IBinder binder) 
			{
			
		        // Works only because the service runs in this process and returns its LocalBinder,
		        // which gives back the service object itself.
		        mp3Service = ((Player_Download_Service.LocalBinder) binder).getService();
		    
		        bounded = true;
		    	
		        // Hands every player and download view to the service so it can update them
		        // directly; this must happen after the views are found in
		        // oncreate_onresume_commons.
		        mp3Service.prepare_ui(imgvPlay,imgvForward,imgvBackward,imgvVolume,songProgressBar,txtvsong_time,txtvspeaker_name,txtvspoken_item_name,rldownload,progressBar,progresst_txt,txtvspeaker_name_download,txtvspoken_item_name_download,btnCancelDownload,imgvNumberDownload,rlmediaplayer,mediaplayerText,MainActivity.this,1);
		        // Rerun now because the call made during oncreate_onresume_commons found
		        // mp3Service still null and did nothing.
		        show_player_download();
		        // Safe here because mp3Service has just been set, which get_number_of_downloads
		        // needs.
		        String downloads_count=get_number_of_downloads();
				if(imgvNumberDownload!=null)
				{
					imgvNumberDownload.setText(downloads_count);
				}
		    }
        
		public void onServiceDisconnected(ComponentName arg0) 
		{ 
			
			// Only the flag is cleared; mp3Service keeps its last reference, so null checks on it
			// still pass after a disconnect.
			bounded = false; 
		} 
	};
    public ArrayList<String> arrParentCategory = new ArrayList<String>();
    public MyParseReceiver parsePushBroadcast;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		//Banner ad
		AdView mAdView = (AdView) findViewById(R.id.adView);
		// The emulator and the listed device get test ads instead of live ones.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			    .addTestDevice("7CDF9E8185BF6915F5EF83A995CDC824")
		        .build();
		mAdView.loadAd(adRequest);
		ParseAnalytics.trackAppOpened(getIntent());	
		// Root folder on external storage, named by a string resource; the four category
		// subfolders below are created only when this root is missing.
		File folder=new File(Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.folder_app_name_english)+"/"); 
		
		if(!folder.exists())
		{
			folder.mkdirs();
			File folderquran=new File(Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.folder_app_name_english)+"/"+getResources().getString(R.string.folder_quran)+"/"); 
			File folderanasheed=new File(Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.folder_app_name_english)+"/"+getResources().getString(R.string.folder_anasheed)+"/"); 
			File folderkhotab=new File(Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.folder_app_name_english)+"/"+getResources().getString(R.string.folder_khotab)+"/"); 
			File foldervideos=new File(Environment.getExternalStorageDirectory()+"/"+getResources().getString(R.string.folder_app_name_english)+"/"+getResources().getString(R.string.folder_videos)+"/"); 
			
			if(!folderquran.exists())
			{
				folderquran.mkdirs();
			}
			if(!folderanasheed.exists())
			{
				folderanasheed.mkdirs();
			}
			if(!folderkhotab.exists())
			{
				folderkhotab.mkdirs();
			}
			if(!foldervideos.exists())
			{
				foldervideos.mkdirs();
			}
			
		}
		
		// Binding and receiver registration happen here as well as in onResume, so both run when
		// the activity is first created.
		oncreate_onresume_commons();
	
		
		// The order fixes the list positions the click handler relies on: 0 to 3 are media
		// categories, and 4 is About.
		arrParentCategory.add(getResources().getString(R.string.quran));
		arrParentCategory.add(getResources().getString(R.string.anasheed));
		arrParentCategory.add(getResources().getString(R.string.khotab));
		arrParentCategory.add(getResources().getString(R.string.videos));
		arrParentCategory.add(getResources().getString(R.string.about));

			
	   laMainCategory = new LazyAdapter(MainActivity.this, arrParentCategory);
	   lstvCategory=(ListView)findViewById(R.id.lstvCategory);
	   lstvCategory.setAdapter(laMainCategory);
	    
	   
	   lstvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	   {

		   @Override
		   public void onItemClick(AdapterView<?> parent, View view,
				   int position, long id) 
		   {
			   // Unbinding before leaving means this activity no longer holds the binding while
			   // another screen owns the player views.
			   unbind_service();
			  
			   if(position==4)
			   {
				   Intent inAboutUs = new Intent(MainActivity.this,AboutUs.class);
				   startActivity(inAboutUs);
			   }
			   else
			   {
				   
				   switch (position) 
				   {
				   
				   case 0:
					   // commit writes synchronously, so the next activity reads the new category
					   // name at once.
					   player_category_name=getResources().getString(R.string.folder_quran);
					   stored_variables=getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
					   editor=stored_variables.edit();
					   editor.putString("player_category_name",player_category_name);
					   editor.commit();
				   break;
				   case 1:
					   player_category_name=getResources().getString(R.string.folder_anasheed);
					   stored_variables=getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
					   editor=stored_variables.edit();
					   editor.putString("player_category_name",player_category_name);
					   editor.commit();
				   break;
				   case 2:
					   player_category_name=getResources().getString(R.string.folder_khotab);
					   stored_variables=getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
					   editor=stored_variables.edit();
					   editor.putString("player_category_name",player_category_name);
					   editor.commit();
				   break;
				   case 3:
					   player_category_name=getResources().getString(R.string.folder_videos);
					   stored_variables=getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
					   editor=stored_variables.edit();
					   editor.putString("player_category_name",player_category_name);
					   editor.commit();
				   break;
				   }
				   
				   
				   Intent inSubCategory = new Intent(MainActivity.this,SubCategory.class);
				   // Maps the list position to the category id sent to SubCategory: 0 gives 18, 1
				   // gives 20, 2 gives 19 and 3 gives 21.
				   int category_pos;
				   if(position==1)
				   {
					   category_pos=position+19;
				   }
				   else if(position==2)
				   {
					   category_pos=position+17;
				   }
				   else
				   {
					   category_pos=position+18;
				   }
				   inSubCategory.putExtra("cid",String.valueOf(category_pos));
				   // The display title is taken from the same list entry that was tapped.
				   inSubCategory.putExtra("cname",arrParentCategory.get(position));
				   startActivity(inSubCategory);
			   }
			   
		   }
	    });
	}
	
	public void oncreate_onresume_commons()
	{
		// Restores currentsongIndex before the views are looked up.
		load_prefs();
		mediaplayerText=(RelativeLayout)findViewById(R.id.mediaplayerText);
		imgvNumberDownload=(CustomTextView) findViewById(R.id.imgvNumberDownload);
		rlmediaplayer=(RelativeLayout) findViewById(R.id.rlmediaplayer);
		rldownload=(RelativeLayout) findViewById(R.id.rldownload);
		
		// This does nothing until mp3Service has been set by a connection.
		show_player_download();
		
		imgvPlay=(ImageView) findViewById(R.id.imgvPlay);
		imgvForward=(ImageView) findViewById(R.id.imgvForward);
		imgvBackward=(ImageView) findViewById(R.id.imgvBackward);
		imgvVolume=(ImageView) findViewById(R.id.imgvVolume);
	     
		txtvspeaker_name=(TextView) findViewById(R.id.txtvspeaker_name);
		txtvsong_time=(TextView) findViewById(R.id.txtvsong_time);
		txtvspoken_item_name=(TextView) findViewById(R.id.txtvspoken_item_name);
		
		songProgressBar=(SeekBar) findViewById(R.id.songProgressBar);

		progresst_txt=(TextView)findViewById(R.id.progresst_txt);
		progressBar=(ProgressBar) findViewById(R.id.progressBar);
		btnCancelDownload=(ImageView) findViewById(R.id.btnCancelDownload);
		txtvspeaker_name_download=(TextView) findViewById(R.id.txtvspeaker_name_download);
		txtvspoken_item_name_download=(TextView) findViewById(R.id.txtvspoken_item_name_download);
		
		//Bind and start service
		Intent connectionIntent=new Intent(this, Player_Download_Service.class);
		 // Starting the service before binding keeps it running after this activity unbinds, so
		 // playback and downloads continue.
		 startService(connectionIntent);
		 bindService(connectionIntent,mp3PlayerServiceConnection, Context.BIND_AUTO_CREATE);
		 // Receives "player_NOTIFICATION" broadcasts that report changes to the player's state.
		 registerReceiver(player_receiver, new IntentFilter("player_NOTIFICATION"));
		 
	}
	
	/**
	 * Chooses one of three player states. If a player exists and the prepared flag is set, the
	 * controls are shown with icons matching play and mute. If a player exists but is not
	 * prepared, only the text row is shown. With no player, both are hidden. The last two states
	 * also cancel the player notification. The download panel shows while any of the service's
	 * three download flags is true.
	 */
	public void show_player_download()
	{
		if(mp3PlayerServiceConnection!=null&&mp3Service!=null)
		{
			stored_variables=getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
			// Read from preferences rather than from the service, so it reflects whatever was last
			// committed.
			player_onprepared=stored_variables.getBoolean("player_onprepared",false);
			if(mp3Service.mplayer!=null&&player_onprepared==true)
			{
				mediaplayerText.setVisibility(View.GONE);
				rlmediaplayer.setVisibility(View.VISIBLE);
				
				if(mp3Service.mplayer.isPlaying())
				{
					imgvPlay.setBackgroundResource(R.drawable.pauseicon);
				}
				else
				{
					imgvPlay.setBackgroundResource(R.drawable.playicon);
				}
				// Refreshes volume_muted from preferences before picking the volume icon.
				load_volume_muted();
				if(volume_muted)
				{
					imgvVolume.setBackgroundResource(R.drawable.mute);
				}
				else
				{
					imgvVolume.setBackgroundResource(R.drawable.soundicon);
				}
			}
			
			else if(mp3Service.mplayer!=null)
			{
				// A player exists but is not prepared, so only the text row is shown and the
				// ongoing-player notification is removed.
				mediaplayerText.setVisibility(View.VISIBLE);
				rlmediaplayer.setVisibility(View.GONE);
				NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		        mNotificationManager.cancel(Global_Variables.player_notification_id);
			}
			
			else
			{
				// No player at all: both player rows are hidden.
				mediaplayerText.setVisibility(View.GONE);
				rlmediaplayer.setVisibility(View.GONE);
				NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		        mNotificationManager.cancel(Global_Variables.player_notification_id);
			}
						
			
			// Any one of the three download modes being active is enough to show the download
			// panel.
			if(mp3Service.download_task_running==true||mp3Service.download_task_running_from_list==true||mp3Service.download_task_running_from_list_process_all_items==true)
	 		{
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
	      volume_muted=stored_variables.getBoolean("volume_muted",false);		      
	}
	
	/**
	 * Each button handler below forwards to the service and throws if no connection has yet set
	 * mp3Service.
	 */
	public void change_volume(View v)
	{
		mp3Service.change_volume();
	}
	
	 public void play_pause_media (View v)
	 {
		 mp3Service.play_pause_mp3();	
	 }
	 
	 public void forward_media (View v)
	 {
		 mp3Service.forward_mp3();	
	 }
	 
	 public void backward_media (View v)
	 {
		 mp3Service.backward_mp3();	
	 }
	 
	 public void remove_player(View v)
	 {
		 mp3Service.remove_player();
	 }
	 
	 public void cancel_download(View v)
	 {
		 mp3Service.cancel_download();
	 }
	 

	 /**
	  * Reorder-to-front brings an existing DownloadsList forward instead of stacking a new one.
	  */
	 public void downloads_click(View v)
	 {
		 unbind_service();
		 Intent inDownloadsList = new Intent(MainActivity.this,DownloadsList.class);
		 inDownloadsList.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		 startActivity(inDownloadsList);
		 }
	 
	 public void playlists_click(View v)
	 {
		 unbind_service();
		 Intent inAllPlayLists = new Intent(MainActivity.this,AllPlaylists.class);
		 inAllPlayLists.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		 startActivity(inAllPlayLists);
 		 }


	public void load_prefs()
	{
		// Every preference read and write in this class uses the file named by the package_name
		// resource, in private mode.
		stored_variables=getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
		currentsongIndex=stored_variables.getInt("currentsongIndex",0);
	}
	 

	 public void save_prefs()
	 {
		stored_variables=getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
		editor=stored_variables.edit();
		editor.putInt("currentsongIndex",currentsongIndex);
		editor.commit();
	 }
	
	 
	    /**
	     * Returns true only when an active network exists and reports itself connected; with no
	     * active network it returns false.
	     */
	    public boolean isNetworkAvailable() 
	    {
	    	  ConnectivityManager connectivityManager 
	    	        = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    	      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    	      return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	    	  
	     }
	 
	

	 @Override
	 public void onPause()
	{
	 super.onPause();
         // Saving in onPause means currentsongIndex survives the activity being killed in the
         // background.
         save_prefs();
	}
	 
	@Override
	    public void onResume()
	    {
        super.onResume();
         // Rebinds and re-registers on every resume, because navigating away through the list or
         // the buttons unbinds.
         oncreate_onresume_commons();
   };
   
	@Override
    public void onBackPressed()
    {
     // The dialog cannot be dismissed by tapping outside it; only Yes (which calls finish_act) or
     // No closes it.
     AlertDialog.Builder alert_builder = new AlertDialog.Builder(MainActivity.this)
        .setCancelable(false)
        .setIcon(R.drawable.attention)
        .setTitle(getResources().getString(R.string.attention))
        .setMessage(getResources().getString(R.string.do_want_close_app))
         .setPositiveButton(getResources().getString(R.string.yes),
          new DialogInterface.OnClickListener() 
          {
           public void onClick(DialogInterface dialog, int id) 
           {
            dialog.cancel();
            finish_act();
           }
          })
         .setNegativeButton(getResources().getString(R.string.no),
          new DialogInterface.OnClickListener() 
          {
           public void onClick(DialogInterface dialog, int id) 
           {
            dialog.cancel();
           }
          });
     alert_builder.show();
       
    }

	
	  /**
	   * Full shutdown of the player from this screen: it cancels the notification, drops the
	   * receiver, stops the song, resets the service's playlist state, hides the player rows, then
	   * unbinds and finishes.
	   */
	  public void finish_act()
	  {
		  NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	      mNotificationManager.cancel(Global_Variables.player_notification_id);
	      try
		  {
			 // The catch covers the receiver already being unregistered, for example when
			 // onDestroy repeats this step.
			 unregisterReceiver(player_receiver);
		  }
		  catch(IllegalArgumentException e)
		  {
			 Log.e("error unregisterReciver",e.toString());
		  }
		  if(mp3PlayerServiceConnection!=null&&mp3Service!=null)
		  {
			 // Resets the playlist ids to -1 and the running mode to 0 so the service no longer
			 // points at any playlist.
			 mp3Service.stopSong();
			 mp3Service.player_running_cases=0;
			 mp3Service.player_allplaylists_id=-1;
			 mp3Service.player_playlist_id=-1;
		  }
		  if(mediaplayerText!=null)
	       {
			   mediaplayerText.setVisibility(View.GONE);
		   }
		  if(rlmediaplayer!=null)
		   {
		       rlmediaplayer.setVisibility(View.GONE);
		    }
	      unbind_service();
	      finish();
	  }
	  /**
	   * Guarded by bounded so a second call, or a call before any connection, is a no-op.
	   */
	  public void unbind_service()
	  {
		  if(mp3PlayerServiceConnection!=null&&bounded)
		  {
			  try
			  {
				unbindService(mp3PlayerServiceConnection);
			  }
			  catch(IllegalArgumentException e)
			  {
				 Log.e("error unbindService",e.toString());
			  }
			  // Cleared even if unbindService threw, so later calls do not retry.
			  bounded=false;
	      }
	  }
	
	  private BroadcastReceiver player_receiver = new BroadcastReceiver()
      {
           @Override
           public void onReceive(Context arg0, Intent arg1) 
           {
                   
        	    Bundle bundle = arg1.getExtras();
                if (bundle != null) 
	            {
	                // Bundle.getInt returns 0 when "result" is absent, so a broadcast with extras
	                // but no "result" also hides the player.
	                int resultCode = bundle.getInt("result");
	                // 0 means the player was removed
	                if (resultCode == 0) 
	                {
	                    if(mediaplayerText!=null)
	                    {
	                    	mediaplayerText.setVisibility(View.GONE);
	                    }
	                    if(rlmediaplayer!=null)
	                    {
		                    rlmediaplayer.setVisibility(View.GONE);
	                    }
	                }
	             }
		    }
	  
	  
      };
      
      
  	
    /**
     * Adapter for the category list that shows each string in a row_category layout.
     */
    public class LazyAdapter extends BaseAdapter 
	{
    	
    
		private Activity activity;
		public ArrayList<String> data=new ArrayList<String>();
		private LayoutInflater inflater=null;
		

		public LazyAdapter(Activity parentActivity,ArrayList<String> arrCategory) 
		{
			activity =parentActivity;
			data=arrCategory;
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		
		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			// Returns the position rather than the string, so callers must index data themselves.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Uses the row's tag to hold its vhParentRow, so recycled rows skip findViewById.
		 */
		public View getView(int pos, View vi, ViewGroup parent) 
		{
		  vhParentRow holder;
		  //Reuse the recycled row if there is one
		   if(vi==null)
		   {
			 //Attach layout for view
			 vi = inflater.inflate(R.layout.row_category, null);
			 holder=new vhParentRow();
			 vi.setTag(holder);
			 holder.txtvCategoryName=(TextView)vi.findViewById(R.id.txtvCategoryName);
		   }
		   else
		   {
			 holder=(vhParentRow)vi.getTag();
		   }
			
		   // Set on every call, because a recycled row still shows the text of its previous
		   // position.
		   holder.txtvCategoryName.setText(data.get(pos));
		  
		   return vi;
		}
	}	
	 
    /**
     * View holder that caches the category name TextView of one row.
     */
    final class vhParentRow
	{
       TextView txtvCategoryName;
	}
    
    public String get_number_of_downloads()
	{
		//open db and count downloads
		mp3Service.dbManager=new DBManager(getApplicationContext());
		// Each call replaces the service's dbManager with a new instance and returns the downloads
		// count as text for the badge.
		return String.valueOf(mp3Service.dbManager.downloads_count());
	}
    
    @Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// finish_act may already have run from the back dialog; its receiver and unbind steps
		// tolerate being repeated. A rotation or a system destroy only lets go of the service and
		// keeps the song playing.
		if(isFinishing())
			finish_act();
		else
		{
			try
			{
				unregisterReceiver(player_receiver);
			}
			catch(IllegalArgumentException e)
			{
				Log.e("error unregisterReciver",e.toString());
			}
			unbind_service();
		}
	}
}
