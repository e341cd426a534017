/*
 * Runs the main frame, which holds a scrolling desktop of ConfigurationView windows in the centre,
 * a shared status label along the bottom, and menus for connecting, downloading a layout,
 * disconnecting and quitting. Views are tracked in two static lists: windowNames holds layout
 * titles and windowCV holds the live view objects. removeAllWindows drops the views but keeps the
 * names, so reloadAllWindows can request every named layout again, while disconnect clears both
 * lists. Only Connect is enabled at start; a connect and logon that are not cancelled enable
 * Download and Disconnect, and disconnect or disableWindows restore the starting state.
 */
package gui;

import BrideRio.ConfigList;
import BrideRio.ConnectDialog;
import BrideRio.IFUConnect;
import BrideRio.IFUMessages;
import BrideRio.LogonDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.jscroll.JScrollDesktopPane;

/**
 * The <code>MainWindow</code> contains the <code>ConfigurationView<code>s.
 * Also included is a label that displays the status of incoming messages
 * from the STM. The following menu options are available:
 * <ul>
 * <li> <code>File</code>
 * <ul>   
 * <li> <code>Quit</code> - shuts down the GUI.
 * </ul>
 * <li> <code>Connection</code>
 * <ul>
 * <li> <code>Connect</code> - allows the GUI to establish a communication link with the STM.
 * <li> <code>Download</code> - Enables a user to download an existing layout from the database.
 * <li> <code>Disconnect</code> - removes the GUI from the STM.
 * </ul>
 * <li> <code>Help</code>
 * <ul>
 * <li> <code>About</code> - displays the <code>AboutDialog</code>.
 * </ul>
 * </ul>
 */
public class MainWindow extends javax.swing.JFrame {

  /**
   * The list of <code>ConfigurationView</code> names is maintained
   * in this list. This is required to rebuild all layout windows.
   */
  private static LinkedList<String> windowNames = new LinkedList<>();
  /**
   * Holds every added view, including several with the same title, since addWindow checks only
   * windowNames; start, stop and remove-all walk this list in insertion order.
   */
  private static LinkedList<ConfigurationView> windowCV = new LinkedList<>();
  /**
   * Runs the requests of reloadAllWindows one after another.
   */
  private static final ExecutorService reloadQueue = Executors.newSingleThreadExecutor();
  /**
   * Only stored and returned through its getter and setter; nothing else in this class reads it.
   */
  private int user_level = 0;  // Default User Level
  private String destination = ""; // current destination name
  /**
   * Set from outside through setLdCancelled; the Connect handler reads it after LogonDialog to
   * decide whether to enable Download and Disconnect.
   */
  private boolean ldcancelled = false;
  
  /**
   * Creates the main window.
   */
  public MainWindow() {
    this.setIconImage(
            Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/gui/logo.png"))
    );
    initComponents();
    // The desktop pane is created after initComponents, which has already put the status label in
    // the south slot, and it goes in the centre of the content pane's border layout.
    dPane = new JScrollDesktopPane();
    this.getContentPane().add(dPane,BorderLayout.CENTER);
    // Runs after pack(), so centring uses the 800 by 600 preferred size.
    this.setLocationRelativeTo(null);
  }
  
  /**
   * The <code>setStatusText</code> method displays the current status received
   * from through messages from the STM. The default STM status text colour
   * is green:
   * @param text
   */
  public static void setStatusText( String text ) {
    // 0x66 and 0x33 are 102 and 51, the same green that initComponents gives the label at start.
    setStatusText( text, new Color(0x0,0x66,0x33));
  }
  
  /**
   * The <code>setStatusText</code> method displays the current status received
   * through messages from the STM in the given colour.
   * @param text
   * @param col
   */
  public static void setStatusText( String text, Color col ) {
    // LabelStatusWindow is static, so these status methods change one label shared by every
    // MainWindow and can be called without an instance.
    LabelStatusWindow.setForeground( col );
    // A leading space is added to match the initial " System status" text, so getStatusText
    // returns the text with that space in front.
    LabelStatusWindow.setText( " " + text);
  }
  
