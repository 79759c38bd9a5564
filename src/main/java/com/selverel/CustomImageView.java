package com.selverel;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/** The preview: a Volley NetworkImageView that activity_main.xml inflates. */
public class CustomImageView extends NetworkImageView {

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
