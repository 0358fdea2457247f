/*
 * Builds either a non-cancelable indeterminate progress dialog or an alert with a single OK
 * button, chosen by the PARAM_TYPE argument. The message comes from PARAM_TEXT when it is
 * non-empty, otherwise from the PARAM_TEXT_RES string resource. The fragment is retained across
 * activity re-creation, and its dismiss listener is cleared when the view is destroyed.
 */
package com.bravaro.dashboard.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;

import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.views.ProgressDrawable;

public class AppDialog extends DialogFragment {

	private AlertDialog alertDialog;

	public static final int PROGRESS_DIALOG = 1;
	public static final int ALERT_DIALOG = 2;

	public static final String PARAM_TYPE = "type";
	public static final String PARAM_TEXT_RES = "text_res";
	public static final String PARAM_TEXT = "text";

	/**
	 * The arguments should hold PARAM_TYPE (PROGRESS_DIALOG or ALERT_DIALOG) and one of the two
	 * text keys.
	 */
	public static AppDialog newInstance(Bundle args) {
		AppDialog df = new AppDialog();
		df.setArguments(args);
		return df;
	}

	@Override
	public Dialog onCreateDialog(Bundle bundle) {
		Dialog dialog = null;
		try {
			if (getArguments().getInt(PARAM_TYPE) == PROGRESS_DIALOG) {
				ProgressDialog progressDialog = new ProgressDialog(getActivity());
				dialog = progressDialog;
				if (getArguments().getString(PARAM_TEXT) != null && !getArguments().getString(PARAM_TEXT).equals("")) {
					progressDialog.setMessage(getArguments().getString(PARAM_TEXT));
				} else {
					// A missing resource id reads as 0, and getString then throws. The catch below
					// sends that case to the default dialog.
					progressDialog.setMessage(getString(getArguments().getInt(PARAM_TEXT_RES)));
				}
				// This is set on the fragment, so back and outside touches do not dismiss the
				// progress dialog.
				setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setIndeterminate(true);

				// The number and percent labels are removed only where these setters exist, on API
				// 11 and later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					progressDialog.setProgressNumberFormat(null);
					progressDialog.setProgressPercentFormat(null);
				}

				// Converts 2 dp to pixels, giving 4 px at density 2, for the ProgressDrawable
				// together with the progress colour.
				float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
				progressDialog.setIndeterminateDrawable(new ProgressDrawable(getResources().getColor(R.color.progress), dp));

				return dialog;
			}
			else if (getArguments().getInt(PARAM_TYPE) == ALERT_DIALOG) {
				if (alertDialog == null) {
					AlertDialog newDialog = new AlertDialog.Builder(getActivity())
							.setPositiveButton(getString(android.R.string.ok), null)
							.create();
					dialog = newDialog;
					if (getArguments().getString(PARAM_TEXT) != null && !getArguments().getString(PARAM_TEXT).equals("")) {
						newDialog.setMessage(getArguments().getString(PARAM_TEXT));
					} else {
						newDialog.setMessage(getString(getArguments().getInt(PARAM_TEXT_RES)));
					}
				} else {
					dialog = alertDialog;
				}
				return dialog;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Reached for an unknown type or after an exception, and gives DialogFragment's default
		// dialog.
		return super.onCreateDialog(bundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The fragment instance is kept across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();

		// DialogFragment listens for its dialog's dismissal. Clearing the listener keeps the
		// dialog's teardown with the old view from removing the retained fragment.
		if (dialog != null && getRetainInstance()) {
			dialog.setOnDismissListener(null);
		}
		super.onDestroyView();
	}

}