  /**
   * The <code>getStatusText</code> method returns a <code>String<code> of the current
   * <code>LabelStatusWindow</code> label.
   * @return The <code>String</code>
   */
  public static String getStatusText() {
    return LabelStatusWindow.getText();
  }
  
  public int getUser_level() {
    return user_level;
  }

  public void setUser_level(int user_level) {
    this.user_level = user_level;
  }

  /**
   * Sets the destination name.
   * @param _destination <code>String</code>
   */
  public void setDestination( String _destination ) {
    destination = _destination;    
  }

  /**
   * Gets the destination name.
   * @return <code>String</code>
   */
  public String getDestination( ) {
    return( destination );    
  }
  
  public void setLdCancelled( boolean _ldcancelled ) {
    ldcancelled = _ldcancelled;    
  }
  
  /** 
   * The <code>addWindow </code> method adds a configuration view to the list.
   * This window is then displayed and can be updated from incoming dynamic configuration
   * messages:
   * @param cv
   */
  public void addWindow( ConfigurationView cv ) {
    // Check that the name does not already exist.    
    if( !windowNames.contains( cv.getTitle() )) {
      // Keeps titles unique, so reloadAllWindows requests each layout once even when several views
      // share a title.
      windowNames.add( cv.getTitle() );
    }
    // The view itself is always appended, even when its title was already present.
    windowCV.add( cv );
    dPane.add( cv ); 
    dPane.repaint(); 
  }
  
  /** 
   * The <code>removeWindow </code> method deletes a configuration window from those available:
   * @param cv
   */
  public void removeWindow( ConfigurationView cv ) {
    dPane.remove( cv );
    // closeWindow is called on the view only after it has been taken off the desktop.
    cv.closeWindow();
    dPane.repaint();
    // addWindow keeps titles unique, so the title goes only when no other view still has it.
    if( windowCV.stream().filter( v -> v.getTitle().equals( cv.getTitle() )).count() <= 1 ) {
      windowNames.remove( cv.getTitle() );
    }
    windowCV.remove( cv );  
  }
  
  /**
   * The <code>removeAllWindows</code> method removes all configuration windows from
   * <code>JDesktopPane</code> and then removes them from memory.
   */
  public void removeAllWindows() {
    ConfigurationView cv;    
    int numItemsInList = windowCV.size();
    for( int itemInList = 0; itemInList < numItemsInList; itemInList++ ) {
      cv = windowCV.get(itemInList);
      cv.stopWindow();
    }
    // Instead of removing each view, the whole desktop pane is replaced with a fresh empty one in
    // the centre slot, so the old pane and its views leave the frame together; the frame is then
    // laid out and drawn again.
    this.getContentPane().remove( dPane );
    dPane = new JScrollDesktopPane();    
    this.getContentPane().add(dPane,BorderLayout.CENTER);
    this.getContentPane().revalidate();
    this.getContentPane().repaint();
    // windowNames is left unchanged; reloadAllWindows depends on those names surviving, and
    // disconnect clears them itself afterwards.
    windowCV.clear();
  }
  
  /**
   * The <code>windowExists</code> method returns true if a window of the
   * same name exists in the list, false otherwise.
   * @param windowName
   * @return <code>boolean</code>
   */
  public boolean windowExists( String windowName ) {
    return( windowNames.contains( windowName ));
  }
  
  /**
   * The <code>startAllWindows</code> method starts all the configuration view
   * windows.
   */
  public void startAllWindows() {
    int numItemsInList = windowCV.size();
    for( int itemInList = 0; itemInList < numItemsInList; itemInList++ ) {
      ConfigurationView cv = windowCV.get(itemInList);
      cv.startWindow();
    }
  }

  /**
   * The <code>stopAllWindows</code> method stops all the configuration view
   * windows.
   */
  public void stopAllWindows() {
    int numItemsInList = windowCV.size();
    for( int itemInList = 0; itemInList < numItemsInList; itemInList++ ) {
      ConfigurationView cv = windowCV.get(itemInList);
      cv.stopWindow();
    }
  }
  
