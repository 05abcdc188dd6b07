/*
 * Connects a Flutter-side channel to the Android host. A "refresh" call clears a paused flag in
 * the Flutter preferences, reschedules rhythm work through RhythmScheduler and starts
 * RhythmMonitorService. A reply is read as a JSON object, and its "handled" flag goes to a
 * KeyResponseHandler reached through a second instance of this class.
 */
package flutter.channel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.rhythm.util.AppUtils;

import com.beltevex.mirror_dyeing.MainActivity;
import com.beltevex.mirror_dyeing.rhythm.RhythmMonitorService;

import common.ChannelCall;
import common.ServiceLauncher;

import handlers.CallHandler;
import handlers.ReplyHandler;

import keyevents.KeyResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import results.CallResult;

import schedule.RhythmScheduler;

/**
 * Shared handler: answers "refresh" calls when it holds the activity,
 * and unpacks key event replies when it holds another handler.
 */
public final class RhythmChannelHandler implements CallHandler, ReplyHandler {
    /**
     * Each method casts this field differently: onCall needs a MainActivity, and onReply needs
     * another RhythmChannelHandler whose own target is a KeyResponseHandler. Any other type throws
     * ClassCastException.
     */
    public final Object target;

    public RhythmChannelHandler(Object target) {
        this.target = target;
    }

    @Override
    public void onCall(ChannelCall call, CallResult result) {
        // The cast runs before the method name is checked, so even an unknown call needs a
        // MainActivity target.
        MainActivity activity = (MainActivity) target;
        if ("refresh".equals(call.method)) {
            SharedPreferences sharedPreferences = AppUtils.getFlutterPreferences(activity);
            // apply() writes the cleared flag asynchronously, and the code then goes on to
            // reschedule and start the service.
            sharedPreferences.edit().putBoolean("flutter.rhythm_bg_paused", false).apply();
            RhythmScheduler.reschedule(activity);
            ServiceLauncher.start(activity, new Intent(activity, RhythmMonitorService.class));
            // Returning here keeps notImplemented from also answering the same call.
            result.success(null);
            return;
        }
        result.notImplemented();
    }

    @Override
    public void onReply(Object reply) {
        // onHandled is always reached. It gets false for a null reply, or when the JSON lacks a
        // boolean "handled", which is logged. A reply that is not a JSONObject throws from the
        // uncaught cast.
        RhythmChannelHandler owner = (RhythmChannelHandler) target;
        boolean handled = false;
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyResponseHandler) owner.target).onHandled(handled);
    }
}
