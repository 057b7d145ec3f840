package com.ralnevel.android.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Shows a drawable as it is, and tinted with a colour while its view is pressed.
 */
public class PressedEffectStateListDrawable extends StateListDrawable {
    private int pressedColor;

    public PressedEffectStateListDrawable(Drawable drawable, int pressedColor) {
        super();
        this.pressedColor = pressedColor;
        // Mutated so the tint does not reach other users of the same resource.
        addState(new int[]{}, drawable.mutate());
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean pressed = false;
        for (int state : states) {
            if (state == android.R.attr.state_pressed) {
                pressed = true;
            }
        }
        if (pressed) {
            super.setColorFilter(pressedColor, PorterDuff.Mode.MULTIPLY);
        } else {
            super.clearColorFilter();
        }
        // The tint changes the look even when the same child stays selected.
        super.onStateChange(states);
        return true;
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
