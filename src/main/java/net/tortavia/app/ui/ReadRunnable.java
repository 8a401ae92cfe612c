package net.tortavia.app.ui;

/**
 * Reads CardioHealthState's ECG file (ecgFilePath) to its end on a background thread, from the
 * first sample or on from where the last read stopped, and asks the UI to redraw after every
 * processed block.
 */
class ReadRunnable implements Runnable {

	private CardioHealthState fragment;
	private boolean fromStart;

	ReadRunnable(CardioHealthState fragment, boolean fromStart) {
		this.fragment = fragment;
		this.fromStart = fromStart;
	}

	@Override
	public void run() {
		if (fromStart) {
			fragment.resetPlayback();
		}
		fragment.playback.finished = false;
		fragment.ecgFile = fragment.openFile(CardioHealthState.ecgFilePath);
		while (fragment.ecgFile != null && !fragment.playback.finished) {
			if (fragment.readNextChunk()) {
				fragment.handler.sendEmptyMessage(UiHandler.BLOCK_READ);
			}
		}
	}
}
