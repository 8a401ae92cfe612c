package net.tortavia.app.ui;

import net.tortavia.app.ui.model.EcgRecord;

/**
 * Downloads an ECG record for CardioHealthState and plays it through (downloadRecord), then asks
 * the UI to draw the result.
 */
class DownloadThread extends Thread {

	private CardioHealthState fragment;
	private EcgRecord record;

	DownloadThread(CardioHealthState fragment, EcgRecord record) {
		this.fragment = fragment;
		this.record = record;
	}

	@Override
	public void run() {
		fragment.downloadRecord(record);
		fragment.handler.sendEmptyMessage(UiHandler.BLOCK_READ);
	}
}
