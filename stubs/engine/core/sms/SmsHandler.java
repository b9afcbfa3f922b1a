package engine.core.sms;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the phone's SMS billing service, which is not available here (no Wireless
 * Messaging API). No message is sent. Every send is reported to the listener at once, before
 * send returns: -1 (failed, unpaid), unless a test has set paid, then 1 (sent).
 */
public class SmsHandler implements SmsSender {

    /** Set only by tests. */
    public static boolean paid = false;

    private final Screen listener;
    private MIDlet midlet;

    public SmsHandler(Screen listener) {
        this.listener = listener;
    }

    public void init(MIDlet midlet) {
        this.midlet = midlet;
    }

    public void send(String number, String text) {
        listener.handleCommand(paid ? 1 : -1);
    }
}
