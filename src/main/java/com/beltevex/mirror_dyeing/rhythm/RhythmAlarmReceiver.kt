/*
 * Turns a fired alarm into a start of RhythmForegroundService carrying that alarm's deviceId and
 * modeId, then calls RhythmScheduler so that each event arms the next one.
 */
package com.beltevex.mirror_dyeing.rhythm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import common.ServiceLauncher
import schedule.RhythmScheduler

/**
 * Fired by the alarm AppUtils.createAlarmIntent arms: starts the mode write for the alarm's
 * device and mode, then arms the following alarm.
 */
class RhythmAlarmReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    // An alarm intent without a modeId extra is passed on as -1 rather than 0, and a missing
    // deviceId as null.
    val serviceIntent = Intent(context, RhythmForegroundService::class.java)
      .putExtra("deviceId", intent.getStringExtra("deviceId"))
      .putExtra("modeId", intent.getIntExtra("modeId", -1))
    ServiceLauncher.start(context, serviceIntent)
    RhythmScheduler.reschedule(context)
  }
}
