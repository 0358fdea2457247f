/*
 * Shows AppDialog and the UIUtils dialogs directly over a started LoginActivity and reads them
 * back. show packs AppDialog's arguments, shows the dialog and returns the latest dialog. title
 * reads the title view of a dialog fragment found by its tag in the platform fragment manager. The
 * tests check messages taken from text or from a resource, dismissal, and which button callbacks
 * run.
 */
package com.bravaro.dashboard.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.TextView;

import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.LoginActivity;
import com.bravaro.dashboard.ui.fragments.AppDialog;
import com.bravaro.dashboard.ui.utils.UIUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** AppDialog and UIUtils' dialogs as public calls. */
public class DialogsTest extends LoginTestBase {

    private static Dialog show(LoginActivity activity, int type, String text, int textRes) {
        Bundle args = new Bundle();
        args.putInt(AppDialog.PARAM_TYPE, type);
        args.putString(AppDialog.PARAM_TEXT, text);
        args.putInt(AppDialog.PARAM_TEXT_RES, textRes);
        // The tag includes the type and the text, so the shows in one test get different tags.
        AppDialog.newInstance(args).show(activity.getSupportFragmentManager(), "app_dialog_" + type + text);
        settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String title(LoginActivity activity, String tag) {
        // These dialogs are looked up in the platform FragmentManager, not the support one that
        // AppDialog is shown in.
        return ((TextView) activity.getFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void appDialogShowsProgressByTextOrResourceAndOkAlert() {
        LoginActivity activity = start(startIntent()).get();
        ProgressDialog byText = (ProgressDialog) show(activity, AppDialog.PROGRESS_DIALOG, "Loading widgets", 0);
        assertEquals("Loading widgets", shadowOf(byText).getMessage().toString());
        assertFalse(shadowOf(byText).isCancelable());
        // An empty text together with a resource id shows the resource's string.
        ProgressDialog byRes = (ProgressDialog) show(activity, AppDialog.PROGRESS_DIALOG, "", R.string.no_data_available);
        assertEquals(text(R.string.no_data_available), shadowOf(byRes).getMessage().toString());

        // A null text also falls back to the resource string.
        AlertDialog alert = (AlertDialog) show(activity, AppDialog.ALERT_DIALOG, null, R.string.wrong_interval);
        assertEquals(text(R.string.wrong_interval), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(alert.isShowing());
    }

    @Test
    public void uiUtilsDialogsShowTextsAndCallTheirButtons() {
        LoginActivity activity = start(startIntent()).get();
        UIUtils.showErrorDialog(activity, R.string.access_denied, R.string.login_error_title);
        settle();
        assertEquals(text(R.string.access_denied), errorDialog(activity));
        assertEquals(text(R.string.login_error_title), title(activity, "dialog_tag_error"));

        List<String> pressed = new ArrayList<>();
        UIUtils.showOkCancelDialog(activity, "alice", "Delete?", R.string.ok, () -> pressed.add("ok"), () -> pressed.add("cancel"));
        settle();
        assertEquals("alice", title(activity, "dialog_tag_ok_cancel"));
        pressDialog(activity, R.id.ok);
        // After ok, the dialog is gone, so its message reads as null.
        assertNull(dialogMessage(activity, "dialog_tag_ok_cancel"));

        UIUtils.showOkCancelDialog(activity, R.string.error_delete_title, R.string.really_delete_account, R.string.ok,
                () -> pressed.add("ok2"), () -> pressed.add("cancel2"));
        settle();
        assertEquals(text(R.string.really_delete_account), dialogMessage(activity, "dialog_tag_ok_cancel"));
        pressDialog(activity, R.id.cancel);
        // Each dialog ran only the callback of the button pressed: ok on the first and cancel on
        // the second.
        assertEquals(List.of("ok", "cancel2"), pressed);

        // The error dialog shown first is still open under its tag, and its own ok button closes
        // it.
        activity.getFragmentManager().findFragmentByTag("dialog_tag_error").getView().findViewById(R.id.ok).performClick();
        settle();
        assertNull(errorDialog(activity));
    }
}
