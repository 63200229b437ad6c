/*
 * Enlarges the keypad buttons' touch areas after layout: it builds a ButtonTouchDelegate for
 * keypadLayout, derives paddings from view positions, adds an area for each index in
 * activity.buttons and installs the delegate on the layout.
 */
package com.zenlatec.commoncdu;

import android.widget.Button;

import com.zenlatec.touch.ButtonTouchDelegate;

class TouchAreaRunnable implements Runnable {

	final CduActivity activity;
	private final int topViewId;
	private final int bottomViewId;
	private final int rightViewId;

	TouchAreaRunnable(final CduActivity activity,
					  final int topViewId, final int bottomViewId,
					  final int rightViewId) {
		this.activity = activity;
		this.topViewId = topViewId;
		this.bottomViewId = bottomViewId;
		this.rightViewId = rightViewId;
	}

	@Override
	public void run() {

		activity.touchDelegate = new ButtonTouchDelegate(activity.keypadLayout);
		activity.touchDelegate.clearTouchAreas();

		// Example: top view starting at 120 and bottom view ending at 100 give (20/2)*0.9 = 9;
		// integer division makes a gap of 21 give 9 too.
		int verticalPadding = (int) (((activity.findViewById(this.topViewId).getTop()
				- activity.findViewById(this.bottomViewId).getBottom()) / 2) * 0.9);

		int horizontalPadding = activity.findViewById(this.rightViewId).getWidth()
				+ activity.findViewById(this.rightViewId).getLeft()
				- activity.findViewById(this.bottomViewId).getRight();
		for (int i : activity.buttons) {
			Button nextButton = (Button) activity.keypadLayout.getChildAt(i);

			// Indexes below half the list size use the horizontal padding; the rest use a fixed 50
			// on each side.
			if (i < (activity.buttons.size() / 2)) {
				activity.touchDelegate.addTouchArea(activity.keypadLayout, nextButton, verticalPadding,
						verticalPadding, horizontalPadding, horizontalPadding);
			} else {

				activity.touchDelegate.addTouchArea(activity.keypadLayout,
						nextButton, verticalPadding,
						verticalPadding, 50, 50);

			}

		}

		activity.keypadLayout.setTouchDelegate(activity.touchDelegate);

	}
}
