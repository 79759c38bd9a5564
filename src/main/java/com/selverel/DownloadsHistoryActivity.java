/*
 * Puts ImagesFragment straight into the window's content view, with no layout file.
 */
package com.selverel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** Lists the downloaded images: shows ImagesFragment and nothing else. */
public class DownloadsHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding here would
        // stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ImagesFragment()).commit();
    }
}
