package BrideRio;

/**
 * Receives the STM's answers that <code>IFUConnect</code> hands on.
 */
public interface Callback {

    void receivedEvent(byte[] data);

    void receivedError(byte[] data);
}
