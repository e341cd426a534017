/*
 * Carries all TCP traffic between the GUI and the STM over two one-way links. Outgoing messages go
 * through a client socket to IFU_PORT_NUMBER, while IFUReceive listens as a server on
 * GUI_PORT_NUMBER and passes each decoded frame to processData. sendMessage turns a message type
 * into a wire ID and builds an eight-byte header, then hands the frame to sendDataToSTM, which
 * reconnects on demand. processData routes replies either to the single pending configCallBack or,
 * for variable updates, to every callback stored in runtimeVars under a key built from sheet and
 * cell. IFUPing runs on a shared Timer and counts unanswered pings in PingBalance; an incoming
 * ping resets that counter, and the counter drives lost-connection and reconnect handling.
 */
package BrideRio;

import gui.ConfigurationView;
import gui.GUIDrawArea;
import gui.Main;
import gui.Utils;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for handling all TCP communications between the GUI and STM
 * Main nested classes are:
 * - IFUPing : Timer task which regularly pings the STM and detects a lost connection
 * - IFUReceive : Thread which is running in the background all the time waiting
 *   to recieve TCP messages, which are handed on to processData()
 */
public final class IFUConnect {

    /**
     * Timer task that sends a GUI_PING on each tick and reports the link lost after three ticks
     * with no IFU_SENT_PING arriving in between. timerEnabled is static, so start and stop act on
     * every instance. stop does not cancel the timer; it only makes run return early.
     */
    public static class IFUPing extends TimerTask {
        private static boolean timerEnabled = false;

        public void start() {
            timerEnabled = true;
            try {
                // The first ping goes out five seconds after start, then one every ten seconds.
                // Exceptions from schedule are swallowed, so a later start on the task that is
                // already scheduled keeps the existing schedule and only re-enables the flag.
                pingTimer.schedule(pingThread, 5000, 10000); // Setup for ping every 10 seconds;
            } catch (Exception ex) {
            }
        }

        public void stop() {
            timerEnabled = false;
        }

        @Override
        public void run() {
            // A stopped task still fires on the timer; this check makes those ticks do nothing.
            if (!timerEnabled) return;
            try {
                byte[] message = new byte[4];
                // The ping body is a single four-byte integer holding 1.
                Utils.addIntToBuffer(message, 0, 1);
                try {
                    sendMessage(IFUMessages.IFU_MESSAGE.GUI_PING, message);
                    System.out.println("Ping sent to STM");
                } catch (Exception ex) {
                }
                // The count rises even when the send failed, so an unreachable STM still reaches
                // the lost threshold after three ticks.
                PingBalance++;
                // Three unanswered pings mean the connection is lost
                if (PingBalance == 3) {
                    // The test is ==, so the report fires once. PingBalance keeps growing after
                    // that, and processData treats any value of 3 or more as a reconnect when the
                    // next ping arrives.
                    Utils.reportError("Lost connection with " + remoteIP);
                    Main.mainWindow.stopAllWindows();
                    Main.mainWindow.disableDownload();

                    // Forces the next sendDataToSTM to open a fresh socket through connectToSTM.
                    txconnected = false;
                }
            } catch (Exception excpt) {
            }
        }

    }

    /**
     * Background thread that owns the server socket on GUI_PORT_NUMBER. It serves one STM
     * connection at a time, and when that connection fails or is reset it goes back to accept the
     * next one.
     */
    protected static class IFUReceive extends Thread {

        /**
         * Closing the data socket makes the blocked read in run throw. That ends the current
         * connection and returns the thread to accept, while the server socket stays open.
         */
        public void reset() {
            try {
                dataSocket.close();
            } catch (IOException ex) {
                System.out.println("IFUReceive - Exception during server reset");
            }
        }
        private ServerSocket rxSocket = null;
        private Socket dataSocket = null;
        private DataInputStream inputDataStream = null;
        private volatile boolean exit = false;

