/*
 * SMS billing stand-in: the class MicroEmulator's Connector loads for "sms://" addresses. No
 * message leaves the machine. Unpaid as it starts, so send fails; only a test's own call to
 * setPaid changes that. A paid send records the address and text it was given; openCount counts the
 * connections not yet closed.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    private static boolean paid = false;

    public static String lastAddress;
    public static String lastText;
    public static int openCount;

    private String address;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.address = name.substring("sms://".length());
        openCount++;
        return connection;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (!paid) {
            throw new IOException("Payment refused");
        }
        lastAddress = address;
        lastText = ((Text) msg).text;
    }

    public void close() {
        openCount--;
    }

    private static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
