/*
 * Shows one attachment picked in a DocumentRequestDialog: a dialog holding a vertical container, a
 * background load started by showLoading, then an external viewer or share chooser reached through
 * a FileProvider content URI. fileInfo pairs the local file (first) with its MIME type (second);
 * shareOrView reads both, so it may only run once fileInfo is set. dispose unlinks this viewer
 * from the host's pendingTask, deletes the file and its folder unless another app was launched on
 * it, and dismisses the dialog.
 */
package com.tellenor.dahab;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.regex.Pattern;

public final class AttachmentViewer
{
    public com.google.android.gms.internal.measurement.I1_2 fileInfo;
    public TextView statusText;
    /**
     * Set only after startActivity returns; once true, dispose keeps the file because another app
     * may still be reading it through the granted URI.
     */
    public boolean launched;
    public final DocumentRequestDialog host;
    public final Dialog dialog;
    public final LinearLayout container;
    /**
     * Starts true and dispose sets it false; volatile makes that write visible to code on other
     * threads without locking.
     */
    public volatile boolean active;
    public final FieldMediaFile target;
    
    public AttachmentViewer(final DocumentRequestDialog outer, final FieldMediaFile file) {
        this.active = true;
        this.host = outer;
        this.dialog = new Dialog(outer.activity);
        this.container = UiFactory.createVerticalLayout(outer.activity);
        this.target = file;
    }
    
    public final void dispose() {
        this.active = false;
        // Cleared only while the host still points at this viewer, so a newer viewer registered on
        // the host is left alone.
        if (this.host.pendingTask == this) {
            this.host.pendingTask = null;
        }
        if (this.fileInfo != null && !this.launched) {
            final File file = (File)this.fileInfo.first;
            // Touches FieldMediaRepository so its static state is initialized
            final Pattern pattern = FieldMediaRepository.whitespacePattern;
            // The parent directory is deleted second, since File.delete on a directory only
            // succeeds once it is empty.
            file.delete();
            file.getParentFile().delete();
            this.fileInfo = null;
        }
        if (this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }
    
    public final void shareOrView(final boolean share) {
        final MainActivity activity = this.host.activity;
        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the roots
            // configured for this authority; that case is caught below and shown in statusText.
            final Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fielddeskfiles", (File)this.fileInfo.first);
            final Intent intent = new Intent(share ? "android.intent.action.SEND" : "android.intent.action.VIEW");
            if (share) {
                // SEND carries the URI in EXTRA_STREAM, while VIEW (the else branch) sets it as
                // the intent data together with the MIME type.
                intent.setType((String)this.fileInfo.second).putExtra("android.intent.extra.STREAM", uri);
            }
            else {
                intent.setDataAndType(uri, (String)this.fileInfo.second);
            }
            // ClipData together with FLAG_GRANT_READ_URI_PERMISSION grants the receiving
            // app read access to the content URI. The chooser path relies on the ClipData for that
            // grant.
            intent.setClipData(ClipData.newRawUri(this.target.displayName, uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final Intent launchIntent = share ? Intent.createChooser(intent, "\u0645\u0634\u0627\u0631\u0643\u0629 \u0627\u0644\u0645\u0644\u0641") : intent;
            activity.startActivity(launchIntent);
            // Only reached when startActivity did not throw, so a failed launch leaves the file
            // eligible for deletion in dispose.
            this.launched = true;
            this.statusText.setVisibility(View.GONE);
        }
        catch (ActivityNotFoundException ex) {
            // No installed app handles the intent; the share and view cases show different
            // messages.
            this.statusText.setText((CharSequence)(share ? "\u062a\u0639\u0630\u0651\u0631\u062a \u0645\u0634\u0627\u0631\u0643\u0629 \u0627\u0644\u0645\u0644\u0641." : "\u0644\u0627 \u064a\u0648\u062c\u062f \u062a\u0637\u0628\u064a\u0642 \u0639\u0644\u0649 \u0627\u0644\u062c\u0647\u0627\u0632 \u064a\u0645\u0643\u0646\u0647 \u0641\u062a\u062d \u0647\u0630\u0627 \u0627\u0644\u0645\u0644\u0641."));
            this.statusText.setVisibility(View.VISIBLE);
        }
        catch (SecurityException | IllegalArgumentException ex2) {
            // Covers a refused URI grant and a file outside the provider's roots.
            this.statusText.setText((CharSequence)"\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u0648\u0635\u0648\u0644 \u0625\u0644\u0649 \u0627\u0644\u0645\u0644\u0641. \u064a\u064f\u0631\u062c\u0649 \u0641\u062a\u062d\u0647 \u0645\u062c\u062f\u062f\u0627\u064b \u0645\u0646 \u0627\u0644\u0642\u0627\u0626\u0645\u0629.");
            this.statusText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Replaces whatever the container holds with a caption and shimmer placeholder, then queues
     * LoadAttachmentTask on the executor reached through host.host cast to ActivityBridge; the
     * load itself runs off the UI thread.
     */
    public final void showLoading() {
        this.container.removeAllViews();
        final MainActivity activity = this.host.activity;
        this.container.addView(UiFactory.createCaption(activity, "\u062c\u0627\u0631\u064d \u062a\u0646\u0632\u064a\u0644 \u0627\u0644\u0645\u0644\u0641\u2026"));
        this.container.addView(UiFactory.createShimmer(activity, 36, 14), UiFactory.createMarginParams(activity, 8, 0));
        ((ActivityBridge)this.host.host).activity.executor.execute(new LoadAttachmentTask(this, 1));
    }
}