        @Override
        public void run() {
            System.out.println("IFUReceive - Thread running");
            try {
                rxSocket = new ServerSocket(GUI_PORT_NUMBER);
                // A timeout of 0 makes accept wait indefinitely.
                rxSocket.setSoTimeout(0);
            } catch (Exception exp) {
                Utils.reportError("Unable to receive from the STM on port " + GUI_PORT_NUMBER);
                // Clearing receiveThread on a bind failure lets createGUIServer start a new thread
                // on its next call.
                receiveThread = null;
                return;
            }
            try {

                while (true) { // Remain in this loop continuously waiting for a connection from an IFU
                    try {
                        System.out.println("IFUReceive - Waiting for a connection");
                        // Rx Thread sits waiting for IFU to connect

                        dataSocket = rxSocket.accept();
                        System.out.println("IFUReceive - Accepted connection");

                        exit = false;

                        inputDataStream = new DataInputStream(new BufferedInputStream((dataSocket.getInputStream())));

                        // Each frame is a big-endian unsigned 16-bit ID, then a 16-bit length,
                        // then exactly that many body bytes. readFully blocks until the whole body
                        // is in, and an end of stream throws into the catch below.
                        while (true) {
                            // READ HEADER
                            int messageID = inputDataStream.readUnsignedShort();

                            // Read header has gone ok - lets assume this is a valid data packet and process it:
                            System.out.println("IFUReceive - Valid message received");
                            int dataLength = inputDataStream.readUnsignedShort();
                            // read dataLen bytes
                            byte data[] = null;
                            // A zero length leaves data null, so every processData case must cope
                            // with a null body.
                            if (dataLength > 0) {
                                data = new byte[dataLength];
                                inputDataStream.readFully(data);
                            }
                            // IDs from the STM start at MESSAGE_OFFSET and the remainder is the
                            // enum ordinal, mirroring sendMessage; for example 10003 becomes
                            // ordinal 3. An ID beyond the last ordinal throws and closes the
                            // connection.
                            if (messageID >= MESSAGE_OFFSET) {
                                messageID -= MESSAGE_OFFSET;
                                IFUMessages.IFU_MESSAGE msgType = IFUMessages.IFU_MESSAGE.values()[messageID];
                                // This call runs on the receive thread, so a slow case delays
                                // reading of the next frame.
                                IFUConnect.processData(msgType, data);
                            } else {
                                Utils.logger.warning("IFUReceive - Unexpected message with id " + messageID);
                            }
                        }
                    } catch (Exception exp) {
                        System.out.println("IFUReceive - Exception during receive loop");
                        // Only this connection is closed, and the outer loop then waits for the
                        // STM to connect again. If close itself throws, control leaves the outer
                        // loop and the thread shuts down.
                        dataSocket.close();
                    }
                }
            } catch (Exception exp) {
                System.out.println("IFUReceive - Exception during connect loop");
            } finally {
                // Exiting Receive Thread - shut this thead down
                try {
                    if (dataSocket != null) {
                        dataSocket.close();
                    }
                    if (rxSocket != null) {
                        rxSocket.close();
                    }

                } catch (Exception exp) {
                    System.out.println("IFUReceive - Exception during thread shutdown");
                }
                System.out.println("IFUReceive - Thread killed");
            }
        }
    }

    protected IFUConnect() {
    }

