/*
 * Screen where the user pastes a log and sends an issue report by email. It shows the
 * configuration timestamp stored in the "Config" preferences and keeps the copy button disabled
 * until an EnableButtonWatcher on the log field acts. On click, it copies any non-empty log to the
 * clipboard, starts an email to the support address and finishes. On destroy, it clears the
 * ReportHelper context.
 */
package com.bridario.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bridario.R;
import com.bridario.utils.EnableButtonWatcher;
import com.bridario.utils.ReportHelper;

public class BugReportActivity extends AppCompatActivity {

    /**
     * Main-looper handler that runs the delayed focus task, so the task touches views on the UI
     * thread.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bug_report);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        handler = new Handler(Looper.getMainLooper());

        final EditText logText = findViewById(R.id.txtLog);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("Config", Activity.MODE_PRIVATE);
        // The fallback for a missing preferences object or key, so the label reads "Never" until a
        // timestamp is saved.
        String date = "Never";
        if(prefs != null )
            date = prefs.getString("ConfigTimeStamp","Never");


        final TextView lastUpdate = findViewById(R.id.txtLastUpdate);
        if(lastUpdate!= null)
            lastUpdate.setText(getString(R.string.last_configuration_update_s,date));

        final Button button = findViewById(R.id.buttonCopy);
        // Starts disabled; the EnableButtonWatcher attached below is the only code here that gets
        // the button to change it.
        button.setEnabled(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling first stops a quick second tap from sending another email before
                // finish() closes the screen.
                v.setEnabled(false);
                String content = logText.getText().toString();
                // An empty log skips the clipboard, but the email is still started.
                if(!content.isEmpty())
                    ReportHelper.instance().copyToClipboard(content);
                ReportHelper.instance().sendEmail(BugReportActivity.this,"support@example.com","Issue Report");
                finish();
            }
        });
        logText.addTextChangedListener(new EnableButtonWatcher(button));

        // Focus the log field and show the keyboard once the layout is ready
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                logText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Without an input method service the field is still focused and the keyboard step
                // is skipped.
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            }
        } ,200);

    }

    @Override
    protected void onDestroy() {
        // Passes null to the shared helper so it is cleared before the activity goes.
        ReportHelper.instance().setContext(null);
        super.onDestroy();
    }
}
