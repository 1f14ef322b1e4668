/*
 * A Button subclass that adds nothing: each constructor passes straight to Button's, so inflating
 * it from a layout or creating it in code behaves exactly like a plain Button.
 */
package com.cyralor.GUI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's Button, usable from layouts.
 */
public class CustomButton extends Button {
    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
