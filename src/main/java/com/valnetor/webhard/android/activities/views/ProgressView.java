/*
 * Image view that plays the progress_anim animation in discrete jumps instead of smoothly, showing
 * itself while it runs and hiding when it ends or when stop() is called. The step count and
 * duration come from XML attributes (defaults 12 and 1000 ms) or from setAnimation. start() reads
 * them each time it builds a new animation, so a change takes effect from the next start().
 */
package com.valnetor.webhard.android.activities.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.valnetor.webhard.android.R;

public class ProgressView extends ImageView{

    int duration;
    int steps;

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    public ProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(attrs);
    }

    /**
     * Without attributes, steps and duration stay 0 until setAnimation is called.
     */
    public ProgressView(Context context) {
        super(context);
    }

    private void readAttributes(AttributeSet attrs)
    {
        TypedArray a = getContext()
                .obtainStyledAttributes(attrs, R.styleable.ProgressView);
        int steps = a.getInt(R.styleable.ProgressView_steps, 12);
        int duration = a.getInt(R.styleable.ProgressView_duration, 1000);
        a.recycle();
        setAnimation(steps, duration);
    }

    public void setAnimation(int steps, int duration)
    {
        this.steps = steps;
        this.duration = duration;
    }

    public void start()
    {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.progress_anim);
        animation.setDuration(duration);
        animation.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                // Rounds progress down to a multiple of 1/steps. With 12 steps, input 0.54 gives
                // floor(6.48)/12 = 0.5, so the image holds each position for a twelfth of the
                // duration and then jumps to the next.
                return (float) Math.floor(input*steps)/steps;
            }
        });
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ProgressView.this.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the view once the animation finishes.
                ProgressView.this.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // A hidden view is never drawn, so its animation would never start: it is shown here and
        // hidden again by stop(), also when no frame ran the animation in between.
        setVisibility(VISIBLE);
        this.startAnimation(animation);
    }

    public void stop()
    {
        clearAnimation();
        setVisibility(GONE);
    }
}
