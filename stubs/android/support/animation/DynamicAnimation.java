/*
 * Exposes X and Y properties that read and set a view's x and y.
 */
package android.support.animation;

import android.view.View;

/**
 * Stand-in for the support library's DynamicAnimation (support-dynamic-animation, not served
 * here): the view properties that SpringAnimation moves.
 */
public abstract class DynamicAnimation {
    public static final ViewProperty X = new ViewProperty() {
        float getValue(View view) {
            return view.getX();
        }

        void setValue(View view, float value) {
            view.setX(value);
        }
    };

    public static final ViewProperty Y = new ViewProperty() {
        float getValue(View view) {
            return view.getY();
        }

        void setValue(View view, float value) {
            view.setY(value);
        }
    };

    public abstract static class ViewProperty {
        abstract float getValue(View view);

        abstract void setValue(View view, float value);
    }
}
