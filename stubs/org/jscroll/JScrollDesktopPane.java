/*
 * Stand-in for JScroll's JScrollDesktopPane, which no registry serves: only what MainWindow calls.
 * A JDesktopPane inside a JScrollPane; the desktop grows so that the scroll bars reach each frame.
 */
package org.jscroll;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class JScrollDesktopPane extends JPanel {

    private final JDesktopPane desktop = new JDesktopPane();

    public JScrollDesktopPane() {
        super(new BorderLayout());
        add(new JScrollPane(desktop), BorderLayout.CENTER);
    }

    /** Puts the frame on the desktop, a step below and right of the last one, and shows it. */
    public void add(JInternalFrame frame) {
        int step = 20 * desktop.getAllFrames().length;
        desktop.add(frame);
        frame.setLocation(step, step);
        frame.setVisible(true);
        Rectangle r = frame.getBounds();
        Dimension d = desktop.getPreferredSize();
        desktop.setPreferredSize(new Dimension(Math.max(d.width, r.x + r.width), Math.max(d.height, r.y + r.height)));
        revalidate();
    }

    public void remove(JInternalFrame frame) {
        desktop.remove(frame);
    }
}
