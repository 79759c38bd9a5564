/*
 * Builds the screen in code: a single TextView holding the guide string becomes the content view,
 * with no layout file.
 */
package com.selverel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/** The guide: the app's steps in words. */
public class HowToActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView guide = new TextView(this);
        guide.setText(R.string.guide_text);
        setContentView(guide);
    }
}
