/*
 * Plain ImageView subclass with the two usual constructors, one for code and one for layout
 * inflation; it adds no behaviour.
 */
package com.miradex.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The view an ImageServiceOperation shows its image in.
 */
public class WSImageView extends ImageView {
    public WSImageView(Context context) {
        super(context);
    }

    public WSImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
