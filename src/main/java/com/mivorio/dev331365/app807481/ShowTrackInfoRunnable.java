/*
 * Shows the track info dialog in place of the progress dialog, using only the AudioItem's title
 * and description and leaving artist, album, year and shoutcast blank.
 */
package com.mivorio.dev331365.app807481;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio326869 audio;
	final AudioItem item;

	ShowTrackInfoRunnable (Audio326869 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(AudioScreen.DIALOG_GETTING_TRACK_INFO);

		audio.resetTrackInfo();

		// The dialog is prepared before the fields are set; TrackInfoLoadedListener prepares it
		// afterwards.
		audio.prepareTrackInfoDialog();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.populateTrackInfoViews();

		audio.showingTrackInfo = true;

		audio.showDialog(AudioScreen.DIALOG_TRACK_INFO);
	}
};
