/*
 * Keeps a foreground service running that shows the rhythm plan's state and drives periodic
 * checks. onCreate posts the notification through startForeground and queues RefreshRunnable on a
 * main-looper handler. Each start command rebuilds the notification under the same id 4401, which
 * replaces the one shown. buildNotification picks its title, text and actions from two values: the
 * paused flag and the next alarm. onDestroy clears every pending handler callback.
 */
package com.beltevex.mirror_dyeing.rhythm

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.beltevex.mirror_dyeing.MainActivity
import com.beltevex.mirror_dyeing.R
import notification.NotificationChannels
import polling.RefreshRunnable
import app.rhythm.util.AppUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 节律监测 Service：前台运行、刷新通知并驱动定时检查。
 */
class RhythmMonitorService : Service() {

  companion object {
    const val REQUEST_CODE = 0
  }

  val TAG = "RhythmMonitorService"
  val handler = Handler(Looper.getMainLooper())
  /**
   * Holds a reference to this service. It is posted once in onCreate, and onDestroy removes it
   * along with every other callback on the handler.
   */
  val refreshRunnable = RefreshRunnable(1, this)

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    Log.i(TAG, "onCreate: startForeground")
    // Calling startForeground in onCreate covers the first start, and later starts only re-notify.
    startForeground(4401, buildNotification())
    handler.post(refreshRunnable)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    Log.i(TAG, "onStartCommand")
    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(
      4401,
      buildNotification()
    )
    // START_STICKY lets the system recreate the service after killing it, which runs onCreate
    // again and restarts the refresh loop.
    return START_STICKY
  }

  override fun onDestroy() {
    // A null token removes all callbacks and messages on this handler, including any re-post of
    // refreshRunnable.
    handler.removeCallbacksAndMessages(null)
    super.onDestroy()
  }

  fun buildNotification(): Notification {
    val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannels.ensureChannels()
      notificationManager.createNotificationChannel(NotificationChannels.monitorChannel())
    }
    val openAppIntent = Intent(this, MainActivity::class.java)
    val pendingOpen = PendingIntent.getActivity(
      this, REQUEST_CODE, openAppIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val stopIntent = Intent(this, RhythmStopReceiver::class.java)
    val pendingStop = PendingIntent.getBroadcast(
      this, REQUEST_CODE, stopIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val skipIntent = Intent(this, RhythmSkipOnceReceiver::class.java)
    // Request code 1 differs from the others, and each PendingIntent also targets its own
    // component.
    val pendingSkip = PendingIntent.getBroadcast(
      this, 1, skipIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val prefs = AppUtils.getFlutterPreferences(this)
    // The key carries the "flutter." prefix that the Flutter shared_preferences plugin puts on the
    // keys it stores.
    val paused = prefs.getBoolean("flutter.rhythm_bg_paused", false)
    // While paused, the next alarm is not computed, so nextEvent is also null in that case.
    val nextEvent = if (paused) null else AppUtils.computeNextAlarm(this)
    // The pattern gives 24-hour time, so a trigger at 7:05 pm shows as 19:05.
    val shortTimeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    val title = if (paused) "节律计划已暂停" else "节律计划运行中"
    // paused is tested first, so the second text shows only when the plan is not paused and
    // computeNextAlarm returned null.
    val text = when {
      paused -> "点击进入 App 可恢复计划"
      nextEvent == null -> "未连接设备：连接设备后才可后台执行"
      else -> "下次：模式 ${nextEvent.modeId} · ${shortTimeFormat.format(Date(nextEvent.triggerAtMillis))}"
    }
    val builder = NotificationCompat.Builder(this, "rhythm_monitor")
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(text)
      .setContentIntent(pendingOpen)
      .setOngoing(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
    // The skip action appears only when there is a next event to skip.
    if (!paused && nextEvent != null) {
      builder.addAction(0, "跳过本次", pendingSkip)
    }
    // The stop action is always added, so the notification offers an exit whether or not the plan
    // is paused.
    builder.addAction(0, "退出计划", pendingStop)
    return builder.build()
  }
}
