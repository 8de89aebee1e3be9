/*
 * Shows one playlist of audio tracks and controls its playback through a bound AudioService, with
 * downloads going to a bound AudioCacheService and playlist loading, expanding and saving going to
 * Audio326859_PlaylistManager. onCreate builds a plain playlist from resource arrays at once.
 * Otherwise, unless the manager is already busy, it asks the manager for an expandable one, which
 * the manager's local broadcasts later deliver through PlaylistManagerReceiver. onStart binds both
 * services and registers three local receivers, and onStop undoes all of it, so callbacks arrive
 * only in between. The playlist field and both service references are shared by click handlers,
 * the context menu, the receivers and PlaylistCacheTask, and each may be null.
 */
package com.mivorio.dev331365.app807481;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio326859 extends MivorioActivity implements
		View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener {
		
	/**
	 * Dialog ids passed to showDialog. onCreateDialog builds the dialog for each id and
	 * onPrepareDialog fills it. Showing DIALOG_GETTING_TRACK_INFO is what starts a metadata
	 * lookup, and the lookup's result later replaces it with DIALOG_TRACK_INFO.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;
		
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	private String statusText;
	/**
	 * 0xffffffff is -1 as an int, so the accentColor == -1 check in onCreate replaces it with
	 * NavigationHelper's accent color on first creation. The value is later passed to
	 * NavigationHelper.getAppName when building default share text.
	 */
	int accentColor = 0xffffffff;
	
	/**
	 * State of the track info dialog. showTrackInfo fills these fields and onPrepareDialog copies
	 * them into the views. onSaveInstanceState and onCreate carry them across recreation, so a
	 * dialog that was open reappears with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Compared with a track uri by isDifferentFromLast to decide whether a live stream gets a
	 * remote metadata query. It is saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index held while a
	 * permission prompt or the system write-settings screen is open; -1 in either means nothing is
	 * pending. Every outcome path resets both to -1, so a later result cannot act on a stale
	 * track.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestTrack = -1;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Set when a loaded playlist should start at index 0 once a service is available.
	 * refreshTrackList and onServiceConnected consume it, and onCreate resets it to false.
	 */
	private boolean playlistPending;
	private boolean configRetained;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * True when the resource arrays describe a playlist that Playlist.isExpandable reports as
	 * expandable. It decides whether onCreate builds the playlist in place or goes through the
	 * manager, whether onRestart reloads or re-expands, and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	
	// Playlist refresh
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is requested before the options menu has created
	 * refreshMenuItem; onCreateOptionsMenu starts the spinner at that point. needRefreshAction
	 * decides whether the refresh item stays in the menu at all. Both flags survive recreation
	 * through the saved state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
	/**
	 * serviceStarting covers the gap between bindService and onServiceConnected. It stops onStart
	 * from binding twice, and it lets onStop unbind a bind that has not completed yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheConnected;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private LocalBroadcastManager localBroadcastManager;
	
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	private TextView trackTitleView;
	
	/**
	 * Static, so every instance of this activity uses the same helper.
	 */
	private static MivorioActivity.ParentHelper activityHelper = new MivorioActivity.ParentHelper();
		
	private static boolean sEnabled = true;
	
	private int toolbarColor;
	private View trackInfoView;
	MetadataTask metadataTask;
	AudioItem pendingItem;
	private TrackInfoLoader pendingInfoLoader;
	
	/**
	 * Playlist index taken from the launching intent's AutoPlayTrack extra, or -1. It is played
	 * once, in whichever of refreshTrackList or onServiceConnected runs with both a playlist and a
	 * connected service, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;

	private boolean blinkVisible = false;
	
	private PlaylistCacheTask cacheTask;
	
	private final Handler handler = new Handler();
		
	/**
	 * Each tick flips the current time label between visible and invisible, marking paused
	 * playback. It is started when the service reports Paused on this playlist, and stopped by
	 * stopBlinking or onStop.
	 */
	private BlinkScheduler blinkTimer = new BlinkScheduler(
		new Runnable() {
			@Override
	        public final void run() {        	
	        	if (currentTimeView == null)
	        		return;
	        	
	        	currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
	        	blinkVisible = !blinkVisible; 
	        }
	});	
	
	/**
	 * Polls the service once a second while it plays. Each run copies the position to the seek bar
	 * and time label, then re-posts itself only if isPlaying is still true, so the loop ends by
	 * itself on pause or stop. updateServiceState starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			
			if (seekBar != null) {
				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else {
					// A position of -1 is passed on as it is, and ProgressBar clamps it into its
					// range, so the bar shows the start.
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	
	/**
	 * Keeps statusText in step with the shown title, so the title survives recreation and can be
	 * compared with the no-track string. The view is looked up lazily because the controls come
	 * from an inflated stub, and playTrack and onStop clear the cached reference.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	/**
	 * Marks the index as current in the activity's playlist, hands that playlist to the service
	 * and sends a play intent for the index. Nothing is sent when the adapter has no item there or
	 * the service is not connected. When not yet bound it binds, so onServiceConnected refreshes
	 * the controls; otherwise they are refreshed at once.
	 */
	private void playTrack(int index) 
	{
		if (playlist != null) 
        	playlist.setCurrentIndex(index);
         
     	TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
     	AudioItem item = adapter != null ? adapter.getItem(index) : null;
     	if (item == null || audioService == null) 
     		return;
     	
     	// The service must hold this playlist before the play intent arrives, because the intent
     	// carries only the index.
     	audioService.setPlaylist(playlist);
		audioService.playerType = 0;
		audioService.setStartPending(false);

     	// Start audio service using passed playlist and index. 
    	Intent iPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
     	iPlay.putExtra("com.mivorio.dev331365.app807481.extra.TRACK_INDEX", index);
     	startService(iPlay);
    	
     	// Cleared so the next setTrackTitle looks the view up again.
     	trackTitleView = null;
     	
     	if (!serviceBound) {
     		serviceStarting = true;
     		bindService(iPlay, audioConnection, BIND_AUTO_CREATE);
     	}
     	else {
     		updateServiceState();
     	}
	}
	
	/**
	 * Stores the request so that the asynchronous permission result can finish it. When storage
	 * write permission is already granted, it runs setAsSound at once. Otherwise it asks for the
	 * permission, showing an explanatory dialog first when the platform says a rationale is due.
	 * The request code doubles as the permission request code, so onRequestPermissionsResult maps
	 * 1, 2 and 3 back to ringtone, notification and alarm.
	 */
	private void startRingtoneWithPermission(int requestCode, int track)
	{
		pendingRequestCode = requestCode;
		pendingRequestTrack = track;
		
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) 
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				// Explain to the user why we need to write files
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored code, so the result comes back under the
									// same 1, 2 or 3.
									ActivityCompat.requestPermissions(Audio326859.this, 
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRequestTrack = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
							}
						}
				);
			} else {
				// Request the permission. The result will be received in onRequestPermissionsResult()
				ActivityCompat.requestPermissions(this, 
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
						requestCode);
			}
		}
		else {
			// Permission has already been granted
			switch (requestCode) {
			case 1:
				setAsSound(track, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setAsSound(track, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			// Cleared here because no asynchronous result follows when permission was already
			// granted.
			pendingRequestCode = -1;
			pendingRequestTrack = -1;
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not a live stream and, for ringtones only, that the device has
	 * telephony. The first failed check shows a toast and stops. Otherwise SetRingtoneService is
	 * started with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int track, int ringtoneType) {
		String externalState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
						getSoundTypeName(ringtoneType)), 
					Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = null;
		// A local copy, so the checks and the extras below all read the same playlist.
		Playlist playlist = this.playlist;
		if (playlist != null) {
			item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
							getSoundTypeName(ringtoneType)), 
						Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG).show();
					return;
				}
				
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev331365.app807481.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev331365.app807481.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev331365.app807481.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, 
					Toast.LENGTH_LONG).show();
		}			
	}

	/**
	 * Maps a RingtoneManager type to the display name used in the error toasts. Any other type
	 * throws IllegalArgumentException, so callers pass only the three types handled here.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(resId);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
	 * counts as none. No telephony hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Forces the label visible after stopping, because the timer may have stopped on an invisible
	 * phase.
	 */
	void stopBlinking()
	{
		if (blinkTimer == null || currentTimeView == null)
    		return;
    	
		blinkTimer.stop();
		currentTimeView.setVisibility(TextView.VISIBLE);
	}

	/**
	 * Applies the order to the activity's playlist and to the service's playlist, persists it
	 * under PLAYLIST_MODE, updates the indicator and shows the message. A null or empty message
	 * shows no toast. The activity's playlist is shuffled first, so the service copy can be
	 * compared against it.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
		if (playlist != null) {
			playlist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.order = order;
			if (order == Playlist.PlaylistOrder.SHUFFLE) {
				// The service copy is shuffled only when there is no activity playlist or
				// hasSameOrder reports a different order, which avoids shuffling again an order
				// that already matches the one just shuffled.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(order);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", order.name());
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// after.
				ed.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shuffle on tints the icon with activeColor; off resets the drawable and tints it with
	 * inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int color;
			switch (order) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
				
			case SHUFFLE:
				color = activeColor;
				break;
				
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Sets the mode on both the service and the activity's playlist, persists it under
	 * REPEAT_MODE, updates the indicator and shows a non-empty message as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
		
	/**
	 * Picks the repeat or repeat-one icon for the mode. OFF tints it inactiveColor and returns
	 * early, while ONE_TRACK and ALL_TRACKS end with the SRC_IN filter in activeColor, which is
	 * the tint that remains.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
			case OFF:
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
				
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttributeColor(this, 
						R.attr.colorPrimary));
				color = activeColor;
				break;
			}
			
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * One listener serves both buttons, so callers switch on the button id. Back or an outside
	 * touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, buttonListener).
			setNegativeButton(android.R.string.cancel, buttonListener).
			setOnCancelListener(cancelListener).
			create().
			show();
	}

	/**
	 * Counts as playing only when the service is on this screen's playlist, so playback of another
	 * playlist leaves the play button showing here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isServiceOnThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (playButton != null) 
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
	
		if (pauseButton != null) 
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}	
	
	@Override 
	protected void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);
    }
    
    
    /**
     * Saves the track info dialog state, with its current scroll offset while it is open, plus the
     * pending metadata item, the refresh flags and the title text. onCreate reads the same keys
     * back.
     */
    @Override 
    public void onSaveInstanceState(Bundle b) { 
    	super.onSaveInstanceState(b);
    	
    	if (pendingItem != null)
    		b.putParcelable("GettingTrackInfo", pendingItem);
    	
    	b.putString("LastBad7Html",  lastBadHtml);		
		b.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is written only while the dialog is open; onCreate then reads the key with a
		// default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				b.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		b.putString("TrackInfoTitle",  trackInfoTitle);
		b.putString("TrackInfoAlbum",  trackInfoAlbum);
		b.putString("TrackInfoArtist",  trackInfoArtist);
		b.putString("TrackInfoYear",  trackInfoYear);
		b.putString("TrackInfoShoutcast",  trackInfoShoutcast);
		b.putString("TrackInfoDescription",  trackInfoDescription);
		b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		b.putBoolean("NeedRefreshAction", needRefreshAction);
		b.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		b.putString("StatusText", statusText);
    } 
	
	@Override
	protected boolean isParentReachable() {	
		return activityHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Wires the controls and restores the saved dialog and refresh state, then obtains the
	 * playlist. If the manager is busy, its broadcast delivers the playlist later. Otherwise an
	 * expandable playlist is requested from the manager, while a plain one is built from the
	 * resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		
		Context context = this;
		localBroadcastManager = LocalBroadcastManager.getInstance(context);

		setToolbarTitle(R.string.Audio326859_activity_title);
				
		// The playback controls live in a ViewStub. It must be inflated before the findViewById
		// calls below, because the buttons and seek bar exist only after inflation. NO_ID keeps
		// the inflated layout's own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevBtn = (ImageButton)findViewById(R.id.prev);
		if (prevBtn != null)
			prevBtn.setOnClickListener(this);
		
		ImageButton nextBtn = (ImageButton)findViewById(R.id.next);
		if (nextBtn != null)
			nextBtn.setOnClickListener(this);
		
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);
		
		// Retrieve the list view widget
		trackList = (RecyclerView) findViewById(R.id.recycler);
		
		// Tells RecyclerView that adapter changes never alter its own size.
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		if (accentColor == -1)
			accentColor = NavigationHelper.getAccentColor(this);

		
		// restoringTrackInfo is true when a track info dialog was open or a metadata lookup was
		// running. It changes the max age passed to loadPlaylist below.
		boolean restoringTrackInfo = false;		
		if (saveInstanceState != null) {
			showingTrackInfo = saveInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = saveInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) saveInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoringTrackInfo = true;
			
			trackInfoTitle = saveInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = saveInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = saveInstanceState.getString("TrackInfoArtist");
			trackInfoYear = saveInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = saveInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = saveInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = saveInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = saveInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = saveInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = saveInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = saveInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, so no track starts automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			
			intent.getBooleanExtra("fromNotification", false);
		}
		playlistPending = false;
	
		// While the manager is loading or expanding, nothing is started here: its broadcast brings the playlist.
		if (!Audio326859_PlaylistManager.isLoadingOrExpanding(this)) { // playlist is not loaded - load it
			// isExpandable inspects the track types and files arrays. An expandable playlist also
			// keeps the refresh action in the options menu.
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio326859_track_types, 
					R.array.Audio326859_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. While a dialog is being restored, the load is requested
				// with a max age of 0 instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				// A plain playlist is built synchronously from the four resource arrays with the
				// stored shuffle and repeat modes, then shown at once without going through the
				// manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio326859/playlist_807481_331365_326859";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, 
						R.array.Audio326859_track_files, 
						R.array.Audio326859_track_titles, 
						R.array.Audio326859_track_descriptions, 
						R.array.Audio326859_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.order = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
			
				refreshTrackList();
			}
		}
		else {
			// Only on a fresh start; after recreation the flags restored from the bundle above are
			// kept.
			if (saveInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio326859_track_types, 
						R.array.Audio326859_track_files);
				needRefreshAction = playlistExpandable;
			}
						
			// The spinner is stopped by the PLAYLIST_EXPANDED broadcast, by an expanding error or
			// by onStop.
			if (Audio326859_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}
		
		// Make media volume change affects music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentLayout);
			
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	lastRotation = display.getRotation();
	    }
		// -1 means no color was supplied, so applyToolbarColors derives the colors from the
		// toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * activeColor comes from the argument or, for -1, from the toolbar theme's text color; with -1
	 * and no theme attribute the previous activeColor stays. inactiveColor is the theme's
	 * secondary text color, or activeColor when there is no theme. Buttons, title and times take
	 * activeColor, and the shuffle and repeat indicators take inactiveColor until their update
	 * methods recolor them.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			// Get the theme from preference_screen.xml
			int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}
		
		inactiveColor = activeColor;
		
		// Get the theme from preference_screen.xml
		int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);			
		}
		
		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView txt = (TextView)findViewById(R.id.track_title);
		if (txt != null)
			txt.setTextColor(activeColor);
		txt = (TextView)findViewById(R.id.time_current);
		if (txt != null)
			txt.setTextColor(activeColor);
		
		img = (ImageView)findViewById(R.id.prev);
		if (img != null)
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.next);
		if (img != null)
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		img = (ImageView)findViewById(R.id.indicator_shuffle);
		if (img != null)
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null)
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		txt = (TextView)findViewById(R.id.time_total);
		if (txt != null)
			txt.setTextColor(activeColor);
	}
	
	/**
	 * The info dialog's content view is kept in trackInfoView so that onPrepareDialog can refill
	 * it on each showDialog. Dismissing by OK or by cancel clears showingTrackInfo, so the dialog
	 * is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).
				create();
			
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the running lookup and removes the dialog, so the next request
			// builds and prepares a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}
			
		default:
			return super.onCreateDialog(id);
		}
	}
	
	/**
	 * For the info dialog, the artist, album, year, stream statistics and description sections
	 * each show their heading, divider and text only when the value is non-empty, and the title
	 * falls back to a no-title string. For the progress dialog, preparing it is what starts the
	 * lookup for pendingItem.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? 
							trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);			
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
					
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);			
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);			
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);			
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);			
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Delay scrolling by posting it
							scrollView.post(new Runnable() {         
								@Override
								public void run() { 
									// Posted so the restored offset is applied after the new text
									// has been laid out.
									scrollView.scrollTo(0, trackInfoScrollY);               
								}
							});  
						}
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses the lookup by track type. A live stream uses RemoteMetadataTask unless its
			// uri equals lastBadHtml, in which case info is shown at once with an empty result. An
			// asset is read by LocalMetadataTask from an asset file descriptor, and any other
			// track uses MetadataFetchTask. Each task reports through listener objects built with
			// this activity and the item.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (isDifferentFromLast(item.uri)) {	
						pendingItem = item;
						RemoteMetadataTask task = new RemoteMetadataTask(new TrackInfoResultListener(this, item));
						metadataTask = task;					
						task.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item, AudioResult.empty());
					}
				}
				else {
					pendingItem = item;
					
					if (item.isAsset()) {							
						LocalMetadataTask task = new LocalMetadataTask(new TrackInfoReadyListener(this, item));
						metadataTask = task;
						try {
							String fileName = item.uri;
							// Asset paths are prefixed with the playlist folder when one is set.
							// For example, folder "a" and uri "b.mp3" open "a/b.mp3". A dialog
							// restored before the playlist is back has none.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								fileName = folder + "/" + fileName;
							
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoEmptyRunnable(this, item));
							}
						}
					}
					else {	
						MetadataFetchTask task = new MetadataFetchTask(new TrackInfoReadyListener(this, item), new TrackInfoErrorRunnable(this));
						metadataTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else if (handler != null){
				handler.post(new Runnable() {
				    @Override
				    public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
				}				
				});
			}
		}
	}
	
	/**
	 * Fills the info fields from the item and, when one is present, the stream statistics result,
	 * then swaps the progress dialog for the info dialog. The work is posted to handler, which was
	 * created on the main thread, so the dialog changes run there whichever thread calls this.
	 */
	void showTrackInfo(AudioItem item, AudioResult r) {
		// No need to cancel the task, just clean up info
		metadataTask = null;
		pendingItem = null;
		final AudioItem thisItem = item;
		final AudioResult thisResult = r;
		if (handler != null) {
			handler.post(new Runnable() {
				    @Override
				    public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						
						String description = "";	
						if (thisResult == null || thisResult == AudioResult.empty()) { 
							trackInfoTitle = thisItem.title;
						}
						else {						
							String eol = System.getProperty("line.separator");
							String listeners = "";
							trackInfoTitle = thisResult.getSongTitle().length() > 0 ? 
									thisItem.title + eol + eol + thisResult.getSongTitle() : thisItem.title; 
							
							// A non-zero status reads as online. For example, a result with status
							// 1, 12 current and 9 unique listeners gives an online line, then a
							// listeners line formatted from 12 and 9, then the peak, max and
							// bitrate lines, joined by the platform line separator.
							listeners += getString(thisResult.status != 0 ? 
									R.string.metadata_status_online : 
										R.string.metadata_status_offline);							
							listeners += eol;
							listeners += getString(R.string.metadata_current_listeners, thisResult.currentListeners, thisResult.uniqueListeners);							
							listeners += eol;
							listeners += getString(R.string.metadata_peak_listeners, thisResult.peakListeners);							
							listeners += eol;
							listeners += getString(R.string.metadata_max_listeners, thisResult.maxListeners);							
							listeners += eol;
							listeners += getString(R.string.metadata_bitrate, thisResult.bitrate);	
							
							description = listeners;
						}
						
						trackInfoShoutcast = description;
						
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = thisItem.description;
						trackInfoScrollY = 0;
						
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						
						isDifferentFromLast(thisItem.uri);
					}				
			});				
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml.
	 */
	private boolean isDifferentFromLast(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected String getActivityTitleForAnalytics() {		
		return getString(R.string.Audio326859_activity_title);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Always yields audio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Dispatches the control buttons. Play resends the activity's playlist and current index to
	 * the service. Prev and next go through the service only while it is on this playlist;
	 * otherwise they just move the playlist's current index and redraw the list. Shuffle toggles
	 * on and off, and repeat cycles through OFF, ONE_TRACK and ALL_TRACKS.
	 */
	@Override
	public void onClick(View v) {
		Intent itPlayer;
		
		if (v == null)
			return;
	
		int resId = v.getId();
	
		if (resId == R.id.play) {
			if (audioService != null) 
			{				
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;

				itPlayer = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Index 0 when there is no playlist yet.
				itPlayer.putExtra("com.mivorio.dev331365.app807481.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				itPlayer.putExtra("com.mivorio.dev331365.app807481.extra.PLAYER_TYPE", 0);
				
				startService(itPlayer);

				getAnalyticsEventName(); 
				getActivityTitleForAnalytics();
			}
			
			return;
		}
		else if (resId == R.id.pause)
		{
			if (audioService != null)
			{
				itPlayer = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());				
				startService(itPlayer);
			}
			return;
		}		
		else if (resId == R.id.stop)
		{
	    	if (audioService != null)
	    	{
				itPlayer = new Intent(audioService.getStopAction(), null, this, audioService.getClass());				
				startService(itPlayer);
	    	}
	    	
	    	return;
		}
		else if (resId == R.id.prev)
		{
	    	// Without the service on this playlist, prev only moves the highlighted current track
	    	// and nothing plays.
	    	if (isServiceOnThisPlaylist()) {
	    		itPlayer = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	    		startService(itPlayer);
	    	}
	    	else {
	    		if (playlist != null) {
	    			playlist.previous();
	    			RecyclerView.Adapter adapter = trackList.getAdapter();
	               	if (adapter != null)
	            		adapter.notifyDataSetChanged();
	    		}
	    		else {
	    			Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
	    		}
	    	}
			return;
		}
		else if (resId == R.id.next)
		{
	    	if (isServiceOnThisPlaylist()) {
	    		itPlayer = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	    		startService(itPlayer);
	    	}
	    	else {
	    		if (playlist != null) {
	    			playlist.next(Playlist.AdvanceReason.MANUAL);
	    			RecyclerView.Adapter adapter = trackList.getAdapter();
	               	if (adapter != null)
	            		adapter.notifyDataSetChanged();
	    		}
	    		else {
	    			Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
	    		}
	    	}
			return;
		} else if (resId == R.id.indicator_shuffle) {
			Playlist.PlaylistOrder order = getShuffleMode();
			if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, 
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (resId == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
						getString(R.string.repeating_current_song));
				break;
				
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
						getString(R.string.repeating_all_songs));
				break;
				
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, 
						getString(R.string.repeat_is_off));
				break;
				
			default:
				break;
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onTrackSelected(int position){
		if (position < 0)
			return;
		
		playTrack(position);
		
		getAnalyticsEventName(); 
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds the menu with the group id as the action code and the item id as the track position,
	 * which onContextItemSelected reads back the same way. Track info needs a non-null item,
	 * ringtone needs telephony, and the download and per-track playback entries appear only for
	 * downloadable tracks that are not live streams.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) 
    {
        if (playlist == null || !playlist.isValidIndex(position)) 
        	return;
               
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);                  
        }
        else {
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony())
        	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        
        if (notificationEnabled)
        	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        
        if (alarmEnabled)
        	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        
        if (shareEnabled)
        	menu.add(4, position, 0, R.string.audio_context_menu_share);
        
        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
        	menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        	menu.add(12, position, 0, R.string.audio_context_menu_download);
        	menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        	menu.add(15, position, 0, R.string.audio_context_menu_play);
        	menu.add(16, position, 0, R.string.audio_context_menu_pause);
        	menu.add(17, position, 0, R.string.audio_context_menu_stop);
        	menu.add(18, position, 0, R.string.audio_context_menu_seek_to_start);
        	menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }
	
	/**
	 * Shuffle and repeat modes live in this named file, while list position and player state use
	 * getPreferences, a file tied to this activity's class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev331365.app807481.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns the stored mode, or OFF when none is stored. The playlist and service are consulted
	 * only when no preferences object is available. A stored name that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null ? 
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", 
						Playlist.RepeatMode.OFF.name())) : 
						null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		
		return mode;
	}
	
	/**
	 * Same lookup as getRepeatMode for the order, defaulting to SEQUENTIAL; an unknown stored name
	 * also makes valueOf throw.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.PlaylistOrder order = prefs != null ?
				Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", 
						Playlist.PlaylistOrder.SEQUENTIAL.name())) : 
						null;
		if (order == null) {
			if (playlist != null) 
				order = playlist.order;
			else if (audioService != null) 
				order = audioService.getPlaylistOrder();
			else
				order = Playlist.PlaylistOrder.SEQUENTIAL;
		}
			
		return order;
	}

    /**
     * Records the first fully visible row, or 0 when no row is fully visible and the manager
     * returns -1, plus the playlist's player state and current index. refreshTrackList later
     * scrolls back to listIndex.
     */
    private void savePlaybackState() {	
    	if (trackLayoutManager == null)
    		return;
    	
		int firstItem = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstItem == -1)
			firstItem = 0;
    	
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", firstItem);

				if (playlist != null) {
					ed.putString("playerState", playlist.playerState.name());	
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				ed.commit();
			}
		}
	}
	
	/**
	 * Creates the adapter on the first call, or hands it the new playlist, then scrolls to the
	 * saved row. When a service is connected it starts playback if requested: an autoplay track
	 * takes priority over playlistPending. Either one starts only when the service is stopped, or
	 * paused on a different playlist, so a track already playing is left alone.
	 */
	void refreshTrackList() {			
		if (trackList == null)
			return;
		
		if (trackList.getAdapter() == null) {
			TrackListAdapter trackAdapter = new TrackListAdapter(this, 
					this, this, playlist, R.layout.audio_list_row_audio326859);
			trackList.setAdapter(trackAdapter);
		}
		else {
			TrackListAdapter trackAdapter = (TrackListAdapter)trackList.getAdapter();
			if (trackAdapter != null)
				trackAdapter.setPlaylist(playlist);
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Row 0 when no position was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (trackLayoutManager != null)
				trackLayoutManager.scrollToPosition(listIndex);
		}
			
		if (playlist != null && audioService != null) {
			boolean play = true;
			
			// See if we're already playing this playlist
			if (autoPlayTrack >= 0) {
    			Playlist servicePlaylist = audioService.getPlaylist();
    			boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
    			
    			// Example: with autoPlayTrack 3 and the service paused on another playlist, index
    			// 3 plays. If the service is paused on this same playlist, nothing starts and the
    			// request is still dropped.
    			if (audioService.isStopped()) {
    				playTrack(autoPlayTrack);
    			}
    			else if (audioService.isPaused() && !samePlaylist) {
    				playTrack(autoPlayTrack);
    			}
    			
    			autoPlayTrack = -1;
				play = false;
			}
		
			// With no autoplay track, playback starts at index 0 only if playlistPending asked for
			// it.
			if (play) {
				if (!playlistPending)
					return;
				
				Playlist servicePlaylist = audioService.getPlaylist();
    			boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
    			
    			if (audioService.isStopped()) {
    				playTrack(0);
    			}
    			else if (audioService.isPaused() && !samePlaylist) {
    				playTrack(0);
    			}
			}
			
			playlistPending = false;
		}
	}

	/**
	 * The item id carries the track position and the group id carries the action, as set in
	 * onCreateTrackContextMenu; id -1 goes to the superclass. Each group handled here returns true
	 * even when its own checks stop it from acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{   
		int selectedTrack = item.getItemId();
		if (selectedTrack == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
        // pendingItem must be set before showDialog, because onPrepareDialog reads it to start the
        // lookup.
        case 6:   
           if (playlist != null) {
                AudioItem audioItem = playlist.getItem(selectedTrack);
				if (audioItem != null) {
					audioItem.trackType.isLiveStream();
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
           }
                               
           return true;
        // The sound options check WRITE_SETTINGS first. Without it, the settings dialog is shown
        // and the request resumes in onActivityResult. With it, startRingtoneWithPermission
        // handles the storage permission.
        case 2:  
        	if (notificationEnabled) { 
	       		if (canWriteSettings()) {
                	startRingtoneWithPermission(2, selectedTrack);
	       		}
	       		else {
	       			requestSettingsPermission(2, selectedTrack);
	       		}
        	}
         	return true;
        case 1:   
	       	if (ringtoneEnabled) { 
		       	if (canWriteSettings()) {
	                startRingtoneWithPermission(1, selectedTrack);
		       	}
		       	else {
	       			requestSettingsPermission(1, selectedTrack);
		       	}
        	}
         	return true;
        case 3:   
 	       	if (alarmEnabled) { 
		       	if (canWriteSettings()) {
		       		startRingtoneWithPermission(3, selectedTrack);
		     	}
		       	else {
		       		requestSettingsPermission(3, selectedTrack);
		       	}
 	       	}
	     	return true;
        // Shares plain text from buildNowPlayingText, or a default line with the app name when
        // that text is empty.
        case 4:
        	if (shareEnabled) {      
        		Intent share = null;
        		
				if (playlist != null) {
	       			AudioItem audioItem = playlist.getItem(selectedTrack);
					if (audioItem != null) {
						String text = buildNowPlayingText(audioItem);
						if (text.length() == 0)
							text = getString(R.string.listening_to,
									NavigationHelper.getAppName(this, accentColor));
						
			    		share = new Intent(Intent.ACTION_SEND);
			    		share.setType("text/plain");
			    		share.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
					}
	           } else {
		   			Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
	           } 
	                               
        		if (share != null)
        			startActivity(share);
        	}
    		return true;
        // A PendingIntent to AudioService's play action for this track is handed to the cache
        // service as the autoplay intent. It carries the playlist id, the manager prefix, the
        // title, and a second PendingIntent that reloads the saved playlist. Each PendingIntent
        // gets a fresh request code from NotificationIdGenerator, so a later download's intent
        // does not match an earlier one and reuse its extras.
        case 11: // download and play when complete
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(selectedTrack);
				if (audioItem != null) {
					if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
		    			int notificationId = NotificationIdGenerator.next();
		    			Playlist localPlaylist = playlist;
		    			
		  				PendingIntent piDownloadComplete = null;
		    			
		  				// Create pending intent for playing the downloaded file
		  				String title = audioItem.title;
		  				
	    		    	// Built against the AudioService class rather than the bound audioService,
	    		    	// so it does not depend on the service being connected.
	    		    	Intent itPlayer = new Intent("com.mivorio.dev331365.app807481.audio.action.PLAY", null, this, AudioService.class);
	    		    	itPlayer.putExtra("com.mivorio.dev331365.app807481.extra.TRACK_INDEX", selectedTrack);
	    		    	itPlayer.putExtra("com.mivorio.dev331365.app807481.extra.PLAYER_TYPE", 0);
	    		    	if (localPlaylist != null)
	    		    		itPlayer.putExtra("com.mivorio.dev331365.app807481.extra.PLAYLIST_ID", localPlaylist.id);
	    		    	itPlayer.putExtra("com.mivorio.dev331365.app807481.extra.PLAYLIST_MANAGER_PREFIX", Audio326859_PlaylistManager.getPrefix());
	    		    	if (title != null && !title.isEmpty()) {
	    		    		itPlayer.putExtra("com.mivorio.dev331365.app807481.extra.TITLE", title);
	    		    	}
	    		    	
						Intent loadIntent = Audio326859_PlaylistManager.createLoadIntent(
								this, "Audio326859_playlist.json");
						PendingIntent piLoadPlaylist = PendingIntent.getService(this, 
								NotificationIdGenerator.next(), 
								loadIntent, 0);
						itPlayer.putExtra("com.mivorio.dev331365.app807481.extra.PLAYLIST_LOAD_INTENT", piLoadPlaylist);
	    		    	piDownloadComplete = PendingIntent.getService(
	    		    		this, notificationId, itPlayer, 0); 
	    		    	
	    		    	if (piDownloadComplete == null) {
	    		    		Toast.makeText(this, 
	    		    			R.string.error_unable_to_start_audio_service, 
	    					Toast.LENGTH_LONG).show();
	    		    		return true;
	    		    	}
	    		    	
	    		    	// With the cache service bound, it is called directly. Otherwise the same
	    		    	// request goes out as a DOWNLOAD intent with the uri and autoplay extras.
	    		    	if (audioCacheService != null) {
	    		    		audioCacheService.startDownload(audioItem.uri,
		    		    	  false, true, piDownloadComplete);
	    		    	}
	    		    	else {
	    		    		Intent cacheIntent = new Intent("com.mivorio.dev331365.app807481.AudioCache.action.DOWNLOAD", 
	    		    				null, getApplicationContext(), AudioCacheService.class);
	    		    	    
	    		    	    cacheIntent.putExtra("com.mivorio.dev331365.app807481.extra.FROM_URI", audioItem.uri);
	    		    	    cacheIntent.putExtra("com.mivorio.dev331365.app807481.extra.AUTOPLAY", true);
	    		    	    cacheIntent.putExtra("com.mivorio.dev331365.app807481.extra.AUTOPLAY_INTENT", piDownloadComplete);
	    		    	    startService(cacheIntent);
	    		    	}
						
						getAnalyticsEventName(); 
						getActivityTitleForAnalytics();
					}
				}
           }

			return true;
        case 12: // download without playing
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(selectedTrack);
				if (audioItem != null) {
					if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
	    		    		audioCacheService.download(audioItem.uri);
	    		    	}
	    		    	else {
	    		    		Intent cacheIntent = new Intent("com.mivorio.dev331365.app807481.AudioCache.action.DOWNLOAD", 
	    		    				null, getApplicationContext(), AudioCacheService.class);
	    		    	    
	    		    	    cacheIntent.putExtra("com.mivorio.dev331365.app807481.extra.FROM_URI", audioItem.uri);
	    		    	    cacheIntent.putExtra("com.mivorio.dev331365.app807481.extra.AUTOPLAY", false);
	    		    	    startService(cacheIntent);
	    		    	}
					}
				}
           }

			return true;
        case 13: // cancel download
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(selectedTrack);
				if (audioItem != null) {
	    		    	audioCacheService.cancelDownload(audioItem.uri);
				}
           }
            			
			return true;
        case 14:
        case 15: // play
        	playTrack(selectedTrack);
			getAnalyticsEventName(); 
			getActivityTitleForAnalytics();
        	return true;
        // Pause, stop and seek act on the service only when it holds this playlist and the chosen
        // row is its current track; for any other row pause and stop do nothing.
        case 16: // pause
			if (audioService != null && playlist != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(audioPlaylist) && 
					playlist.isCurrentIndex(selectedTrack)) {
					audioService.playerType = 0;
					audioService.setStartPending(false);
					
					Intent itPlayer = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());				
					startService(itPlayer);
					return true;
				}
			}
			return true;
        case 17: // stop
			if (audioService != null && playlist != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(audioPlaylist) && 
					playlist.isCurrentIndex(selectedTrack)) {
					audioService.playerType = 0;
					audioService.setStartPending(false);
					
					Intent itPlayer = new Intent(audioService.getStopAction(), null, this, audioService.getClass());				
					startService(itPlayer);
					return true;
				}				
			}
			return true;
        // Seeking to start also resets the cache service's stored progress for the row's uri to 0,
        // even for a row that is not playing, and then redraws the list.
        case 18: // seek to start
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				Playlist audioPlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(audioPlaylist) && 
					playlist.isCurrentIndex(selectedTrack)) {
					audioService.playerType = 0;
					audioService.setStartPending(false);
					audioService.seekTo(0);
					
					if (audioCacheService != null) 
	    		    	audioCacheService.setProgress(playlist.getItemUri(selectedTrack), 0);
					refresh = true;
				}
				else {
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(selectedTrack), 0);
						refresh = true;
					}
				}
				
				if (refresh) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
	            	if (adapter != null)
	            		adapter.notifyDataSetChanged();
				}
			}
			return true;
        case 19: // delete cached file
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(selectedTrack);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(audioItem.uri);
	    		    	}
	    		    	else {
	    		    		Intent cacheIntent = new Intent("com.mivorio.dev331365.app807481.AudioCache.action.DELETE", 
	    		    				null, getApplicationContext(), AudioCacheService.class);
	    		    	    
	    		    	    cacheIntent.putExtra("com.mivorio.dev331365.app807481.extra.FROM_URI", audioItem.uri);
	    		    	    startService(cacheIntent);
	    		    	}
					}
           }
            
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	} 
		
	/**
	 * True only when both exist and isSamePlaylist matches them. Most controls use it to decide
	 * whether the service's state belongs to this screen.
	 */
	private boolean isServiceOnThisPlaylist() {
		if (audioService == null || playlist == null)
			return false;

		Playlist audioPlaylist = audioService.getPlaylist();
		return (playlist.isSamePlaylist(audioPlaylist));
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the service's current track. The
	 * index comes from the service playlist, or, when that index is unset or does not hold the
	 * service's current item, from the new playlist by item and then by uri. Example: index 4 does
	 * not hold current item X, and X sits at 6 in the new list, so the new current index is 6.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null)
			return;
		
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.ensureInitialized();
			// When the service playlist differs from the activity's old playlist and is not the
			// same playlist as the new one, the service is left untouched.
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
					return;
				
				// Keep the track the service is on as the current track
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						index = newPlaylist.indexOf(current);
						if (index == -1)
							index = newPlaylist.indexOfUri(current.uri);
					}
					else {
						index = -1;
					}
				}
				
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// The new playlist takes the service's playback state before it replaces the service's
			// playlist.
			newPlaylist.playerState = audioService.getState();
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 0;
	}

	/**
	 * False for a missing cache service or a null or empty path; otherwise checks that the file at
	 * the cache service's path for the entry exists.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Takes the service from the binder's reference, refreshes the controls and restarts blinking
	 * when paused on this playlist. It then reconciles playlists: a service with none gets the
	 * activity's playlist, while one on the same playlist supplies the object that the activity
	 * and adapter adopt.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateServiceState();
			
			if (audioService != null && isServiceOnThisPlaylist() && 
				audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
	    	}
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist == null || servicePlaylist.size() == 0) {			
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setStartPending(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {	
					// From here on the activity and the service hold one Playlist object, so index
					// and order changes made by either are seen by both.
					playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setStartPending(false);
					 
					TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// autoPlayTrack takes priority over playlistPending, and starting a track clears
				// the flag it came from and playlistPending.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playlistPending = false;
				}
				else if (playlistPending) {
					playTrack(0);
					playlistPending = false;
				}
			}
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * Switches the cache file and prefetches this screen's cache file, then starts a
	 * PlaylistCacheTask to reconcile each track's cache state. A new task starts on every
	 * connection, and onStop cancels the running one.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheConnected = true;
			
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.prefetch("Audio326859_cache.dat");
			
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audio326859.this;
			cacheTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheConnected = false;
			pendingInfoLoader = null;
		}
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}
	
	/**
	 * Ignores every broadcast unless the service is on this playlist. A state change updates the
	 * buttons, blinking, seek bar and title, then redraws the list. A position change moves the
	 * seek bar, a now-playing text change updates the title, and an error puts its message in the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	     @Override
	     public void onReceive(Context context, Intent intent) {
	    	final String action = intent.getAction();
	    	if (!isServiceOnThisPlaylist())
	    		return;
	    	 
	    	if ("com.mivorio.dev331365.app807481.broadcast.STATE_CHANGED".equals(action)) {
	    		final String state = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.STATE");
	    		intent.getIntExtra("com.mivorio.dev331365.app807481.extra.PLAYER_TYPE", 0);
	    		// valueOf throws when the STATE extra is missing or is not a PlaybackState name.
	    		final AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
	             
	    		switch (audioState) {
	    	 case Preparing:
	    		 if (audioService != null)
	    			 setTrackTitle(audioService.getNowPlayingText());
	    		 
	    		 updatePlayPauseButtons(true);
		    	 stopBlinking();
		    	 
		    	 if (seekBar != null)
		    		 seekBar.setProgress(0);
	    		 setCurrentTime("0:00");
	    		 break; 
	    	 case Playing:
	    		 updateServiceState();
	    		 updatePlayPauseButtons(true);
		    	 stopBlinking();
		    	 break;
	    	 case Stopped:
	    		 if (seekBar == null)
		            	seekBar = (SeekBar)findViewById(R.id.seekbar);
		    	 
		    	 if (seekBar != null)
		    		 seekBar.setProgress(0);
		    	 setCurrentTime("0:00");
		    	 
	    		 updatePlayPauseButtons(false);
		    	 stopBlinking();
		    	 
	    		 // On stop the title is blanked unless it already shows the no-track text.
	    		 if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	    			 setTrackTitle("");
	    		 
	    		 break;
	    	 // Pause shows the play button and starts the blinking time label.
	    	 case Paused:
	    		 updatePlayPauseButtons(false);
		    	 
		    	 if (blinkTimer != null)
		    		 blinkTimer.start();
		    	 break;
	    	 default:
	    		 break;
	          
	    		}
	    		
	    		// Each state change redraws the list so that the rows follow the player.
	    		RecyclerView.Adapter adapter = trackList.getAdapter();
	        	if (adapter != null)
	        		adapter.notifyDataSetChanged();
	        	return;
	    	 }
	    	 else if ("com.mivorio.dev331365.app807481.broadcast.POSITION_CHANGED".equals(action)) {
	    		 if (seekBar != null) {
	    			 int position = intent.getIntExtra("com.mivorio.dev331365.app807481.extra.SEEK_POSITION", 0);
	    			 seekBar.setProgress(position);
	    			 setCurrentTime(TimeFormatter.format(position));
	    		 }
	    		 return;
	    	 }
	    	 else if ("com.mivorio.dev331365.app807481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    		 String s = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.NOW_PLAYING_TEXT");
	    		 if (s == null || s.length() == 0)
	    			 s = getString(R.string.no_track);
	    		 else {
	    			 // While the service is stopped, new text is replaced by an empty title unless
	    			 // the title is unset or shows the no-track text.
	    			 if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
	    				 if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	    					 s = "";
	    			 }
	    		 }
	    		 setTrackTitle(s);
	    		 return;
	    	 }
	    	 else if ("com.mivorio.dev331365.app807481.broadcast.TRACK_CHANGED".equals(action)) {
	        	return;
	    	 }
	    	 else if ("com.mivorio.dev331365.app807481.broadcast.ERROR".equals(action)) {
	    		 String message = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.ERROR_MESSAGE");
	    		 if (message != null) {
	    			 setTrackTitle(message);
	    		 }
	    	 }
	     }
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
	     @Override
	     public void onReceive(Context context, Intent intent) {
	    	 final String action = intent.getAction();
	    	 if ("com.mivorio.dev331365.app807481.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    		 return;
	    	 }
	    	 else if ("com.mivorio.dev331365.app807481.SetRingtoneService.ERROR".equals(action)) {
	    		 return;
	    	 }
	     }
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED adopt the manager's current playlist,
	 * reapply the stored modes, sync it to the service and refresh the list and indicators. LOADED
	 * also saves the playlist and restarts blinking, and EXPANDED stops the spinner. NOT_LOADED
	 * starts an expansion, and an expanding error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	final String action = intent.getAction();
	    	if ("com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    		// Computed against the old playlist before it is replaced. A service with no
	    		// playlist counts as the same, so it is given the new one below.
	    		boolean samePlaylist = audioService != null && 
	    				(audioService.getPlaylist() == null || 
	    				audioService.getPlaylist().isSamePlaylist(playlist)); 
	    				
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder playlistOrder = getShuffleMode();
	    		final Playlist newPlaylist = Audio326859_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Copy stats that we should keep
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;		
					playlist.order = playlistOrder;
					
					syncServicePlaylist(playlist);

		    		refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Sends the playlist with the reapplied modes back to the manager to be saved.
					savePlaylist();
				
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
				    	audioService.playerType = 0;
		    		}

					updateServiceState();
					
					if (audioService != null && isServiceOnThisPlaylist() && 
						audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
			    	}			
				}
	    	} else if ("com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    		// Trigger an expansion of the default playlist
	    		expandPlaylist();
	    	} else if ("com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    		boolean samePlaylist = audioService != null && 
	    				(audioService.getPlaylist() == null || 
	    				audioService.getPlaylist().isSamePlaylist(playlist)); 
	    				
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder playlistOrder = getShuffleMode();
	    		final Playlist newPlaylist = Audio326859_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Copy stats that we should keep
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;		
					playlist.order = playlistOrder;
					
					syncServicePlaylist(playlist);
						
		    		refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
				    	audioService.playerType = 0;
		    		}
				}
				
				stopRefreshSpinner();
	    	} else if ("com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    	} else {
	    		if ("com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.broadcast.ERROR".equals(action)) {
	        		String strStatus = intent.getStringExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.STATUS");
	        		if (strStatus != null) {
	        			// valueOf throws when STATUS is not a PlaylistStatus name.
	        			PlaylistStatus result = PlaylistStatus.valueOf(strStatus);
		        		switch (result) {
		        		case ERROR_LOADING:
							break;
		        			
		        		case ERROR_SAVING:
		        			break;
		        			
		        		case ERROR_EXPANDING:
		        			stopRefreshSpinner();
		        			break;
		        			
		        		default:
		        			break;
		        		}
	        		}
	    		}
	    	}
	    }
	}
	
	/**
	 * Puts the title, followed by the non-empty artist, album and year in parentheses, plus the
	 * uri when hasShareableUri, into the listening_to string. Example: title Song, artist A, no
	 * album, year 1999 gives Song (A, 1999). Without a title only the uri is used, and with
	 * neither the inserted text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String format;
		String filename = "";
		String title = "";
		String artist = "";
		String album = "";
		String year = "";
		
		if (item != null) 
		{
			title = item.title;
			if (title != null && title.length() > 0) 
			{
				artist = item.artist;
				album = item.album;
				year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
			
				if (hasArtist || hasAlbum || hasYear) 
				{
					if (hasArtist) {
						title += " (";
						title += artist;
						
						if (hasAlbum) {
							title += ", ";
							title += album;
						}
						
						if (hasYear) {
							title += ", ";
							title += year;
						}
						
						title += ")";
					}
					else if (hasAlbum) {
						title += " (";
						title += album;
						
						if (hasYear) {
							title += ", ";
							title += year;
						}
						
						title += ")";
					}
					else if (hasYear) {
						title += " (";
						title += year;
						title += ")";
					}
				}
				
				filename = title;
				if (item.hasShareableUri()) {
					if (title.length() > 0)
						filename += " ";
					
					filename += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				filename = item.uri;
			}
		}
		
		format = getString(R.string.listening_to, filename);
		
		return format;
	}
	
	/**
	 * Request code 50 is the write-settings screen opened by requestSettingsPermission. If the
	 * permission is granted now, the pending sound request continues to the storage permission
	 * step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestTrack != -1)
					startRingtoneWithPermission(pendingRequestCode, pendingRequestTrack);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
		}
        
		super.onActivityResult(requestCode, resultCode, data); 
	}
	
	/**
	 * Maps the request code back to a sound type, using the track stored when the request was
	 * made. A denied request, or an empty result array from an interrupted request, does nothing.
	 * The pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
			break;
			
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
			break;
			
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}
	
	/**
	 * Before Android M there is no runtime WRITE_SETTINGS check, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//check if we can write settings
			return Settings.System.canWrite(this);
		}
		
		return true; // we know that we can write
	};
		
    @Override
	protected void onUserLeaveHint() {	
    }
    
    /**
     * Binds AudioService with a START intent unless already bound or binding, and binds the cache
     * service unless it is connected. It registers each of the three local receivers only while
     * its field is null; onStop nulls the fields after unregistering, so each receiver is
     * registered once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();
      
        playerType = PodcastPreferences.getPlayerType(this);
       
        if (!serviceBound && !serviceStarting) {
        	serviceStarting = true;
        	Intent iAudio = new Intent("com.mivorio.dev331365.app807481.audio.action.START", null, this, AudioService.class);
        	iAudio.putExtra("com.mivorio.dev331365.app807481.extra.PLAYER_TYPE", 0);
        	bindService(iAudio, audioConnection, BIND_AUTO_CREATE);
        }       
        
        if (!cacheConnected)
        	bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
	          IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app807481.broadcast.STATE_CHANGED");
	          filter.addAction("com.mivorio.dev331365.app807481.broadcast.NOW_PLAYING_TEXT_CHANGED");
	          filter.addAction("com.mivorio.dev331365.app807481.broadcast.POSITION_CHANGED");
	          filter.addAction("com.mivorio.dev331365.app807481.broadcast.TRACK_CHANGED");
	          filter.addAction("com.mivorio.dev331365.app807481.broadcast.ERROR");
	          filter.addCategory(Intent.CATEGORY_DEFAULT);
	          audioServiceReceiver = new AudioServiceReceiver();   
			  if (audioServiceReceiver != null)
				  localBroadcastManager.registerReceiver(audioServiceReceiver, filter);     
	    }
	          
	    if (setRingtoneReceiver == null) {
	          IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app807481.SetRingtoneService.RINGTONE_SET");
	          filter.addAction("com.mivorio.dev331365.app807481.SetRingtoneService.ERROR");
	          filter.addCategory(Intent.CATEGORY_DEFAULT);
	          setRingtoneReceiver = new SetRingtoneReceiver();        
	          if (setRingtoneReceiver != null)
	        	  localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);     
	    }
	          
	    if (playlistManagerReceiver == null) {
	          IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.broadcast.PLAYLIST_LOADED");
	          filter.addAction("com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	          filter.addAction("com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.broadcast.PLAYLIST_SAVED");
	          filter.addAction("com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	          filter.addAction("com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.broadcast.ERROR");
	          filter.addCategory(Intent.CATEGORY_DEFAULT);
	          playlistManagerReceiver = new PlaylistManagerReceiver();        
	          if (playlistManagerReceiver != null)
	        	  localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);     
	    }
    	 
        // Refreshes the controls at once; without a service they show the no-track state until
        // onServiceConnected runs.
        updateServiceState();        
    }
    
    /**
     * When returning with an expandable playlist, a manager status of EXPANDED expands again, and
     * SAVED reloads the file with a max age of 86400000 ms (24 hours).
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
    	if (playlistExpandable) {
    		AdLoader.reset();
    		PlaylistStatus status = Audio326859_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    			return;
    		}
    		
    		if (status == PlaylistStatus.SAVED)
    			loadPlaylist(86400000L);
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    /**
     * List position and player state are saved on every pause.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	savePlaybackState();
    	configRetained = false;
    }
    
	/**
	 * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, stops blinking, unbinds both services, unregisters the
	 * receivers and drops cached views.
	 */
	@Override
    protected void onStop()
	{
		super.onStop();
		
	    if (playlistExpandable && 
	    	!Audio326859_PlaylistManager.isSavingOrExpanding(this)) {
	    	savePlaylist();
	    }
	    
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Started again by onServiceConnected when the service is still paused on this playlist.
		if (blinkTimer != null)
			blinkTimer.stop();
		
		// A bind still pending is unbound too; onStart binds again.
		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);  
			serviceBound = false;
			serviceStarting = false;
		}
		
		if (cacheConnected) {
			unbindService(cacheConnection);
			cacheConnected = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;	
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;	
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;	
		}
		
		// These views are looked up again on their next use.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshSpinner();
	}
    
    /**
     * Cancels any running metadata lookup and drops the pending item and the service reference
     * before the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
    	if (metadataTask != null) {
    		metadataTask.cancel(true);
    		metadataTask = null;
    	}
    	
    	pendingItem = null;
   	 	audioService = null;
   	    	   
	    super.onDestroy();

	}
    
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * The playlist is handed over through setCurrentPlaylist before the SAVE intent is started;
     * the intent itself carries only the file name.
     */
    private void savePlaylist() 
    {
		Intent intent = new Intent("com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.action.SAVE",
				null, this, Audio326859_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME", "Audio326859_playlist.json");
		Audio326859_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    
    /**
     * Asks the manager to load the saved JSON file with the given max age. PlaylistManagerReceiver
     * handles the LOADED or NOT_LOADED answer, and NOT_LOADED starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.action.LOAD",
				null, this, Audio326859_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME", "Audio326859_playlist.json");
		intent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
    /**
     * Seeds the manager with an expander-built playlist that has this screen's path, modes and
     * owner but no tracks added. It sends the four resource array ids and the file name with
     * save-after-expanding set, and shows the refresh spinner until PLAYLIST_EXPANDED or an
     * expanding error arrives.
     */
    private void expandPlaylist() 
    {
		Intent intent = new Intent("com.mivorio.dev331365.app807481.Audio326859.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio326859_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio326859/playlist_807481_331365_326859";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.order = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
						
		Audio326859_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.FILES_RES_ID", R.array.Audio326859_track_files);
		intent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio326859_track_titles);
		intent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio326859_track_descriptions);
		intent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio326859_track_types);
				
		intent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME", "Audio326859_playlist.json");
		
		intent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	
		startRefreshSpinner();
	}
	
	/**
	 * Expanding the refresh item's action view is what shows the spinner. A request made too early
	 * is replayed by onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {		
		// Defer until the refresh menu item exists
		startProgressWhenReady = refreshMenuItem == null;
		if (!startProgressWhenReady) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}

	/**
	 * Re-reads the seek bar and sets the controls from the service. When the service is missing or
	 * on another playlist, everything resets to zero and the no-track title. Otherwise, for a
	 * prepared track, the bar range becomes the duration, position and total are shown, and
	 * progressUpdater starts while playing.
	 */
	private void updateServiceState() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		
        if (audioService == null || !isServiceOnThisPlaylist()) {
        	// Can't be playing, show the play button        	
        	seekBar.setEnabled(false);
        	seekBar.setProgress(0);

        	updatePlayPauseButtons(false);
        		
        	setCurrentTime("0:00");
        	setTotalTime("0:00");
        	setTrackTitle(getString(R.string.no_track));
        	
        	stopBlinking();
        	
	        RecyclerView.Adapter adapter = trackList.getAdapter();
	        if (adapter != null) {
		        adapter.notifyDataSetChanged();
	        }
	        
        	return;
        }
			
		seekBar.setEnabled(true);
		
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			
			// The title is replaced only while it is unset or still the no-track text, so newer
			// text from a broadcast is kept.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getNowPlayingText());
			
			int pos = audioService.getCurrentPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
	        	setCurrentTime(TimeFormatter.format(pos));
	        }
			else {
				seekBar.setProgress(0);
	        	setCurrentTime("0:00");
			}
			
			pos = audioService.getDuration();
			if (pos != -1) {
	        	setTotalTime(TimeFormatter.format(pos));
	        }
			else {
	        	setTotalTime("0:00");
			}
			
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
		else {
			seekBar.setProgress(0);
		}
					
		// A new listener is set on each call. Only user drags seek, and the service is told only
		// while it is on this playlist; the time label follows the drag whenever a service exists.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) 
			{
				if (fromUser)
				{
					if (audioService != null) {
						if (isServiceOnThisPlaylist()) {
							audioService.seekTo(progress);
						}
						
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar switchSeek) 
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar switchSeek) 
			{
			}
		});
					
       	updatePlayPauseButtons(audioService.isPlaying());
	}
	
	/**
	 * One Toast is reused, so rapid mode changes replace its text instead of queuing several
	 * toasts.
	 */
	private void showToast(final String message) {
		if (message == null || message.length() <= 0)
			return;
		
		if (toast == null) 
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null) {		
			toast.setText(message);
			toast.show();
		}
	}	

	/**
	 * Stores the pending request and explains the write-settings need. OK opens the system screen
	 * for this package with request code 50, which onActivityResult handles; cancel or back clears
	 * the request.
	 */
	private void requestSettingsPermission(int requestCode, int track) 
	{
		pendingRequestCode = requestCode;
		pendingRequestTrack = track;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev331365.app807481"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestTrack = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
					}
				}
		);
	}
	
	/**
	 * Forces share into the action bar, or removes it. The refresh item is kept only when
	 * needRefreshAction is set, and its reference is stored so the spinner can start, including a
	 * start deferred from before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu XML resource.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshSpinner();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false) ;
	}
	
	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem miShuffleMode = menu.findItem(R.id.shuffle_mode);
		if (miShuffleMode != null) {
			SubMenu modeList = miShuffleMode.getSubMenu();
			if (modeList != null) {				
				Playlist.PlaylistOrder order = getShuffleMode();
				MenuItem choice = modeList.findItem(order == Playlist.PlaylistOrder.SEQUENTIAL ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (choice != null) 
					choice.setChecked(true);
			}				
		}

		MenuItem miRepeatMode = menu.findItem(R.id.repeat_mode);
		if (miRepeatMode != null) {
			SubMenu modeList = miRepeatMode.getSubMenu();
			if (modeList != null) {						
				Playlist.RepeatMode mode = getRepeatMode();
			
				int repeatModeId;
				switch (mode) {
				case OFF:
				default:
					repeatModeId = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				}

				MenuItem choice = modeList.findItem(repeatModeId);
				if (choice != null) 
					choice.setChecked(true);
			}				
		}
				
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Refresh saves the list state and expands the playlist again. Share uses the service's
	 * now-playing text and shareable uri when a track is prepared, else the playlist's current
	 * item, else a default with the app name. Shuffle items leave handled false and also reach the
	 * superclass, and repeat items act only when there is a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode mode;
		Playlist.PlaylistOrder order;
		
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh:
		{
			// Save playback information
			savePlaybackState();
			expandPlaylist();
			
			getAnalyticsEventName(); 
			getActivityTitleForAnalytics();
	        handled = true;
			break;
		}
		
		case R.id.goto_current_track:
			Toast.makeText(this, 
				R.string.no_current_track, 
				Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.share: {
			String nowPlayingText = "";
			
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				// The no-track placeholder is never shared as a title.
				if (trackTitle != null && trackTitle.length() > 0  && !trackTitle.equals(getString(R.string.no_track))) 
					nowPlayingText = getString(R.string.listening_to,
						trackTitle);

				AudioItem localAudioItem = audioService.getCurrentItem();
				if (localAudioItem != null && localAudioItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";					
					
					nowPlayingText += localAudioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem localAudioItem = playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(localAudioItem);
			}
			
			if (nowPlayingText.length() == 0)
				nowPlayingText = getString(R.string.listening_to,
					NavigationHelper.getAppName(this, accentColor));
			
    		Intent i = new Intent(Intent.ACTION_SEND);
    		i.setType("text/plain");
    		i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
    		startActivity(i);	        
    		handled = true;
			break;
		}

		case R.id.stop:
			if (audioService != null) {
					Intent itPlayer = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(itPlayer);
			}	
			
	        handled = true;
			break;
			
		case R.id.shuffle_mode_on:
			order = Playlist.PlaylistOrder.SHUFFLE;
			setShuffleMode(order, null);
	        handled = false;
			break;

		case R.id.shuffle_mode_off:
			order = Playlist.PlaylistOrder.SEQUENTIAL;
			setShuffleMode(order, null);
	        handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);	
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);	
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);	
				handled = true;
			}
			break;

		default: 
			break;			
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
    }
	
	/**
	 * A -1 swatch leaves the controls background unchanged. The accent color is applied either
	 * way, and -1 there makes applyToolbarColors use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
    	if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) 
			{
				layout.setBackgroundColor(toolbarColor);
			}	
    	}
    	
    	applyToolbarColors(accentColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * configRetained stays true from a configuration-change retention until the next onPause.
	 */
	@Override
    public Object onRetainCustomNonConfigurationInstance() {	
		configRetained = true;
		
		return super.onRetainCustomNonConfigurationInstance();
    }
	
	// Brings the cache state of each track in line with the cached files and the player
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Set before execute. The loop reads the activity's playlist and both services through
		 * this reference.
		 */
		Audio326859 activity;

		/**
		 * With the audio service bound, each track's cache entry is checked against its file. A
		 * cached flag without a file is cleared, and a DOWNLOADED entry becomes cached or NONE
		 * depending on whether the file exists. Queued entries download when online, and PLAYING
		 * or STREAMING left on a track that is not current becomes STOPPED. The current track then
		 * gets STREAMING, PLAYING or PAUSED from the service.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = DeviceState.isStorageAvailable();
				boolean online = DeviceState.isOnline();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, current is AudioItem.empty() and
					// samePlaylist is false, so the current-track status update below is skipped.
					AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(current);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.cachedPath))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.cachedPath)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (online && status == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.trackType.isLiveStream()) {
										activity.audioCacheService.download(track.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A stopped service leaves the current track's status
									// unchanged.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service, only the file checks run and the playback
					// statuses are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.cachedPath)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.cachedPath)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when something changed and the task was not cancelled; a task
		 * cancelled by onStop redraws nothing.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
