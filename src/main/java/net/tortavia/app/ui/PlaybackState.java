package net.tortavia.app.ui;

/**
 * Where CardioHealthState's reading of its ECG file stands: the next sample to read, and whether
 * the end of the file was reached.
 */
class PlaybackState {

	boolean finished;
	int position;

	PlaybackState(CardioHealthState fragment) {
	}
}
