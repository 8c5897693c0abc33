/*
 * Help screen that loops a frame animation and lets the user opt out of seeing it again. onCreate
 * fills animIds with a 20-frame sequence and posts the first animationTick after 500 ms. Each tick
 * then reposts itself, and the ticks share imgIdx as the current position. The OK button stores
 * hidestarthelp only when the checkbox is ticked, then finishes the activity, which stops the
 * ticks.
 */
package com.dravania.sharelens.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.dravania.sharelens.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the welcome screen
 */
public class WelcomeActivity extends Activity {
    /**
     * Filled in onCreate before the first tick is posted, because each tick indexes the list and
     * divides by its size.
     */
    List<Integer> animIds = new ArrayList<Integer>();
    /**
     * Position of the next frame to show, kept within 0 to size - 1 by the modulo in each tick.
     */
    int imgIdx = 0;

    /**
     * Each tick shows the current frame, posts itself again 500 ms later, then advances the index
     * with wraparound. With 20 frames one full cycle takes 20 * 500 = 10,000 ms. Once the screen
     * finishes, the next tick ends the animation.
     */
    Runnable animationTick = new Runnable() {
        @Override
        public void run() {
            // Returning before postDelayed is what breaks the self-reposting chain.
            if (isFinishing()) return;
            Handler h = new Handler();
            ImageView imgView = (ImageView)findViewById(R.id.animimage);
            imgView.setImageResource(animIds.get(imgIdx));
            // Posted before the index advances, but the advance still happens in this run, so the
            // next tick reads the new value.
            h.postDelayed(animationTick, 500);
            imgIdx++;
            // Wraps 19 + 1 = 20 back to 0 for the 20-frame list.
            imgIdx = imgIdx % animIds.size();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        
        Button b = (Button)findViewById(R.id.okbutton);
        b.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                CheckBox b = (CheckBox)findViewById(R.id.dontshowcheckbox);
                // Only a ticked box writes the flag; an unticked one leaves any earlier stored
                // value as it was.
                if (b.isChecked()) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this);
                    prefs.edit().putBoolean("hidestarthelp", true).commit();
                }
                WelcomeActivity.this.finish();
            }
        });
        
        // Repeated entries just show the same frame on more ticks: x1/x2 alternate three times,
        // then x3 and x4 appear once each, then x5/x6 alternate six times, for 20 frames.
        animIds.add(R.drawable.anim5x1);
        animIds.add(R.drawable.anim5x2);
        animIds.add(R.drawable.anim5x1);
        animIds.add(R.drawable.anim5x2);
        animIds.add(R.drawable.anim5x1);
        animIds.add(R.drawable.anim5x2);
        animIds.add(R.drawable.anim5x3);
        animIds.add(R.drawable.anim5x4);
        animIds.add(R.drawable.anim5x5);
        animIds.add(R.drawable.anim5x6);
        animIds.add(R.drawable.anim5x5);
        animIds.add(R.drawable.anim5x6);
        animIds.add(R.drawable.anim5x5);
        animIds.add(R.drawable.anim5x6);
        animIds.add(R.drawable.anim5x5);
        animIds.add(R.drawable.anim5x6);
        animIds.add(R.drawable.anim5x5);
        animIds.add(R.drawable.anim5x6);
        animIds.add(R.drawable.anim5x5);
        animIds.add(R.drawable.anim5x6);
        
        Handler h = new Handler();
        // The first frame is set only after this 500 ms delay, not at creation.
        h.postDelayed(animationTick, 500);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.welcome, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

}
