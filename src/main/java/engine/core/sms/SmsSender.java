package engine.core.sms;

import javax.microedition.midlet.MIDlet;

/**
 * Sends a purchase SMS and reports the result to its Screen listener through handleCommand
 * (1 sent, -1 failed).
 */
public interface SmsSender {

    void init(MIDlet midlet);

    /**
     * Returns nothing. The outcome reaches the Screen listener as 1 or -1.
     */
    void send(String number, String text);
}
