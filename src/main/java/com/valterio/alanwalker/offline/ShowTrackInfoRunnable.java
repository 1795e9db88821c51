/*
 * Shows the track info dialog using only the item itself. It closes the progress dialog, resets
 * the owner's fields, fills in title and description from the item, blanks artist, album, year and
 * Shoutcast, and opens the dialog.
 */
package com.valterio.alanwalker.offline;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio627804 owner;
	final AudioItem item;
	ShowTrackInfoRunnable(Audio627804 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(Audio627804.DIALOG_PROGRESS);
    	Audio627804.resetTrackInfo(owner);
    	Audio627804.updateTrackInfoLabels(owner);
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	Audio627804.refreshTrackInfoFields(owner);
    	// The flag is set before showDialog, so the owner already counts the info as showing when
    	// the dialog is built.
    	owner.showingTrackInfo = true;
    	owner.showDialog(Audio627804.DIALOG_TRACK_INFO);
	}
}
