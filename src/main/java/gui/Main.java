package gui;

import java.util.logging.Level;

/**
 * Starts the GUI: builds the <code>MainWindow</code> on the event thread and shows it.
 */
public class Main {

    /**
     * The one main window, reached by the dialogs and the STM connection.
     */
    public static MainWindow mainWindow;

    public static void main(String[] args) {
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                mainWindow = new MainWindow();
                mainWindow.setVisible(true);
            }
        });
    }

    /**
     * Logs the exception with its stack trace.
     * @param ex
     */
    public static void logException(Exception ex) {
        Utils.logger.log(Level.SEVERE, ex.toString(), ex);
    }
}
