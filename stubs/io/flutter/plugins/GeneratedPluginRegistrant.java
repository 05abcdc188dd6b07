// Stand-in for the file the Flutter tool generates from the app's plugin list. This project holds
// no plugin, so there is nothing to register.
package io.flutter.plugins;

import engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine engine) {
    }
}
