/*
 * Ends the plan from a notification action: the pause flag is written first, then the alarm is
 * cancelled and both services are stopped, so nothing is left to fire or to show.
 */
package com.beltevex.mirror_dyeing.rhythm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.rhythm.util.AppUtils

/**
 * The "退出计划" action: pauses the plan, cancels the pending alarm and stops both services.
 */
class RhythmStopReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    AppUtils.getFlutterPreferences(context).edit().putBoolean("flutter.rhythm_bg_paused", true).apply()
    AppUtils.cancelAlarm(context)
    // Stopping a service that is not running does nothing beyond returning false.
    context.stopService(Intent(context, RhythmMonitorService::class.java))
    context.stopService(Intent(context, RhythmForegroundService::class.java))
  }
}
