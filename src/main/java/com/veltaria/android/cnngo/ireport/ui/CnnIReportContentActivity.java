/*
 * Story screen that, when launched with the ASSIGNMENT_KEY boolean extra set to true, turns the
 * navigation indicator into a submit link. The link opens CnnIReportSubmitActivity for the current
 * story. Otherwise it keeps StoryContentActivity's indicator and differs only in its header image.
 */
package com.veltaria.android.cnngo.ireport.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veltaria.android.cnngo.R;

public class CnnIReportContentActivity extends StoryContentActivity {

    protected boolean isAssignment = false;
    /**
     * Used as a boolean extra on the way in, and as the extra carrying the story's unique id on
     * the way out to the submit screen.
     */
    public static String ASSIGNMENT_KEY = "Assignment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves isAssignment false.
            isAssignment = intent.getBooleanExtra(ASSIGNMENT_KEY, false);
        }
    }

    @Override
    protected void setupNavigationIndicator() {
        if (isAssignment()) {
            mNavigationIndicator.setText("SUBMIT>");
            // Weights 0.7 and 0.3 share the row between the submit link and the headline.
            mNavigationIndicator.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f));
            mHeadline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f));

            mNavigationIndicator.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The submit screen receives the story's unique id under the same key.
                    intent.putExtra(ASSIGNMENT_KEY, story.getUniqueId());
                    intent.setClass(v.getContext(), CnnIReportSubmitActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            super.setupNavigationIndicator();
        }
        // Requests a new layout in both branches, since the indicator's text and size parameters
        // may have changed.
        mNavigationIndicator.forceLayout();
    }

    @Override
    protected void setupActionTitle() {
        final ImageView imvtitle = (ImageView) findViewById(R.id.actionbar_imv_title);
        imvtitle.setImageResource(R.drawable.header_logo_ireport);
    }

    public boolean isAssignment() {
        return isAssignment;
    }

    public void setAssignment(boolean isAssignment) {
        this.isAssignment = isAssignment;
    }
}
