package javax.wireless.messaging;

/**
 * Stand-in for the JSR-120 Wireless Messaging API, which the phone gives and no registry serves:
 * only what the MIDlet calls. A message sent through a MessageConnection.
 */
public interface Message {
}
