// Stand-in for androidx SwipeRefreshLayout: a frame around scrolling content; pulling down while
// the content is at its top starts a refresh, which the app ends with setRefreshing(false).
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing) {
            View content = getChildCount() > 0 ? getChildAt(0) : null;
            // A pull of 64dp from a content already at its top is a refresh request.
            if (event.getY() - downY > 64 * getResources().getDisplayMetrics().density
                    && (content == null || !content.canScrollVertically(-1))) {
                // The refresh starts as soon as the pull passes the threshold, while androidx
                // waits until the finger is lifted.
                refreshing = true;
                if (listener != null) listener.onRefresh();
            }
        }
        return false;
    }
}
