package net.tortavia.app.ui;

/**
 * DeviceHideSetting's retry: loads the device data again, with the progress bar. The profile is
 * not reloaded, so settings changed on the screen stay.
 */
class RefreshTask implements Runnable {

	private DeviceHideSetting activity;

	RefreshTask(DeviceHideSetting activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		new DeviceLoader(activity, true, activity.userId, activity.deviceId).run();
	}
}
