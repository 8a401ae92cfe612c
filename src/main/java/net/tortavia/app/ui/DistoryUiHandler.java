package net.tortavia.app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * CardioDistory's UI thread side: a processed block (BLOCK_READ) is drawn by its updateTask.
 */
class DistoryUiHandler extends Handler {

	static final int BLOCK_READ = 1;

	private CardioDistory fragment;

	DistoryUiHandler(CardioDistory fragment) {
		super(Looper.getMainLooper());
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == BLOCK_READ) {
			fragment.updateTask.run();
		}
	}
}
