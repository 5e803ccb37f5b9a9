/*
 * A dialog that spins an image while work runs: onCreate loads the layout and starts a rotation,
 * show restarts it, dismiss clears it, and the first Back press closes the dialog.
 */
package com.priratix.ganzhixingclient.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.priratix.ganzhixingclient.R;

public class LoadingDialog extends Dialog {
	private Context context;
	private ImageView spinner;
	private Animation rotateAnimation;

	public LoadingDialog(Context context) {
		super(context, R.style.loading_dialog);
		this.context = context;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_loading);
		spinner = findViewById(R.id.loading);
		// LinearInterpolator keeps the spin at a constant speed instead of easing at each turn.
		rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.cirle);
		LinearInterpolator lin = new LinearInterpolator();
		rotateAnimation.setInterpolator(lin);
		spinner.startAnimation(rotateAnimation);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first key-down of a Back press dismisses and consumes it; repeats and other
		// keys go to Dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			dismiss();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void show() {
		// Before the first show onCreate has not run, so spinner is null and onCreate starts the
		// animation instead.
		if (spinner != null) {
			spinner.startAnimation(rotateAnimation);
		}
		super.show();
	}

	public void dismiss() {
		if (spinner != null) {
			spinner.clearAnimation();
		}
		super.dismiss();
	}
}
