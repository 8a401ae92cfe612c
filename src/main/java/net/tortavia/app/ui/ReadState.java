package net.tortavia.app.ui;

/**
 * Where CardioDistory's reading of its ECG file stands: the next sample to read, and whether a
 * read found nothing more in the file.
 */
class ReadState {

	int readPosition;
	boolean endReached;

	ReadState(CardioDistory fragment) {
	}
}
