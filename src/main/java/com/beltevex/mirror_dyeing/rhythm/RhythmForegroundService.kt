/*
 * Runs as a foreground service that checks the deviceId and modeId extras, posts an ongoing
 * notification with open-app and stop actions, then starts a direct GATT connection whose events
 * go to RhythmGattCallback. The gatt field is the one live connection handle: onStartCommand
 * replaces it on every valid start, and onDestroy closes it. Every return path gives
 * START_NOT_STICKY.
 */
package com.beltevex.mirror_dyeing.rhythm

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.beltevex.mirror_dyeing.MainActivity
import com.beltevex.mirror_dyeing.R
import notification.NotificationChannels
import rhythm.bluetooth.RhythmGattCallback

/**
 * Foreground service that opens a GATT connection to the given device and hands the
 * requested mode to the connection callback.
 */
class RhythmForegroundService : Service() {

  companion object {
    const val REQUEST_CODE = 0
  }

  val TAG = "RhythmForegroundService"
  var gatt: BluetoothGatt? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val deviceId = intent?.getStringExtra("deviceId")
    // A missing intent or missing extra becomes -1, so an absent mode and a negative mode both
    // fail the check below.
    val modeId = intent?.getIntExtra("modeId", -1) ?: -1
    // Both checks run before startForeground, so a bad start stops the service without ever
    // posting the notification.
    if (deviceId.isNullOrBlank() || modeId < 0) {
      stopSelf()
      return START_NOT_STICKY
    }

    Log.i(TAG, "onStartCommand: startForeground deviceId=$deviceId modeId=$modeId")
    val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Notification channels exist only from API 26, and below that NotificationCompat ignores the
    // channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannels.ensureChannels()
      notificationManager.createNotificationChannel(NotificationChannels.serviceChannel())
    }
    val openAppIntent = Intent(this, MainActivity::class.java)
    // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras, and
    // FLAG_IMMUTABLE stops the receiving side from filling in the intent.
    val pendingOpen = PendingIntent.getActivity(
      this, REQUEST_CODE, openAppIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val stopIntent = Intent(this, RhythmStopReceiver::class.java)
    val pendingStop = PendingIntent.getBroadcast(
      this, REQUEST_CODE, stopIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification at once instead of
    // delaying it. The single action sends a broadcast to RhythmStopReceiver.
    val notification = NotificationCompat.Builder(this, "rhythm_service")
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("节律计划运行中")
      .setContentText("到点将自动切换灯光模式")
      .setContentIntent(pendingOpen)
      .setOngoing(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .addAction(0, "退出计划", pendingStop)
      .build()
    // Id 4402 differs from the monitor service's 4401, so the two services' notifications don't
    // replace each other.
    startForeground(4402, notification)

    val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
    val adapter = bluetoothManager.adapter
    // A device with no Bluetooth adapter has nothing to connect to, so the service stops even
    // though its notification is already posted.
    if (adapter == null) {
      stopSelf()
      return START_NOT_STICKY
    }

    // getRemoteDevice throws on a string that isn't in Bluetooth address format, such as a
    // non-blank but malformed id, and that path also stops the service.
    val device = try {
      adapter.getRemoteDevice(deviceId)
    } catch (e: Throwable) {
      stopSelf()
      return START_NOT_STICKY
    }
    // autoConnect is false, so this is a direct connect attempt. A handle from an earlier start is
    // closed first, and the new one is kept so onDestroy can close it.
    runCatching { gatt?.close() }
    gatt = device.connectGatt(this, false, RhythmGattCallback(this, modeId))
    // The system won't recreate this service after killing it, so the connection is only opened
    // again on a new start.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // A failure from close is swallowed, so clearing the field and super.onDestroy still run.
    try {
      gatt?.close()
    } catch (e: Throwable) {
    }
    gatt = null
    super.onDestroy()
  }

}
