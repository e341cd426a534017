package gui;

/**
 * The panel of a <code>ConfigurationView</code> that holds the layout's objects, each at its own
 * place and size.
 */
public class GUIDrawArea extends javax.swing.JPanel {

    private final ConfigurationView window;

    public GUIDrawArea(ConfigurationView window) {
        super(null);
        this.window = window;
    }

    /**
     * @return The <code>ConfigurationView</code> that holds this draw area.
     */
    public ConfigurationView getGUIWindow() {
        return window;
    }
}
