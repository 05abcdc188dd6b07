/*
 * Everything happens in onCreate, in a fixed order: the engine is built first because plugin
 * registration and the "rhythm" channel handler both act on it.
 */
package com.beltevex.mirror_dyeing

import android.app.Activity
import android.os.Bundle
import app.rhythm.util.AppUtils
import engine.FlutterEngine
import flutter.channel.RhythmChannelHandler

/**
 * Launcher activity. It starts the Flutter engine, registers the generated plugins and answers
 * the "rhythm" channel; the UI is Flutter's, so it sets no layout of its own.
 */
class MainActivity : Activity() {

  /**
   * ChannelTest reads this after setup; reading it before onCreate has run throws
   * UninitializedPropertyAccessException.
   */
  lateinit var engine: FlutterEngine

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    engine = FlutterEngine(this)
    AppUtils.registerGeneratedPlugins(engine)
    engine.setMethodCallHandler("rhythm", RhythmChannelHandler(this))
  }
}
