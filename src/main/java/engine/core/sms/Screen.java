package engine.core.sms;

/**
 * Listener that an SmsSender reports the result of a send to.
 */
public interface Screen {

    /**
     * Called once per send: 1 when the message was sent, -1 when the send failed.
     */
    void handleCommand(int commandId);
}
