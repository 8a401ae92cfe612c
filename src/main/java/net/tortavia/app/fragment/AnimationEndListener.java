/*
 * Hides the fragment's list layout only once the slide-out animation ends, so the list stays
 * visible while it moves.
 */
package net.tortavia.app.fragment;

import android.view.View;
import android.view.animation.Animation;

/**
 * When the list of SosHealthPosition has slid out, it is hidden.
 */
class AnimationEndListener implements Animation.AnimationListener {

	private SosHealthPosition fragment;

	AnimationEndListener(SosHealthPosition fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// GONE, unlike INVISIBLE, also gives up the layout's space.
		fragment.listLayout.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
