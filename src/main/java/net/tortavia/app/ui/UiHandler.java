package net.tortavia.app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import jk.himoli.com.cn.R;

/**
 * CardioHealthState's UI thread side: after a processed block, the window recentSamples takes
 * the newest samples of the ring buffer, the EcgGraphicView draws the newest of them (as many
 * points as it draws) on the scale CardioDistory uses (250 samples per 5 grid squares of 32 px),
 * and the heart rate and status are refreshed. Nothing is drawn once the fragment's view is gone.
 */
class UiHandler extends Handler {

	static final int BLOCK_READ = 1;

	private CardioHealthState fragment;

	UiHandler(CardioHealthState fragment) {
		super(Looper.getMainLooper());
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg) {
		if (fragment.getView() == null) {
			return;
		}
		EcgGraphicView ecgView = (EcgGraphicView) fragment.getView().findViewById(R.id.ecg_graphic_view);
		short[] window = fragment.recentSamples;
		int length = fragment.ecgBuffer.length;
		for (int i = 0; i < window.length; i++) {
			window[i] = fragment.ecgBuffer[(fragment.ecgWriteIndex - window.length + i + length) % length];
		}
		int first = window.length - ecgView.pointCount;
		for (int i = 0; i < ecgView.pointCount; i++) {
			// 1920 = 10 x the 192 px baseline, as in CardioDistory.computeDisplayPoints
			ecgView.yPoints[i] = ecgView.baseline - window[first + i] * 1920 * CardioHealthState.gain
					/ (fragment.adcGain * 8);
			ecgView.xPoints[i] = i * 32 * 5 * CardioHealthState.timeScale / 250.0F;
		}
		ecgView.invalidate();
		fragment.refreshStatus();
	}
}
