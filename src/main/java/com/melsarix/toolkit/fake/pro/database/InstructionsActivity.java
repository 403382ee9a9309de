/*
 * Builds its whole layout in code: a toolbar above a scrolling column holding the instruction text
 * and a button. The toolbar is then installed as the action bar with an up arrow. The button opens
 * the developer settings, or the general settings when those cannot be opened. Up and back both
 * leave with the slide-out animation.
 */
package com.melsarix.toolkit.fake.pro.database;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import app.ads.SystemBarActivity;

/**
 * The "Instructions" screen of the drawer (row 8): the steps that make this app the selected
 * mock-location app in the developer options, with a button that opens them. It returns no
 * result, so MainActivity's handler for request 37 does nothing when it closes.
 */
public class InstructionsActivity extends SystemBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The _16sdp dimension is read as pixels and used as padding on all four sides of the
        // content.
        int padding = getResources().getDimensionPixelSize(R.dimen._16sdp);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        Toolbar toolbar = new Toolbar(this);
        toolbar.setId(R.id.toolbar);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        TextView steps = new TextView(this);
        steps.setText(R.string.mock_app_instructions);
        content.addView(steps);

        MaterialButton openButton = new MaterialButton(this);
        openButton.setText(R.string.open_developer_options);
        openButton.setOnClickListener(v -> openDeveloperOptions());
        content.addView(openButton);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        // Height 0 with weight 1 gives the scroll view all the space below the toolbar, so long
        // instructions scroll rather than being cut off.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        // Runs after the toolbar is in the content view. AppCompat throws IllegalStateException
        // here if the theme already supplies an action bar.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.instructions));
        }
    }

    private void openDeveloperOptions() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (ActivityNotFoundException e) {
            // Developer options are not enabled yet: the general settings screen leads to them.
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through onBackPressed, so both ways out get the same exit animation.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition must be set right after finishing, which super.onBackPressed has just
        // triggered; otherwise the default animation plays.
        overridePendingTransition(R.anim.activity_slide_nothing, R.anim.activity_slide_out);
    }
}
