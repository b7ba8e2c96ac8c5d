/*
 * Fallback used when no track details are available. On Audio564924 it removes progress dialog 3
 * and clears metadataTask and pendingTrackItem. It then fills only the item's title and
 * description, blanks the other fields and shows dialog 2.
 */
package com.torvolix.gas;

final class Audio564924_ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio564924 audio;
	
	Audio564924_ShowTrackInfoRunnable(Audio564924 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.metadataTask = null; this.audio.pendingTrackItem = null;
		this.audio.trackInfoTitle = item.title;
		// Fallback without track info: only the title and description come from the item, and the
		// other fields are blanked.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		// The scroll position is reset so the dialog opens at the top.
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
