/*
 * Stores one int from a dialog. onCreateDialogView builds the message, a value label and the seek
 * bar in code and loads the persisted value, or 0 when none is stored. Dragging relabels through
 * onProgressChanged. onDialogClosed persists the bar's position only when the dialog was confirmed
 * and the change listener accepts the value. mSeekBar and mValueText exist only after
 * onCreateDialogView has run.
 */
package com.valvivan.bittorrent;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Speed limit setting: an int in kB/s (0 = unlimited) chosen with a seek bar in a dialog. The bar
 * runs from 0 to android:max (1000 when not set); the dialog shows android:dialogMessage and the
 * value. OK stores it; the settings screen sets the summary from the stored value.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private int mMax;
	private SeekBar mSeekBar;
	private TextView mValueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read once, so the bar's range is fixed for the life of the preference.
		mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 1000);
	}

	@Override
	protected View onCreateDialogView() {
		Context context = getContext();
		// 16 dp in pixels: at density 2.0 the padding is 32 px.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		// DialogPreference puts android:dialogMessage into the view with this id
		TextView message = new TextView(context);
		message.setId(android.R.id.message);
		layout.addView(message);
		mValueText = new TextView(context);
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		mValueText.setPadding(0, padding, 0, padding);
		layout.addView(mValueText);
		mSeekBar = new SeekBar(context);
		// The maximum is set before setProgress, so a stored value above SeekBar's default maximum
		// of 100 is not clamped.
		mSeekBar.setMax(mMax);
		mSeekBar.setOnSeekBarChangeListener(this);
		layout.addView(mSeekBar);
		mSeekBar.setProgress(getPersistedInt(0));
		// Called directly because setProgress(0) on a fresh bar changes nothing and fires no
		// callback, which would leave the label empty.
		showValue(mSeekBar.getProgress());
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// A cancelled dialog, or a value the listener rejects, leaves the stored int unchanged.
		if (positiveResult && callChangeListener(mSeekBar.getProgress()))
			persistInt(mSeekBar.getProgress());
	}

	private void showValue(int value) {
		if (value == 0)
			mValueText.setText(R.string.pref_speed_unlimited);
		else
			mValueText.setText(Util.getSpeedString(value * 1000L));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		showValue(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
