/*
 * Foreground service that keeps a notification up while a survey is being completed. onCreate
 * first creates the notification channel on Android O and later. It then builds a notification
 * with localized title and text and a tap intent back into SurveyActivity, and calls
 * startForeground. Binding is not supported, and start commands fall through to the Service
 * default.
 */
package com.cylara.mobiaudit.survey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;

public class HeartBeatService extends Service {


  private static final String TAG = HeartBeatService.class.getName();

  private String localize(String key) {
    return LocalizationManager.getInstance().getString(key);
  }

  private void createNotificationChannel() {
    // Notification channels exist only from API 26. On older versions NotificationCompat ignores
    // the channel id, so returning early is enough.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    // This must match the channel id used in onCreate; the two literals are kept in step by hand.
    String channelId = "MA_SURVEY_HEARTBEAT";
    String channelName = localize("title_survey_completing_service");
    String channelDescription = localize("title_survey_completing_service_sub");
    int importance = NotificationManager.IMPORTANCE_DEFAULT;
    NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
    channel.setDescription(channelDescription);
    NotificationManager notificationManager = getSystemService(NotificationManager.class);
    notificationManager.createNotificationChannel(channel);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    Log.i(TAG, "SERVICE onCreate!");
    createNotificationChannel();
    String channelId = "MA_SURVEY_HEARTBEAT";
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId).setSmallIcon(R.drawable.stat_completing).setWhen(0L).setContentTitle(getString(R.string.app_name) + ": " + localize("R.string.title_survey_completing_service")).setContentText(localize("R.string.title_survey_completing_service_sub"));

    Intent intent = new Intent(this, SurveyActivity.class);
    // The extra marks the activity launch as coming from this notification. FLAG_UPDATE_CURRENT
    // replaces the extras of an existing pending intent with request code 0.
    intent.putExtra("EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT", true);
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    builder.setContentIntent(pendingIntent);
    Notification notification = builder.build();
    int SERVICE_ID = 8465;
    // Calling startForeground in onCreate promotes the service as soon as it is created, before
    // any start command arrives.
    startForeground(SERVICE_ID, notification);
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    Log.i(TAG, "SERVICE onDestroy!");
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Service's default return value is START_STICKY, so the system may restart the service after
    // killing it.
    return super.onStartCommand(intent, flags, startId);
  }
}
