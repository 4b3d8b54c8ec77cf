/*
 * A calibration dialog: its set and reset buttons run whatever click listeners the caller put in
 * the two public fields, and its OK button tells the listener given to newInstance, then closes
 * the dialog. Both public fields are read only once, when the view is inflated, so they must be
 * assigned before the dialog is shown.
 */
package com.dorvelio.appbubblelevel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.welnoria.bubblelevel.bubble.level.spiritlevel.laserlevel.ruler.R;

public class CalibrateDialogFragment extends DialogFragment {

	public interface OnDialogClickListener {
		void onOkClick();
	}

	/**
	 * Passing null here leaves the button with no click action.
	 */
	public View.OnClickListener setClicListener;
	public View.OnClickListener resetClicListener;
	private OnDialogClickListener mListener;

	public static CalibrateDialogFragment newInstance(OnDialogClickListener listener) {
		CalibrateDialogFragment fragment = new CalibrateDialogFragment();
		// Only newInstance sets this, so a dialog built any other way has a null listener, and OK
		// would throw.
		fragment.mListener = listener;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.calibrate_dialog, container, false);
		view.findViewById(R.id.calibrate_set).setOnClickListener(setClicListener);
		view.findViewById(R.id.calibrate_reset).setOnClickListener(resetClicListener);
		view.findViewById(R.id.calibrate_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is told first and the dialog is dismissed afterwards.
				mListener.onOkClick();
				dismiss();
			}
		});
		return view;
	}
}
