/*
 * Receives the result of a track-details lookup for one AudioItem and shows it on Audio564924. It
 * clears the pending lookup state, copies artist, album and year when a result arrived, and shows
 * dialog 2.
 */
package com.torvolix.gas;

final class Audio564924_TrackDetailsCallbackHandler implements TrackDetailsCallback {
	final AudioItem item;
	final Audio564924 audio;
	
	Audio564924_TrackDetailsCallbackHandler(Audio564924 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackInfo) {
		// The progress indicator is cleared before any fields are set.
		this.audio.removeDialog(3);
		this.audio.metadataTask = null; this.audio.pendingTrackItem = null;
		this.audio.trackInfoTitle = item.title;
		// With a null result, artist, album and year are blanked; title and description always
		// come from the item.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// The Shoutcast field is blank on this path whatever the result.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