  /**
   * The <code>reloadAllWindows</code> method re-download the configurations from
   * STM. All configuration view windows are removed and
   * and re-downloaded from the STM then added to the <code>dPane</code>.
   */
  public void reloadAllWindows() {
    int itemInList=0;
    // The count is read before removeAllWindows, which leaves windowNames intact, so every
    // previously shown layout title is visited.
    int numItemsInList = windowNames.size();
    removeAllWindows(); 
    for( ; itemInList < numItemsInList; itemInList++ ) {
      String layoutName = windowNames.get(itemInList);
      // Each request is queued, one task per title, and runs after this method has returned on a
      // thread of its own, so waiting for an earlier request leaves the Swing event thread free.
      reloadQueue.execute(new Runnable() {

        @Override
        public void run() {
          try {                  
            // A fresh view is built for each title, because the old ones were stopped and dropped
            // by removeAllWindows.
            ConfigurationView cv = new ConfigurationView();	
            cv.setTitle( layoutName ) ;
            // Check if an STM get_config event is already in progress.
            // If so, wait and try again.
            while( IFUConnect.isConfigEventRegistered() ) {
              // Polls every 10 ms until the earlier request is no longer registered, so the
              // requests for several titles go out one at a time.
              Thread.sleep(10);
            }
            // Send STM get config request
            IFUMessages.getConfigFromIFU( cv, layoutName );
          } catch(InterruptedException ex) {
            // An interrupt during the wait ends this title's request without sending it; the
            // exception is only logged.
            Logger.getLogger(MainWindow.class.getName()).log(Level.SEVERE, null, ex);
          }
        }
      });
    }
  }

  /**
   * Leaves only Connect enabled, the same menu state as at start and after disconnect, without
   * touching the connection or the views.
   */
  public void disableWindows() {
      MenuItemDownload.setEnabled(false);
      MenuItemDisconnect.setEnabled(false);
      MenuItemConnectDB.setEnabled(true);
  }

    public void disableDownload() {
        MenuItemDownload.setEnabled(false);
    }

    public void enableDownload() {
        MenuItemDownload.setEnabled(true);
    }

  /**
   * This method is called from within the constructor to
   * initialize the form.
   */
  @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents

        MenuBar = new javax.swing.JMenuBar();
        MenuFile = new javax.swing.JMenu();
        MenuQuit = new javax.swing.JMenuItem();
        MenuConnect = new javax.swing.JMenu();
        MenuItemConnectDB = new javax.swing.JMenuItem();
        MenuItemDownload = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        MenuItemDisconnect = new javax.swing.JMenuItem();
        MenuHelp = new javax.swing.JMenu();
        MenuAbout = new javax.swing.JMenuItem();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("SPRUCE GUI");
        setAlwaysOnTop(true);
        setPreferredSize(new java.awt.Dimension(800, 600));
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        LabelStatusWindow.setForeground(new java.awt.Color(0, 102, 51));
        LabelStatusWindow.setText(" System status");
        LabelStatusWindow.setToolTipText("Display's various system messages");
        LabelStatusWindow.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        getContentPane().add(LabelStatusWindow, java.awt.BorderLayout.SOUTH);

        MenuFile.setText("File");

