/*
 * Robolectric tests that launch MainActivity and drive its "rhythm" channel through the engine. A
 * stored plan plus a refresh call must clear the pause flag, arm the next alarm and start
 * RhythmMonitorService, whose notification 4401 then shows the next event. Plans stores the plan
 * entries and gives access to the preferences. A third test checks that a key-event reply reports
 * its handled flag once for each reply.
 */
package com.beltevex.mirror_dyeing

import android.app.NotificationManager
import android.content.Context
import com.beltevex.mirror_dyeing.Plans.A
import com.beltevex.mirror_dyeing.Plans.HOUR
import com.beltevex.mirror_dyeing.rhythm.RhythmMonitorService
import common.ChannelCall
import flutter.channel.RhythmChannelHandler
import keyevents.KeyResponseHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import results.CallResult

/** MainActivity's engine and the "rhythm" channel, as the Dart side's stand-in uses them. */
@RunWith(RobolectricTestRunner::class)
class ChannelTest {

  /**
   * Collects each answer the handler gives, success with its value or notImplemented, in arrival
   * order; the list is read as soon as invokeMethod returns.
   */
  private fun call(activity: MainActivity, method: String): List<String> {
    val answers = mutableListOf<String>()
    activity.engine.invokeMethod("rhythm", ChannelCall(method), object : CallResult {
      override fun success(result: Any?) { answers += "success:$result" }
      override fun notImplemented() { answers += "notImplemented" }
    })
    return answers
  }

  /** The README's start: launch, send "refresh", print the monitor notification shown. */
  @Test
  fun start() {
    // A daily entry at 07:30 with mode 3, which the notification text checked below has to repeat.
    Plans.store(A to listOf(JSONObject("""{"hour":7,"minute":30,"repeatType":"daily","modeId":3}""")))
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // onCreate's plugin registration is expected to log nothing under GeneratedPluginsRegister.
    assertTrue(ShadowLog.getLogsForTag("GeneratedPluginsRegister").isEmpty())
    assertEquals(listOf("success:null"), call(activity, "refresh"))

    // Robolectric only records the started intent, so the test builds the service from it and
    // starts the service itself.
    val started = shadowOf(activity.application).nextStartedService
    Robolectric.buildService(RhythmMonitorService::class.java, started).create().startCommand(0, 1)
    val manager = Plans.app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // 4401 is the monitor notification's id, the same one RefreshRunnable posts again.
    val shown = shadowOf(manager).getNotification(4401)
    val title = shown.extras.getString("android.title")
    val text = shown.extras.getString("android.text")
    println("Notification 4401: $title / $text")
    assertEquals("节律计划运行中", title)
    assertEquals("下次：模式 3 · 07:30", text)
  }

  @Test
  fun refreshClearsPauseArmsAlarmAndStartsMonitor() {
    val now = System.currentTimeMillis()
    Plans.store(A to listOf(Plans.entry(now + HOUR, 3)))
    // The plan starts out paused, so the refresh below has to clear the flag.
    Plans.prefs().edit().putBoolean("flutter.rhythm_bg_paused", true).commit()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    assertEquals(listOf("success:null"), call(activity, "refresh"))
    // The default of true makes this check fail if the key were removed instead of set to false.
    assertFalse(Plans.prefs().getBoolean("flutter.rhythm_bg_paused", true))
    // The armed alarm has to fire at the entry's time, one HOUR from now.
    assertEquals(Plans.sec(now + HOUR), Plans.nextAlarm()!!.triggerAtMs)
    assertEquals(RhythmMonitorService::class.java.name, shadowOf(activity.application).nextStartedService.component!!.className)

    // A method the handler does not know answers notImplemented.
    assertEquals(listOf("notImplemented"), call(activity, "sync"))
  }

  @Test
  fun keyEventReplyIsReportedOnce() {
    val handled = mutableListOf<Boolean>()
    // The reply passes through two RhythmChannelHandler layers to the KeyResponseHandler's
    // callback.
    val reply = RhythmChannelHandler(RhythmChannelHandler(KeyResponseHandler { handled += it }))
    reply.onReply(JSONObject().put("handled", true))
    assertEquals(listOf(true), handled)
    // A null reply and a reply without a handled key both count as not handled, and each is
    // reported once.
    reply.onReply(null)
    reply.onReply(JSONObject().put("other", 1))
    assertEquals(listOf(true, false, false), handled)
  }
}
