/*
 * Keeps the monitor notification and the next alarm current while RhythmMonitorService runs, by
 * posting itself again on the service's handler after each period.
 */
package polling

import android.app.NotificationManager
import android.content.Context
import com.beltevex.mirror_dyeing.rhythm.RhythmMonitorService
import schedule.RhythmScheduler

/**
 * Re-posts the monitor notification and re-arms the next alarm, then runs again after
 * periodMinutes on the service's handler, until the service removes it in onDestroy.
 */
class RefreshRunnable(val periodMinutes: Int, val service: RhythmMonitorService) : Runnable {

  /**
   * 4401 is the monitor notification's id, so each run replaces the notification that is shown
   * instead of adding another.
   */
  override fun run() {
    (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
      4401,
      service.buildNotification()
    )
    RhythmScheduler.reschedule(service)
    // The delay is computed as a Long: 40000 minutes gives 2,400,000,000 ms, which is past the Int
    // range.
    service.handler.postDelayed(this, periodMinutes * 60_000L)
  }
}
