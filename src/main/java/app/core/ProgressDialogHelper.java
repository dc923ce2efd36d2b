/*
 * Builds a non-cancelable dialog from the progressbar_dialog layout and updates its progress_text
 * view. createProgressDialog returns null for a null context.
 */
package app.core;

import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bridario.R;

public class ProgressDialogHelper {
    public static AlertDialog createProgressDialog(Context context) {
        if (context == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(R.layout.progressbar_dialog);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        return dialog;
    }

    public static void setProgressText(AlertDialog dialog, String text) {
        // If progress_text is not found, the call does nothing.
        TextView progressText = dialog.findViewById(R.id.progress_text);
        if (progressText != null) {
            progressText.setText(text);
        }
    }
}
