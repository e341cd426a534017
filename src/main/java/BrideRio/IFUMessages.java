package BrideRio;

import gui.ConfigurationView;
import gui.Utils;

import java.nio.charset.StandardCharsets;

/**
 * The messages exchanged with the STM, and the requests that the GUI sends.
 */
public class IFUMessages {

    /**
     * The STM's messages come first: their id is 10000 + the ordinal.
     */
    public enum IFU_MESSAGE {
        IFU_SENT_ERROR,
        IFU_SENT_LOGGED_ON,
        IFU_SENT_CONFIG_LIST,
        IFU_SENT_CONFIG_COMPLETE,
        IFU_SENT_CONFIG,
        IFU_SENT_VAR_UPDATE,
        IFU_SENT_DISCONNECT,
        IFU_SENT_PING,
        GUI_REQUEST_LOGON,
        GUI_REQUEST_CONFIG_LIST,
        GUI_REQUEST_CONFIG,
        GUI_REGISTER_VARS,
        GUI_UNREGISTER_VARS,
        GUI_UPDATE_VAR,
        GUI_REQUEST_DISCONNECT,
        GUI_PING
    }

    /**
     * Asks the STM to log the user on; the answer goes to the callback.
     * @return Did we send ok?
     */
    public static boolean LogonToIFU(Callback cb, String user, String password) {
        IFUConnect.registerConfigEvent(cb);
        return IFUConnect.sendMessage(IFU_MESSAGE.GUI_REQUEST_LOGON,
                Utils.join(terminated(user), terminated(password)));
    }

    /**
     * Asks the STM for the names of its layouts; the answer goes to the callback.
     */
    public static boolean getConfigListFromIFU(Callback cb) {
        IFUConnect.registerConfigEvent(cb);
        return IFUConnect.sendMessage(IFU_MESSAGE.GUI_REQUEST_CONFIG_LIST, null);
    }

    /**
     * Asks the STM for the named layout; its objects go to the view.
     */
    public static boolean getConfigFromIFU(ConfigurationView cv, String name) {
        IFUConnect.registerConfigEvent(cv);
        return IFUConnect.sendMessage(IFU_MESSAGE.GUI_REQUEST_CONFIG, name.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean registerRuntimeVar(int sheet, int cell) {
        return IFUConnect.sendMessage(IFU_MESSAGE.GUI_REGISTER_VARS, sheetAndCell(sheet, cell));
    }

    public static boolean unregisterRuntimeVar(int sheet, int cell) {
        return IFUConnect.sendMessage(IFU_MESSAGE.GUI_UNREGISTER_VARS, sheetAndCell(sheet, cell));
    }

    private static byte[] sheetAndCell(int sheet, int cell) {
        byte[] body = new byte[4];
        Utils.addShortToBuffer(body, 0, (short) sheet);
        Utils.addShortToBuffer(body, 2, (short) cell);
        return body;
    }

    private static byte[] terminated(String text) {
        return Utils.join(text.getBytes(StandardCharsets.UTF_8), new byte[1]);
    }
}
