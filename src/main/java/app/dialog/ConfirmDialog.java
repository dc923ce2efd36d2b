/*
 * Builds a configurable confirmation dialog on the exit_dialog layout. The constructor only stores
 * the texts, listeners and an optional native ad, and onCreate later binds them to views, hiding
 * whatever is absent. Each button click runs the caller's listener, if one was given, and then
 * dismisses the dialog, so the listener runs while the dialog is still showing.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.bridario.R;

public class ConfirmDialog extends Dialog {

    NativeAd nativeAd;
    Activity activity;
    String title;
    String text;
    String buttonYesText;
    String noText;
    View.OnClickListener noListener;
    View.OnClickListener yesListener;

    public ConfirmDialog(Activity context, NativeAd ad, String title, String text, String yesText, View.OnClickListener yesListener, String noText, View.OnClickListener noListener) {
        super(context);

        this.nativeAd = ad;
        this.activity = context;
        this.title = title;
        this.text = text;
        this.buttonYesText = yesText;
        this.yesListener = yesListener;
        this.noText = noText;
        this.noListener = noListener;
    }

    /**
     * The listener runs before dismiss(); a null yesListener makes the button only close the
     * dialog.
     */
    private  void onYesClicked(View view) {

        if (yesListener != null) {
            yesListener.onClick(view);
        }
        dismiss();

    }

    private  void onNoClicked(View view) {

        if (noListener != null) {
            noListener.onClick(view);
        }

        dismiss();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects a window feature request
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exit_dialog);

        TextView txtDialogTitle = findViewById(R.id.txtDialogTitle);
        // A null or empty title or text hides its TextView with GONE, so no blank row takes up
        // space.
        if (title !=null && !title.isEmpty()) {
            txtDialogTitle.setText(title);
        }
        else {
            txtDialogTitle.setVisibility(View.GONE);
        }

        TextView txtDialogText = findViewById(R.id.txtDialogText);
        if (text!=null && !text.isEmpty()) {
            txtDialogText.setText(text);
        }
        else {
            txtDialogText.setVisibility(View.GONE);
        }

        Button yesButton = findViewById(R.id.btn_yes);
        Button noButton = findViewById(R.id.btn_no);

        // A null or empty yes label falls back to "OK" and overwrites the field, so a later
        // onCreate on the same instance also shows "OK".
        if (buttonYesText==null || buttonYesText.isEmpty()) {
            buttonYesText = "OK";
        }

        yesButton.setOnClickListener(b -> onYesClicked(b));
        yesButton.setText(buttonYesText);
        // Without a no label, the no button is hidden and never gets a click listener.
        if (noText!=null && !noText.isEmpty()) {
            noButton.setOnClickListener(b -> onNoClicked(b));
            noButton.setText(noText);
        }
        else {
            noButton.setVisibility(View.GONE);
        }

        TemplateView adTemplateView = findViewById(R.id.ad_template);

        // A null ad collapses the ad slot. Otherwise the slot is made visible explicitly before
        // the ad is bound, rather than relying on the layout's own visibility.
        if (nativeAd == null) {
            adTemplateView.setVisibility(View.GONE);
        }
        else {
            adTemplateView.setVisibility(View.VISIBLE);
            adTemplateView.setNativeAd(nativeAd);
        }
    }
}
