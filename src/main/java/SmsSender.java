import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
    /**
     * Any failure to open the connection or send yields false instead of an exception. The
     * connection is closed either way.
     */
    public static boolean send(String message, String phoneNumber) {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open(
                "sms://" + phoneNumber);
            TextMessage msg = (TextMessage) conn.newMessage(
                MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(message);
            conn.send(msg);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
