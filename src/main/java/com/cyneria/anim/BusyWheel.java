/*
 * A RelativeLayout that, in either constructor, inflates the busyimage layout, starts the rotate
 * animation on it and adds it as a child. Placing the view in a layout shows a spinning image with
 * no further calls.
 */
package com.cyneria.anim;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.cyneria.digivipclub.R;

public class BusyWheel extends RelativeLayout {

    private Context context;

    public BusyWheel(Context context) {
        super(context);
        this.context = context;
        PrepareBusyWeel();
    }

    public BusyWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        PrepareBusyWeel();
    }

    private void PrepareBusyWeel() {
        // Inflating with a null root drops the root element's layout params, so addView gives the
        // inflated view this layout's default params.
        ViewGroup view = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.busyimage, null);
        Animation anim = AnimationUtils.loadAnimation(this.context, R.anim.animation_rotate_busy_image);
        view.startAnimation(anim);
        this.addView(view);
    }

}
