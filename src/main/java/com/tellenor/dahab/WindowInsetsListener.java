/*
 * Stateless. The returned insets are exactly what applyWindowInsets returns, so that method alone
 * decides what is consumed.
 */
package com.tellenor.dahab;

import android.view.View;
import android.view.WindowInsets;

/** يمرّر حواف النافذة إلى {@link MainActivity} لمعالجتها. */
public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        return MainActivity.applyWindowInsets(view, insets);
    }
}
