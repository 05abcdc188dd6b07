/*
 * Writes rhythm plans into the file and "flutter."-prefixed keys that Flutter's shared_preferences
 * plugin uses, so native code reads them as the app would. It also gives the tests the alarm
 * shadow, to inspect what was scheduled.
 */
package com.beltevex.mirror_dyeing

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.util.Calendar

/** Rhythm plans as Flutter stores them in FlutterSharedPreferences, for the tests. */
object Plans {
  fun app(): Application = RuntimeEnvironment.getApplication()

  fun prefs(): SharedPreferences = app().getSharedPreferences("FlutterSharedPreferences", 0)

  /** A schedule entry firing at atMs (to the second); monthly ones on that day. */
  fun entry(atMs: Long, modeId: Int, repeatType: String = "daily", enabled: Boolean = true): JSONObject {
    // Fields come from the default time zone's calendar and drop the milliseconds, so the entry
    // fires at sec(atMs), not at atMs.
    val at = Calendar.getInstance().apply { timeInMillis = atMs }
    return JSONObject().put("hour", at.get(Calendar.HOUR_OF_DAY)).put("minute", at.get(Calendar.MINUTE))
      .put("second", at.get(Calendar.SECOND)).put("repeatType", repeatType)
      .put("dayOfMonth", at.get(Calendar.DAY_OF_MONTH)).put("modeId", modeId).put("enabled", enabled)
  }

  /** The instant entry(atMs, ...) fires at. */
  fun sec(atMs: Long): Long = atMs / 1000 * 1000

  /** Stores the device ids as a string set and each device's schedule list. */
  fun store(vararg devices: Pair<String, List<JSONObject>>) {
    // The id set is replaced whole, but schedules of devices left out keep their old keys. Commit
    // writes synchronously, so the next read sees the change.
    val editor = prefs().edit().putStringSet("flutter.rhythm_device_ids", devices.map { it.first }.toSet())
    for ((id, entries) in devices) editor.putString("flutter.device_schedule_$id", JSONArray(entries).toString())
    editor.commit()
  }

  fun alarms(): ShadowAlarmManager = shadowOf(app().getSystemService(Context.ALARM_SERVICE) as AlarmManager)

  /**
   * Peeks without removing, so repeated calls see the same alarm until it is replaced or
   * cancelled.
   */
  fun nextAlarm(): ShadowAlarmManager.ScheduledAlarm? = alarms().peekNextScheduledAlarm()

  const val HOUR = 3_600_000L
  const val A = "AA:BB:CC:DD:EE:01"
  const val B = "AA:BB:CC:DD:EE:02"
}
