/*
 * Forwards Shoutcast lookup callbacks to the owner: metadata is shown for the stored item, and the
 * HTML is kept on the owner when the result status is -3 or -1.
 */
package com.valterio.alanwalker.offline;

final class ShoutcastInfoCallback implements ShoutcastInfoTask.Listener {
	final Audio627804 owner;
	final AudioItem item;
	ShoutcastInfoCallback(Audio627804 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	@Override
	public final void onResult(String metadataHtml, int status) {
		if (status == -3 || status == -1) {
			owner.lastBadHtml = metadataHtml;
		}
    }
}
