package com.tellenor.dahab;

import android.content.Context;
import android.widget.ImageView;

/** An image whose height follows its width by a fixed ratio, so the layout holds while it loads. */
public final class AsyncImageView extends ImageView {
    public final float heightRatio;

    public AsyncImageView(Context context, float heightRatio) {
        super(context);
        this.heightRatio = heightRatio;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A ratio of zero or less leaves the default measuring.
        if (heightRatio <= 0 || width == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(width, Math.round(width * heightRatio));
    }
}
