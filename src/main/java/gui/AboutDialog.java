/*
 * Shows a fixed-size, always-on-top dialog containing a logo, a read-only block of contact text
 * and a version line, and it is closed by its Ok button or the window frame. The constructor
 * builds the component tree in initComponents and centres the packed dialog on screen. It then
 * replaces the version label's placeholder text with GUI_VERSION, so that order must be kept for
 * the real version to appear.
 */
package gui;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * All information concerning the GUI is displayed in the <code>AboutDialog</code>.
 */
public class AboutDialog extends javax.swing.JDialog {

    /**
     * The <code>AboutDialog</code> constructor sets the centre of the dialog to the centre
     * of the screen and reads in the GUI's current version number.
     * @param parent
     * @param modal
     *
     *
     */
    public AboutDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Passing null centres the dialog on the screen; this runs after pack() in initComponents,
        // so the final packed size is used.
        setLocationRelativeTo(null);
        version.setText(GUI_VERSION);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents

        PanelMain = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        ButtonImage = new javax.swing.JButton();
        ScrollPane = new javax.swing.JScrollPane();
        TextArea = new javax.swing.JTextArea();
        PanelButtons = new javax.swing.JPanel();
        ButtonOk = new javax.swing.JButton();
        JPanel jPanel1 = new JPanel();
        JLabel jLabel1 = new JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("STM GUI Infomation");
        setAlwaysOnTop(true);
        setResizable(false);
        // The absolute layout places the two panels at fixed pixel positions below; because
        // resizing is turned off, those sizes stay as set.
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        PanelMain.setLayout(new java.awt.BorderLayout(10, 10));

        jScrollPane1.setBorder(null);

        // getResource returns null if the image is not on the class path, and the ImageIcon
        // constructor then throws, so the dialog cannot be built without the image.
        ButtonImage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/gui/logo.png"))); // NOI18N
        ButtonImage.setBorder(null);
        // The button is disabled so the logo cannot be clicked; giving it the same picture as its
        // disabled icon keeps the logo from being drawn greyed out.
        ButtonImage.setDisabledIcon(new javax.swing.ImageIcon(getClass().getResource("/gui/logo.png")));
        ButtonImage.setEnabled(false);
        jScrollPane1.setViewportView(ButtonImage);

        PanelMain.add(jScrollPane1, java.awt.BorderLayout.PAGE_START);

        ScrollPane.setBorder(null);
        ScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        TextArea.setEditable(false);
        TextArea.setColumns(20);
        TextArea.setFont(new java.awt.Font("Comic Sans MS", 1, 13)); // NOI18N
        TextArea.setText(
            "Example Software Ltd\n1 Sample House\nSampletown\nAB1 2CD\n\nhttp://www.software.example/"
        );
        TextArea.setBorder(null);
        // Non-opaque so the text is drawn on the panel's own background rather than on a separate
        // filled box.
        TextArea.setOpaque(false);
        ScrollPane.setViewportView(TextArea);

        PanelMain.add(ScrollPane, java.awt.BorderLayout.CENTER);

        getContentPane().add(PanelMain, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 387, 258));

        PanelButtons.setPreferredSize(new java.awt.Dimension(200, 25));
        PanelButtons.setLayout(new java.awt.BorderLayout(10, 10));

        ButtonOk.setText("Ok");
        ButtonOk.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ButtonOkActionPerformed(evt);
            }
        });
        PanelButtons.add(ButtonOk, java.awt.BorderLayout.EAST);
        
        jLabel1.setText("Version:");
        jPanel1.add(jLabel1);
        
        // Placeholder only; the constructor overwrites it with GUI_VERSION after initComponents
        // returns.
        version.setText("jLabel2");
        jPanel1.add(version);
        
        PanelButtons.add(jPanel1, java.awt.BorderLayout.WEST);

        // A height of -1 keeps the panel's preferred height of 25 set above; y of 268 leaves a 10
        // pixel gap below the main panel, which ends at 258.
        getContentPane().add(PanelButtons, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 268, 387, -1));

        pack();
    }// </editor-fold>//GEN-END:initComponents

  private void ButtonOkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ButtonOkActionPerformed
    // Releases the dialog the same way as closing it from the frame does, given DISPOSE_ON_CLOSE.
    dispose();
  }//GEN-LAST:event_ButtonOkActionPerformed

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton ButtonImage;
  private javax.swing.JButton ButtonOk;
  private javax.swing.JPanel PanelButtons;
  private javax.swing.JPanel PanelMain;
  private javax.swing.JScrollPane ScrollPane;
  private javax.swing.JTextArea TextArea;
  private javax.swing.JScrollPane jScrollPane1;
  // End of variables declaration//GEN-END:variables
  private final JLabel version = new JLabel();
 
  /**
   * The GUI's version number shown in the <code>AboutDialog</code>.
   */
  public static final String GUI_VERSION = "2.3.3";
}
