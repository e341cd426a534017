/*
 * Drives the GUI end to end through Main.main against the StmStandIn in stm on 127.0.0.1. The
 * tests run in name order, and each job starts from the state the previous one left: connected
 * after job3, logged on after job4, with windows open after job5. Clicks that may open a dialog
 * are posted with invokeLater. Other Swing work runs through invokeAndWait, and conditions are
 * polled on the event thread by waitFor. The helpers find menu items, dialogs and components by
 * their text.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import BrideRio.IFUConnect;
import BrideRio.IFUMessages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stm.StmStandIn;

/**
 * The jobs in the order a user takes them, through gui.Main with the STM stand-in on 127.0.0.1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * Static and shared by all tests. A test that restarts the server stores the new one here, and
     * the later tests, including stop, use it.
     */
    private static StmStandIn stm;

    @BeforeClass
    public static void start() throws Exception {
        Preferences.userRoot().clear(); // the test root under target/
        stm = new StmStandIn("stubs/stm-data.txt");
        Main.main(new String[0]);
        // Main.main only posts the window's creation and returns, so the test waits until the
        // window shows.
        waitFor(() -> Main.mainWindow != null && Main.mainWindow.isShowing());
    }

    @AfterClass
    public static void stop() throws Exception {
        stm.stop();
    }

    @Test
    public void job1_startShowsMenusWithOnlyConnectEnabled() throws Exception {
        assertEquals("SPRUCE GUI", Main.mainWindow.getTitle());
        assertEquals(" System status", MainWindow.getStatusText());
        assertEquals("File", Main.mainWindow.getJMenuBar().getMenu(0).getText());
        assertEquals("Help", Main.mainWindow.getJMenuBar().getMenu(2).getText());
        assertTrue(item("Connection", "Connect").isEnabled());
        assertFalse(item("Connection", "Download").isEnabled());
        assertFalse(item("Connection", "Disconnect").isEnabled());
    }

    @Test
    public void job2_aboutShowsVersionAndOkCloses() throws Exception {
        // Posted rather than awaited, so the test thread is not held if the click opens a dialog
        // whose setVisible blocks; dialog then polls for the window.
        SwingUtilities.invokeLater(() -> item("Help", "About").doClick());
        Dialog about = dialog("STM GUI Infomation");
        assertTrue(find(about, Component.class, "2.3.3") != null);
        click(about, "Ok");
        waitFor(() -> !about.isShowing());
    }

    @Test
    public void job3_connectDialogEditsTheListAndConnects() throws Exception {
        SwingUtilities.invokeLater(() -> item("Connection", "Connect").doClick());
        Dialog cancelled = dialog("Connection properties");
        click(cancelled, "Cancel");
        // Cancelling must leave Connect enabled, with no connection attempted.
        waitFor(() -> !cancelled.isShowing() && item("Connection", "Connect").isEnabled());

        SwingUtilities.invokeLater(() -> item("Connection", "Connect").doClick());
        Dialog cd = dialog("Connection properties");
        JList<?> list = find(cd, JList.class, null);
        assertEquals("192.168.0.57", onEdt(() -> list.getModel().getElementAt(0).toString()));
        JTextField ip = find(cd, JTextField.class, null);
        onEdt(() -> ip.setText("1"));
        click(cd, "Add");
        // The address "1" is refused, so the list still holds only the default entry.
        assertEquals(1, (int) onEdt(() -> list.getModel().getSize()));
        onEdt(() -> ip.setText("127.0.0.1"));
        click(cd, "Add");
        onEdt(() -> list.setSelectedIndex(0)); // as the arrow keys select, with no adjusting events
        assertEquals("192.168.0.57", ip.getText());
        click(cd, "Delete");
        assertFalse(find(cd, AbstractButton.class, "Delete").isEnabled());
        assertEquals("127.0.0.1", onEdt(() -> list.getModel().getElementAt(0).toString()));
        onEdt(() -> list.setSelectedIndex(0));

        // With the server stopped, Connect fails and the dialog must stay open. A new server is
        // then started for the next attempts.
        stm.stop();
        click(cd, "Connect");
        waitFor(() -> MainWindow.getStatusText().equals(" Unable to connect to STM"));
        assertTrue(cd.isShowing());
        stm = new StmStandIn("stubs/stm-data.txt");

        // A GUI port in use is reported, and the next connect opens it
        try (java.net.ServerSocket taken = new java.net.ServerSocket(25101)) {
            // The ServerSocket holds port 25101, so the GUI cannot open it. The logon dialog still
            // appears and is cancelled, and the try block frees the port before the next connect.
            click(cd, "Connect");
            waitFor(() -> MainWindow.getStatusText().equals(" Unable to receive from the STM on port 25101"));
            click(dialog("Logon to STM"), "Cancel");
        }
        SwingUtilities.invokeLater(() -> item("Connection", "Connect").doClick());
        Dialog again = dialog("Connection properties");
        onEdt(() -> find(again, JList.class, null).setSelectedIndex(0));
        click(again, "Connect");
        // trim removes the leading space that the status text carries.
        waitFor(() -> MainWindow.getStatusText().trim().equals("Connected to 127.0.0.1"));
        // Only waits for the logon dialog; job4 uses it while it is still open.
        dialog("Logon to STM");
    }

    @Test
    public void job4_logonOpensTheLayoutList() throws Exception {
        Dialog logon = dialog("Logon to STM");
        AbstractButton logonButton = find(logon, AbstractButton.class, "Logon");
        // Logon stays disabled until a username is typed.
        assertFalse(logonButton.isEnabled());
        onEdt(() -> find(logon, JTextField.class, null).setText("spruce"));
        assertTrue(logonButton.isEnabled());
        click(logon, "Logon");
        Dialog layouts = dialog("Download layout");
        assertEquals(3, Main.mainWindow.getUser_level());
        assertTrue(item("Connection", "Download").isEnabled());
        assertTrue(item("Connection", "Disconnect").isEnabled());
        // The layout list opens with no row selected.
        assertFalse(find(layouts, AbstractButton.class, "Download").isEnabled());
    }

    @Test
    public void job5_chosenLayoutIsDownloadedIntoAWindow() throws Exception {
        ConfigurationView boiler = download("Boiler");
        assertEquals(" Boiler load complete", MainWindow.getStatusText());
        Component temperature = boiler.getDrawArea().getComponent(0);
        assertEquals(new java.awt.Rectangle(10, 10, 300, 30), temperature.getBounds());
        // The object's text changes once its cell is registered and the STM sends the cell's
        // value.
        waitFor(() -> ((GUIObject) temperature).getText().equals("Temperature: 21.5 C"));

        // A layout the STM does not hold is reported
        ConfigurationView missing = new ConfigurationView();
        missing.setTitle("Nothing");
        IFUMessages.getConfigFromIFU(missing, "Nothing");
        waitFor(() -> MainWindow.getStatusText().equals(" Unable to load layout Nothing"));
        assertEquals(Color.RED, statusColour());
    }

    @Test
    public void job6_everyWindowFollowsItsCellsUntilClosed() throws Exception {
        ConfigurationView second = download("Boiler");
        JInternalFrame[] frames = desktopFrames();
        // Two windows: the one job5 opened and the second copy.
        assertEquals(2, frames.length);
        stm.set(1, 1, "30 C");
        for (JInternalFrame f : frames) {
            GUIObject t = (GUIObject) ((ConfigurationView) f).getDrawArea().getComponent(0);
            waitFor(() -> t.getText().equals("Temperature: 30 C"));
        }
        // Closing one window must not unregister cell (1,1) for the other, which keeps following
        // it.
        onEdt(() -> { second.doDefaultCloseAction(); return null; });
        GUIObject first = (GUIObject) ((ConfigurationView) desktopFrames()[0]).getDrawArea().getComponent(0);
        stm.set(1, 1, "31 C");
        waitFor(() -> first.getText().equals("Temperature: 31 C"));
        onEdt(() -> { desktopFrames()[0].doDefaultCloseAction(); return null; });
        // The cell is unregistered only after the last window that uses it is closed.
        waitFor(() -> !stm.isRegistered(1, 1));
        assertEquals(0, desktopFrames().length);
    }

    @Test
    public void job7_lostLinkStopsWindowsAndReconnectRestartsOrReloads() throws Exception {
        ConfigurationView boiler = download("Boiler");
        // After a quick restart of the STM, a write that fails is followed by a new connection
        stm.stop();
        stm = new StmStandIn("stubs/stm-data.txt");
        // Sent three times; only the end state, (1,2) registered on the new server, is checked,
        // not which send reached it.
        for (int i = 0; i < 3; i++) IFUMessages.registerRuntimeVar(1, 2);
        waitFor(() -> stm.isRegistered(1, 2));

        loseAndRestore("stubs/stm-data.txt");
        assertTrue(stm.isRegistered(1, 1));
        // Same data after the restore: the same window object stays, and its cell is registered
        // again.
        assertTrue(desktopFrames()[0] == boiler);

        Path newRevision = Paths.get("target/stm-revision-2.txt");
        Files.writeString(newRevision, Files.readString(Paths.get("stubs/stm-data.txt")).replace("revision 1", "revision 2"));
        // Data that differs only by "revision 2" makes the reconnect replace the Boiler window
        // with a new one of the same title.
        loseAndRestore(newRevision.toString());
        waitFor(() -> desktopFrames().length == 1 && desktopFrames()[0] != boiler);
        assertEquals("Boiler", desktopFrames()[0].getTitle());

        // A reload that waits for a download in progress leaves the event thread free
        JInternalFrame reloaded = desktopFrames()[0];
        // A registered config callback stands in for a download in progress. reloadAllWindows runs
        // on the event thread, which must still run a posted task within 5 seconds.
        IFUConnect.registerConfigEvent(new ConfigurationView());
        onEdt(() -> Main.mainWindow.reloadAllWindows());
        java.util.concurrent.CountDownLatch edt = new java.util.concurrent.CountDownLatch(1);
        SwingUtilities.invokeLater(edt::countDown);
        boolean free = edt.await(5, java.util.concurrent.TimeUnit.SECONDS);
        // Cleared before the assert, so a failure does not leave the callback registered for later
        // tests.
        IFUConnect.registerConfigEvent(null);
        assertTrue(free);
        waitFor(() -> desktopFrames().length == 1 && desktopFrames()[0] != reloaded);
    }

    /** Three pings go unanswered, and the STM answers the next one before it is counted. */
    private void loseAndRestore(String dataFile) throws Exception {
        stm.stop();
        // run is called on the test thread while the server is down, so the three pings go
        // unanswered and the GUI reports the lost connection.
        for (int i = 0; i < 3; i++) IFUConnect.pingThread.run();
        waitFor(() -> MainWindow.getStatusText().equals(" Lost connection with 127.0.0.1"));
        assertFalse(item("Connection", "Download").isEnabled());
        stm = new StmStandIn(dataFile);
        // With the new server up, a ping sent by hand is answered before the next counted ping,
        // and the GUI restores the link, re-enabling Download and registering cell (1,1) again.
        IFUConnect.sendMessage(IFUMessages.IFU_MESSAGE.GUI_PING, new byte[4]);
        waitFor(() -> item("Connection", "Download").isEnabled());
        waitFor(() -> stm.isRegistered(1, 1));
    }

    @Test
    public void job8_disconnectClosesWindowsAndConnectWorksAgain() throws Exception {
        int accepted = stm.acceptedCount();
        SwingUtilities.invokeLater(() -> item("Connection", "Disconnect").doClick());
        click(dialog("Disconnect"), "Yes");
        waitFor(() -> MainWindow.getStatusText().equals(" Disconnected"));
        assertEquals(0, desktopFrames().length);
        waitFor(() -> stm.guiCount() == 0);
        // An unchanged accepted count shows that the disconnect went out on the open connection
        // and no new connection was accepted.
        assertEquals(accepted, stm.acceptedCount()); // sent on the open connection
        assertTrue(item("Connection", "Connect").isEnabled());
        assertFalse(item("Connection", "Download").isEnabled());
        assertFalse(item("Connection", "Disconnect").isEnabled());

        // The list was kept, and the last username is offered; an unknown user is refused
        SwingUtilities.invokeLater(() -> item("Connection", "Connect").doClick());
        Dialog cd = dialog("Connection properties");
        JList<?> list = find(cd, JList.class, null);
        assertEquals(1, (int) onEdt(() -> list.getModel().getSize()));
        // Selected the way a mouse click does, with adjusting events, unlike the selection in
        // job3.
        select(list, 0);
        click(cd, "Connect");
        Dialog logon = dialog("Logon to STM");
        JTextField user = find(logon, JTextField.class, null);
        assertEquals("spruce", user.getText());
        onEdt(() -> user.setText("nobody"));
        click(logon, "Logon");
        waitFor(() -> MainWindow.getStatusText().equals(" User nobody failed to logon to STM"));
        assertEquals(Color.RED, statusColour());
    }

    @Test
    public void job9_quitAndClosingDisconnectAndEndWithStatusZero() throws Exception {
        // The GUI stays connected after the refused logon in job8.
        assertEquals(1, stm.guiCount());
        // Quit is clicked on the test thread, so System.exit is reached there and is caught by
        // exitStatus.
        assertEquals(Integer.valueOf(0), exitStatus(() -> item("File", "Quit").doClick()));
        waitFor(() -> stm.guiCount() == 0);
        assertEquals(Integer.valueOf(0), exitStatus(() -> Main.mainWindow.dispatchEvent(
                new java.awt.event.WindowEvent(Main.mainWindow, java.awt.event.WindowEvent.WINDOW_CLOSING))));
        // Read on the event thread, after the label changes that closing posted.
        assertEquals(" GUI closed.", onEdt(() -> MainWindow.getStatusText()));
    }

    /** The status that the work passes to System.exit, which is stopped there. */
    private static Integer exitStatus(Runnable work) {
        AtomicReference<Integer> status = new AtomicReference<>();
        // Every check passes except exit, which records the code and throws. The throw unwinds
        // work instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status.set(code);
                throw new SecurityException("exit " + code);
            }
        });
        try {
            work.run();
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally, so the JVM can exit again after the test, even if work throws
            // something else. status stays null if work never calls exit.
            System.setSecurityManager(null);
        }
        return status.get();
    }

    /** Opens Connection > Download, picks the layout and waits for its window. */
    private static ConfigurationView download(String name) throws Exception {
        List<JInternalFrame> before = java.util.Arrays.asList(desktopFrames());
        // The dialog is opened only when none is showing; after job4 the layout list is already
        // open.
        if (findWindow("Download layout") == null) {
            SwingUtilities.invokeLater(() -> item("Connection", "Download").doClick());
        }
        Dialog layouts = dialog("Download layout");
        JList<?> list = find(layouts, JList.class, null);
        // The data file holds exactly two layouts. Waiting for both ensures the answer has arrived
        // before a name is selected.
        waitFor(() -> list.getModel().getSize() == 2);
        onEdt(() -> { list.setSelectedValue(name, false); return null; });
        click(layouts, "Download");
        waitFor(() -> desktopFrames().length == before.size() + 1);
        ConfigurationView cv = (ConfigurationView) java.util.Arrays.stream(desktopFrames())
                .filter(f -> !before.contains(f)).findFirst().get();
        assertEquals(name, cv.getTitle());
        for (Component c : cv.getDrawArea().getComponents()) {
            // The method returns only after every object of the window has its cell registered, so
            // callers can change cells at once.
            waitFor(() -> stm.isRegistered(((GUIObject) c).sheet, ((GUIObject) c).cell));
        }
        return cv;
    }

    /** Selects the row as a mouse click does, with adjusting events. */
    private static void select(JList<?> list, int index) throws Exception {
        onEdt(() -> {
            list.setValueIsAdjusting(true);
            list.setSelectedIndex(index);
            list.setValueIsAdjusting(false);
        });
    }

    private static JInternalFrame[] desktopFrames() {
        List<JInternalFrame> frames = new java.util.ArrayList<>();
        collect(Main.mainWindow.dPane, JInternalFrame.class, frames);
        // Only visible frames are counted, so frames that are still in the tree but hidden do not
        // count.
        return frames.stream().filter(Component::isVisible).toArray(JInternalFrame[]::new);
    }

    private static Color statusColour() throws Exception {
        // The status label is found by its current text.
        return onEdt(() -> find(Main.mainWindow.getContentPane(), javax.swing.JLabel.class, MainWindow.getStatusText()).getForeground());
    }

    private static JMenuItem item(String menu, String text) {
        for (int i = 0; i < Main.mainWindow.getJMenuBar().getMenuCount(); i++) {
            JMenu m = Main.mainWindow.getJMenuBar().getMenu(i);
            if (!m.getText().equals(menu)) continue;
            for (int j = 0; j < m.getItemCount(); j++) {
                // getItem returns null for separators, which are skipped.
                if (m.getItem(j) != null && m.getItem(j).getText().equals(text)) return m.getItem(j);
            }
        }
        // Throws when no menu or item has the given text.
        throw new AssertionError("no menu item " + menu + " > " + text);
    }

    private static void click(Container root, String text) throws Exception {
        AbstractButton b = find(root, AbstractButton.class, text);
        // The button may still be disabled while the GUI updates, so the method waits for it
        // before clicking.
        waitFor(b::isEnabled);
        onEdt(() -> { b.doClick(); return null; });
    }

    private static Window findWindow(String title) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog) w).getTitle())) return w;
        }
        return null;
    }

    private static Dialog dialog(String title) throws Exception {
        waitFor(() -> findWindow(title) != null);
        return (Dialog) findWindow(title);
    }

    /** The first component of the type, in tree order, with the text (any text when null). */
    private static <T> T find(Container root, Class<T> type, String text) {
        List<T> found = new java.util.ArrayList<>();
        collect(root, type, found);
        for (T c : found) {
            // Only buttons and labels have their text compared. Other types match only when text
            // is null, so find(cd, JTextField.class, null) returns the first text field in the
            // tree.
            String t = c instanceof AbstractButton ? ((AbstractButton) c).getText()
                    : c instanceof javax.swing.JLabel ? ((javax.swing.JLabel) c).getText() : null;
            if (text == null || text.equals(t)) return c;
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    private static <T> void collect(Container root, Class<T> type, List<T> found) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            // Depth first, with each component before its children, which gives find its tree
            // order.
            if (c instanceof Container) collect((Container) c, type, found);
        }
    }

    private static <T> T onEdt(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // invokeAndWait waits for the work, and any exception it throws is kept so it can be
        // rethrown on the test thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    private static void onEdt(Runnable work) throws Exception {
        SwingUtilities.invokeAndWait(work);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 15 seconds, evaluating the condition on the event thread so
        // Swing state is read there. An exception from the condition ends the wait at once.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (onEdt(condition)) return;
        }
        throw new AssertionError("timed out");
    }
}
