package net.tortavia.app.ui.util;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays a voice recording (a file path or an http address) with MediaPlayer. Each play starts the
 * current path from its beginning.
 */
public class VoicePlayer {

	private MediaPlayer player;
	private String path;

	public void setPath(String path) {
		this.path = path;
	}

	public void play() {
		release();
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		if (player != null && player.isPlaying()) {
			player.stop();
		}
	}

	public void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
