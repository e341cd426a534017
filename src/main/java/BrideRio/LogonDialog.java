/*
 * Modal Swing dialog that takes a username, starts a logon to the STM, and acts as the Callback
 * for the reply. The Logon button calls IFUMessages.LogonToIFU with this dialog as the target. If
 * that call succeeds, the username is saved to user preferences and the shared ping task is
 * started. The reply later reaches receivedEvent, which sets the user level and replaces this
 * dialog with a ConfigList, or receivedError, which reports failure and disposes the dialog.
 * Because the dialog is modal, the constructor does not return until the dialog is closed.
 */
package BrideRio;

import gui.Main;
import gui.Utils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * Dialog for logging on to the STM.
 */
public class LogonDialog extends javax.swing.JDialog implements BrideRio.Callback {

    /**
     * Contains details of an entry to be added to the the connection drop
     * down.
     */
    protected class ConnectionDetails {

        /**
         * Validity is computed once, so later changes to username do not update it.
         */
        public ConnectionDetails(String username) {
            this.username = username;
            valid = checkValid();
        }

        public String toString() {
            // Mark invalid entries
            String s = username;
            // An invalid name such as "x" is shown as "x (invalid)".
            if (!valid) {
                s = s + " (invalid)";
            }

            return s;
        }

        public boolean isValid() {
            return valid;
        }

        /**
         * Should this connection detail be valid
         * @return
         */
        public boolean checkValid() {
            // A name of zero or one character is invalid, so the default "stm" passes.
            if (username.length() <= 1) {
                return false;
            }

            return true;
        }

        public String username;
        private boolean valid;
    }

