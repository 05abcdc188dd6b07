/*
 * Exercises the scheduler, its alarm and the monitor service's foreground notification with two
 * stored devices. RhythmScheduler.reschedule arms one alarm for the next event. Firing that alarm
 * starts RhythmForegroundService with the event's device and mode, and arms the event after it.
 * RhythmMonitorService shows the next event and refreshes on the main looper, which the tests
 * advance with idle. Its actions either skip the shown event or pause the plan and stop both
 * services.
 */
package com.beltevex.mirror_dyeing

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.beltevex.mirror_dyeing.Plans.A
import com.beltevex.mirror_dyeing.Plans.B
import com.beltevex.mirror_dyeing.Plans.HOUR
import com.beltevex.mirror_dyeing.Plans.entry
import com.beltevex.mirror_dyeing.Plans.sec
import com.beltevex.mirror_dyeing.rhythm.RhythmForegroundService
import com.beltevex.mirror_dyeing.rhythm.RhythmMonitorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import schedule.RhythmScheduler
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** The plan's alarms, monitor notification and its actions, with two devices stored. */
@RunWith(RobolectricTestRunner::class)
class RhythmPlanTest {

  private val now = System.currentTimeMillis()
  private val app = Plans.app()
  private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  private fun text(n: Notification) = n.extras.getString("android.title") + " / " + n.extras.getString("android.text")

  /**
   * Formats the second-truncated instant as the notification shows it, in the default locale and
   * time zone.
   */
  private fun time(atMs: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(sec(atMs)))

  private fun actions(n: Notification) = n.actions.map { it.title.toString() }

  /**
   * Advances the paused main looper. Zero minutes just runs what is already due, such as work
   * posted by a fired alarm or a sent action.
   */
  private fun idle(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

  /**
   * The next event is A's mode 3 at one hour. B's one-hour entry is disabled, so after a skip the
   * next event is B's mode 5 at two hours.
   */
  private fun storeTwoDevices() = Plans.store(
    A to listOf(entry(now + HOUR, 3), entry(now + 3 * HOUR, 4, "monthly")),
    B to listOf(entry(now + 2 * HOUR, 5, "monthly"), entry(now + HOUR, 6, enabled = false))
  )

  @Test
  fun schedulingArmsExactAlarmOrInexactCancelsWithoutEventAndKeepsWhilePaused() {
    storeTwoDevices()
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    RhythmScheduler.reschedule(app)
    val alarm = Plans.nextAlarm()!!
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
    assertEquals(sec(now + HOUR), alarm.triggerAtMs)
    assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
    val extras = shadowOf(alarm.operation).savedIntent
    assertEquals(A, extras.getStringExtra("deviceId"))
    assertEquals(3, extras.getIntExtra("modeId", -1))
    assertEquals(sec(now + HOUR), extras.getLongExtra("triggerAtMillis", 0))

    // Without exact-alarm permission the alarm is still set, only with a non-exact window.
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    RhythmScheduler.reschedule(app)
    assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, Plans.nextAlarm()!!.windowLengthMs)

    // While paused, reschedule keeps the armed alarm even though no event is left, and B has also
    // dropped out of the id set. Once unpaused, the same plan cancels the alarm.
    Plans.prefs().edit().putBoolean("flutter.rhythm_bg_paused", true).commit()
    Plans.store(A to listOf())
    RhythmScheduler.reschedule(app)
    assertEquals(sec(now + HOUR), Plans.nextAlarm()!!.triggerAtMs)

    Plans.prefs().edit().putBoolean("flutter.rhythm_bg_paused", false).commit()
    RhythmScheduler.reschedule(app)
    assertNull(Plans.nextAlarm())
  }

