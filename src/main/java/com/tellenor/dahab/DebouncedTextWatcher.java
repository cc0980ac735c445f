/*
 * Watches a name field and starts a search for the trimmed text once typing has paused for 600 ms.
 * The one-element pendingTasks array is shared state: each edit cancels the task it holds and
 * stores a new one, so only the last edit in a burst runs. Names under four characters start no
 * search. They show a hint instead, which is visible only when the location checkbox is checked.
 */
package com.tellenor.dahab;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public final class DebouncedTextWatcher implements TextWatcher {
    public final MainActivity activity;
    public final Runnable[] pendingTasks;
    public final Handler handler;
    /**
     * Only the first element is read. If it is null, location use counts as off.
     */
    public final CheckBox[] checkBoxes;
    public final TextView hintView;
    public final EditText inputField;

    public DebouncedTextWatcher(MainActivity activity, Runnable[] runnableArr, Handler handler, CheckBox[] checkBoxArr, TextView textView, EditText editText) {
    	this.activity = activity;
    	this.pendingTasks = runnableArr;
    	this.handler = handler;
    	this.checkBoxes = checkBoxArr;
    	this.hintView = textView;
    	this.inputField = editText;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    	Runnable[] runnableArr = this.pendingTasks;
        // The slot starts empty, so removeCallbacks is skipped until a task has been stored.
        if (runnableArr[0] != null) {
            handler.removeCallbacks(runnableArr[0]);
        }
        String name = editable.toString().trim();
        CheckBox locationCheckBox = checkBoxes[0];
        boolean useLocation = locationCheckBox != null && locationCheckBox.isChecked();
        // Short input such as "abc" returns here after cancelling the pending search above, while
        // "abcd" schedules a new search.
        if (name.length() < 4) {
            hintView.setText("\u0625\u0630\u0627 \u062f\u0639\u062a\u0643 \u0645\u0646\u0634\u0623\u0629 \u0625\u0644\u0649 \u0648\u0627\u062d\u0629\u060c \u0623\u062f\u062e\u0644 \u0631\u0645\u0632\u0647\u0627.");
            hintView.setVisibility(useLocation ? View.VISIBLE : View.GONE);
            return;
        }
        // Debounce: the search only runs once typing pauses.
        runnableArr[0] = new SearchTask(this, name, useLocation, inputField, hintView, 0);
        handler.postDelayed(runnableArr[0], 600L);
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
