/*
 * Builds a dialog with a title, a message, an OK button and an optional Cancel button, all
 * configured through its arguments Bundle. newInstance adds the dialog type and OK label to the
 * caller's Bundle, which already holds the title and message keys. It stores both listeners in
 * static fields that every instance shares, so each call replaces the listeners set by any earlier
 * call. onCreateDialog prepares the window, and onCreateView then reads the arguments to fill the
 * layout and wire the buttons.
 */
package com.bravaro.dashboard.ui.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bravaro.dashboard.R;

public class OkCancelDialogFragment extends DialogFragment {

    /**
     * Each text key and its _RES twin are alternatives; onCreateView uses the text when it is
     * non-empty, otherwise the resource id when it is non-zero.
     */
    public static final String ALERT_TEXT = "alert_text";
    public static final String ALERT_TEXT_RES = "alert_text_res";
    public static final String ALERT_TITLE_TEXT = "alert_title_text";
    public static final String ALERT_TITLE_TEXT_RES = "alert_title_text_res";
    /**
     * Private because newInstance always writes these two from its own parameters, overwriting any
     * same-named entries the caller put in the Bundle.
     */
    private static final String ALERT_TYPE = "alert_type";
    private static final String ALERT_OK_TEXT = "alert_ok_text";

    public interface BtnListener {
        public void onPressed();
    }

    public enum TYPE {
        OK_CANCEL,
        OK
    }

    /**
     * These live outside the arguments, so a dialog recreated after the process restarts finds
     * them null and its buttons only dismiss.
     */
    private static BtnListener okBtnListener;
    private static BtnListener cancelBtnListener;

    public static OkCancelDialogFragment newInstance(Bundle args, TYPE type, int okText,
                                                     BtnListener okListener, BtnListener cancelListener) {
        OkCancelDialogFragment dialog = new OkCancelDialogFragment();
        // The caller's Bundle is changed in place and kept as the arguments; okText must be a
        // valid string resource id, because onCreateView passes it straight to getString.
        args.putInt(ALERT_TYPE, type.ordinal());
        args.putInt(ALERT_OK_TEXT, okText);
        dialog.setArguments(args);

        okBtnListener = okListener;
        cancelBtnListener = cancelListener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature only works before the dialog's content is set, which happens after this
        // method returns; the inflated layout supplies its own title view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Outside taps are ignored, but the Back key still cancels the dialog and reaches
        // onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_alert_dialog, container, false);
        if (getArguments().getInt(ALERT_TYPE) == TYPE.OK.ordinal()) {
            v.findViewById(R.id.cancel).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
        }

        // The default keeps a missing text key from yielding null; if neither key is set, the
        // layout's own message text stays.
        if (!getArguments().getString(ALERT_TEXT, "").isEmpty()) {
            ((TextView) v.findViewById(R.id.message)).setText(getArguments().getString(ALERT_TEXT));
        } else if (getArguments().getInt(ALERT_TEXT_RES, 0) != 0) {
            ((TextView) v.findViewById(R.id.message)).setText(getString(getArguments().getInt(ALERT_TEXT_RES)));
        }

        if (!getArguments().getString(ALERT_TITLE_TEXT, "").isEmpty()) {
            ((TextView) v.findViewById(R.id.title)).setText(getArguments().getString(ALERT_TITLE_TEXT));
        } else if (getArguments().getInt(ALERT_TITLE_TEXT_RES, 0) != 0) {
            ((TextView) v.findViewById(R.id.title)).setText(getString(getArguments().getInt(ALERT_TITLE_TEXT_RES)));
        }

        ((TextView) v.findViewById(R.id.cancel)).setText(getResources().getString(R.string.cancel).toUpperCase());
        ((Button) v.findViewById(R.id.ok)).setText(getString(getArguments().getInt(ALERT_OK_TEXT)).toUpperCase());

        // The listener runs before dismissal, and dismissAllowingStateLoss lets the tap close the
        // dialog even after the activity has saved its state.
        v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okBtnListener != null) {
                    okBtnListener.onPressed();
                }
                dismissAllowingStateLoss();
            }
        });

        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling onCancel directly makes the Cancel button and the Back key share one
                // path to the cancel listener.
                onCancel(getDialog());
                dismissAllowingStateLoss();
            }
        });

        return v;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelBtnListener != null) {
            cancelBtnListener.onPressed();
        }
        super.onCancel(dialog);
    }
}
