// Stand-in for the Flutter engine's handler of a message channel's reply.
package handlers;

public interface ReplyHandler {
    void onReply(Object reply);
}
