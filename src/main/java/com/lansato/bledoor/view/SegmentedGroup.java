/*
 * Colours each radio-button child as a segment whose background and text colours swap when
 * checked: checked shows the tint behind the second colour's text, unchecked the reverse.
 */
package com.lansato.bledoor.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A row of radio buttons drawn as segments: the checked one filled with the tint colour.
 */
public class SegmentedGroup extends RadioGroup {
    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only children present at the call are styled, so buttons added later keep their own look;
     * children that are not RadioButtons are skipped.
     */
    public void setTintColor(int tintColor, int checkedTextColor) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadioButton) {
                StateListDrawable background = new StateListDrawable();
                background.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(tintColor));
                // The empty state set matches every state, so it must come after the checked
                // entry, because the first matching entry wins; the text colour list keeps the
                // same order.
                background.addState(new int[0], new ColorDrawable(checkedTextColor));
                child.setBackground(background);
                ((RadioButton) child).setTextColor(new ColorStateList(
                        new int[][]{{android.R.attr.state_checked}, {}}, new int[]{checkedTextColor, tintColor}));
            }
        }
    }
}
