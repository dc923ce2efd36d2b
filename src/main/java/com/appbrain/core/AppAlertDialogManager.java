/*
 * Shows an alert as a dialog fragment tagged by the alert id, which lets ShowAlertTask skip an
 * alert whose dialog already exists. The alert travels as serialized bytes in the fragment
 * arguments and is parsed again each time the dialog is built. The buttons route to the click
 * listeners, which record the response with AlertTracker, and cancelling records a negative
 * response.
 */
package com.appbrain.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import com.appbrain.protobuf.ProtoException;
import proto.AlertMessage;

public final class AppAlertDialogManager {

    static String getFragmentTag(AlertMessage alert) {
        // The tag is a fixed prefix followed by the alert id, so two alerts with the same id share
        // one tag and only one dialog.
        return "appbrain.internal.AppAlertDialogManager"
                + alert.getId();
    }

    public static final class AlertDialogFragment extends DialogFragment {
        private AlertMessage alert;

        public static void show(FragmentManager manager, AlertMessage alert) {
            Bundle args = new Bundle();
            // The alert is kept in the arguments bundle rather than only in a field, so it is
            // still available when the framework recreates the fragment.
            args.putByteArray("Alert", alert.toByteArray());
            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.setArguments(args);
            AlertActions.showFragment(manager, fragment, getFragmentTag(alert));
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            AlertTracker.recordResponse(alert, false);
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            try {
                // The field is refilled from the arguments here, because onCancel and onResume
                // read it after the dialog is built.
                alert = AlertMessage.parseFrom(getArguments().getByteArray("Alert"));
            } catch (ProtoException e) {
                // An unparsable alert leaves the field unset.
            }
            Activity activity = getActivity();
            AlertMessage alert = this.alert;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(alert.getMessage());

            // With two buttons, the negative label falls back to the platform cancel string when
            // the alert's text is empty. Otherwise a single neutral button is shown with the same
            // label the positive button would use.
            if (alert.hasTwoButtons()) {
                String negativeText;
                if (!TextUtils.isEmpty(alert.getNegativeText())) {
                    negativeText = alert.getNegativeText();
                } else {
                    negativeText = activity.getString(android.R.string.cancel);
                }
                builder.setNegativeButton(negativeText, new NegativeClickListener(alert));
                builder.setPositiveButton(AlertActions.getButtonText(activity, alert),
                        new PositiveClickListener(alert, activity));
            } else {
                builder.setNeutralButton(AlertActions.getButtonText(activity, alert),
                        new NeutralClickListener(alert));
            }

            return builder.create();
        }

        @Override
        public final void onResume() {
            super.onResume();
            // This runs on every resume, so a dialog whose alert AlertTracker no longer accepts is
            // closed when the user comes back to it.
            if (!AlertTracker.isStillValid(alert)) {
                dismiss();
            }
        }
    }
}
