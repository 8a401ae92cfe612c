package net.tortavia.app.fragment;

import android.os.Environment;

import net.tortavia.app.ui.util.DownloadTarget;

/**
 * Downloads the voice of the shown SOS into the folder voiceTmpName; once it is there, the play
 * button plays it.
 */
class VoiceDownloadTask implements Runnable {

	private SosHealthPosition fragment;
	private DownloadTarget target;
	private String url;
	private String name;

	VoiceDownloadTask(SosHealthPosition fragment, DownloadTarget target, String url, String name) {
		this.fragment = fragment;
		this.target = target;
		this.url = url;
		this.name = name;
	}

	@Override
	public void run() {
		if (target.download(url, SosHealthPosition.voiceTmpName + "/", name) != -1) {
			fragment.voicePath = Environment.getExternalStorageDirectory() + "/"
					+ SosHealthPosition.voiceTmpName + "/" + name;
			fragment.voicePlayer.setPath(fragment.voicePath);
		}
	}
}
