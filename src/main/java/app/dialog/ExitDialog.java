/*
 * Shows an exit confirmation on the exit_dialog layout with an optional native ad below it. Yes
 * finishes the host Activity given to the constructor, and no only dismisses the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.bridario.R;

public class ExitDialog extends Dialog {

    public static String adUnitId= "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    NativeAd nativeAd;
    Activity activity;

    public ExitDialog(Activity context, NativeAd ad) {
        super(context);

        this.nativeAd = ad;
        this.activity = context;
    }

    /**
     * Finishes the Activity passed to the constructor rather than dismissing the dialog itself.
     */
    private  void onYesClicked(View view) {
        activity.finish();

    }

    private  void onNoClicked(View view) {
        dismiss();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must precede setContentView, as a window feature cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exit_dialog);

        Button yesButton = findViewById(R.id.btn_yes);
        Button noButton = findViewById(R.id.btn_no);

        yesButton.setOnClickListener(b -> onYesClicked(b));
        noButton.setOnClickListener(b -> onNoClicked(b));

        TemplateView adTemplateView = findViewById(R.id.ad_template);

        // A null ad collapses the ad slot with GONE so it takes no layout space.
        if (nativeAd == null) {
            adTemplateView.setVisibility(View.GONE);
        }
        else {
            adTemplateView.setVisibility(View.VISIBLE);
            adTemplateView.setNativeAd(nativeAd);
        }
    }
}
