// Stand-in for the Flutter engine's method call: the name of the method the Dart side invokes.
package common;

/**
 * Carries no arguments, unlike Flutter's MethodCall.
 */
public final class ChannelCall {
    public final String method;

    public ChannelCall(String method) {
        this.method = method;
    }
}