    /**
     * Process the data recieved from the STM
     * @param message
     * @param messageData
     */
    protected static void processData(IFUMessages.IFU_MESSAGE message, byte messageData[]) {
        Utils.logger.fine("Message received");
        try {
            // configCallBack holds the target of one pending request. Most cases clear it after
            // delivery, so a later reply arriving without a new registerConfigEvent is only
            // logged.
            switch (message) {
                case IFU_SENT_ERROR:
                    if (configCallBack != null) {
                        // The slot is cleared before receivedError runs, so a callback that the
                        // handler registers survives.
                        Callback temp = configCallBack;
                        configCallBack = null;
                        temp.receivedError(messageData);
                    }
                    break;

                case IFU_SENT_LOGGED_ON:
                    if(configCallBack == null) {
                        Utils.logger.warning("INTERNAL ERROR : logon message received but no target available for event");
                    } else {
                        // Unlike the error case, the slot is cleared after the call, so a callback
                        // registered from inside receivedEvent is replaced by null.
                        configCallBack.receivedEvent(messageData);
                        configCallBack = null;
                        Utils.reportMessage("Connected");
                    }
                break;

                case IFU_SENT_CONFIG_LIST:
                    if(configCallBack == null) {
                        Utils.logger.warning("INTERNAL ERROR : config list message received but no target available for event");
                    } else  {
                        // The slot is cleared after the call, so a callback registered inside
                        // receivedEvent does not survive.
                        configCallBack.receivedEvent(messageData);
                        configCallBack = null;
                    }
                break;

                case IFU_SENT_CONFIG_COMPLETE:
                    {
                        Utils.logger.fine("Recieved config complete");
                        // The body holds width, height and the expected component count, each read
                        // as two bytes by processByte2 at offsets 0, 2 and 4.
                        int index = 0;
                        // Process width and height and kids
                        int width = Utils.processByte2(messageData, index);
                        index += 2;
                        int height = Utils.processByte2(messageData, index);
                        index += 2;
                        int count = Utils.processByte2(messageData, index);
                        index += 2;

                        Utils.logger.fine("Setting preferred size (" + width + ", " +  height + ")");
                        ConfigurationView cv = null;
                        try {
                                // The pending callback must be the ConfigurationView that asked
                                // for the config. Any other type ends the case here and leaves
                                // configCallBack set. A null callback casts without error, then
                                // fails at getDrawArea, and the outer catch reports that failure.
                                cv = (ConfigurationView) configCallBack;
                        } catch (ClassCastException cce) {
                            Utils.logger.warning("INTERNAL ERROR : Config complete recieved but target is not a configurationView");
                            Main.logException(cce);
                            break;
                        }

                        configCallBack = null;

                        GUIDrawArea da = cv.getDrawArea();

                        int actual_count = da.getComponentCount();

                        // A count mismatch is only logged; the view is still sized and shown.
                        if(actual_count != count) {
                            Utils.logger.warning("Failed to load all objects. Got " + actual_count + "/" + count);
                        }

                        da.setPreferredSize(new Dimension(width, height));
                        // pack runs after the preferred size is set, so the window takes the size
                        // the STM reported.
                        cv.pack();

                        Main.mainWindow.addWindow(cv);
                        Utils.reportMessage(cv.getTitle() + " load complete");
                        // Run mode is switched on last, after the window has been added to the
                        // main window.
                        da.getGUIWindow().setRunMode(true);
                break;

                }
                case IFU_SENT_CONFIG:
                    Utils.logger.fine("Recieved config data");
                    // The slot is not cleared here, so repeated config messages reach the same
                    // target until IFU_SENT_CONFIG_COMPLETE clears it.
                    if(configCallBack == null) {
                        Utils.logger.warning("INTERNAL ERROR : Config data recieved but no target available for event");
                    } else
                        configCallBack.receivedEvent(messageData);
                    break;
                case IFU_SENT_VAR_UPDATE:
                    // The body starts with a two-byte sheet ID and a two-byte cell ID, and each
                    // listener receives the whole body unchanged.
                    int sheet = Utils.processByte2(messageData, 0);
                    int cell = Utils.processByte2(messageData, 2);
                    int key = generateKey(sheet, cell);

                    // Send this one out to every callback registered for the key
                    if (!runtimeVars.isEmpty() && runtimeVars.containsKey(key)) {
                        LinkedList<Callback> ll = runtimeVars.get(key);
                        for(Callback cb : ll ) {
                            cb.receivedEvent(messageData);
                        }
                    } else {
                        Utils.logger.warning("WARNING: Received an event but no objects have requested it for ( sheet: " + sheet + ", cell: " + cell + ", key: " + key + ")");
                    }
                    break;
                // These two types are accepted and ignored.
                case GUI_UPDATE_VAR:
                    break;
                case IFU_SENT_DISCONNECT:
                   break;
                case IFU_SENT_PING:
                    // The first body byte is the STM revision. The first ping seen records it as
                    // the baseline, with 0 meaning that no revision has been recorded yet.
                    revision=Utils.toInt(messageData[0]);

                    if (currentRevision==0){
                        currentRevision=revision;
                    }

                    // A PingBalance of 3 or more means IFUPing already reported the link lost, so
                    // this ping marks a reconnect.
                    if (PingBalance >= 3) {
                            // We have just reconnected - lets call restart or reload on all the current Window(s)
                            Thread.sleep(3000);
                            pingThread.stop();
                            PingBalance=0;

                            // With the same revision the existing windows are restarted; a changed
                            // revision reloads them and stores the new one. For example, with
                            // baseline 4 a ping carrying 5 reloads the windows and sets the
                            // baseline to 5.
                            if (revision == currentRevision){
                                Main.mainWindow.startAllWindows();
                            }
                            else{
                                Main.mainWindow.reloadAllWindows();
                                currentRevision=revision;
                            }

                            Main.mainWindow.enableDownload();
                        Utils.reportMessage("Reconnected to " + remoteIP);
                        pingThread.start();

                    }

                    // Any received ping clears the count of unanswered pings.
                    PingBalance = 0;
                    break;
                default:
                    Utils.logger.warning("INTERNAL ERROR: Unexpected GUI message received " +  message);
                    break;
            }

        } catch (Exception excpt) {
            // Any exception, including one caused by a short or null body, is reported and drops
            // the pending config callback, so later replies meant for it are only logged.
            Utils.reportError("There was an error processing an network message");
            Utils.logger.severe("Invalid message: " + message + " values " + Arrays.toString(messageData));
            Main.logException(excpt);
            configCallBack = null;
        }

    }

