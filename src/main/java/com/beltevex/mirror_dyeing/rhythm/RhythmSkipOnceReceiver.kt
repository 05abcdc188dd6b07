/*
 * Handles the skip action in three steps: it stores the trigger time of the next computed alarm in
 * the Flutter preferences, reschedules, and starts the monitor service again so that its
 * notification shows the change.
 */
package com.beltevex.mirror_dyeing.rhythm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.rhythm.util.AppUtils
import common.ServiceLauncher
import schedule.RhythmScheduler

/**
 * The "跳过本次" action: marks the next event as skipped, arms the one after it and has the
 * monitor service re-post its notification.
 */
class RhythmSkipOnceReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    val next = AppUtils.computeNextAlarm(context)
    // With no upcoming alarm nothing is marked, but the reschedule and the monitor start still
    // run.
    if (next != null) {
      // This is written before reschedule because apply() updates the in-memory preferences at
      // once, so the rescheduling that follows can already see the mark before it reaches disk.
      AppUtils.getFlutterPreferences(context).edit()
        .putLong("flutter.rhythm_skip_once_at", next.triggerAtMillis).apply()
    }
    RhythmScheduler.reschedule(context)
    ServiceLauncher.start(context, Intent(context, RhythmMonitorService::class.java))
  }
}
