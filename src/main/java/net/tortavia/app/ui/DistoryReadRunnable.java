package net.tortavia.app.ui;

import java.io.File;

/**
 * Plays the recorded ECG file (CardioHealthState.ecgFilePath) for CardioDistory in real time, at
 * 250 samples a second (the 25 mm/s of its graph): each read chunk goes through the native
 * processor, and every processed block is handed to the UI thread to be drawn. Nothing is read
 * when the file is missing.
 */
class DistoryReadRunnable implements Runnable {

	static final int SAMPLES_PER_SECOND = 250;

	private CardioDistory fragment;
	private boolean firstRead;

	DistoryReadRunnable(CardioDistory fragment, boolean firstRead) {
		this.fragment = fragment;
		this.firstRead = firstRead;
	}

	@Override
	public void run() {
		String path = CardioHealthState.ecgFilePath;
		if (firstRead) {
			fragment.resetState();
		}
		if (!new File(path).isFile()) {
			return;
		}
		try {
			while (!fragment.readState.endReached) {
				int from = fragment.readState.readPosition;
				if (fragment.readFileChunk(path)) {
					fragment.postMessage(DistoryUiHandler.BLOCK_READ);
				}
				Thread.sleep((fragment.readState.readPosition - from) * 1000L / SAMPLES_PER_SECOND);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
