// Stand-in for the Flutter engine's key event responder, told whether the framework handled a key.
package keyevents;

public interface KeyResponseHandler {
    void onHandled(boolean handled);
}