        MenuQuit.setText("Quit");
        MenuQuit.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MenuQuitActionPerformed(evt);
            }
        });
        MenuFile.add(MenuQuit);

        MenuBar.add(MenuFile);

        MenuConnect.setText("Connection");

        MenuItemConnectDB.setText("Connect");
        MenuItemConnectDB.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MenuItemConnectDBActionPerformed(evt);
            }
        });
        MenuConnect.add(MenuItemConnectDB);

        MenuItemDownload.setText("Download");
        MenuItemDownload.setToolTipText("Download a layout from the database");
        MenuItemDownload.setEnabled(false);
        MenuItemDownload.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MenuItemDownloadActionPerformed(evt);
            }
        });
        MenuConnect.add(MenuItemDownload);
        MenuConnect.add(jSeparator1);

        MenuItemDisconnect.setText("Disconnect");
        MenuItemDisconnect.setToolTipText("Disconnect from STM Server");
        MenuItemDisconnect.setEnabled(false);
        MenuItemDisconnect.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MenuItemDisconnectActionPerformed(evt);
            }
        });
        MenuConnect.add(MenuItemDisconnect);

        MenuBar.add(MenuConnect);

        MenuHelp.setText("Help");

        MenuAbout.setText("About");
        MenuAbout.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MenuAboutActionPerformed(evt);
            }
        });
        MenuHelp.add(MenuAbout);

        MenuBar.add(MenuHelp);

        setJMenuBar(MenuBar);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void MenuAboutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_MenuAboutActionPerformed
        // The dialog is modal, so setVisible blocks here until it is closed.
        AboutDialog ad = new AboutDialog(this, true);
        ad.setVisible(true);
    }//GEN-LAST:event_MenuAboutActionPerformed

    public void disconnect() {
        // Views are removed before the names are cleared and before the connection is closed, and
        // the menu items are then put back to their starting state.
        removeAllWindows();
        windowNames.clear();
        IFUConnect.disconnectFromSTM();
        MenuItemDownload.setEnabled(false);
        MenuItemDisconnect.setEnabled(false);
        MenuItemConnectDB.setEnabled(true);
        Utils.reportMessage("Disconnected");
    }

    private void MenuItemDisconnectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_MenuItemDisconnectActionPerformed
        // A null parent centres the prompt on the screen; any answer other than Yes, including
        // closing the prompt, leaves the connection as it is.
        if( JOptionPane.showConfirmDialog(null,"Confirm disconnect from STM","Disconnect",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION ) {
            disconnect();
        }
    }//GEN-LAST:event_MenuItemDisconnectActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // Tidy up the GUI if the user attempts to close  
        Utils.reportMessage("GUI shutting down...");
        // Runs in the closing listener, and EXIT_ON_CLOSE ends the program once the listeners
        // return, so disconnect has to complete here.
        disconnect();
        Utils.reportMessage("GUI closed.");
    }//GEN-LAST:event_formWindowClosing

  private void MenuItemDownloadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_MenuItemDownloadActionPerformed
    // ConfigList is handed this frame; no reference to it is kept here.
    new ConfigList( this );  
  }//GEN-LAST:event_MenuItemDownloadActionPerformed

  private void MenuItemConnectDBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_MenuItemConnectDBActionPerformed
    ConnectDialog cd = new ConnectDialog(this);  
    // isConnected is static and is read straight after the dialog object is built; LogonDialog
    // opens only if the dialog was not cancelled and the connect succeeded.
    if( (!cd.isCancelled()) && (ConnectDialog.isConnected()) ) {                 
      new LogonDialog(this);
    }
    // The menus are enabled when neither dialog reported a cancel; ldcancelled comes from
    // setLdCancelled rather than from a return value here.
    if( (!cd.isCancelled()) && (!ldcancelled) ) {
      MenuItemDisconnect.setEnabled(true);
      MenuItemConnectDB.setEnabled(false);
      MenuItemDownload.setEnabled(true);    
    }
  }//GEN-LAST:event_MenuItemConnectDBActionPerformed

  private void MenuQuitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_MenuQuitActionPerformed
    Utils.reportMessage("GUI shutting down...");
    disconnect();    
    Utils.reportMessage("GUI closed.");
    // Quit disconnects first and then ends the JVM with status 0.
    System.exit(0);
  }//GEN-LAST:event_MenuQuitActionPerformed

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private static final javax.swing.JLabel LabelStatusWindow = new javax.swing.JLabel();
  private javax.swing.JMenuItem MenuAbout;
  private javax.swing.JMenuBar MenuBar;
  private javax.swing.JMenu MenuConnect;
  private javax.swing.JMenu MenuFile;
  private javax.swing.JMenu MenuHelp;
  private javax.swing.JMenuItem MenuItemConnectDB;
  private javax.swing.JMenuItem MenuItemDisconnect;
  private javax.swing.JMenuItem MenuItemDownload;
  private javax.swing.JMenuItem MenuQuit;
  private javax.swing.JPopupMenu.Separator jSeparator1;
  // End of variables declaration//GEN-END:variables
  JScrollDesktopPane dPane;

}
