package net.tellatra.util;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.IOException;

/**
 * Records the microphone to an AMR file on external storage and reports the loudness while
 * recording.
 */
public class SoundMeter {

	private MediaRecorder mRecorder = null;

	/**
	 * Starts recording into external storage/name (e.g. "123.amr"). Does nothing while already
	 * recording.
	 */
	public void start(String name) {
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(Environment.getExternalStorageDirectory() + "/" + name);
			try {
				mRecorder.prepare();
				mRecorder.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				release();
			} catch (IOException e) {
				e.printStackTrace();
				release();
			}
		}
	}

	/**
	 * Ends the recording and closes the file.
	 */
	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// stop() right after start() has no data and throws; the file is then empty.
				e.printStackTrace();
			}
			release();
		}
	}

	private void release() {
		mRecorder.release();
		mRecorder = null;
	}

	/**
	 * Loudness since the last call, 0 to about 12 (the peak amplitude / 2700); 0 when not
	 * recording.
	 */
	public double getAmplitude() {
		if (mRecorder != null)
			return mRecorder.getMaxAmplitude() / 2700.0;
		return 0;
	}
}
