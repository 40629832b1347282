/*
 * A plain Button subclass whose two constructors pass straight through, so it works both from code
 * and from XML layouts.
 */
package com.brirafen.straykids.Common.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class DoneButton extends Button {

    public DoneButton(Context context) {
        super(context);
    }

    public DoneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
