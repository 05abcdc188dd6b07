// Stand-in for the Flutter engine's reply to a method call.
package results;

/**
 * Has no error reply, unlike Flutter's MethodChannel.Result.
 */
public interface CallResult {
    void success(Object result);

    void notImplemented();
}
