/*
 * Fills the owner's track info fields from a lookup result and opens the track info dialog. Title
 * and description always come from the item. Artist, album and year come from the result, and are
 * blank when the result is null. Labels are updated only after the fields are refreshed and the
 * showing flag is set.
 */
package com.valterio.alanwalker.offline;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio627804 owner;
	final AudioItem item;
	TrackInfoCallback(Audio627804 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		// The progress dialog is removed before the track info dialog opens.
		owner.removeDialog(Audio627804.DIALOG_PROGRESS);
    	Audio627804.resetTrackInfo(owner);
    	owner.trackInfoTitle = item.title;
    	// A null result is treated as an empty lookup rather than a failure, so the dialog still
    	// opens with the item's own data.
    	if (trackInfo != null) {
    		owner.trackInfoArtist = trackInfo.artist;
    		owner.trackInfoAlbum = trackInfo.album;
    		owner.trackInfoYear = trackInfo.year;
    	} else {
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	Audio627804.refreshTrackInfoFields(owner);
    	owner.showingTrackInfo = true;
    	Audio627804.updateTrackInfoLabels(owner);
    	owner.showDialog(Audio627804.DIALOG_TRACK_INFO);
	}
}
