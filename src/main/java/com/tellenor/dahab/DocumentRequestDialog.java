/*
 * Holds the state and view helpers of a field-rep dialog, covering request chips, a composer,
 * status text and a library list of files. Background work runs on the activity's executor through
 * SessionCore and ChatTask. Results come back through the shared flags, items and views, and
 * mainHandler schedules periodic refreshes. isShowing gates load and refresh, and dismiss tears
 * everything down and notifies the caller once. The guideFiles and requestTypes tables are static
 * data shared by all instances.
 */
package com.tellenor.dahab;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.appcheck.impl.AnimationEndAction;
import app.support.SortComparator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public final class DocumentRequestDialog {
  /**
   * Each row holds an id, a chip label and a prompt prefix. updateChips compares column 0 with
   * selectedType for the first six rows.
   */
  public static final String[][] requestTypes = {
    {
      "plan",
      "خطة زيارات لمنطقة",
      "أرجو إعداد خطة زيارات لمنطقة: "
    },
    {
      "objection",
      "جواب على اعتراض صاحب منشأة",
      "اعترض صاحب منشأة بقوله: "
    },
    {
      "material",
      "ملف أو تصميم لمنشأة",
      "أحتاج إلى ملف أو تصميم لمنشأة: "
    },
    {
      "problem",
      "مشكلة عند منشأة",
      "لدى إحدى المنشآت مشكلة: "
    },
    {
      "explain",
      "شرح أو فيديو",
      "أحتاج إلى شرح أو فيديو عن: "
    },
    {
      "support",
      "دعم",
      "أحتاج إلى دعم في: "
    }
  };
  public static final FieldMediaFile[] guideFiles = {
    FieldMediaFile.create("dahab-business-guide.pdf", "دليل دهب للمنشآت"),
    FieldMediaFile.create("dahab-how-it-works.mp4", "كيف يعمل دهب؟"),
    FieldMediaFile.create("dahab-signup.mp4", "تنزيل التطبيق والتسجيل"),
    FieldMediaFile.create("dahab-merchant-welcome.mp4", "أهلاً بكم في عائلة دهب"),
    FieldMediaFile.create("dahab-iphone-web.mp4", "استخدام دهب على الآيفون عبر المتصفح")
  };
  public final MainActivity activity;
  public final Host host;
  public final FieldMediaRepository model;
  public final String deskName;
  public final FieldRepActionListener dismissAction;
  /**
   * All view updates and the scheduled refreshTask run on the main looper.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * A single reusable refresh task instance, so removeCallbacks can cancel any pending run.
   */
  public final ChatTask refreshTask = new ChatTask(this, 6);
  public final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM · HH:mm", new Locale("ar"));
  public boolean refreshEnabled = true;
  public Dialog dialog;
  public StateHolder stateHolder;
  public ScrollView scrollView;
  public LinearLayout contentRow;
  public LinearLayout composerPanel;
  public LinearLayout chipRow;
  public TextView statusText;
  public AttachmentViewer pendingTask;
  public EditText inputField;
  public TextView sendButton;
  /**
   * "text" matches no id in requestTypes, so initially no chip is selected.
   */
  public String selectedType = "text";
  public final ArrayList items = new ArrayList();
  public JSONObject lastPayload;
  public boolean loading;
  public boolean fetching;
  public boolean sending;
  public boolean paused;
  public boolean pendingRefresh;
  public String lastStatus;
  public boolean dismissible;
  /** Library mode («مكتبتي»): files and guide instead of the chat. */
  public boolean libraryMode;
  public LinearLayout listContainer;

  public DocumentRequestDialog(
      Host host, FieldMediaRepository model, String deskName, FieldRepActionListener dismissAction) {
    // The cast requires that host be an ActivityBridge; any other Host throws ClassCastException
    // here.
    this.activity = ((ActivityBridge) host).activity;
    this.host = host;
    this.model = model;
    this.deskName = deskName;
    this.dismissAction = dismissAction;
  }

  /**
   * Scheduled refreshes are cancelled first so none runs against a closed dialog. The field is
   * cleared before dismissing, so a second call finds null and dismissAction runs at most once.
   */
  public final void dismiss() {
    mainHandler.removeCallbacks(refreshTask);
    if (pendingTask != null) {
      pendingTask.dispose();
    }
    Dialog dialog = this.dialog;
    this.dialog = null;
    if (dialog != null) {
      dialog.dismiss();
      dismissAction.run();
    }
  }

  public final LinearLayout createFileRow(FieldMediaFile file) {
    boolean isPdf = "application/pdf".equals(file.mimeType);
    String type = isPdf ? "PDF" : file.mimeType.startsWith("video/") ? "فيديو" : file.mimeType.startsWith("image/") ? "صورة" : "ملف";
    // Sizes use decimal units. 2500 bytes rounds 2.5 to 3 for "3 ك.ب", 400 bytes rounds to 0 but
    // is raised to 1, and 2500000 bytes gives "2.5 م.ب". A size of 0 or less shows only the type.
    String meta =
        file.size > 0
            ? type
                + " · "
                + (file.size < 1000000
                    ? Math.max(1L, Math.round(file.size / 1000d)) + " ك.ب"
                    : String.format(new Locale("ar"), "%.1f م.ب", file.size / 1000000d))
            : type;
    return UiHelper.createListItem(
        activity,
        "doc",
        UiHelper.colorGold,
        file.displayName,
        meta,
        null,
        null,
        0,
        new AnimationEndAction(this, 10, file));
  }

  /**
   * This does nothing while hidden or while a load is already running. A reload discards
   * lastPayload so SessionCore fetches afresh. The list is redrawn from current items with a
   * shimmer placeholder appended, and these view changes require the main thread.
   */
  public final void load(boolean reload) {
    if (!isShowing() || loading) return;
    loading = true;
    JSONObject cached = reload ? null : lastPayload;
    rebuildList();
    listContainer.addView(UiHelper.createShimmer(activity, 54, 14));
    activity.executor.execute(new SessionCore(this, cached, reload));
  }

  /**
   * The refresh is skipped while hidden, disabled or already fetching. Any scheduled refreshTask
   * is removed so only this fetch runs.
   */
  public final void refresh() {
    if (!isShowing() || !refreshEnabled || fetching) return;
    fetching = true;
    pendingRefresh = false;
    mainHandler.removeCallbacks(refreshTask);
    activity.executor.execute(new ChatTask(this, 0));
  }

  public final void rebuildList() {
    listContainer.removeAllViews();
    // With no items the container stays empty, so during a load the shimmer is its only child.
    if (items.isEmpty()) return;
    ArrayList files = new ArrayList();
    for (Object item : items) {
      JSONObject file = (JSONObject) item;
      // Missing JSON fields become empty strings or 0 through optString and optLong, and a 0 size
      // then shows only the type in createFileRow.
      files.add(new FieldMediaFile(
          file.optString("_id"), file.optString("title"), file.optString("mime"),
          file.optString("name"), file.optLong("size"), false));
    }
    files.sort(new SortComparator(4));
    ViewGroup container = UiHelper.createDividedList(activity);
    for (Object file : files) container.addView(createFileRow((FieldMediaFile) file));
    listContainer.addView(container);
  }

  public final void setSending(String message, boolean busy) {
    sending = busy;
    inputField.setEnabled(!busy);
    sendButton.setEnabled(!busy);
    sendButton.setAlpha(busy ? .55f : 1f);
    // While busy, the input, the send button and every chip are disabled together, and the send
    // button is dimmed to 55 % opacity.
    for (int i = 0; i < chipRow.getChildCount(); i++) chipRow.getChildAt(i).setEnabled(!busy);
    statusText.setText(message);
    // An empty message hides the status line. message must not be null.
    statusText.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
  }

  public final boolean isShowing() {
    return dialog != null && dialog.isShowing();
  }

  public final void updateChips() {
    // This assumes chipRow has at least six TextView children in requestTypes order.
    for (int i = 0; i < 6; i++) {
      TextView chip = (TextView) chipRow.getChildAt(i);
      boolean selected = selectedType.equals(requestTypes[i][0]);
      chip.setSelected(selected);
      chip.setTextColor(selected ? UiHelper.colorOnGold : UiHelper.colorTextPrimary);
      chip.setBackground(UiHelper.createRipple(activity, UiHelper.createRoundedDrawable(activity, selected ? UiHelper.colorGold : UiHelper.colorCard, 14), 14));
    }
  }
}
