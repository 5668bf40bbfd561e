package android.support.animation;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * Stand-in for the support library's SpringAnimation (support-dynamic-animation, not served here):
 * carries a view's x or y to the final position in a short motion that overshoots a little and
 * settles, like a spring. A new final position takes over from the current value.
 */
public class SpringAnimation {
    private final View view;
    private final DynamicAnimation.ViewProperty property;
    private final ValueAnimator animator = new ValueAnimator();

    public SpringAnimation(View view, DynamicAnimation.ViewProperty property, float finalPosition) {
        this.view = view;
        this.property = property;
        animator.setDuration(300);
        animator.setInterpolator(new OvershootInterpolator());
        animator.addUpdateListener(a -> property.setValue(view, (float) a.getAnimatedValue()));
    }

    public void animateToFinalPosition(float finalPosition) {
        animator.cancel();
        animator.setFloatValues(property.getValue(view), finalPosition);
        animator.start();
    }
}
