package gui;

import BrideRio.Callback;

import java.nio.charset.StandardCharsets;

/**
 * One object of a layout: shows its caption and the latest value of the sheet cell it is bound to.
 */
public class GUIObject extends javax.swing.JLabel implements Callback {

    private final String caption;
    final int sheet;
    final int cell;

    public GUIObject(String caption, int sheet, int cell) {
        this.caption = caption;
        this.sheet = sheet;
        this.cell = cell;
        setBorder(javax.swing.BorderFactory.createEtchedBorder());
        setText(caption);
    }

    /**
     * A variable update: sheet and cell, 2 bytes each, then the value as text.
     * @param data
     */
    @Override
    public void receivedEvent(byte[] data) {
        setText(caption + ": " + new String(data, 4, data.length - 4, StandardCharsets.UTF_8));
    }

    @Override
    public void receivedError(byte[] data) {
    }
}
