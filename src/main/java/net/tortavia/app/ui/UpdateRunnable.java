package net.tortavia.app.ui;

/**
 * Draws one processed block in CardioDistory: the window scrolls by the block's 500 points (two
 * shifts of 250) and the graph and heart-rate texts are refreshed.
 */
class UpdateRunnable implements Runnable {

	private CardioDistory fragment;

	UpdateRunnable(CardioDistory fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.shiftDisplayBuffer();
		fragment.shiftDisplayBuffer();
		fragment.updateHeartRateView();
	}
}
