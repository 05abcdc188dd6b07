// Stand-in for the Flutter engine's method-channel handler.
package handlers;

import common.ChannelCall;

import results.CallResult;

public interface CallHandler {
    void onCall(ChannelCall call, CallResult result);
}
