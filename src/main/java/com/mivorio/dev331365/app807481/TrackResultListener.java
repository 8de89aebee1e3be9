/*
 * Receives the outcome of a RemoteMetadataTask for one AudioItem: a result goes with the item to
 * showTrackInfo, while onError records html in lastBadHtml only for ERROR_BAD_STATS and
 * ERROR_NOT_STATS and ignores other codes.
 */
package com.mivorio.dev331365.app807481;

import com.mivorio.dev331365.app807481.RemoteMetadataTask.ItemResultListener;

final class TrackResultListener implements ItemResultListener
{
	final Audio326869 audio;
	final AudioItem item;

	TrackResultListener(Audio326869 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult ar)
	{
		audio.showTrackInfo(item, ar);
	}
	
	@Override
	public final void onError(String html, int code)
	{
		// Only these errors keep the page that could not be used
		if ((code == RemoteMetadataTask.ERROR_BAD_STATS) || (code == RemoteMetadataTask.ERROR_NOT_STATS))
		{
			audio.lastBadHtml = html;
		}
	}
};
