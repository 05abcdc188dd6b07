package com.beltevex.mirror_dyeing

import android.app.NotificationManager
import android.content.Context
import com.beltevex.mirror_dyeing.rhythm.RhythmMonitorService
import common.ChannelCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import results.CallResult

/**
 * The app's start, as the README runs it: MainActivity launches, the Dart side's stand-in sends
 * "refresh" on channel "rhythm", and the monitor notification the app then shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
      .putString("flutter.rhythm_device_ids", "AA:BB:CC:DD:EE:FF")
      .putString("flutter.device_schedule_AA:BB:CC:DD:EE:FF", """[{"hour":7,"minute":30,"repeatType":"daily","modeId":3}]""")
      .commit()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertTrue(ShadowLog.getLogsForTag("GeneratedPluginsRegister").isEmpty())

    val answers = mutableListOf<Any?>()
    activity.engine.invokeMethod("rhythm", ChannelCall("refresh"), object : CallResult {
      override fun success(result: Any?) { answers += "success:$result" }
      override fun notImplemented() { answers += "notImplemented" }
    })
    assertEquals(listOf<Any?>("success:null"), answers)

    val started = shadowOf(activity.application).nextStartedService
    assertEquals(RhythmMonitorService::class.java.name, started.component!!.className)
    Robolectric.buildService(RhythmMonitorService::class.java, started).create().startCommand(0, 1)
    val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(4401)
    val title = shown.extras.getString("android.title")
    val text = shown.extras.getString("android.text")
    println("Notification 4401: $title / $text")
    assertEquals("节律计划运行中", title)
    assertTrue(text!!.startsWith("下次：模式 3 · "))
  }
}