    /**
     * Our user logged on OK to the STM so store the supplied info for later use
     * @param data
     */
    public void receivedEvent(byte[] data)
    {
        // A null body is treated as a failed logon.
        if(data == null) {
            Utils.logger.warning("INTERNAL ERROR : No data with message");
            receivedError(data);
        } else {
            // All went well so we are pretty much set.
            int user_level = Utils.processByte4(data, 0);
            // Swap endian
            user_level = Integer.reverseBytes(user_level);
            // Set this as the user level in the main form
            Main.mainWindow.setUser_level(user_level);

            // The user level set above comes from the first four body bytes, read by processByte4
            // and byte-swapped with Integer.reverseBytes.
            Utils.reportMessage(TextFieldUser.getText() + " logged on to STM");

            // Close down this window and open the configuration list
            setVisible(false);
            dispose();

            // invokeLater creates the ConfigList on the Swing event thread, whichever thread
            // delivered the reply, and only after this dialog has been disposed.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    new ConfigList(Main.mainWindow);
                }
            });
        }
    }

    /**
     * Oops we failed to logon to the STM
     * @param data
     */
    public void receivedError(byte[] data){
            // The report uses the name still in the text field, and the dialog closes without
            // offering a retry.
            Utils.reportError("User " +TextFieldUser.getText()  + " failed to logon to STM");
            dispose();
    }


    /** Creates new form LogonDialog */
    public LogonDialog(java.awt.Frame parent) {
        // Modal, so setVisible at the end of this constructor blocks the caller until the dialog
        // is disposed.
        super(parent, true);
        initComponents();

        // Passing null centres the dialog on the screen.
        setLocationRelativeTo(null);

        // Now load any missing user information from previous connection
        loadPreferences();

        // The password row is hidden, so the user cannot enter a password.
        PanelPass.setVisible(false); // No password entry
        // Releasing Enter anywhere in the window clicks Logon through doReturn. doClick has no
        // effect while the button is disabled, so Enter does nothing until a name is typed.
        ButtonLogon.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(javax.swing.KeyStroke.getKeyStroke("released ENTER"), "aReturn");
        ButtonLogon.getActionMap().put("aReturn", doReturn);
        setVisible(true);

    }
    /**
     * Instance field initialisers run before the constructor body, so doReturn is already set when
     * the constructor stores it in the action map.
     */
    private Action doReturn = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            ButtonLogon.doClick();
        }
    };

    private void savePreferences() {
        Utils.logger.fine("Saving logon dialog preferences");
        java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userRoot();
        // Stored under the user-root key GUILogon, which loadPreferences reads back.
        prefs.put("GUILogon", TextFieldUser.getText());
    }

    /**
     * Set the last connected user into the system
     */
    private void loadPreferences() {
        Utils.logger.fine("Load logon dialog preferences");

        // Set username
        java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userRoot();
        String uname = prefs.get("GUILogon", "");

        // Fills in the name saved by the last successful logon, or the empty default when none is
        // stored.
        TextFieldUser.setText(uname);
    }


    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // Layout: a vertical stack of the user and password rows above a right-aligned row of
        // buttons.
        PanelCenter = new javax.swing.JPanel();
        PanelUser = new javax.swing.JPanel();
        LabelUser = new javax.swing.JLabel();
        TextFieldUser = new javax.swing.JTextField();
        PanelPass = new javax.swing.JPanel();
        LabelPassword = new javax.swing.JLabel();
        Password = new javax.swing.JPasswordField();
        PanelButtons = new javax.swing.JPanel();
        ButtonLogon = new javax.swing.JButton();
        ButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Logon to STM");
        setAlwaysOnTop(true);
        PanelCenter.setLayout(new javax.swing.BoxLayout(PanelCenter, javax.swing.BoxLayout.Y_AXIS));

        PanelUser.setLayout(new java.awt.GridBagLayout());

        LabelUser.setText("Username");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.insets = new java.awt.Insets(10, 5, 0, 5);
        PanelUser.add(LabelUser, gridBagConstraints1);

        TextFieldUser.setPreferredSize(new java.awt.Dimension(150, 22));
        TextFieldUser.addCaretListener(new javax.swing.event.CaretListener() {
            public void caretUpdate(javax.swing.event.CaretEvent evt) {
                TextFieldUserCaretUpdate(evt);
            }
        });

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(10, 0, 0, 5);
        PanelUser.add(TextFieldUser, gridBagConstraints1);

        PanelCenter.add(PanelUser);

        PanelPass.setLayout(new java.awt.GridBagLayout());

        LabelPassword.setText("Password");
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.insets = new java.awt.Insets(5, 5, 0, 5);
        PanelPass.add(LabelPassword, gridBagConstraints1);

        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(5, 0, 0, 5);
        PanelPass.add(Password, gridBagConstraints1);

        PanelCenter.add(PanelPass);

        getContentPane().add(PanelCenter, java.awt.BorderLayout.CENTER);

        PanelButtons.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        ButtonLogon.setText("Logon");
        // Logon starts disabled; TextFieldUserCaretUpdate enables it once the field holds text.
        ButtonLogon.setEnabled(false);
        ButtonLogon.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ButtonLogonActionPerformed(evt);
            }
        });

        PanelButtons.add(ButtonLogon);

        ButtonCancel.setText("Cancel");
        ButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ButtonCancelActionPerformed(evt);
            }
        });

        PanelButtons.add(ButtonCancel);

        getContentPane().add(PanelButtons, java.awt.BorderLayout.SOUTH);

        pack();
    }//GEN-END:initComponents

    /**
     * Runs on every caret move, so the button follows the field after each edit. A name made only
     * of spaces still counts as entered.
     */
    private void TextFieldUserCaretUpdate(javax.swing.event.CaretEvent evt) {//GEN-FIRST:event_TextFieldUserCaretUpdate
        boolean flag = true;

        // Only allow logon once a username has been entered
        if(TextFieldUser.getText().equals("")) {
            flag = false;
        }

        ButtonLogon.setEnabled(flag);
    }//GEN-LAST:event_TextFieldUserCaretUpdate

    private void ButtonLogonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ButtonLogonActionPerformed
        // Records that a logon was tried; the Cancel handler then disconnects a second time.
        loggingOn = true;

        String pass = new String(Password.getPassword());

        // Try to connect to the logon and check for bad logon
        if(IFUMessages.LogonToIFU(this,TextFieldUser.getText(),pass)) {
            // Preferences are saved and pings started only when LogonToIFU reports success. The
            // dialog stays open until receivedEvent or receivedError closes it.
            savePreferences();
            IFUConnect.pingThread.start ();
            Utils.reportMessage("Logged on as " + TextFieldUser.getText()  + "\n");
        } else {
            Utils.reportError("Unable to connect to STM");
        }

        // Cleared whichever way the logon went.
        Main.mainWindow.setLdCancelled(false);
    }//GEN-LAST:event_ButtonLogonActionPerformed

    private void ButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ButtonCancelActionPerformed
            // The dialog is disposed and the main window disconnects once; it disconnects a second
            // time if Logon was pressed earlier.
            setVisible(false);
            dispose();
            Main.mainWindow.setLdCancelled(true);
            Main.mainWindow.disconnect ();
            if (loggingOn) {
                Main.mainWindow.disconnect();
            }
    }//GEN-LAST:event_ButtonCancelActionPerformed


    /**
     * Created with each dialog; ConnectionDetails is an inner class, so every entry needs this
     * enclosing dialog.
     */
    ConnectionDetails defaultDetails[] = {new ConnectionDetails("stm") };


    private static final String PREF_KEY_CONNECT_UNAME = "IFU_CONNECT_UNAME";


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton ButtonCancel;
    private javax.swing.JButton ButtonLogon;
    private javax.swing.JLabel LabelPassword;
    private javax.swing.JLabel LabelUser;
    private javax.swing.JPanel PanelButtons;
    private javax.swing.JPanel PanelCenter;
    private javax.swing.JPanel PanelPass;
    private javax.swing.JPanel PanelUser;
    private javax.swing.JPasswordField Password;
    private javax.swing.JTextField TextFieldUser;
    // End of variables declaration//GEN-END:variables
    private boolean loggingOn=false;
}
