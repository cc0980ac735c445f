package com.tellenor.dahab;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class ExactWidthFrameLayout extends FrameLayout {
    public ExactWidthFrameLayout(Context context) {
      super(context);
    }

    // Measures as a square: the height spec is set exactly to the width.
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Width comes from the spec even when its mode is UNSPECIFIED, where the size may be 0 and
      // the square collapses.
      int width = View.MeasureSpec.getSize(widthMeasureSpec);
      super.onMeasure(widthMeasureSpec,
          View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY));
    }
}
