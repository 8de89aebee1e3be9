/*
 * Given the looked-up track info, it closes the progress dialog and opens the track info dialog,
 * filled from the AudioItem's title and description plus the artist, album and year from ti.
 */
package com.mivorio.dev331365.app807481;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio326869 audio;
	final AudioItem item;

	TrackInfoLoadedListener(Audio326869 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		audio.removeDialog(AudioScreen.DIALOG_GETTING_TRACK_INFO);

		audio.resetTrackInfo();

		audio.trackInfoTitle = item.title;
		
		// A null ti leaves artist, album and year as empty strings rather than null.
		if (ti != null)
		{
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.populateTrackInfoViews();

		audio.showingTrackInfo = true;

		audio.prepareTrackInfoDialog();

		audio.showDialog(AudioScreen.DIALOG_TRACK_INFO);
	}
};
