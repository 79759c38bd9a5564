/*
 * Gives BootstrapButton its colour scheme for default, pressed and disabled states: five colour
 * resources are read once in the constructor, and every callback returns one of them, ignoring the
 * Context it is passed.
 */
package com.selverel;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.beardedhen.androidbootstrap.api.attributes.BootstrapBrand;

/**
 * The buttons' colours from colors.xml. BootstrapButton keeps its brand in its saved state, so
 * this holds the resolved colours, not the Context.
 */
public class CustomBootstrapStyle implements BootstrapBrand {

    /**
     * Resolved colour ints, not resource ids; the default text colour serves both the default and
     * the pressed state.
     */
    private final int fill, activeFill, disabledFill, text, disabledText;

    /**
     * ContextCompat.getColor throws Resources.NotFoundException if any of these five colours is
     * missing from the app's resources.
     */
    public CustomBootstrapStyle(Context context) {
        fill = ContextCompat.getColor(context, R.color.colorPrimary);
        activeFill = ContextCompat.getColor(context, R.color.colorPrimaryDark);
        disabledFill = ContextCompat.getColor(context, R.color.buttonDisabled);
        text = ContextCompat.getColor(context, R.color.buttonText);
        disabledText = ContextCompat.getColor(context, R.color.buttonDisabledText);
    }

    @Override
    public int defaultFill(Context context) {
        return fill;
    }

    /**
     * In every state the edge equals the fill, so a button shows no separate outline colour.
     */
    @Override
    public int defaultEdge(Context context) {
        return fill;
    }

    @Override
    public int defaultTextColor(Context context) {
        return text;
    }

    @Override
    public int activeFill(Context context) {
        return activeFill;
    }

    @Override
    public int activeEdge(Context context) {
        return activeFill;
    }

    @Override
    public int activeTextColor(Context context) {
        return text;
    }

    @Override
    public int disabledFill(Context context) {
        return disabledFill;
    }

    @Override
    public int disabledEdge(Context context) {
        return disabledFill;
    }

    @Override
    public int disabledTextColor(Context context) {
        return disabledText;
    }

    /**
     * The brand's single colour is the default fill.
     */
    @Override
    public int getColor() {
        return fill;
    }
}
