// Stand-in for the Flutter engine, which is not rebuilt here. It keeps the app's method-channel
// handlers by channel name and lets the Dart side's stand-in (a test, the README's start) invoke them.
package engine;

import android.content.Context;

import common.ChannelCall;

import handlers.CallHandler;

import java.util.HashMap;
import java.util.Map;

import results.CallResult;

public class FlutterEngine {
    public final Context context;
    private final Map<String, CallHandler> handlers = new HashMap<>();

    public FlutterEngine(Context context) {
        this.context = context;
    }

    /** Sets the handler of the named channel; null removes it. */
    public void setMethodCallHandler(String channel, CallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** What the Dart side does: a channel with no handler answers notImplemented. */
    public void invokeMethod(String channel, ChannelCall call, CallResult result) {
        CallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        // Runs the handler at once on the caller's thread, whereas Flutter delivers a Dart call as
        // a platform-thread message.
        handler.onCall(call, result);
    }
}
