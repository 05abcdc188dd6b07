/*
 * Checks which event AppUtils.computeNextAlarm picks from the plans stored as Flutter preferences.
 * It should pick the earliest enabled entry over the listed devices, move past times forward and
 * honour a skip marker.
 */
package com.beltevex.mirror_dyeing

import app.rhythm.util.AppUtils
import com.beltevex.mirror_dyeing.Plans.A
import com.beltevex.mirror_dyeing.Plans.B
import com.beltevex.mirror_dyeing.Plans.HOUR
import com.beltevex.mirror_dyeing.Plans.entry
import com.beltevex.mirror_dyeing.Plans.sec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rhythm.bluetooth.NextEvent
import rhythm.bluetooth.Schedule
import java.util.Calendar

/** AppUtils.computeNextAlarm over the plans Flutter stores. */
@RunWith(RobolectricTestRunner::class)
class NextEventTest {

  private val now = System.currentTimeMillis()

  private fun next() = AppUtils.computeNextAlarm(Plans.app())

  /**
   * Gives the second-truncated atMs moved on by one unit of field, such as the next day for a
   * daily entry that is already past.
   */
  private fun later(atMs: Long, field: Int) =
    Calendar.getInstance().apply { timeInMillis = sec(atMs); add(field, 1) }.timeInMillis

  @Test
  fun earliestEnabledEventOverAllDevicesWins() {
    Plans.store(
      A to listOf(entry(now + 3 * HOUR, 3), entry(now + HOUR, 4, enabled = false)),
      B to listOf(entry(now + 2 * HOUR, 5, "monthly"), entry(now + 4 * HOUR, 6))
    )
    // A's one-hour entry is disabled, so B's monthly entry at two hours beats A's entry at three.
    assertEquals(NextEvent(sec(now + 2 * HOUR), B, 5), next())
  }

  @Test
  fun pastTimesMoveToTheNextDayOrMonth() {
    Plans.store(A to listOf(entry(now - 60_000, 3)))
    assertEquals(later(now - 60_000, Calendar.DAY_OF_MONTH), next()!!.triggerAtMillis)
    Plans.store(A to listOf(entry(now - 60_000, 3, "monthly")))
    assertEquals(later(now - 60_000, Calendar.MONTH), next()!!.triggerAtMillis)

    // Day 31 clamps to February's last day, the 28th in 2025, instead of rolling into March.
    val february = AppUtils.scheduleCalendar(Schedule(7, 30, 0, "monthly", 31, 1, true), 2025, Calendar.FEBRUARY, 31)
    assertEquals(28, february.get(Calendar.DAY_OF_MONTH))
    assertEquals(Calendar.FEBRUARY, february.get(Calendar.MONTH))
  }

  @Test
  fun deviceIdsAsJsonArrayOrCommaList() {
    Plans.store(A to listOf(entry(now + 2 * HOUR, 3)), B to listOf(entry(now + HOUR, 5)))
    // The id list may also be a JSON array string or a comma list with spaces. Only listed devices
    // count, so B's earlier event is ignored until B is listed.
    Plans.prefs().edit().putString("flutter.rhythm_device_ids", """["$A"]""").commit()
    assertEquals(A, next()!!.deviceId)
    Plans.prefs().edit().putString("flutter.rhythm_device_ids", "$A , $B").commit()
    assertEquals(B, next()!!.deviceId)
  }

  @Test
  fun skipOnceMarkerSkipsThatTimeAndExpiresAfterAWeek() {
    Plans.store(A to listOf(entry(now + HOUR, 3), entry(now + 2 * HOUR, 4)))
    Plans.prefs().edit().putLong("flutter.rhythm_skip_once_at", sec(now + HOUR)).commit()
    assertEquals(NextEvent(sec(now + 2 * HOUR), A, 4), next())

    // A marker older than a week no longer skips the one-hour entry and is removed.
    Plans.prefs().edit().putLong("flutter.rhythm_skip_once_at", now - 8 * 24 * HOUR).commit()
    assertEquals(3, next()!!.modeId)
    assertFalse(Plans.prefs().contains("flutter.rhythm_skip_once_at"))
  }

  @Test
  fun nothingStoredGivesNull() {
    // Robolectric gives each test empty preferences, and a listed device with no entries also
    // gives null.
    assertNull(next())
    Plans.store(A to listOf())
    assertNull(next())
  }
}
