/*
 * Stand-in for the WMA (JSR 120) Message type, which no registry serves: the base of
 * TextMessage, with no members, as SmsSender calls none.
 */
package javax.wireless.messaging;

public interface Message {
}