    /**
     * Set the connection information to the STM
     * @param IPaddress
     * @param username
     * @param passwd
     */
    public static void setConnectionInfo(String IPaddress, String username, String passwd) {
        // This only stores the values. connectToSTM reads remoteIP on its next call; this class
        // does not read the username or password.
        remoteIP = IPaddress;
        remoteUsername = username;
        remotePassword = passwd;
    }

    /**
     * create the local gui server for further communication with the STM
     * @return
     */
    public static boolean createGUIServer() {
        // Does nothing while a receive thread exists, and returns true whether or not the new
        // thread later manages to bind.
        if (receiveThread != null) {
           return true;
        }
        // start all the IO comms with IFU
        receiveThread = new IFUReceive();
        receiveThread.start();

        return true;
    }

    /**
     * Stop the local gui server
     */
    private static void stopGUIServer() {
        // This drops only the current STM connection; the receive thread keeps listening for a new
        // one. An exception, for example from a thread that was never started, is only printed.
        try {
            receiveThread.reset();
        } catch (Exception ex) {
            System.out.println("Failed to send kill to receive thread");
        }

    }

    public static void disconnectFromSTM() {
        // A Socket reports isConnected as true once it has connected, even after close, so this
        // guard skips only sockets that never connected.
        if (!txSocket.isConnected()) return;

        pingThread.stop();
        stopGUIServer();

        // Send the disconnection message to the STM
        byte dataToSend[] = new byte[4];
        Utils.addIntToBuffer(dataToSend, 0, 1);
        sendMessage(IFUMessages.IFU_MESSAGE.GUI_REQUEST_DISCONNECT, dataToSend);
        // Cleared after the send, so a later sendMessage reconnects instead of writing to the
        // closed socket.
        txconnected = false;

        // Now close the socket
        try {
            txSocket.close();

        } catch (Exception ex) {
            Logger.getLogger(IFUConnect.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Connect to the STM ready for sending of data
     * @return
     */
    public static boolean connectToSTM() {

        System.out.println("Trying to connect to STM");
        try {
            // A closed Socket cannot be reconnected, so it is closed and replaced; the connect
            // attempt gives up after five seconds. On failure the method returns false and leaves
            // txconnected unset.
            txSocket.close();
            txSocket = new Socket();
            txSocket.connect(new InetSocketAddress(remoteIP, IFU_PORT_NUMBER), 5000);
            txDataStream = txSocket.getOutputStream();
            System.out.println("Connected to STM");
            txconnected = true;
            return true;
        } catch (Exception ex) {
            System.out.println("Unable to connect to STM");
            return false;
        }

    }

    /**
     * Send some data to the STM
     * @param data
     * @return
     */
    private static boolean sendDataToSTM(byte[] data) {
        // MAKE SURE WE ARE CONNECTED
        if (!txconnected) connectToSTM();
        // The result of connectToSTM is ignored. If the connect failed, the write below throws and
        // the failure path runs.
        try {
            // The first four header bytes carry the local address in reverse byte order
            byte[] localAddress = txSocket.getLocalAddress().getAddress();
            // This overwrites the first four bytes of data, so every buffer passed in must begin
            // with four spare header bytes, as the header from sendMessage does. Address bytes a,
            // b, c, d are stored as d, c, b, a.
            data[0] = localAddress[3];
            data[1] = localAddress[2];
            data[2] = localAddress[1];
            data[3] = localAddress[0];

            txDataStream.write(data);
            txDataStream.flush();
            // Each successful send blocks the caller for a further 10 ms.
            Thread.sleep(10);
            System.out.println("Sent message OK");
            return true;
        } catch (Exception ex) {
            System.out.println("Error when sending data to STM");
            // Any failure marks the link down and closes the stream and the socket, so the next
            // send reconnects through connectToSTM.
            txconnected = false;
            try {
                if (txDataStream != null) {
                    txDataStream.close();
                }
                txSocket.close();
            } catch (IOException ex1) {
                Logger.getLogger(IFUConnect.class.getName()).log(Level.SEVERE, null, ex1);
            }

            return false;
        }
    }

    /**
     * Send a message to the STM
     * 
     * @param messageType
     * @param messageBody
     * @return Did we send ok?
     */
    public static boolean sendMessage(IFUMessages.IFU_MESSAGE messageType, byte messageBody[]) {
        System.out.println("sendMessage( "+messageType+" )");
        byte messageHeader[] = new byte[MESSAGE_HEADER_SIZE]; // Header + size uints

        // A type not listed below keeps ID 0.
        short messageID = 0;

        // CONVERT THE MESSAGE NAME TO A MESSAGE ID
        switch (messageType) {
            case IFU_SENT_ERROR:
            case IFU_SENT_LOGGED_ON:
            case IFU_SENT_CONFIG_LIST:
            case IFU_SENT_CONFIG_COMPLETE:
            case IFU_SENT_CONFIG:
            case IFU_SENT_VAR_UPDATE:
            case IFU_SENT_DISCONNECT:
            case IFU_SENT_PING:
                // Types the STM sends use MESSAGE_OFFSET plus their ordinal, the rule IFUReceive
                // reverses. GUI types use fixed offsets from GUI_MESSAGE_OFFSET; for example
                // GUI_PING is 10100 + 7 = 10107.
                messageID = (short) (MESSAGE_OFFSET + messageType.ordinal());
                break;
            case GUI_UPDATE_VAR:
                messageID = (short) (GUI_MESSAGE_OFFSET + 5);
                break;
            case GUI_REQUEST_LOGON:
                messageID = (short) (GUI_MESSAGE_OFFSET);
                break;
            case GUI_REQUEST_CONFIG_LIST:
                messageID = (short) (GUI_MESSAGE_OFFSET + 1);
                break;
            case GUI_REQUEST_CONFIG:
                messageID = (short) (GUI_MESSAGE_OFFSET + 2);
                break;
            case GUI_REGISTER_VARS:
                messageID = (short) (GUI_MESSAGE_OFFSET + 3);
                break;
            case GUI_UNREGISTER_VARS:
                messageID = (short) (GUI_MESSAGE_OFFSET + 4);
                break;
            case GUI_REQUEST_DISCONNECT:
                messageID = (short) (GUI_MESSAGE_OFFSET + 6);
                break;
            case GUI_PING:
                messageID = (short) (GUI_MESSAGE_OFFSET + 7);
                break;
        default:
                break;
        }

        // A null body gives a length of 0 and a header-only frame. The length is cast to short, so
        // only its low 16 bits are sent.
        short dataLen = 0;
        if (messageBody != null) {
            dataLen = (short)messageBody.length;
        }
        // Add the ID and data len to the header
        Utils.addShortToBuffer(messageHeader, 4, Short.reverseBytes(messageID));
        Utils.addShortToBuffer(messageHeader, 6, Short.reverseBytes(dataLen));

        // Join the message if required and then finalise and send the data

        if (messageBody != null) {
            return sendDataToSTM(Utils.join(messageHeader, messageBody));
        } else {
            return sendDataToSTM(messageHeader);
        }
    }

    /**
     * Register an event that we are interested in catching
     * @param cb
     */
    public static void registerConfigEvent(Callback cb) {
        // Replaces any pending callback, so only one request and reply exchange can be
        // outstanding; processData empties the slot when the reply arrives.
        configCallBack = cb;
    }

    public static boolean isConfigEventRegistered() {
        // True while a request is still waiting for its reply or error.
        return configCallBack != null;
    }

    /**
     * Generate a key from the supplied sheet and cell id
     * @param sheet
     * @param cell
     */
    private static int generateKey(int sheet, int cell) {
        // The sheet goes in the upper bits and the cell in the low 12. For example, sheet 2 and
        // cell 5 give 2 << 12 | 5 = 8197. Keys stay distinct only while the cell is below 4096.
        return (sheet << 12 | cell);
    }

    /**
     * Register an event that we are interested in catching
     * @param sheetId
     * @param cellId
     * @param cb
     */
    public static void registerRuntimeEvent(int sheetId, int cellId, Callback cb) {
        int key = generateKey(sheetId, cellId);

        // sheetList and cellList are parallel lists with one entry per registration, duplicates
        // included, and reregisterAllAutoVars replays from them.
        sheetList.add (sheetId);
        cellList.add(cellId);

        System.out.println("registerRuntimeEvent (" + sheetId + ", " + cellId + ") : key = " + key);

        // Callbacks are stored in a list per key, so several windows of the same type can listen on the same key.
        LinkedList<Callback> ll = null;
        if (runtimeVars.isEmpty() || !runtimeVars.containsKey(key)) {
            ll = new LinkedList<Callback>();
            runtimeVars.put(key, ll);
        } else {
            ll = runtimeVars.get(key);
        }
        // IFUMessages.registerRuntimeVar is called on every registration, not only when the list
        // for the key is first created.
        IFUMessages.registerRuntimeVar(sheetId, cellId);

        ll.add(cb);
    }

    public static void unregisterRuntimeEvent(int sheetId, int cellId, Callback cb) {
        int key = generateKey(sheetId, cellId);
        System.out.println("unregisterRuntimeEvent (" + sheetId + ", " + cellId + ") : key = " + key);

        // An unknown key is only logged, and the parallel lists are left untouched.
        if (runtimeVars.isEmpty() || !runtimeVars.containsKey(key)) {
            Utils.logger.warning("INTERNAL ERROR: System cannot unregister " + cb);
        } else {
            LinkedList<Callback> ll = runtimeVars.get(key);
                ll.remove(cb);
                // Removes only the first matching pair, undoing one registerRuntimeEvent call; ==
                // compares the unboxed Integer with the int.
                for (int i = 0; i < sheetList.size(); i++) {
                    if (sheetList.get(i) == sheetId && cellList.get(i) == cellId) {
                        sheetList.remove(i);
                        cellList.remove(i);
                        break;
                    }
                }
                if(ll.isEmpty() ) { // no more callbacks for this so remove the key entry and unregister any system event
                    runtimeVars.remove(key);

                    IFUMessages.unregisterRuntimeVar(sheetId, cellId);
                }
        }
    }

    // Unregister and then re-register all the variables that have been registered so far.
    public static synchronized void reregisterAllAutoVars() {

            // Every registration is replayed, so a pair registered twice is unregistered twice and
            // then registered twice.
            for (int i = 0; i < sheetList.size(); i++) {
                IFUMessages.unregisterRuntimeVar(sheetList.get(i), cellList.get(i));
            }
            for (int i = 0; i < sheetList.size(); i++) {
                IFUMessages.registerRuntimeVar(sheetList.get(i), cellList.get(i));
            }

    }
    /**
     * Target of the one pending request; registerConfigEvent sets it and processData clears it.
     */
    private static Callback configCallBack = null;
    /**
     * Maps each generateKey value to every callback listening on that sheet and cell; a list that
     * becomes empty has its entry removed.
     */
    private static HashMap<Integer, LinkedList<Callback>> runtimeVars = new HashMap<Integer, LinkedList<Callback>>();
    /**
     * Outgoing link only; replies arrive on the separate server socket owned by IFUReceive.
     */
    private static Socket txSocket = new Socket();
    private static OutputStream txDataStream = null;
    /**
     * False makes sendDataToSTM reconnect before its next write.
     */
    private static boolean txconnected = false;
    // The size of messages and headers permitted
    private static final int MESSAGE_HEADER_SIZE = 8;
    private static final int RECEIVED_HEADER_SIZE = 4;
    /**
     * IDs from 10000 up name STM-sent types by ordinal, and GUI-sent types start at 10100.
     */
    private static final int MESSAGE_OFFSET = 10000;
    private static final int GUI_MESSAGE_OFFSET = 10100;
    private static final int MESSAGE_TIMEOUT    = 100;
    private static final int MESSAGE_SLEEP_TIME = 100;
    /**
     * The GUI connects out to port 25100 and listens on 25101.
     */
    private static final int IFU_PORT_NUMBER    = 25100;
    private static final int GUI_PORT_NUMBER    = 25101;
    private static IFUReceive receiveThread;
    /**
     * The single shared ping task, which LogonDialog starts after a successful logon.
     */
    public static IFUPing pingThread = new IFUPing();
    /**
     * The timer thread that runs pingThread.
     */
    private static Timer pingTimer = new Timer();


    private static int revision;
    private static int currentRevision=0;
    /**
     * Pings sent since the last IFU_SENT_PING arrived; reaching 3 marks the link as lost.
     */
    private static int PingBalance = 0;
    private static Vector failsList = new Vector();
    /**
     * Index i in cellList and sheetList together forms one registered pair.
     */
    private static List<Integer> cellList = new ArrayList<Integer>();
    private static List<Integer> sheetList = new ArrayList<Integer>();

    private static String remoteIP;
    private static String remoteUsername;
    private static String remotePassword;
}
