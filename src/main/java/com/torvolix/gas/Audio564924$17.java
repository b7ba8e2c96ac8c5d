package com.torvolix.gas;

final class Audio564924$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio564924 audio;
	
	Audio564924$17(Audio564924 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// The progress indicator is cleared before any fields are set.
		this.audio.removeDialog(3);
		this.audio.hideProgressIndicator();
		this.audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Cleared first so that updateShoutcastCurrentTitle starts from an empty value.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.updateShoutcastCurrentTitle();
		this.audio.showingTrackInfo = true;
		// Prepared after every field is set and before the dialog is shown.
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
