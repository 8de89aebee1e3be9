/*
 * Runs an audio player screen: a track list, a control bar with a seek bar and shuffle and repeat
 * indicators, and per-track context actions for playback, downloads, sharing and setting system
 * sounds. onStart binds AudioService for playback and AudioCacheService for downloads, and
 * registers local receivers for the audio service, the ringtone service and the playlist manager;
 * onStop reverses these steps, while audioService stays referenced until onDestroy. The playlist
 * is either built at once from resource arrays or loaded or expanded by
 * Audio326866_PlaylistManager, whose broadcasts install it, hand it to the service and refresh the
 * list. Shuffle and repeat modes are persisted in shared preferences and applied to both the local
 * and the service playlist. Setting a ringtone, notification or alarm sound runs in stages, first
 * the write-settings right and then storage permission, with pendingRequestCode and
 * pendingSoundType carrying the request between them.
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

import com.mivorio.dev331365.app807481.AudioService.PlaybackState;
import com.mivorio.dev331365.app807481.Playlist.PlaylistOrder;
import com.mivorio.dev331365.app807481.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio326866 extends MivorioActivity
	implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener {
	// Constants.
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Key under which setPlaylistMode stores the PlaylistOrder name and getShuffleMode reads it
	 * back; PREF_REPEAT_MODE plays the same role for the repeat mode.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Name of the shared preferences file returned by getPrefs. It holds only the two mode keys;
	 * the list scroll position and saved player state go to the activity's own getPreferences
	 * store instead.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev331365.app807481.AudioActivity";
	/**
	 * Set in audioConnection.onServiceConnected and cleared only in onDestroy, so after onStop it
	 * can still be non-null while unbound; callers null-check it rather than relying on
	 * serviceBound.
	 */
	private AudioService audioService;  // Main service for playback
	private AudioServiceReceiver audioServiceReceiver;  // Receives broadcasts from audio service
	/**
	 * True from cacheConnection.onServiceConnected until onStop unbinds or the service
	 * disconnects; onStart binds the cache service only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	// Activity member variables.
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Reconciliation pass started on every cache-service connection and cancelled in onStop, so it
	 * stops touching the list once the activity stops.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Fields backing the track-info dialog (id 2): showTrackInfo fills them, onPrepareDialog
	 * copies them into the views, and onSaveInstanceState and onCreate carry them across
	 * recreation so a reopened dialog shows the same text and scroll position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata the progress dialog (id 3) is fetching; saved under "GettingTrackInfo"
	 * so a recreated activity resumes the fetch, and cleared when the fetch finishes, fails or is
	 * cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * Running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	MetadataTask infoTask;
	/**
	 * Compared against a live stream's uri in isDifferentFromLastBadHtml; when they are equal the
	 * remote fetch is skipped and empty info is shown at once. Being volatile, a write from a
	 * background thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track arrays need the playlist manager service to build the list; it
	 * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no autoPlayTrack is set, refreshPlaylistView and the service connection start
	 * track 0; both clear it once they act on it.
	 */
	private boolean refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
	 * a configuration change, and reset in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Records that the refresh progress indicator was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu shows it once the menu is built, and hideRefreshAction clears it.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track-info dialog is meant to be visible; both dialog buttons clear it, and a
	 * restored true value makes onCreate load the playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	private com.mivorio.dev331365.app807481.Playlist playlist;
	private CacheStatusListener statusHandlerHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate replaces it with the navigation accent color, which the
	 * share fallbacks pass to NavigationHelper.getAppName.
	 */
	int themeColor;
	/**
	 * Request code 1 (ringtone), 2 (notification) or 3 (alarm) of the sound-setting flow in
	 * progress, with pendingSoundType holding the track index it targets; both are -1 when nothing
	 * is pending and survive the write-settings screen and the permission prompt so the flow can
	 * resume.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so toggling shuffle or repeat quickly replaces the text
	 * instead of queuing several toasts.
	 */
	private Toast toast;
	/**
	 * Tint colors for the control bar, set by applyToolbarTheme: the active one for enabled
	 * controls and text, the inactive one for shuffle and repeat when they are off.
	 */
	private int activeColor;
	private int inactiveColor;
	/**
	 * serviceBound is set when the audio service connects; serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind twice while a connection is still on its
	 * way. onStop clears both.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Gates for the ringtone, notification, alarm and share context-menu entries and their
	 * handlers in onContextItemSelected; a group whose flag is false falls through to the final
	 * return true.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean shareMenuEnabled;
	/**
	 * Visibility the blinker applies next to the current-time view; it flips on every blink tick.
	 */
	private boolean statusVisible;
	/**
	 * Created in the constructor, so it posts to the thread that built the activity; dialog and
	 * toast work triggered by metadata callbacks goes through it.
	 */
	private final Handler handler;
	/**
	 * Display rotation captured in onCreate; stays -1 if no display is returned.
	 */
	private int rotation;
	/**
	 * Last text passed to setTrackTitle; saved as "StatusText" and compared against the no-track
	 * string to decide whether a title still needs replacing.
	 */
	private String statusText;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none. It is consumed
	 * once, by refreshPlaylistView or the service connection, whichever first has both a playlist
	 * and a service.
	 */
	private int autoPlayTrack;
	private static boolean defaultFlag = true;
	private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();

	/**
	 * Sets starting values: -1 for the unresolved theme color, rotation and auto-play track, and
	 * false for every feature gate and binding flag.
	 */
	public Audio326866() {
		super();
		toast = null;
		activeColor = -536870913;
		inactiveColor = -536870913;
		serviceBound = false;
		serviceBinding = false;
		themeColor = -1;
		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;
		shareAllowed = false;
		shareMenuEnabled = false;
		statusVisible = false;
		handler = new Handler();
		rotation = -1;
		autoPlayTrack = -1;
	}

	//
	// Implementation of the TrackClickListener interface.
	//
	@Override
	public final void onTrackSelected(int trackIndex) {
		// A negative index is ignored, so the current track and the service are left untouched.
		if (trackIndex < 0) return;

		// If the user has clicked an item, start playing
		playTrack(trackIndex);
		getEventAction();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one track. Each entry's group id names the action and its
	 * item id carries the track index, which onContextItemSelected decodes; a null item still gets
	 * the header and the feature entries but not the info or download entries.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
		if (playlist == null) return;    // Shouldn't happen

		if (!playlist.isValidIndex(trackIndex)) {
			return;    // Shouldn't happen
		}

		AudioItem item = playlist.getItem(trackIndex);

		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtones also need a phone; hasTelephony treats a missing TelephonyManager as having
		// one.
		if (ringtoneAllowed && hasTelephony()) {
			contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {
			contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}

		// Groups 11 to 19 appear only for downloadable items that are not live streams;
		// onContextItemSelected checks the same condition again for download and
		// download-and-play.
		if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
			contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
			contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
			contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
			contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
			contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
			contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
			contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_seek_to_start);
			contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio326866_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission uses to open the system
	 * write-settings screen. If the user granted the right there, the stored request continues
	 * into the storage-permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingSoundType != -1) {
						setSoundWithPermission(pendingRequestCode, pendingSoundType);
					}
				} else {
					pendingRequestCode = -1;
					pendingSoundType = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control-bar buttons. Play, pause and stop are sent to the audio service as
	 * start-service intents and do nothing until the service has connected; previous and next go
	 * to the service only when it holds this playlist and otherwise just move the local selection.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// The service is handed this playlist before the play intent so the TRACK_INDEX
				// extra refers to it; with no playlist the index sent is 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int position = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.mivorio.dev331365.app807481.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.mivorio.dev331365.app807481.extra.PLAYER_TYPE", 0);
				this.startService(playIntent);
				getEventAction();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				this.startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				this.startService(prevIntent);
			} else if (playlist != null) {
				// Moving the selection locally starts no playback; the adapter redraw is what
				// shows the new current row.
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				this.startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, reading the current value
			// from preferences rather than from the playlist.
			PlaylistOrder order = getShuffleMode();

			if (order == PlaylistOrder.SEQUENTIAL) {
				setPlaylistMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// naming the new mode.
			RepeatMode repeat = getRepeatMode();

			switch (repeat) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Handles the entries added by onCreateTrackContextMenu: the group id picks the action and the
	 * item id is the track index. Track actions return true even when their preconditions fail, so
	 * a missing playlist or unbound service simply makes the entry a no-op.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

		// Track entries carry an index of 0 or more as their id, so -1 marks an item that did not
		// come from the track menu.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		Intent intent = null;
		AudioItem item1;

		switch (group) {
			// Groups 1 to 3 share one flow: without the system write-settings right the user is
			// first asked for it, otherwise setSoundWithPermission checks storage permission; the
			// group number travels on as the request code.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
					return true;
				}

				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}

				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}

				break;
			case 4:
				if (shareAllowed) {
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return true;
					}

					AudioItem audioItem = playlist.getItem(index);

					if (audioItem == null) {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						return true;
					}

					String message = describeTrack(audioItem);

					if (message.length() == 0) {
						String title = NavigationHelper.getAppName(this, themeColor);
						message = getString(R.string.listening_to, title);
					}

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message);
					startActivity(intent);
					return true;
				}

				break;
			// Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
			// the metadata fetch, and showTrackInfo later replaces the progress dialog with the
			// info dialog.
			case 6:
				// Track info.
				if (playlist == null) {
					return true;
				}

				item1 = playlist.getItem(index);

				if (item1 != null) {
					item1.trackType.isLiveStream();
					pendingItem = item1;
					showDialog(3);
				}

				return true;
			case 11:
				// Download and play.
				if (playlist == null) return true;

				item1 = playlist.getItem(index);

				if (item1 != null && item1.isDownloadable() && !item1.trackType.isLiveStream()) {
					// Each PendingIntent gets its own request code from NotificationIdGenerator,
					// so with flag 0 a PendingIntent built earlier for another track is not
					// returned again with its old extras.
					int playId = NotificationIdGenerator.next();
					String titlePlay = item1.title;
					// The play intent is not sent now: it is wrapped in a PendingIntent for the
					// cache service to fire after downloading, and carries the track index, player
					// type, playlist id, manager action prefix, an optional title and a pending
					// load intent for the saved playlist file.
					Intent playIntent = new Intent("com.mivorio.dev331365.app807481.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev331365.app807481.extra.TRACK_INDEX", index)
						.putExtra("com.mivorio.dev331365.app807481.extra.PLAYER_TYPE", 0);

					if (playlist != null) {
						playIntent.putExtra("com.mivorio.dev331365.app807481.extra.PLAYLIST_ID", playlist.id);
					}

					playIntent.putExtra("com.mivorio.dev331365.app807481.extra.PLAYLIST_MANAGER_PREFIX", Audio326866_PlaylistManager.getActionPrefix());

					if (titlePlay != null && !titlePlay.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev331365.app807481.extra.TITLE", titlePlay);
					}

					Intent loadIntent = Audio326866_PlaylistManager.createLoadIntent(this, "Audio326866_playlist.json");
					playIntent.putExtra("com.mivorio.dev331365.app807481.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, playId, playIntent, 0);

					if (playPendingIntent != null) {
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent with AUTOPLAY set and the pending play
						// intent attached.
						if (cacheService != null) {
							cacheService.startDownload(item1.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev331365.app807481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev331365.app807481.extra.FROM_URI", item1.uri).putExtra("com.mivorio.dev331365.app807481.extra.AUTOPLAY", true).putExtra("com.mivorio.dev331365.app807481.extra.AUTOPLAY_INTENT",
								playPendingIntent);
							this.startService(downloadIntent);
						}

						getEventAction();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}

					return true;
				}

				return true;
			case 12:
				// Download later.
				if (playlist == null) return true;

				item1 = playlist.getItem(index);

				if (item1 != null && item1.isDownloadable() && !item1.trackType.isLiveStream()) {
					// Same routing as download-and-play, but AUTOPLAY is false and no play intent
					// is attached.
					if (cacheService != null) {
						cacheService.download(item1.uri);
					} else {
						intent = new Intent("com.mivorio.dev331365.app807481.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev331365.app807481.extra.FROM_URI", item1.uri).putExtra("com.mivorio.dev331365.app807481.extra.AUTOPLAY", false);
						this.startService(intent);
					}

					return true;
				}

				return true;
			// Cancelling needs the bound cache service; unlike download and delete there is no
			// intent fallback.
			case 13:
				// Cancel download.
				if (playlist != null && cacheService != null) {
					item1 = playlist.getItem(index);

					if (item1 != null) {
						cacheService.cancelDownload(item1.uri);
						return true;
					}
				}

				return true;
			case 14:
			case 15:
				playTrack(index);
				getEventAction();
				getActivityTitleForAnalytics();
				return true;
			// Pause, and stop below, act only when the service holds this playlist and the chosen
			// row is its current track, so choosing them on another row leaves playback alone.
			case 16:
				// Pause playback.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 0;
					audioService.setStartPending(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
					return true;
				}

				return true;
			case 17:
				// Stop playback.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 0;
					audioService.setStartPending(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
					return true;
				}

				return true;
			case 18:
				// Reset playback position.
				boolean resetUI = false;
				// For the current track the service seeks to 0 and the cached progress for its uri
				// is reset; for any other track only the cached progress is reset, which needs the
				// bound cache service. The list is redrawn only if something was reset.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 0;
						audioService.setStartPending(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(index), 0);
						}
						resetUI = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(index), 0);
						resetUI = true;
					}
					if (resetUI) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			case 19:
				// Delete saved item.
				if (playlist == null) return true;

				item1 = playlist.getItem(index);

				if (item1 != null) {
					if (cacheService != null) {
						cacheService.deleteItem(item1.uri);
					} else {
						intent = new Intent("com.mivorio.dev331365.app807481.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev331365.app807481.extra.FROM_URI", item1.uri);
						this.startService(intent);
					}

					return true;
				}

				return true;
			default:
				return super.onContextItemSelected(item);
		}

		// Reached only when a sound or share group's feature flag is off; the event is still
		// reported as handled.
		return true;
	}

	@SuppressWarnings({
		"ConstantConditions"
	})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the broadcast receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio326866_activity_title);
		// Inflates the music controls into their stub; with View.NO_ID as the inflated id, the
		// inflated layout keeps the id from its own layout file.
		ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.music_controls);
			viewstub.setInflatedId(View.NO_ID);
			if (viewstub.inflate() == null) {
				viewstub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons only need this activity as click listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Main tracks list
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, so adapter updates skip a full relayout
		// of the list view.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (themeColor == -1) themeColor = NavigationHelper.getAccentColor(this);

		boolean wasShowingTrackInfo = false;
		boolean gettingTrackInfo = false;

		// Restores the dialog, status and refresh state written by onSaveInstanceState; the keys
		// here must match that method exactly.
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a metadata fetch was under way; it makes the playlist load
			// below use a zero max age.
			gettingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();

		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// When the playlist manager service is idle this activity decides how the list is
		// obtained; when it is already loading or expanding, its later broadcast delivers the
		// playlist to PlaylistManagerReceiver instead.
		if (!Audio326866_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = com.mivorio.dev331365.app807481.Playlist
				.isExpandable(this, R.array.Audio326866_track_types, R.array.Audio326866_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;    // show an action bar refresh button
				// The max age passed is 0 when the info dialog was open or its fetch pending,
				// otherwise 86400000 ms, that is 24 hours.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
			} else {
				// Create an inflated playlist immediately.
				com.mivorio.dev331365.app807481.Playlist.PlaylistExpander builder = new com.mivorio.dev331365.app807481.Playlist
					.PlaylistExpander(this);
				// Non-expandable lists are built synchronously from the resource arrays, with the
				// persisted shuffle and repeat modes, and shown at once.
				builder.path = "Audio326866/playlist_807481_331365_326866";
				builder = builder.addTracks(this, R.array.Audio326866_track_files, R.array.Audio326866_track_titles, R.array.Audio326866_track_descriptions,
					R.array.Audio326866_track_types);
				builder.loadMode = com.mivorio.dev331365.app807481.Playlist.LoadMode.AUTOMATIC;
				builder.order = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();    // setAdapter and scroll to correct position in list
			}
		} else {
			// A playlist service action is pending
			if (savedInstanceState == null) {
				// On a fresh start the expandable flag comes from the arrays; after recreation the
				// restored flag is kept.
				playlistExpandable = com.mivorio.dev331365.app807481.Playlist
					.isExpandable(this, R.array.Audio326866_track_types, R.array.Audio326866_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Only an expansion shows the refresh progress indicator; a pending load does not.
			if (Audio326866_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);

		// Get current display orientation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the text colors from the toolbar theme, as no palette
		// color is known yet.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows track info from trackInfoView, which is kept so onPrepareDialog can fill it
	 * and onSaveInstanceState can read its scroll position; dialog 3 is the indeterminate progress
	 * shown while metadata loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						// Closing the dialog by OK or by cancel clears the flag, so a later
						// recreation does not reopen it.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				return dialog;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the fetch and removes the dialog, so the next
						// showDialog(3) builds a fresh one; with no task stored the cancel does
						// nothing further.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return pd;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Inflates the options menu, keeps or removes the share and refresh items, and stores the
	 * refresh item so showRefreshAction and hideRefreshAction can expand or collapse its action
	 * view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A progress request made before the menu existed is applied now.
			if (progressActive) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Reloads the content ad into the same layout onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);
	}

	/**
	 * Cancels any running metadata fetch and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu; items that set handled are not passed on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;

		switch (itemId) {
			// Only reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The visible list position is saved before expansion, so refreshPlaylistView can
			// scroll back to it when the expanded list arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventAction();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;
			case R.id.share:
				// The share text prefers the service's now-playing text, followed after a space by
				// the current item's shareable uri, but only while the service is prepared;
				// otherwise it describes the local current item, and an empty result falls back to
				// the app name.
				String share = "";

				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0) {
						// The no-track string is not treated as a real title.
						if (!trackTitle.equals(getString(R.string.no_track))) {
							share = getString(R.string.listening_to, trackTitle);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.hasShareableUri()) {
						if (share.length() > 0) {
							share += " ";
						}

						share += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					share = describeTrack(playlist.getCurrentItem());
				}

				if (share.length() == 0) {
					String shareTitle = NavigationHelper.getAppName(this, themeColor);
					share = getString(R.string.listening_to, shareTitle);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, share);
				this.startActivity(shareIntent);
				handled = true;
				break;
			// Stop is reported as handled even when the service is not known.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(stopIntent);
				}

				handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and playback state every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, or starts the metadata fetch for dialog 3. Runs
	 * before each display of a dialog, including one restored after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Each optional section (artist, album, year, stream info, description) shows its
			// heading, divider line and text only when its value is non-empty, and hides all three
			// otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				// Set the title.
				TextView info = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (info != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						info.setText(trackInfoTitle);
					} else {
						info.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				info = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Set the artist if present.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (info != null) {
						info.setText(trackInfoArtist);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (info != null) {
						info.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				info = (TextView) trackInfoView.findViewById(R.id.album_text);

				// Set the album if present.
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (info != null) {
						info.setText(trackInfoAlbum);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (info != null) {
						info.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				info = (TextView) trackInfoView.findViewById(R.id.year_text);

				// Set the year if present.
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (info != null) {
						info.setText(trackInfoYear);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (info != null) {
						info.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				info = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				// Set the shoutcast info if present.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (info != null) {
						info.setText(trackInfoShoutcast);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (info != null) {
						info.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				info = (TextView) trackInfoView.findViewById(R.id.description_text);

				// Set the description if present.
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (info != null) {
						info.setText(trackInfoDescription);
						info.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text; trackInfoScrollY is 0 for freshly fetched info.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (info != null) {
						info.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 picks a metadata source: live streams use RemoteMetadataTask unless the uri
			// equals lastBadHtml, bundled assets use LocalMetadataTask on an asset descriptor, and
			// other items use MetadataFetchTask. Each listener is built with this activity and the
			// item.
			if (pendingItem != null) {
				final AudioItem item = pendingItem;

				if (item.trackType.isLiveStream()) {
					// A null uri also counts as not different, so such a stream shows empty info
					// without a fetch.
					if (isDifferentFromLastBadHtml(item.uri)) {
						// Get remote metadata.
						pendingItem = item;
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(new Audio326866_TrackInfoResultListener(this, item));
						infoTask = remoteTask;
						remoteTask.execute(new String[] {
							item.uri
						});
					} else {
						// Show track info immediately.
						showTrackInfo(item, AudioResult.empty());
					}
				} else {
					// Get metadata.
					pendingItem = item;

					if (item.isAsset()) {
						LocalMetadataTask localTask = new LocalMetadataTask(new Audio326866_TrackInfoReadyListener(this, item));
						infoTask = localTask;

						try {
							String url = item.uri;
							// A dialog restored before the playlist is back has no folder.
							String folder = playlist != null ? playlist.folder : null;

							// An asset path is prefixed with the playlist folder; for example
							// folder "tracks" and uri "a.mp3" open "tracks/a.mp3", while a null or
							// empty folder opens "a.mp3".
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}

							AssetFileDescriptor fd = getAssets().openFd(url);
							localTask.execute(new AssetFileDescriptor[] {
								fd
							});
						} catch (IOException e) {
							// If the asset cannot be opened the fetch state is cleared and empty
							// info is shown through a posted runnable, which also removes the
							// progress dialog.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Audio326866_TrackInfoEmptyRunnable(this, item));
							}
						}
					} else {
						MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio326866_TrackInfoReadyListener(this, item), new Audio326866_TrackInfoErrorRunnable(this));
						infoTask = fetchTask;
						fetchTask.execute(new String[] {
							item.uri
						});
					}
				}

				return;
			}

			// No item was selected.
			if (handler != null) {
				// With no pending item there is nothing to fetch; the error toast is posted to the
				// handler.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						Toast.makeText(Audio326866.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
	 * menu is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem parentItem = menu.findItem(R.id.shuffle_mode);

		if (parentItem != null) {
			SubMenu submenu = parentItem.getSubMenu();

			if (submenu != null) {
				PlaylistOrder order = getShuffleMode();
				int choice = order == PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(choice);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		parentItem = menu.findItem(R.id.repeat_mode);

		if (parentItem != null) {
			SubMenu submenu = parentItem.getSubMenu();

			if (submenu != null) {
				RepeatMode mode = getRepeatMode();
				int choice;

				switch (mode) {
					case OFF:
					default:
						choice = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						choice = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						choice = R.id.repeat_mode_all;
						break;
				}

				MenuItem item = submenu.findItem(choice);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the context-menu groups passed through setSoundWithPermission, and
	 * pendingSoundType holds the track index. Whatever the outcome the pending state is cleared,
	 * so a denial simply ends the flow.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * For expandable playlists a restart re-expands when the manager's status is EXPANDED and
	 * reloads the saved file, with a 24-hour max age, when it is SAVED; other statuses leave the
	 * list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			// Reload playlist as required.
			AdLoader.reset();
			PlaylistStatus status = Audio326866_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the dialog, status and refresh state that onCreate restores.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read from the dialog only while it is showing; otherwise the key
		// is not written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	/**
	 * Connects to both services and registers the three local receivers; onStop undoes these
	 * steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get the default player type.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to audio service (service is presumed active if already bound).
		if (!serviceBound && !serviceBinding) {
			// serviceBinding is set before bindService so a second onStart before
			// onServiceConnected does not bind again; the START intent also carries player type 0.
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev331365.app807481.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev331365.app807481.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Listen for audio service broadcasts.
		if (audioServiceReceiver == null) {
			// Each receiver is registered only when its field is null, and onStop nulls the field
			// after unregistering, so a receiver is never registered twice.
			IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app807481.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev331365.app807481.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev331365.app807481.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev331365.app807481.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev331365.app807481.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Listen for ringtone set-up service broadcasts.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app807481.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev331365.app807481.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Listen for playlist manager service broadcasts.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Make sure we refresh the UI with the current track and button state.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then
	 * releases what onStart acquired.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save expandable playlist unless the playlist service is already saving or expanding.
		if (playlistExpandable && !Audio326866_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stop data synch.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Started again by onServiceConnected when the service is still paused on this playlist.
		statusBlinker.stop();

		// Both flags are cleared so the next onStart binds again; a bind still pending is unbound
		// too. audioService itself is kept until onDestroy.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Release broadcast receivers.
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

		// Release active UI view references.
		titleView = null;
		// Dropping titleView makes refreshPlaybackUi rewrite the title from the service on the
		// next start, and dropping seekBar ends the progressUpdater loop.
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the control bar background as it is; the title color is passed on
	 * either way, and -1 there makes applyToolbarTheme use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(titleTextColor);
	}

	// Does not call super.
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Layout used by the base class; it supplies the music_controls stub and the recycler, which
	 * onCreate uses without a null check.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mivorio.dev331365.app807481.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev331365.app807481.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED install the delivered playlist,
	 * NOT_LOADED starts an expansion, and an expansion error hides the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Update current playlist (may be null).
				boolean serviceListsPlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// serviceListsPlaylist, just above, is computed before playlist is replaced
				// because it compares the service's list with the old local one; the persisted
				// modes read here are stamped onto the delivered playlist.
				RepeatMode repeat = getRepeatMode();
				PlaylistOrder order = getShuffleMode();
				Playlist loaded = Audio326866_PlaylistManager.getCurrentPlaylist();
				// A null delivered playlist leaves the current one and the UI unchanged.
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.order = order;

					applyExpandedPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is saved back immediately, then handed to the service if it
					// had no playlist or the same one.
					savePlaylist();
					if (serviceListsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					refreshPlaybackUi();

					// A service paused on this playlist restarts the blinking time display.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (statusBlinker != null) {
								statusBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand playlist.
				expandPlaylist();
			} else if ("com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Update current playlist (may be null).
				boolean serviceListsPlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeat = getRepeatMode();
				PlaylistOrder order = getShuffleMode();
				// Same install steps as LOADED, but no save here because the expand intent asks
				// the manager to save after expanding; the refresh indicator is hidden even when
				// no playlist arrived.
				Playlist expanded = Audio326866_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeat;
					playlist.order = order;

					applyExpandedPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceListsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Hide the refresh progress indicator.
				hideRefreshAction();
			} else if ("com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.STATUS");

				if (status != null) {
					// Enum.valueOf throws IllegalArgumentException for a status name it does not
					// know.
					PlaylistStatus code = PlaylistStatus.valueOf(status);

					switch (code) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							hideRefreshAction();
							return;
						default:
							return;
					}
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache records with files on disk and with the audio
	 * service's playback state, for every track of the playlist. doInBackground reads the
	 * activity's fields from a worker thread and returns whether any record changed; onPostExecute
	 * then redraws the list once.
	 */
	final class CacheSyncTask extends AsyncTask {
		final Audio326866 activity = Audio326866.this;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// autoDownload requires available storage, so while storage is unavailable every
				// cached file counts as missing; previewEnabled requires the device to be online
				// before queued downloads are handed over again.
				boolean autoDownload = DeviceState.isStorageAvailable();
				boolean previewEnabled = DeviceState.isOnline();

				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, currentItem is AudioItem.empty(), and
					// sameList is false anyway, so no row is treated as current.
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = activity.playlist.size();

					for (int i = 0; i < listSize && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item == null) continue;

						String url = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (activity.cacheService.hasItem(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);

							// A record flagged as cached whose file cannot be found is unflagged.
							if (cacheItem.cached) {
								// Unpin the item if its file is missing.
								String filename = cacheItem.cachedPath;
								boolean cached = autoDownload && Audio326866.isFileCached(activity, filename);

								if (!cached) {
									activity.cacheService.setItemFlag(url, false);
									changed = true;
								}
							} else {
								// A DOWNLOADED record not yet flagged becomes cached if its file
								// exists, or resets to NONE if not; either way the list needs a
								// redraw.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									String filename = cacheItem.cachedPath;
									boolean cached = autoDownload && Audio326866.isFileCached(activity, filename);

									if (cached) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}

							CacheItem.CacheState state = cacheItem.state;

							// Check automatically downloadable items to see if they are queued.
							if (previewEnabled && state == CacheItem.CacheState.QUEUED) {
								// Queued records are handed to the cache service again only for
								// downloadable items that are not live streams.
								if (item.isDownloadable() && !item.trackType.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// Check that only current item is being played or stopped.
								if (!sameList || !isCurrentItem) {
									// A PLAYING or STREAMING mark on any row other than the
									// service's current track is stale and becomes STOPPED.
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Set current track status as appropriate
						if (sameList && isCurrentItem) {
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state the record is
							// left alone and the loop moves on.
							CacheItem.CacheState state;

							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}

							activity.cacheService.setStatus(url, state);
							changed = true;
						}
					}
				} else {
					// Without a service only the file checks run; playback states are not touched.
					int listSize = activity.playlist.size();

					for (int i = 0; i < listSize && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item == null) continue;

						String url = item.uri;

						if (activity.cacheService.hasItem(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);

							if (cacheItem.cached) {
								if (autoDownload && Audio326866.isFileCached(activity, cacheItem.cachedPath)) {
									continue;
								}

								activity.cacheService.setItemFlag(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (autoDownload && Audio326866.isFileCached(activity, cacheItem.cachedPath)) {
									activity.cacheService.setItemFlag(url, true);
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast and unboxing hold; a cancelled
			// task redraws nothing.
			Boolean changedResult = (Boolean) result;

			if (!isCancelled() && changedResult.booleanValue()) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Mirrors audio service broadcasts into the control bar; everything is ignored unless the
	 * service holds this activity's playlist.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				// Ignore broadcasts from services playing other playlists.
				return;
			}

			if ("com.mivorio.dev331365.app807481.broadcast.STATE_CHANGED".equals(action)) {
				// Get playback state and update UI appropriately.
				String state = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.STATE");
				intent.getIntExtra("com.mivorio.dev331365.app807481.extra.PLAYER_TYPE", 0);
				// PlaybackState.valueOf throws for a missing or unknown state name.
				PlaybackState playbackState = PlaybackState.valueOf(state);

				// Preparing resets the seek bar and time and shows pause; Playing re-syncs the
				// whole bar; Paused shows play and starts the time blinker; Stopped resets the bar
				// and blanks a real title. Every state ends with a list redraw so the row
				// indicators follow.
				switch (playbackState) {
					case Preparing:
						// Update play and pause button display.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopStatusBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopStatusBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (statusBlinker != null) {
							statusBlinker.start();
						}
						break;
					case Stopped:
						// Update play and pause button display.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopStatusBlink();

						// A title other than the no-track string is blanked, while the no-track
						// text is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) adapter.notifyDataSetChanged();

				return;
			}

			if ("com.mivorio.dev331365.app807481.broadcast.POSITION_CHANGED".equals(action)) {
				// Update seekbar and current position time.
				if (seekBar != null) {
					// A missing position extra reads as 0; updates are dropped while seekBar is
					// null, as between onStop and the next refreshPlaybackUi.
					int position = intent.getIntExtra("com.mivorio.dev331365.app807481.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

				return;
			}

			if ("com.mivorio.dev331365.app807481.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update the currently playing track title display.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track string; while the service is stopped, a real
				// title already on screen is replaced with an empty string instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
				return;
			}

			if ("com.mivorio.dev331365.app807481.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			if ("com.mivorio.dev331365.app807481.broadcast.ERROR".equals(action)) {
				// Show error message.
				String error = intent.getStringExtra("com.mivorio.dev331365.app807481.extra.ERROR_MESSAGE");

				// Errors are shown in the title line, not as a toast.
				if (error != null) {
					setTrackTitle(error);
				}

				return;
			}
		}
	}

	/**
	 * Attaches or updates the list adapter, scrolls to the saved list position, then handles a
	 * pending auto-play or refresh.
	 */
	void refreshPlaylistView() {
		if (playlistView == null) return;

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio326866));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			// listIndex is written by savePlaybackState; 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist == null || audioService == null) return;

		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			// Playback starts only if the service is stopped, or paused on another playlist, since
			// && binds tighter than ||. For example autoPlayTrack 2 with the service paused on
			// this same playlist leaves it paused and just clears autoPlayTrack.
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
		} else if (refreshPending) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(0);
			}
		} else {
			// With no auto-play or refresh pending there is nothing to clear.
			return;
		}

		refreshPending = false;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * cache service's path for that name.
	 */
	private static boolean isFileCached(Audio326866 activity, String filename) {
		return activity.cacheService != null && filename != null && filename.length() > 0
			&& new File(activity.cacheService.getFilePath(filename)).exists();
	}

	/**
	 * Hands a newly delivered playlist to the service while keeping the selection consistent.
	 * Callers have already stored it in playlist, so the matches check compares the service's list
	 * with the new one.
	 */
	private void applyExpandedPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureInitialized();

				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// A service holding an unrelated playlist keeps it, and nothing is
						// changed.
						return;
					}

					// Keep the track the service is playing selected in the new playlist.
					int index = servicePlaylist.getCurrentIndex();

					// The service playlist's index is trusted only if it still points at the item
					// the service is playing; otherwise that item is searched for in the new list,
					// first as an item and then by uri. For example, service index 3 holding
					// another item while the playing item sits at 5 in the new list selects 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();

						if (current != null) {
							index = newPlaylist.indexOf(current);

							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}

					// When nothing is found the new list keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's player state so its rows show the same state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Sets activeColor from the palette color, or from the toolbar theme when given -1, derives
	 * inactiveColor from the theme's secondary text color, and tints the controls: play, pause,
	 * skip and time and title text in activeColor, shuffle and repeat in inactiveColor until the
	 * indicators recolor them.
	 */
	private void applyToolbarTheme(int paletteTextColor) {
		if (paletteTextColor == -1) {
			// Get color information from theme.
			int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

			// A theme id of 0 keeps the previous activeColor.
			if (themeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeColor = paletteTextColor;

		}
		inactiveColor = activeColor;

		int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);

		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);

		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);

		if (text != null) {
			text.setTextColor(activeColor);
		}

		text = (TextView) findViewById(R.id.time_current);

		if (text != null) {
			text.setTextColor(activeColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);

		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);

		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeat != null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		text = (TextView) findViewById(R.id.time_total);

		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); earlier releases have no runtime check for
	 * this right, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean allowed = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}

		return allowed;
	}

	/**
	 * Builds share text: the title followed by whichever of album, artist and year are present,
	 * comma-separated in parentheses, then the uri if shareable; with no title, just the uri. For
	 * example title "Song" with only artist "Band" gives "Song (Band)". The result is always
	 * wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String message = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					message = title + " (";

					if (hasAlbum) {
						message += album;

						if (hasArtist) {
							message += ", " + artist;
						}

						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasArtist) {
						message += artist;

						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasYear) {
						message += year;
					}

					message += ")";
				} else {
					message = title;
				}

				if (audioItem.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}

					message += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;

				if (url != null && url.length() > 0) {
					message = audioItem.uri;
				}
			}
		}

		String title = getString(R.string.listening_to, message);

		return title;
	}

	/**
	 * Starts the playlist manager's EXPAND action. The manager first receives a playlist built
	 * with the path, load mode, modes and owner class; the intent adds the resource ids of the
	 * track arrays, the playlist file name and a request to save after expanding.
	 * PlaylistManagerReceiver handles the reply, and the refresh indicator shows until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio326866_PlaylistManager.class);
		com.mivorio.dev331365.app807481.Playlist.PlaylistExpander builder = new com.mivorio.dev331365.app807481.Playlist
			.PlaylistExpander(this);
		builder.path = "Audio326866/playlist_807481_331365_326866";
		builder.loadMode = com.mivorio.dev331365.app807481.Playlist.LoadMode.AUTOMATIC;
		builder.order = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		com.mivorio.dev331365.app807481.Playlist p = builder.build();
		Audio326866_PlaylistManager.setCurrentPlaylist(p);
		expandIntent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.FILES_RES_ID", R.array.Audio326866_track_files);
		expandIntent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio326866_track_titles);
		expandIntent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio326866_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio326866_track_types);
		expandIntent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME", "Audio326866_playlist.json");
		expandIntent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventAction() {
		return "Audio".toLowerCase() + "_event";
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Reads the persisted mode, defaulting to OFF when none is stored. RepeatMode.valueOf throws
	 * on an unknown stored name; the playlist and service fallbacks apply only when no preferences
	 * object is returned.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode mode;

		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		} else {
			mode = null;
		}

		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}

			if (audioService != null) {
				return audioService.getRepeatMode();
			}

			mode = RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle order, defaulting to SEQUENTIAL.
	 */
	private PlaylistOrder getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		PlaylistOrder order;

		if (prefs != null) {
			order = PlaylistOrder.valueOf(prefs.getString(PREF_PLAYLIST_MODE, PlaylistOrder.SEQUENTIAL.name()));
		} else {
			order = null;
		}

		if (order == null) {
			if (playlist != null) {
				return playlist.order;
			}

			if (audioService != null) {
				return audioService.getPlaylistOrder();
			}

			order = PlaylistOrder.SEQUENTIAL;
		}

		return order;
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws.
	 */
	private String getSoundTypeName(int soundType) {
		int nameId;

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(nameId);
	}

	/**
	 * A device without a TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE
	 * reports false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Collapses the progress action view if the menu exists and clears any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressActive = false;
	}

	/**
	 * False for a null url as well as for a url equal to lastBadHtml.
	 */
	private boolean isDifferentFromLastBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True when the service holds the same playlist, whether or not it is playing; false with no
	 * service or no playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService == null || playlist == null) return false;

		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the max age in milliseconds; the
	 * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxMillisForTmp) {
		Intent loadIntent = new Intent("com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.action.LOAD", null, this, Audio326866_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME", "Audio326866_playlist.json");
		loadIntent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisForTmp);
		startService(loadIntent);
	}

	/**
	 * Selects the track locally, then, if the adapter has an item there and the service is known,
	 * hands the playlist to the service and sends a play intent for that index. If the service is
	 * not bound the same intent is used to bind; otherwise the bar is refreshed at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// playlistView must already be set by onCreate.
		TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();

		if (adapter != null) {
			AudioItem item = adapter.getItem(index);

			if (item != null) {
				// Start playing at requested track and from beginning of track.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setStartPending(false);
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev331365.app807481.extra.TRACK_INDEX", index);
					startService(playIntent);
					titleView = null;    // Forces the title to be refreshed from the service

					if (!serviceBound) {
						serviceBinding = true;
						bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
					} else {
						refreshPlaybackUi();
					}
				}
			}
		}
	}

	/**
	 * Re-syncs the seek bar, times, title and buttons with the service. The seek bar is looked up
	 * on each call, and a null result means the controls are not shown.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null) return;    // UI not visible

		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);

			// Check that a track is available to play.
			if (!audioService.isPrepared()) {
				// Show the player as idle.
				seekBar.setProgress(0);
			} else {
				seekBar.setMax(audioService.getDuration());

				// Show the current track being streamed.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Set the seekbar position.
				int position = audioService.getCurrentPosition();

				// -1 from getCurrentPosition or getDuration means unknown and shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				// Show the total duration, if known.
				int duration = audioService.getDuration();

				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}

				// If the player is playing, start the seekbar updater.
				if (audioService.isPlaying()) {
					// Starts the once-a-second progressUpdater loop, which stops itself when
					// playback stops.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}

			// Make sure UI can respond to seek requests.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags seek; setProgress calls made by this class pass fromUser
					// false and are ignored. The time text follows the thumb even when the service
					// no longer holds this playlist, but no seek is sent then.
					if (!fromUser) return;

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {

				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// Player is stopped - reset playlist view.
			seekBar.setEnabled(false);
			// Without a service on this playlist the bar is disabled and reset to the no-track
			// state.
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopStatusBlink();
			RecyclerView.Adapter adapter = playlistView.getAdapter();

			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Remembers the request and explains why write-settings access is needed. OK opens the system
	 * screen for this package with request code 50, handled in onActivityResult; cancel, dismissal
	 * or any other button clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingSoundType = index;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingSoundType = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.mivorio.dev331365.app807481"));
						Audio326866.this.startActivityForResult(i, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingSoundType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		});
	}

	/**
	 * Stores the first fully visible row, or 0 if none is, plus the playlist's player state and
	 * current index, in the activity's preferences; commit writes synchronously before returning.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) return;

		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == RecyclerView.NO_POSITION) position = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", position);

				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * The playlist reaches the manager through its static current-playlist slot, which is set
	 * before the SAVE intent starts the service.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev331365.app807481.Audio326866.PlaylistManager.action.SAVE", null, this, Audio326866_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev331365.app807481.PlaylistManager.extra.FILENAME", "Audio326866_playlist.json");
		Audio326866_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Applies an order to the local playlist and to the service's playlist, then persists it. The
	 * service's list is shuffled only when there is no local list or its order differs from the
	 * local one by hasSameOrder.
	 */
	private void setPlaylistMode(PlaylistOrder order, String showInfo) {
		if (playlist != null) {
			playlist.order = order;

			if (order == com.mivorio.dev331365.app807481.Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist p = audioService != null ? audioService.getPlaylist() : null;

		if (p != null) {
			p.order = order;

			if (order == com.mivorio.dev331365.app807481.Playlist.PlaylistOrder.SHUFFLE) {
				boolean needsShuffle = playlist == null || !p.hasSameOrder(playlist);

				if (needsShuffle) {
					p.shuffle();
				}
			}
		}

		updateShuffleIndicator(order);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				String newValue = order.name();
				editor.putString(PREF_PLAYLIST_MODE, newValue);
				editor.commit();
			}
		}

		if (showInfo != null && showInfo.length() > 0) {
			showToast(showInfo);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, recolors the indicator and persists
	 * it; a null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String showInfo) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				String newValue = mode.name();
				editor.putString(PREF_REPEAT_MODE, newValue);
				editor.commit();
			}
		}

		if (showInfo != null && showInfo.length() > 0) {
			showToast(showInfo);
		}
	}

	/**
	 * Final step of the sound-setting flow: checks mounted external storage, a valid index, that
	 * the item is not a live stream, and for ringtones that the device has telephony, then passes
	 * the item, playlist folder and sound type to SetRingtoneService. Each failed check shows a
	 * toast naming the reason.
	 */
	private void setRingtoneFromItem(int index, int soundType) {
		// Check that external storage is available before queuing up any work.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						// If this is a ringtone, check that we have a telephony device.
						if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// Start service to install the audioItem as ringtone.
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev331365.app807481.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("com.mivorio.dev331365.app807481.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.mivorio.dev331365.app807481.SetRingtoneService.RINGTONE_TYPE", soundType);
							this.startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Storage-permission stage of the sound-setting flow. Without the permission it is requested,
	 * after a rationale dialog when Android asks for one, with the same request code 1 to 3, and
	 * the flow resumes in onRequestPermissionsResult; with it the matching sound type is set now.
	 */
	private void setSoundWithPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingSoundType = index;

		if (ContextCompat
			.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat
									.requestPermissions(Audio326866.this, new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
									}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestCode);
			}

			return;
		}

		switch (requestCode) {
			case 1:
				// pendingSoundType was just set from index, so this is the chosen track.
				setRingtoneFromItem(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(pendingSoundType, RingtoneManager.TYPE_ALARM);
		}

		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * Records the text in statusText even when the title view cannot be found, so it is still
	 * saved and compared later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener res, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, res)
			.setNegativeButton(android.R.string.cancel, res)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Shows the indeterminate refresh progress, or defers it through progressActive until
	 * onCreateOptionsMenu supplies the menu item.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			// Show indeterminate progress
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			// Delay the refresh until the action bar is ready
			progressActive = true;
		}
	}

	private void showToast(String info) {
		if (info != null && info.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(info);
				toast.show();
			}
		}
	}

	/**
	 * Final step of a metadata fetch: clears the fetch state at once, then on the handler thread
	 * removes the progress dialog, fills the trackInfo fields and shows dialog 2. Artist, album
	 * and year are always emptied here.
	 */
	void showTrackInfo(AudioItem item, AudioResult metadata) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			final AudioItem finalItem = item;
			final AudioResult finalResult = metadata;
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String songTitle;
					String shoutcast;

					// A null result or the AudioResult.empty() instance itself means no metadata:
					// the title is the item's own and the stream section is empty.
					if (finalResult == null || finalResult == AudioResult.empty()) {
						trackInfoTitle = finalItem.title;
						shoutcast = "";
					} else {
						String separator = System.getProperty("line.separator");
						songTitle = finalResult.getSongTitle();
						// A song title is appended after a blank line; for example item "Radio"
						// and song "Tune" give "Radio", two line separators, then "Tune".
						if (songTitle.length() > 0) {
							trackInfoTitle = finalItem.title + separator + separator + songTitle;
						} else {
							trackInfoTitle = finalItem.title;
						}
						// Any non-zero status reads as online; the remaining lines give listener
						// counts, peak, maximum and bitrate, one per line.
						String status = getString(finalResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String listeners = getString(R.string.metadata_current_listeners, finalResult.currentListeners, finalResult.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners, finalResult.peakListeners);
						String max = getString(R.string.metadata_max_listeners, finalResult.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, finalResult.bitrate);
						shoutcast = status + separator + listeners + separator + peak + separator + max + separator + bitrate;
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBadHtml(finalItem.uri);
				}
			});
		}
	}

	/**
	 * Shows pause and hides play only when playing is requested and the service holds this
	 * playlist; in every other case play is shown.
	 */
	private void updatePlayPauseButtons(boolean playEnabled) {
		boolean playing = playEnabled && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted activeColor,
	 * OFF inactiveColor.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView == null) return;

		int filterColour;

		switch (mode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				filterColour = inactiveColor;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				filterColour = activeColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				filterColour = activeColor;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		repeatView.setColorFilter(filterColour, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * SHUFFLE keeps the current icon and only tints it activeColor; SEQUENTIAL resets the icon and
	 * tints it inactiveColor.
	 */
	private void updateShuffleIndicator(PlaylistOrder order) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleView != null) {
			int filterColour;

			switch (order) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filterColour = inactiveColor;
					break;
				case SHUFFLE:
					filterColour = activeColor;
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleView.setColorFilter(filterColour, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the seek bar and current time from the service and posts itself again after 1000 ms
	 * while the service is playing. The loop ends when playback stops, when onStop drops the seek
	 * bar, or when no service is known.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				String time;

				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
						setCurrentTimeText(time);
					} else {
						// An unknown position of -1 goes to the seek bar unchanged while the time
						// shows 0:00.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * On connect, stores the cache service, selects the cache files used for audio and starts a
	 * fresh CacheSyncTask; a disconnect only clears the bound flag and the status helper.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Use the cache for audio files.
			cacheService.switchFile("audio_cache.dat");
			cacheService.prefetch("Audio326866_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			statusHandlerHelper = null;
		}
	};
	/**
	 * On connect: syncs the control bar, restarts the blinker if paused on this playlist, then
	 * reconciles playlists. A service with no or an empty playlist is given the local one; a
	 * service holding the same playlist has its object adopted here and in the adapter, so both
	 * sides share one list. A pending auto-play or refresh then starts.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Synch the visible ui with the actual service state.
			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == PlaybackState.Paused) {
					if (statusBlinker != null) {
						statusBlinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setStartPending(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Adopt the service's copy of this playlist.
					playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setStartPending(false);
					TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// autoPlayTrack takes priority over refreshPending; both are cleared once used.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Each tick toggles the current-time view between visible and invisible, which gives the
	 * blinking time while paused; ticks do nothing until that view has been looked up.
	 */
	private final BlinkScheduler statusBlinker = new BlinkScheduler(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * Stops the blinker and forces the time visible, but only once the current-time view has been
	 * found; before that the blinker is left running.
	 */
	void stopStatusBlink() {
		if (statusBlinker == null) return;

		if (currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
