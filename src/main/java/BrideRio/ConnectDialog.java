/*
 * Modal dialog that keeps a list of IFU connection entries (server address, username, password),
 * lets the user pick, add or delete one, and then connects to it. The list is read from the
 * user-root Preferences node when the dialog is built and written back each time the dialog is
 * hidden. Selecting a row copies that entry into the edit fields, Add turns the fields back into a
 * new entry, and Connect hands the selected entry to IFUConnect on the event thread. The outcome
 * is kept in a per-dialog cancelled flag and a static connected flag.
 */
package BrideRio;

import gui.Main;
import gui.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Connection dialog for the IFU software. Prompts the user for the IP address,
 * username and password for the IFU to connect to.
 *
 */
public class ConnectDialog extends Dialog
{
	/**
	 * One list entry. Its validity is worked out once in the constructor, so later writes to the
	 * public fields do not change isValid.
	 */
	protected class ConnectionDetails
	{
		public String serverName;

		public String username;

		public String password;

		private boolean valid;

		public ConnectionDetails(String serverName, String username, String password)
		{
			this.serverName = serverName;
			this.username = username;
			this.password = password;
			valid = checkValid();
		}

		/**
		 * The default JList renderer shows this text, so invalid entries appear with the "
		 * (invalid)" suffix.
		 */
		public String toString()
		{
			String s = serverName;
			if (!valid)
				s = s + " (invalid)";
			
			return s;
		}

		public boolean isValid()
		{
			return valid;
		}
		
		/**
		 * Only the server name is checked: "" and "a" are invalid, while "ab" or any dotted
		 * address is valid.
		 */
		public boolean checkValid()
		{
			// Be a bit more sensible here
			if (serverName.length() <= 1)
				return false;
			
			return true;
		}
	}

