/*
 * Caches the two channel objects in process memory; ensureChannels has to run before either
 * accessor is called.
 */
package notification

import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * The two notification channels, built once: "rhythm_service" for the mode write and
 * "rhythm_monitor" for the monitor. Callers run on API 26 and above.
 */
object NotificationChannels {

  private lateinit var service: NotificationChannel
  private lateinit var monitor: NotificationChannel

  fun ensureChannels() {
    // Both fields are set together, so this one check covers both; later calls return without
    // building new channels.
    if (::service.isInitialized) return
    service = NotificationChannel("rhythm_service", "节律执行", NotificationManager.IMPORTANCE_LOW)
    monitor = NotificationChannel("rhythm_monitor", "节律监测", NotificationManager.IMPORTANCE_LOW)
  }

  /**
   * Calling this before ensureChannels throws UninitializedPropertyAccessException.
   */
  fun serviceChannel(): NotificationChannel = service

  fun monitorChannel(): NotificationChannel = monitor
}
