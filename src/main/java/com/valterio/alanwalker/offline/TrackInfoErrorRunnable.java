package com.valterio.alanwalker.offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio627804 owner;
	TrackInfoErrorRunnable(Audio627804 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		// The progress dialog is removed so it does not stay open behind the failure toast.
		owner.removeDialog(Audio627804.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
	}
}
