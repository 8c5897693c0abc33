/*
 * Screen where the user names this device and starts sharing. A watcher on the name field shows an
 * error and disables the share button while the text is empty. On share, the name and a hasshared
 * flag go into default shared preferences. Then the application's ChordController is started,
 * given the name and set to ON. The field is prefilled from the stored display_name, and only the
 * first share ever triggers the completion popup. Analytics start and stop follow onStart and
 * onStop.
 */
package com.dravania.sharelens.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;
import com.dravania.sharelens.ChordController;
import com.dravania.sharelens.R;
import com.dravania.sharelens.ServerState;
import com.dravania.sharelens.platform.ShareLensApplication;

/**
 * Lets the user choose a display name and start sharing this device
 */
public class SetupShareActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setupserver);
        
        final Button shareButton = (Button)findViewById(R.id.shareButton);
        final EditText edit = (EditText)findViewById(R.id.nametext);
        Button cancelButton = (Button)findViewById(R.id.cancelButton);
        
        // Attached before the stored name is set further down, so that setText also passes through
        // it and a non-empty saved name enables the button.
        edit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    edit.setError("Name Required");
                    shareButton.setEnabled(false);
                } else {
                    edit.setError(null);
                    shareButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
            
        });

        
        shareButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The flag must be read before it is written below; once it is set to true, the
                // first share could no longer be detected.
                boolean wasFirstShare = false;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SetupShareActivity.this);
                if (prefs.getBoolean("hasshared", false) == false) {
                    wasFirstShare = true;
                }
                // commit writes synchronously, so the name is stored before the server is started;
                // the two edits each commit on their own.
                prefs.edit().putString("display_name", edit.getText().toString()).commit();
                prefs.edit().putBoolean("hasshared", true).commit();
                

                // Takes the controller held by the application object, so the server state set
                // here persists after this activity finishes below.
                ChordController chord = ((ShareLensApplication)SetupShareActivity.this.getApplication()).getChordController();
                chord.startServer();
                chord.setServerName(edit.getText().toString());
                chord.setServerState(ServerState.ON);
                
                // Only on the very first share, per the flag read above; every later share skips
                // the popup.
                if (wasFirstShare) {
                    chord.getUiController().popupFirstShareComplete();
                }

                SetupShareActivity.this.finish();
            }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                SetupShareActivity.this.finish();
            }
        });
        
        // Set the display_name
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Empty default when no name has been saved yet.
        String display_name = prefs.getString("display_name", "");
        
        // Prefills the last used name and puts the cursor at its end, so typing appends to it.
        edit.setText(display_name);
        // jump to end
        edit.setSelection(edit.getText().length());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with activityStop in onStop, so analytics tracks this screen only while it is
        // visible.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

}
