package gui;

import java.awt.Color;
import java.util.logging.Logger;

/**
 * Reporting to the status label and the log, and the byte handling of the STM messages.
 */
public class Utils {

    public static final Logger logger = Logger.getLogger("gui");

    /**
     * Shows the text in the main window's status label and logs it.
     * @param text
     */
    public static void reportMessage(final String text) {
        onEventThread(new Runnable() {
            @Override
            public void run() {
                MainWindow.setStatusText(text);
            }
        });
        logger.info(text);
    }

    /**
     * Shows the text in red in the main window's status label and logs a warning.
     * @param text
     */
    public static void reportError(final String text) {
        onEventThread(new Runnable() {
            @Override
            public void run() {
                MainWindow.setStatusText(text, Color.RED);
            }
        });
        logger.warning(text);
    }

    /**
     * The status label is changed on the event thread, so an answer of the STM that arrives while
     * the event thread is still sending the request is shown after what that request reports.
     */
    private static void onEventThread(Runnable work) {
        if (javax.swing.SwingUtilities.isEventDispatchThread()) {
            work.run();
        } else {
            javax.swing.SwingUtilities.invokeLater(work);
        }
    }

    /**
     * Writes the short big-endian at the offset.
     */
    public static void addShortToBuffer(byte[] buffer, int offset, short value) {
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
    }

    /**
     * Writes the int big-endian at the offset.
     */
    public static void addIntToBuffer(byte[] buffer, int offset, int value) {
        addShortToBuffer(buffer, offset, (short) (value >> 16));
        addShortToBuffer(buffer, offset + 2, (short) value);
    }

    /**
     * Reads two bytes big-endian at the offset, unsigned.
     */
    public static int processByte2(byte[] buffer, int offset) {
        return toInt(buffer[offset]) << 8 | toInt(buffer[offset + 1]);
    }

    /**
     * Reads four bytes big-endian at the offset.
     */
    public static int processByte4(byte[] buffer, int offset) {
        return processByte2(buffer, offset) << 16 | processByte2(buffer, offset + 2);
    }

    /**
     * The unsigned value of the byte.
     */
    public static int toInt(byte b) {
        return b & 0xff;
    }

    /**
     * The two arrays one after the other.
     */
    public static byte[] join(byte[] first, byte[] second) {
        byte[] joined = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
