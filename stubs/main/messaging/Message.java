// Stand-in for the message type of an unidentified library fragment.
package messaging;

public final class Message {
}
