/*
 * Listens to one view's animation and acts only when it ends. It then queues the cleanup on the
 * stage, so the view leaves both the stage and the activity's floatingViews list in one task after
 * the current frame.
 */
package com.meldatia.app.puja;

import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * When the diya's aarti ends, the diya leaves the stage and floatingViews.
 */
class FloatEndListener implements Animation.AnimationListener {
	final PujaActivity activity;
	final ImageView view;

	FloatEndListener(PujaActivity activity, ImageView view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// posted, so the view is not removed while the stage is still drawing it
		activity.stageLayout.post(new Runnable() {
			@Override
			public void run() {
				// The finished animation is cleared before the view is detached, so the removed
				// view carries no animation with it.
				view.clearAnimation();
				activity.stageLayout.removeView(view);
				activity.floatingViews.remove(view);
			}
		});
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