	/**
	 * The dialog is modal, so setVisible(true) at the end blocks until the dialog is hidden;
	 * callers read isCancelled and isConnected after this returns.
	 */
	public ConnectDialog(Frame parent)
	{
		super(parent, true);
		initComponents();
		setLocationRelativeTo(null);

		// Runs after initComponents because it fills the list model created there; defaultDetails
		// is already set, since instance field initializers run before the constructor body.
		loadPreferences();

		// Only the server row is shown, but the hidden username and password fields still receive
		// the selected entry's values and are read when Add builds an entry.
		PanelPassword.setVisible(false);
		PanelUsername.setVisible(false);

		// Nothing is selected after loading, so this disables Connect and Delete and hides the
		// failure label that initComponents left visible.
		updateStates();

		// Binds Enter anywhere in the dialog to a click on Connect, so the keyboard follows the
		// same path as the button.
		ButtonCommit.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				       KeyStroke.getKeyStroke("released ENTER"), "aReturn");
		ButtonCommit.getActionMap().put("aReturn", doReturn);
		setVisible(true);
	}

	private Action doReturn = new AbstractAction()
	{
		public void actionPerformed(ActionEvent e)
		{
			ButtonCommit.doClick();
		}
	};

	private JButton ButtonCancel;

	private JButton ButtonCommit;

	private JButton ButtonDelete;

	private JButton ButtonNew;

	private JLabel LabelConnectionList;
	
	private JLabel LabelDetails;
	
	private JLabel LabelFailed;

	private JLabel LabelPassword;

	private JLabel LabelServer;

	private JLabel LabelUsername;

	private JList ListConnections;

	private JPanel PanelAddDel;

	private JPanel PanelButtons;

	private JPanel PanelCenter;

	private JPanel PanelEast;

	private JPanel PanelLeft;

	private JPanel PanelMessage;

	private JPanel PanelPassword;

	private JPanel PanelServer;

	private JPanel PanelText;

	private JPanel PanelUsername;

	private JPasswordField PasswordField;

	private JTextField TextFieldServer;

	private JTextField TextFieldUsername;

	/**
	 * Static, so it reports the last outcome of any ConnectDialog instance, not just the current
	 * one.
	 */
	public static boolean isConnected()
	{
		return connected;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	/**
	 * Writes the entry count and then one key per field with the row index appended, for example
	 * IFU_CONNECT_IP0 and IFU_CONNECT_UNAME0 for the first row. Keys from a longer earlier list
	 * are left in place, but loadPreferences reads only up to the stored count.
	 */
	private void savePreferences()
	{
		Utils.logger.fine("Saving connect dialog preferences");
		Preferences prefs = Preferences.userRoot();
		DefaultListModel dlm = (DefaultListModel) ListConnections.getModel();
		int size = dlm.size();
		prefs.putInt(PREF_KEY_CONNECT_ENTRIES, size);
		for (int i = 0; i < size; i++)
		{
			ConnectionDetails cd = (ConnectionDetails) dlm.get(i);

			prefs.put(PREF_KEY_CONNECT_IP + i, cd.serverName);
			
			prefs.put(PREF_KEY_CONNECT_UNAME + i, cd.username);

			prefs.put(PREF_KEY_CONNECT_PWORD + i, cd.password);
			}
	}

	private void loadPreferences()
	{
		Utils.logger.fine("Load connect dialog preferences");
		Preferences prefs = Preferences.userRoot();
		int size = prefs.getInt(PREF_KEY_CONNECT_ENTRIES, 0);
		DefaultListModel dlm = (DefaultListModel) ListConnections.getModel();

		// A count of zero, which is also the value when nothing has been stored, falls back to the
		// built-in defaults.
		if (size <= 0)
		{
			// Need to populate the list with the defaults
			for (ConnectionDetails cd : this.defaultDetails)
				dlm.addElement(cd);

			return;
		}

		for (int i = 0; i < size; i++)
		{
			// A missing key reads as "", which gives an entry that checkValid marks invalid. It is
			// still listed.
			String sName = prefs.get(PREF_KEY_CONNECT_IP + i, "");
			
			String uname = prefs.get(PREF_KEY_CONNECT_UNAME + i, "");
			
			String pword = prefs.get(PREF_KEY_CONNECT_PWORD + i, "");
			
			ConnectionDetails cd = new ConnectionDetails(sName, uname, pword);
			
			dlm.addElement(cd);
		}
	}

	private void initComponents()
	{

		PanelCenter = new JPanel();
		DefaultListModel listModel = new DefaultListModel();
		ListConnections = new JList(listModel);
		LabelConnectionList = new JLabel();
		PanelEast = new JPanel();
		PanelText = new JPanel();
		LabelDetails = new JLabel();
		PanelServer = new JPanel();
		LabelServer = new JLabel();
		TextFieldServer = new JTextField();
		PanelUsername = new JPanel();
		LabelUsername = new JLabel();
		TextFieldUsername = new JTextField();
		PanelPassword = new JPanel();
		LabelPassword = new JLabel();
		PasswordField = new JPasswordField();
		PanelMessage = new JPanel();
		LabelFailed = new JLabel();
		PanelAddDel = new JPanel();
		ButtonNew = new JButton();
		ButtonDelete = new JButton();
		PanelButtons = new JPanel();
		PanelLeft = new JPanel();
		ButtonCommit = new JButton();
		ButtonCancel = new JButton();

		setAlwaysOnTop(true);
		setTitle("Connection properties");
		// Every way of hiding the dialog (Connect success, Cancel, window close) passes through
		// here, so each one saves the list.
		addComponentListener(new java.awt.event.ComponentAdapter()
		{
			public void componentHidden(java.awt.event.ComponentEvent evt)
			{
				formComponentHidden(evt);
			}
		});
		// Closing the window only hides it. Unlike Cancel, it neither sets cancelled nor tells the
		// main window to disconnect.
		addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(java.awt.event.WindowEvent evt)
			{
				closeDialog(evt);
			}
		});

		PanelCenter.setLayout(new BorderLayout());

		ListConnections.setBackground(UIManager.getDefaults().getColor(
				"Button.background"));
		ListConnections.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createBevelBorder(BevelBorder.LOWERED)));
		ListConnections.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		ListConnections
				.setToolTipText("Select the database connection to commit the P-Code into.");
		ListConnections.setPreferredSize(new java.awt.Dimension(350, 100));
		// The model is still empty at this point, and JList ignores an index past the model size,
		// so this selects nothing.
		ListConnections.setSelectedIndex(0);
		ListConnections.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent evt)
			{
				ListConnectionsValueChanged(evt);
			}
		});

		PanelCenter.add(ListConnections, BorderLayout.CENTER);

		LabelConnectionList.setHorizontalAlignment(SwingConstants.CENTER);
		LabelConnectionList.setText("Connection list");
		PanelCenter.add(LabelConnectionList, BorderLayout.NORTH);
		add(PanelCenter, BorderLayout.CENTER);

		PanelEast.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 5));
		PanelEast.setToolTipText("Create or edit a connection to a database.");
		PanelEast.setPreferredSize(new java.awt.Dimension(200, 300));
		PanelEast.setLayout(new BoxLayout(PanelEast, BoxLayout.Y_AXIS));

		LabelDetails.setText("Connection properties");
		PanelText.add(LabelDetails);
		PanelEast.add(PanelText);

		PanelServer.setLayout(new GridBagLayout());

		LabelServer.setHorizontalAlignment(SwingConstants.RIGHT);
		LabelServer.setText("IFU IP");
		LabelServer.setPreferredSize(new java.awt.Dimension(55, 20));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.ipadx = 5;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 0, 5);
		PanelServer.add(LabelServer, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 5;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		PanelServer.add(TextFieldServer, gridBagConstraints);

		PanelEast.add(PanelServer);

		PanelUsername.setEnabled(false);
		PanelUsername.setLayout(new GridBagLayout());

		LabelUsername.setHorizontalAlignment(SwingConstants.RIGHT);
		LabelUsername.setText("Username");
		LabelUsername.setPreferredSize(new java.awt.Dimension(55, 20));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.ipadx = 5;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 0, 5);
		PanelUsername.add(LabelUsername, gridBagConstraints);

		// Prefills the hidden username field, which Add uses when the user has not selected a row
		// first.
		TextFieldUsername.setText("spruce");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 5;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		PanelUsername.add(TextFieldUsername, gridBagConstraints);

		PanelEast.add(PanelUsername);

		PanelPassword.setLayout(new GridBagLayout());

		LabelPassword.setHorizontalAlignment(SwingConstants.RIGHT);
		LabelPassword.setText("Password");
		LabelPassword.setPreferredSize(new java.awt.Dimension(55, 20));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.ipadx = 5;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 0, 5);
		PanelPassword.add(LabelPassword, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 5;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		PanelPassword.add(PasswordField, gridBagConstraints);

		PanelEast.add(PanelPassword);

		// The failure message starts visible, but every updateStates call hides it again. Only
		// Connect with no selected row shows it.
		LabelFailed.setFont(new Font("Comic Sans MS", 1, 14));
		LabelFailed.setForeground(new Color(204, 0, 0));
		LabelFailed.setText("Connection to IFU failed");
		LabelFailed.setAlignmentX(1.0F);
		PanelMessage.add(LabelFailed);

		PanelEast.add(PanelMessage);

		PanelAddDel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		ButtonNew.setText("Add");
		ButtonNew
				.setToolTipText("Add a new IFU connection properties to the connection list");
		ButtonNew.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				ButtonNewActionPerformed(evt);
			}
		});

		PanelAddDel.add(ButtonNew);

		ButtonDelete.setText("Delete");
		ButtonDelete.setEnabled(false);
		ButtonDelete.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				ButtonDeleteActionPerformed(evt);
			}
		});

		PanelAddDel.add(ButtonDelete);

		PanelEast.add(PanelAddDel);

		add(PanelEast, BorderLayout.EAST);

		PanelButtons.setLayout(new BoxLayout(PanelButtons, BoxLayout.LINE_AXIS));

		PanelLeft.setLayout(new FlowLayout(FlowLayout.LEFT));

		ButtonCommit.setText("Connect");
		// Connect and Delete both start disabled and are enabled by updateStates once a row is
		// selected.
		ButtonCommit.setEnabled(false);
		ButtonCommit.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				ButtonCommitActionPerformed(evt);
			}
		});

		PanelLeft.add(ButtonCommit);

		ButtonCancel.setText("Cancel");
		ButtonCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				ButtonCancelActionPerformed(evt);
			}
		});

		PanelLeft.add(ButtonCancel);

		PanelButtons.add(PanelLeft);

		add(PanelButtons, BorderLayout.SOUTH);

		pack();
	}

	private void formComponentHidden(java.awt.event.ComponentEvent evt)
	{
		savePreferences();
	}

	private void ButtonDeleteActionPerformed(java.awt.event.ActionEvent evt)
	{
		Utils.logger.fine("Deleting " + ListConnections.getSelectedValue());
		DefaultListModel dlm = (DefaultListModel) ListConnections.getModel();
		// The Delete button is enabled only while a row is selected, as set by updateStates. The
		// removal clears the selection, whose event refreshes the buttons.
		dlm.remove(ListConnections.getSelectedIndex());
	}

	/**
	 * The work is queued with invokeLater, so it runs after the current event has finished. A
	 * failure here leaves the dialog open.
	 */
	private void ButtonCommitActionPerformed(java.awt.event.ActionEvent evt)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// The selected list entry is used rather than the text fields, so edits made in
				// the fields only take effect through Add.
				ConnectionDetails cd = getDetails(false);
	
				if (cd == null)
				{
					LabelFailed.setVisible(true);
					connected = false;
					PanelEast.validate();
				}
				else 
				{
					// Set the connection details of IFUConnect
					IFUConnect.setConnectionInfo(cd.serverName, cd.username, cd.password);

					// Tell the main window that the destination has changed
					Main.mainWindow.setDestination(cd.serverName);

					// Try to connect to the IFU and check that it answered
					if (IFUConnect.connectToSTM())
					{
						// Now create the GUI
						IFUConnect.createGUIServer();
						
						// Report to the user that the IFU is logically connected
						Utils.reportMessage("Connected to " + cd.toString() + "\n");
						// setVisible(false) triggers formComponentHidden, which saves the list,
						// and it lets the modal constructor return.
						connected = true;
						setVisible(false);
						cancelled = false;
					}
					else // IFU didn't answer, report an error to the user
					{
						
						// The dialog stays open and connected keeps its previous value. The
						// destination was already changed before the attempt.
						Utils.reportError("Unable to connect to STM");
					}
					
				}	
			}
		});
	}

	private void ListConnectionsValueChanged(ListSelectionEvent evt)
	{
		// Only the final event of a change is acted on, so a selection by mouse, keyboard or
		// setSelectedIndex copies the row into the fields and refreshes the buttons.
		if (!evt.getValueIsAdjusting())
		{
			// When the selection has been cleared, for example after Delete, getDetails returns
			// null and leaves the fields untouched, and updateStates then disables the buttons.
			getDetails(true);
			updateStates();
		}
	}

	/**
	 * Called after every selection change and after Add, so any such action also clears a shown
	 * failure message.
	 */
	private void updateStates()
	{
		boolean selection = ListConnections.getSelectedIndex() >= 0;
		LabelFailed.setVisible(false);
		ButtonCommit.setEnabled(selection);
		ButtonDelete.setEnabled(selection);
	}

	/**
	 * With add set to true, a valid entry is always appended and selected, which fires the
	 * selection listener and copies the entry straight back into the fields. An invalid entry is
	 * dropped silently.
	 */
	private void ButtonNewActionPerformed(java.awt.event.ActionEvent evt)
	{
		setDetails(true);
		updateStates();
	}

	/**
	 * Hiding also saves the list through formComponentHidden. The connected flag is left as it
	 * was.
	 */
	private void ButtonCancelActionPerformed(java.awt.event.ActionEvent evt)
	{
		cancelled = true;
		setVisible(false);
		
		// Tell the main window to disconnect
		Main.mainWindow.disconnect();
	}

	private void closeDialog(java.awt.event.WindowEvent evt)
	{
		setVisible(false);
	}

	/**
	 * Returns null when no row is selected. With toFields set, it also copies the entry into the
	 * server, username and password fields.
	 */
	private ConnectionDetails getDetails(boolean toFields)
	{
		int index = ListConnections.getSelectedIndex();
		if (index < 0)
			return null;
		DefaultListModel dlm = (DefaultListModel) ListConnections.getModel();
		ConnectionDetails cd = (ConnectionDetails) dlm.getElementAt(index);
		
		if (toFields)
		{
			TextFieldServer.setText(cd.serverName);
			TextFieldUsername.setText(cd.username);
			PasswordField.setText(cd.password);
		}
		
		return cd;
	}

	/**
	 * Builds an entry from the current field text. The password char array is turned into a String
	 * because the entry and Preferences store text.
	 */
	private void setDetails(boolean add)
	{
		ConnectionDetails cd = new ConnectionDetails(TextFieldServer.getText(), 
				TextFieldUsername.getText(), new String(PasswordField
						.getPassword()));
		
		if (!cd.isValid())
			return;
			
		DefaultListModel dlm = (DefaultListModel) ListConnections.getModel();

		int index = ListConnections.getSelectedIndex();
		// The entry is appended when adding or when nothing is selected; for example, with 3 rows
		// it lands at index 3, which is then selected. Otherwise it replaces the selected row in
		// place: with row 1 selected, the old row 1 is removed, the new one is inserted at 1, and
		// 1 is selected again.
		if (add || index < 0)
		{
			dlm.addElement(cd);
			ListConnections.setSelectedIndex(dlm.getSize() - 1);
		}
		else
		{
			dlm.remove(index);
			dlm.add(index, cd);
			ListConnections.setSelectedIndex(index);
		}
	}

	/** Default connection entries used when no preferences are stored */
	ConnectionDetails[] defaultDetails =
	{ new ConnectionDetails("192.168.0.57", "spruce", "spruce") };

	/**
	 * Starts true, so any way of closing the dialog other than a successful Connect reports it as
	 * cancelled.
	 */
	private boolean cancelled = true;

	/**
	 * Set to true only after connectToSTM succeeds, and to false only when Connect is pressed with
	 * no selected row.
	 */
	private static boolean connected = false;

	/**
	 * The keys live directly under the user root node. Each per-entry key has the row index
	 * appended to it.
	 */
	private static final String PREF_KEY_CONNECT_ENTRIES = "IFU_CONNECT_ENTRIES";

	private static final String PREF_KEY_CONNECT_IP = "IFU_CONNECT_IP";
	
	private static final String PREF_KEY_CONNECT_UNAME = "IFU_CONNECT_UNAME";
	
	private static final String PREF_KEY_CONNECT_PWORD = "IFU_CONNECT_PWORD";
}
