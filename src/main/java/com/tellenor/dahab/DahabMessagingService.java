/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved to shared preferences and
 * broadcast to the running app. An incoming message has its title and body read from the
 * notification payload or the data map. Its "kind" and "type" data keys decide where a tap leads:
 * the Play Store, or MainActivity carrying extras for announcements, application threads,
 * field-rep chat or support tickets. Announcements may download a picture first. After building
 * and posting the notification, the service sends the same package-scoped broadcast so the app can
 * refresh.
 */
package com.tellenor.dahab;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidcompat.ChannelFactory;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DahabMessagingService extends FirebaseMessagingService {
  @Override
  public final void onNewToken(String token) {
    // The token is saved under key "fcmToken" in the private "dahab-native" preferences before the
    // broadcast.
    getSharedPreferences("dahab-native", MODE_PRIVATE)
      .edit()
      .putString("fcmToken", token)
      .apply();
    // A running app uploads the new token at once rather than at its next start.
    sendBroadcast(new Intent("com.tellenor.dahab.REMOTE_UPDATE").setPackage(getPackageName()).putExtra("fcmToken", token));
  }

  @Override
  public final void onMessageReceived(RemoteMessage message) {
    RemoteMessage.Notification payload = message.getNotification();
    String title = "دهب";
    String body = "";
    String clickAction = null;
    String announcementId = null;
    Bitmap notificationImage = null;
    String ticketId = null;
    // A notification payload takes precedence. Without one, the data map is used only if it has a
    // "body" key, and a blank data title keeps the default.
    if (payload != null) {
      if (payload.getTitle() != null) title = payload.getTitle();
      if (payload.getBody() != null) body = payload.getBody();
    } else if (message.getData().containsKey("body")) {
      body = message.getData().getOrDefault("body", null);
      String dataTitle = message.getData().getOrDefault("title", null);
      if (dataTitle != null && !dataTitle.trim().isEmpty()) title = dataTitle;
    }
    // For app updates, the tap target is forced to this package's Play Store details page unless
    // the supplied URL already starts with the Play Store web address.
    if ("app_update".equals(message.getData().getOrDefault("kind", null))) {
      clickAction = message.getData().getOrDefault("url", null);
      if (clickAction == null)
        clickAction = "https://play.google.com/store/apps/details?id=" + getPackageName();
      else if (!clickAction.startsWith("https://play.google.com/"))
        clickAction = "https://play.google.com/store/apps/details?id=" + getPackageName();
    }
    // The application thread is opened either by kind or when the title exactly equals one fixed
    // Arabic team-message title.
    boolean openApplicationThread =
      "merchant_application".equals(message.getData().getOrDefault("kind", null))
      || "رسالة من فريق دهب".equals(title);
    if ("announcement".equals(message.getData().getOrDefault("kind", null))) {
      announcementId = message.getData().getOrDefault("announcementId", null);
      // A missing id becomes empty rather than null, so the message is still treated as an
      // announcement for the extras and request code.
      if (announcementId == null) announcementId = "";
      String notificationImageUrl;
      // The notification payload's image wins. The data map's "imageUrl" is the fallback.
      if (payload != null)
        notificationImageUrl =
          payload.getImageUrl() != null
            ? payload.getImageUrl().toString()
            : message.getData().getOrDefault("imageUrl", null);
      else notificationImageUrl = message.getData().getOrDefault("imageUrl", null);
      // Only https URLs are fetched. The download runs synchronously inside this callback, with 6
      // s connect and 8 s read timeouts.
      if (notificationImageUrl != null && notificationImageUrl.startsWith("https://")) {
        HttpURLConnection imageConn = null;
        try {
          URL url = new URL(notificationImageUrl);
          imageConn = (HttpURLConnection) url.openConnection();
          imageConn.setConnectTimeout(6000);
          imageConn.setReadTimeout(8000);
          BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
          Bitmap decoded = null;
          try (InputStream in = imageConn.getInputStream()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) {
              baos.write(buf, 0, n);
              // Past 6 MiB the buffer is dropped, so bytes is null, decoded stays null, and the
              // notification falls back to text style.
              if (baos.size() > 6 * 1024 * 1024) {
                baos = null;
                break;
              }
            }
            byte[] bytes = baos != null ? baos.toByteArray() : null;
            if (bytes != null) {
              // The first decode reads only the image bounds, without allocating pixels.
              bmpOpts.inJustDecodeBounds = true;
              BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bmpOpts);
              BitmapFactory.Options outOpts = new BitmapFactory.Options();
              int dim = Math.max(bmpOpts.outWidth, bmpOpts.outHeight);
              int inSample = 1;
              while (dim / (inSample * 2) >= 1024) inSample *= 2;
              outOpts.inSampleSize = inSample;
              decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, outOpts);
            }
          }
          // Only keep the image once the stream closed cleanly.
          notificationImage = decoded;
        } catch (Exception ignored) {
        } finally {
          // The connection is released whether or not the download or decode failed. Any exception
          // just leaves the picture out.
          if (imageConn != null) imageConn.disconnect();
        }
      }
    }
    if ("support_reply".equals(message.getData().getOrDefault("kind", null)))
      ticketId = message.getData().getOrDefault("ticketId", null);
    String ticketCode = message.getData().getOrDefault("ticketCode", null);
    boolean notificationFieldRepChat =
      "field_rep_chat".equals(message.getData().getOrDefault("type", null))
      || "field_rep_chat".equals(message.getData().getOrDefault("kind", null));
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Without a NotificationManager nothing can be shown, but the broadcast still tells a running
    // app to refresh.
    if (manager == null) {
      sendBroadcast(new Intent("com.tellenor.dahab.REMOTE_UPDATE").setPackage(getPackageName()));
      return;
    }
    // Channels only exist from Android 8.0, so the default channel is created before posting on
    // those versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager m = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (m != null) m.createNotificationChannel(ChannelFactory.createDefaultChannel());
    }
    Intent launchIntent;
    if (clickAction != null) {
      // The Play Store app is tried first via a market: URI. Only if no activity resolves it does
      // the web URL in clickAction open instead.
      launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
      if (launchIntent.resolveActivity(getPackageManager()) == null)
        launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickAction));
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    } else {
      launchIntent = new Intent(this, MainActivity.class);
      // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on top of its task instead of
      // stacking a new one.
      launchIntent.setFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      if (openApplicationThread)
        launchIntent.putExtra("dahabOpenApplicationThread", true);
      if (announcementId != null) {
        launchIntent.putExtra("kind", "announcement");
        launchIntent.putExtra("announcementId", announcementId);
      }
      // A field-rep chat overwrites the "kind" extra that an announcement set above.
      if (notificationFieldRepChat)
        launchIntent.putExtra("kind", "field_rep_chat");
      // Ticket extras are attached only for a non-empty id. ticketCode is read for every message
      // but only travels with a ticket id.
      if (ticketId != null && !ticketId.isEmpty()) {
        launchIntent.putExtra("dahabSupportTicketId", ticketId);
        if (ticketCode != null)
          launchIntent.putExtra("ticketCode", ticketCode);
      }
    }
    // Distinct request codes stop FLAG_UPDATE_CURRENT from overwriting another category's extras;
    // tickets use 3..1000, below field-rep chat's 1001.
    int reqCode =
      notificationFieldRepChat
        ? 1001
        : announcementId != null
          ? 2
          : openApplicationThread ? 1
            : ticketId != null && !ticketId.isEmpty()
          ? Math.abs(ticketId.hashCode() % 998) + 3
          : 0;
    // Priority for the request code follows the ternary chain: field-rep chat 1001, then
    // announcement 2, then application thread 1, then ticket 3..1000, else 0. FLAG_UPDATE_CURRENT
    // replaces the extras of an earlier intent with the same code.
    PendingIntent contentIntent =
      PendingIntent.getActivity(
        this, reqCode, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "dahab_default");
    builder.setSmallIcon(getApplicationInfo().icon);
    builder.setContentTitle(title);
    builder.setContentText(body);
    NotificationCompat.Style notifStyle;
    if (notificationImage != null) {
      NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
      bigPictureStyle.bigPicture(notificationImage);
      bigPictureStyle.setSummaryText(body);
      notifStyle = bigPictureStyle;
    } else {
      NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
      textStyle.bigText(body);
      notifStyle = textStyle;
    }
    builder.setStyle(notifStyle);
    builder.setAutoCancel(true);
    builder.setContentIntent(contentIntent);
    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    // The id comes from the current time, so successive notifications normally get different ids
    // and do not replace one another.
    manager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), builder.build());
    // Sent after posting, so the running app refreshes its data.
    sendBroadcast(new Intent("com.tellenor.dahab.REMOTE_UPDATE").setPackage(getPackageName()));
  }

  public static final int DEFAULT_FLAGS = 0;
}
