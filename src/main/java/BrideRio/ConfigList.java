/*
 * Shows a modal dialog that asks the STM for its layout names, lists them as they arrive, and
 * downloads the one the user picks. The constructor builds the components, sends the request with
 * the dialog as callback, and then shows the dialog. Because the dialog is modal, setVisible does
 * not return until the dialog is disposed. receivedEvent adds names to listModel, which the list
 * displays. Download opens a ConfigurationView for the chosen name, hands the layout request to it
 * and disposes the dialog.
 */
package BrideRio;

import gui.ConfigurationView;
import gui.Utils;

import java.nio.charset.StandardCharsets;

import javax.swing.DefaultListModel;

/**
 * Dialog listing the STM's layouts; the one picked is downloaded into a new window.
 */
public class ConfigList extends javax.swing.JDialog implements BrideRio.Callback {

    /** Creates new form ConfigList and asks the STM for its layouts */
    public ConfigList(java.awt.Frame parent) {
        super(parent, true);
        initComponents();

        setLocationRelativeTo(null);

        // The request goes out before setVisible because, for a modal dialog, setVisible(true)
        // blocks until Download, Cancel or the close button disposes it.
        IFUMessages.getConfigListFromIFU(this);
        setVisible(true);
    }

    /**
     * The layout names, each followed by a zero byte
     * @param data
     */
    public void receivedEvent(byte[] data) {
        if (data == null) return;
        // Names are separated by zero bytes. For example, "Boiler\0Pump\0" splits into "Boiler"
        // and "Pump", because split drops trailing empty strings. The isEmpty test skips the empty
        // names that a leading zero or two zeros in a row produce.
        for (String name : new String(data, StandardCharsets.UTF_8).split("\0")) {
            if (!name.isEmpty()) listModel.addElement(name);
        }
    }

    public void receivedError(byte[] data) {
        // The error bytes are not read, and the dialog stays open with any names already listed.
        Utils.reportError("Unable to get the layout list from STM");
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // listModel is a field initializer, so it already exists when the constructor body calls
        // this method.
        ListLayouts = new javax.swing.JList<>(listModel);
        PanelButtons = new javax.swing.JPanel();
        ButtonDownload = new javax.swing.JButton();
        ButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Download layout");
        setAlwaysOnTop(true);

        ListLayouts.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        ListLayouts.setPreferredSize(new java.awt.Dimension(250, 150));
        ListLayouts.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                // Download is enabled only while a row is selected, so
                // ButtonDownloadActionPerformed reads a chosen name.
                ButtonDownload.setEnabled(ListLayouts.getSelectedIndex() >= 0);
            }
        });
        getContentPane().add(ListLayouts, java.awt.BorderLayout.CENTER);

        PanelButtons.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        ButtonDownload.setText("Download");
        ButtonDownload.setEnabled(false);
        ButtonDownload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ButtonDownloadActionPerformed(evt);
            }
        });
        PanelButtons.add(ButtonDownload);

        ButtonCancel.setText("Cancel");
        ButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        PanelButtons.add(ButtonCancel);

        getContentPane().add(PanelButtons, java.awt.BorderLayout.SOUTH);

        pack();
    }

    private void ButtonDownloadActionPerformed(java.awt.event.ActionEvent evt) {
        String name = ListLayouts.getSelectedValue();
        ConfigurationView cv = new ConfigurationView();
        // The title is set before the request because the view's error report reads getTitle.
        cv.setTitle(name);
        // The view registers itself as the config callback, so the layout's objects go to the view
        // and not to this dialog.
        IFUMessages.getConfigFromIFU(cv, name);
        dispose();
    }

    private final DefaultListModel<String> listModel = new DefaultListModel<>();
    private javax.swing.JButton ButtonCancel;
    private javax.swing.JButton ButtonDownload;
    private javax.swing.JList<String> ListLayouts;
    private javax.swing.JPanel PanelButtons;
}
