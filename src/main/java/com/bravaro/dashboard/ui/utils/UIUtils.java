/*
 * Static helpers that show dialogs and toasts, convert dp to pixels and hide the soft keyboard.
 * Each dialog method follows one sequence: it begins a transaction, queues removal of any dialog
 * already shown under its tag, and fills a Bundle with literal text or resource ids under
 * OkCancelDialogFragment's keys. It then shows the new fragment in that same transaction, so the
 * old dialog is replaced in one commit. OK/Cancel and error dialogs use separate tags, so one of
 * each can be open together. Toast messages go through a single cached Toast.
 */
package com.bravaro.dashboard.ui.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bravaro.dashboard.R;

public class UIUtils {
    /**
     * Created from the first activity passed in and reused afterwards, so later messages change
     * its text instead of stacking new toasts.
     */
    private static Toast mToast;

    private static final String DIALOG_TAG_OK_CANCEL = "dialog_tag_ok_cancel";
    private static final String DIALOG_TAG_ERROR = "dialog_tag_error";

    /**
     * Resource-id variant with no cancel listener; the Cancel button still dismisses the dialog.
     */
    public static void showOkCancelDialog(Activity activity, int headerText, int bodyText, int okBtnText, OkCancelDialogFragment.BtnListener okBtnListener) {
        showOkCancelDialog(activity, headerText, bodyText, okBtnText, okBtnListener, null);
    }

    /**
     * Literal-text variant: a null or empty header or body leaves the layout's own text, because
     * the fragment falls back to resource keys that this method never sets.
     */
    public static void showOkCancelDialog(Activity activity, String headerText, String bodyText, int okBtnText, OkCancelDialogFragment.BtnListener okBtnListener, OkCancelDialogFragment.BtnListener cancelBtnListener) {
        if (activity != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_OK_CANCEL);
            if (prev != null) {
                // Removal is only queued here; it commits together with the show below.
                ft.remove(prev);
            }
            Bundle bundle = new Bundle();
            bundle.putString(OkCancelDialogFragment.ALERT_TITLE_TEXT, headerText);
            bundle.putString(OkCancelDialogFragment.ALERT_TEXT, bodyText);
            DialogFragment fragment = OkCancelDialogFragment.newInstance(bundle,
                    OkCancelDialogFragment.TYPE.OK_CANCEL, okBtnText, okBtnListener, cancelBtnListener);
            // show commits the transaction, which throws IllegalStateException once the activity
            // has saved its state; in that case the dialog is not shown and only the stack trace
            // is logged.
            try {
                fragment.show(ft, DIALOG_TAG_OK_CANCEL);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static void showOkCancelDialog(Activity activity, int headerText, int bodyText, int okBtnText, OkCancelDialogFragment.BtnListener okBtnListener, OkCancelDialogFragment.BtnListener cancelBtnListener) {
        if (activity != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_OK_CANCEL);
            if (prev != null) {
                ft.remove(prev);
            }
            Bundle bundle = new Bundle();
            // A resource id of 0 for either text leaves that view as the layout defines it.
            bundle.putInt(OkCancelDialogFragment.ALERT_TITLE_TEXT_RES, headerText);
            bundle.putInt(OkCancelDialogFragment.ALERT_TEXT_RES, bodyText);
            DialogFragment fragment = OkCancelDialogFragment.newInstance(bundle,
                    OkCancelDialogFragment.TYPE.OK_CANCEL, okBtnText, okBtnListener, cancelBtnListener);
            try {
                fragment.show(ft, DIALOG_TAG_OK_CANCEL);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static void showErrorDialog(Activity activity, int errorResource, int titleResource) {
        if (activity != null) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            Fragment prev = activity.getFragmentManager().findFragmentByTag(DIALOG_TAG_ERROR);
            if (prev != null) {
                ft.remove(prev);
            }
            Bundle bundle = new Bundle();
            bundle.putInt(OkCancelDialogFragment.ALERT_TEXT_RES, errorResource);
            bundle.putInt(OkCancelDialogFragment.ALERT_TITLE_TEXT_RES, titleResource);
            // Single-button dialog labelled with R.string.ok and passing null listeners, so OK and
            // Back only dismiss it.
            DialogFragment fragment = OkCancelDialogFragment.newInstance(bundle, OkCancelDialogFragment.TYPE.OK, R.string.ok, null, null);
            try {
                fragment.show(ft, DIALOG_TAG_ERROR);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static void showError(Activity activity, String errorMsg) {
        if (activity != null) {
            // Delegates to showMessage; the error text gets no separate styling.
            showMessage(activity, errorMsg);
        }
    }

    private static void showMessage(Activity activity, String errorMsg) {
        if (activity != null) {
            // Only the first message is used at creation; setText below keeps the text current on
            // every later call.
            if (mToast == null) {
                mToast = Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG);
            }
            // getView returns null for text toasts on newer platforms; such a toast is shown too.
            if (mToast.getView() == null || !mToast.getView().isShown()) {
                // Reached only when nothing is showing, so a message sent while the toast is
                // visible is dropped, not queued.
                mToast.setText(errorMsg);
                mToast.show();
            }
        }
    }

    public static float dpToPx(float dp) {
        // Uses the system display density and needs no Context; for example, 16dp at density 2.0
        // gives 32.0px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Without a focused view there is no window token to pass, so the call is skipped; any
        // exception from the input method service is logged and swallowed.
        if (activity != null && activity.getCurrentFocus() != null) {
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
