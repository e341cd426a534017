package gui;

import BrideRio.Callback;
import BrideRio.IFUConnect;

import java.awt.Component;
import java.nio.charset.StandardCharsets;

/**
 * A layout window on the desktop. It is filled by the STM's config messages, one object each,
 * and in run mode its objects follow the values of their sheet cells.
 */
public class ConfigurationView extends javax.swing.JInternalFrame implements Callback {

    private final GUIDrawArea drawArea = new GUIDrawArea(this);
    private boolean runMode = false;

    public ConfigurationView() {
        super("", true, true);
        setContentPane(drawArea);
        addInternalFrameListener(new javax.swing.event.InternalFrameAdapter() {
            @Override
            public void internalFrameClosing(javax.swing.event.InternalFrameEvent evt) {
                Main.mainWindow.removeWindow(ConfigurationView.this);
            }
        });
    }

    public GUIDrawArea getDrawArea() {
        return drawArea;
    }

    /**
     * One object of the layout: x, y, width, height, sheet and cell, 2 bytes each, then the caption.
     * @param data
     */
    @Override
    public void receivedEvent(byte[] data) {
        GUIObject object = new GUIObject(new String(data, 12, data.length - 12, StandardCharsets.UTF_8),
                Utils.processByte2(data, 8), Utils.processByte2(data, 10));
        object.setBounds(Utils.processByte2(data, 0), Utils.processByte2(data, 2),
                Utils.processByte2(data, 4), Utils.processByte2(data, 6));
        drawArea.add(object);
    }

    @Override
    public void receivedError(byte[] data) {
        Utils.reportError("Unable to load layout " + getTitle());
    }

    /**
     * Registers every object's cell with the STM in run mode, and unregisters it otherwise.
     * @param run
     */
    public void setRunMode(boolean run) {
        if (run == runMode) return;
        runMode = run;
        for (Component c : drawArea.getComponents()) {
            GUIObject object = (GUIObject) c;
            if (run) {
                IFUConnect.registerRuntimeEvent(object.sheet, object.cell, object);
            } else {
                IFUConnect.unregisterRuntimeEvent(object.sheet, object.cell, object);
            }
        }
    }

    public void startWindow() {
        setRunMode(true);
    }

    public void stopWindow() {
        setRunMode(false);
    }

    public void closeWindow() {
        setRunMode(false);
    }
}
