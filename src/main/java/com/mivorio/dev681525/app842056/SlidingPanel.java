/*
 * A LinearLayout that reads an animation duration from the SlidingPanel styleable and loads a fade
 * animation when it is constructed. SavedState carries a visibility int through a Parcel after the
 * base state, and hideListener sets the panel to GONE once an animation it listens to ends.
 */
package com.mivorio.dev681525.app842056;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the attribute is unset.
        duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        a.recycle();

        // Loaded once in the constructor and kept in fadeAnimation for reuse.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Reads the base state first and then the visibility int, in the same order writeToParcel
     * writes them. Changing one side without the other breaks restored state.
     */
    static class SavedState extends BaseSavedState {
        int visibility;
        private SavedState(Parcel in) {
            super(in);
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        /**
         * The framework uses this Parcelable creator to rebuild SavedState during view state
         * restore.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE, not INVISIBLE, so the panel stops taking layout space once the animation has
            // finished.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {

        }
    };
}