  @Test
  fun alarmStartsTheModeWriteAndArmsTheFollowingEvent() {
    // Uses 1500 ms rather than 1000 because sec drops up to 999 ms, so the trigger still lies at
    // least about 500 ms ahead at reschedule.
    Plans.store(A to listOf(entry(now + 1500, 3)), B to listOf(entry(now + HOUR, 5, "monthly")))
    RhythmScheduler.reschedule(app)
    val alarm = Plans.nextAlarm()!!
    // Waits on the real clock until just past the trigger, so once the alarm fires this event is
    // past and the next alarm goes to B's event.
    Thread.sleep(sec(now + 1500) - System.currentTimeMillis() + 20)
    Plans.alarms().fireAlarm(alarm)
    idle(0)

    val started = shadowOf(app).nextStartedService
    assertEquals(RhythmForegroundService::class.java.name, started.component!!.className)
    assertEquals(A, started.getStringExtra("deviceId"))
    assertEquals(3, started.getIntExtra("modeId", -1))
    assertEquals(sec(now + HOUR), Plans.nextAlarm()!!.triggerAtMs)
  }

  @Test
  fun monitorNotificationShowsNextEventAndRefreshesEachMinuteUntilDestroyed() {
    storeTwoDevices()
    val controller = Robolectric.buildService(RhythmMonitorService::class.java).create()
    val shadow = shadowOf(controller.get())
    assertEquals(4401, shadow.lastForegroundNotificationId)
    assertEquals("节律计划运行中 / 下次：模式 3 · ${time(now + HOUR)}", text(shadow.lastForegroundNotification))
    assertEquals(listOf("跳过本次", "退出计划"), actions(shadow.lastForegroundNotification))

    // Emptying both plans and letting one minute pass shows the notification updating on its own,
    // now with only the exit action.
    Plans.store(A to listOf(), B to listOf())
    idle(1)
    assertEquals("节律计划运行中 / 未连接设备：连接设备后才可后台执行", text(shadowOf(manager).getNotification(4401)))
    assertEquals(listOf("退出计划"), actions(shadowOf(manager).getNotification(4401)))

    Plans.prefs().edit().putBoolean("flutter.rhythm_bg_paused", true).commit()
    idle(1)
    assertTrue(text(shadowOf(manager).getNotification(4401)).startsWith("节律计划已暂停 / "))

    // After destroy, two more minutes pass and no refresh brings the notification back.
    controller.destroy()
    idle(2)
    assertNull(shadowOf(manager).getNotification(4401))
  }

  @Test
  fun skipOnceMovesAlarmAndNotificationToTheEventAfter() {
    storeTwoDevices()
    RhythmScheduler.reschedule(app)
    val controller = Robolectric.buildService(RhythmMonitorService::class.java).create()
    val skip = shadowOf(controller.get()).lastForegroundNotification.actions[0]
    assertEquals("跳过本次", skip.title)
    // Sending the skip action records the skipped event's time as the marker, moves the alarm to
    // the following event and asks to start the monitor service again.
    skip.actionIntent.send()
    idle(0)

    assertEquals(sec(now + HOUR), Plans.prefs().getLong("flutter.rhythm_skip_once_at", 0))
    assertEquals(sec(now + 2 * HOUR), Plans.nextAlarm()!!.triggerAtMs)
    val again = shadowOf(app).nextStartedService
    assertEquals(RhythmMonitorService::class.java.name, again.component!!.className)
    // Feeding that start request to the same controller is what refreshes the notification to the
    // following event.
    controller.withIntent(again).startCommand(0, 2)
    assertEquals("节律计划运行中 / 下次：模式 5 · ${time(now + 2 * HOUR)}", text(shadowOf(manager).getNotification(4401)))
  }

  @Test
  fun exitPlanPausesCancelsTheAlarmAndStopsBothServices() {
    storeTwoDevices()
    RhythmScheduler.reschedule(app)
    val controller = Robolectric.buildService(RhythmMonitorService::class.java).create()
    val exit = shadowOf(controller.get()).lastForegroundNotification.actions.last()
    assertEquals("退出计划", exit.title)
    exit.actionIntent.send()
    idle(0)

    assertTrue(Plans.prefs().getBoolean("flutter.rhythm_bg_paused", false))
    assertNull(Plans.nextAlarm())
    // The two stop requests are compared as a set, so their order does not matter.
    val stopped = setOf(shadowOf(app).nextStoppedService.component!!.className, shadowOf(app).nextStoppedService.component!!.className)
    assertEquals(setOf(RhythmMonitorService::class.java.name, RhythmForegroundService::class.java.name), stopped)
  }
}
