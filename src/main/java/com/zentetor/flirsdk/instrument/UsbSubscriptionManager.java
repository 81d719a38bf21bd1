/*
 * Reads and writes named resources on a USB camera through UVC extension-unit control transfers,
 * and polls subscribed resources in the background. setup() must run first. It fixes the extension
 * unit id and loads each control's transfer size into mCommandLength; without these sizes,
 * resource exchanges are rejected. Reads and writes build a framed message (start byte, big-endian
 * size, command id, payload). executeCommand(byte[]) sends it in control-sized chunks, then polls
 * for the reply and reassembles it; getCommand decodes that reply and setCommand checks it.
 * start() runs mValueUpdater on a HandlerThread, which flushes writes queued by queueResource and
 * then reads every subscribed path to notify its subscribers; stop() clears the subscribers and
 * ends that thread.
 */
package com.zentetor.flirsdk.instrument;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.resource.CommunicationError;
import com.zentetor.flirsdk.instrument.resource.RemoteSubscriber;
import com.zentetor.flirsdk.instrument.resource.ResourceCommand;
import com.zentetor.flirsdk.instrument.resource.ResourceType;
import com.zentetor.flirsdk.instrument.resource.ResourceValue;
import com.zentetor.flirsdk.instrument.resource.SubscriberCollection;
import com.zentetor.flirsdk.instrument.uvcdata.Controls;
import com.zentetor.flirsdk.instrument.uvcdata.RequestCode;
import com.zentetor.flirsdk.instrument.uvcdata.RequestType;
import com.zentetor.flirsdk.instrument.uvcdata.UvcCommunicationException;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Every USB transfer goes through mConnection, and the exchanges that take several transfers hold
 * this object's monitor, so their chunks don't interleave with another exchange's.
 * mExtensionUnitId also acts as an enabled flag. Any value below zero, such as
 * EXTENSION_UNIT_UNDEFINED (which is -1 as a byte), makes the getters return defaults, makes the
 * setters skip sending and stops the update loop from rescheduling.
 */
class UsbSubscriptionManager implements SubscriptionManager {

    static final byte                        EXTENSION_UNIT_UNDEFINED    = (byte) 0xFF;

    static final byte                        PROTOCOL_INTERFACE          = (byte) 0x00;

    /**
     * First byte of a framed message. A reply that starts with it is parsed with the command at
     * offset 8; any other reply is parsed in the older layout, with the command at offset 0.
     */
    private static final byte                MESSAGE_COMMAND_START       = (byte) 0xFE;

    /**
     * Written right after the path's zero terminator in read requests.
     */
    private static final byte                MESSAGE_COMMAND_END         = (byte) 0x01;

    private static final int                 MESSAGE_OFFSET_START_BYTE   = 0x00;

    private static final int                 MESSAGE_OFFSET_STATUS       = 0x01;

    private static final int                 MESSAGE_OFFSET_DATA         = 0x02;

    /**
     * A big-endian int here gives the byte count from the command offset onward;
     * executeCommand(byte[]) adds the 8 header bytes and 2 more to get the number of bytes to
     * send.
     */
    private static final int                 MESSAGE_OFFSET_SIZE         = 0x04;

    private static final int                 MESSAGE_OFFSET_COMMAND      = 0x08;

    /**
     * Applies to each single control transfer, so a chunked exchange can take several times this
     * long.
     */
    private static final int                 MESSAGE_TIMEOUT             = 2000;                           // [ms]

    /**
     * Transfer size of each control, indexed by Controls ordinal. All entries stay zero until
     * setup() succeeds, and a zero resource size makes executeCommand(byte[]) throw.
     */
    private final int[]                      mCommandLength              = new int[Controls.values().length];

    private byte                             mExtensionUnitId;

    private UsbDeviceConnection              mConnection;

    private final UsbCamera                  mCamera;

    /**
     * Subscribers per resource path, guarded by this map's own monitor. Only snapshot copies are
     * iterated, so the USB reads run without holding the lock.
     */
    private final HashMap<String, SubscriberCollection> mSubscribers          = new HashMap<>();

    private Handler                          mQueueHandler;

    private HandlerThread                    mQueueThread;

    /**
     * Pending writes in queue order, while mPathSet holds the paths that currently have an entry
     * here; both are guarded by mValueQueue's monitor.
     */
    private final LinkedList<ResourceValue<?>> mValueQueue                 = new LinkedList<>();

    private final HashSet<String>            mPathSet                    = new HashSet<>();

    /**
     * Pause between the end of one update pass and the start of the next; start() delays the first
     * pass by twice this value.
     */
    private static final long                LOOP_DELAY                  = 1000;                           // [ms]

    /**
     * Prompt suffix that ends a runCommand read loop when isLatest is false.
     */
    private static final String              COMMAND_CONTROL_NEXT_OLD    = ">";

    /**
     * Prompt suffix that ends a runCommand read loop when isLatest is true.
     */
    private static final String              COMMAND_CONTROL_NEXT_NEW    = "#";

    /**
     * Size of every framed request and reply buffer, and the upper bound accepted for the resource
     * control's transfer size.
     */
    private static final int                 COMMAND_BUFFER_SIZE         = 4096;

    private static final int                 MESSAGE_OFFSET_COMMAND_OLD  = 0x00;

    /**
     * Offset of the raw bytes in a TRANSPARENT reply, counted from the layout's command offset.
     */
    private static final int                 MESSAGE_OFFSET_RAW_DATA     = 0x0E;

    /**
     * Maximum number of GET polls while the device reports its reply as not ready. The delay
     * starts at 50 ms and doubles, so waiting can total 50+100+200+400+800+1600+3200 = 6350 ms.
     */
    private static final int                 MAX_RETRIES                 = 7;

    private static final String              TAG                         = "UsbSubscriptionManager";

    /**
     * One update pass, run on the queue thread, which reposts itself only while the unit id is
     * defined and the handler field is still set.
     */
    private final Runnable                   mValueUpdater               = new Runnable()
    {
        // Used as the what of write-callback messages and as the id passed to subscriber
        // notifications.
        private final static int NO_ID = 1;

        // Supplies the int value for subscribed resources whose reply is not an Integer, Boolean,
        // Double or String.
        private final Random mChangeGen = new Random();

        @Override
        public void run()
        {
            // Queued writes are flushed before subscribers are polled, so a value set by
            // queueResource is already on the device when this pass reads it.
            if (mExtensionUnitId > -1) {
                updateValues();
                updateSubscribers();
                if (! mCamera.isLinuxCamera() && mCamera.isConnected()) {
                    mCamera.resumeStreaming();
                }
                // The field is copied to a local because stop() on another thread can set it to
                // null between the check and the post.
                Handler handler = mQueueHandler;
                if (handler != null) {
                    handler.postDelayed(this, LOOP_DELAY);
                }
            }
        }

        private void updateSubscribers()
        {
            Log.entry(TAG, "updateSubscribers()");
            Set<Map.Entry<String, SubscriberCollection>> subscribers;
            synchronized (mSubscribers) {
                // Copying under the lock lets doSubscribe and doUnSubscribe run during the slow
                // per-path USB reads below, and keeps this loop's own removals from disturbing the
                // iteration.
                subscribers = new HashMap<>(mSubscribers).entrySet();
            }
            for (Map.Entry<String, SubscriberCollection> entry : subscribers) {
                String path = entry.getKey();
                if (Log.DEBUG) {
                    Log.d(TAG, "process resource : " + path);
                }
                try {
                    boolean bVal = false;
                    double dVal = 0;
                    String sVal = "";
                    int iVal = 0;
                    // The reply fills one typed slot, and the other slots keep their defaults
                    // (false, 0, 0.0 and the empty string).
                    Object val = getCommand(path.getBytes());
                    if (val instanceof Integer) {
                        iVal = (Integer) val;
                    } else if (val instanceof Boolean) {
                        bVal = (Boolean) val;
                    } else if (val instanceof Double) {
                        dVal = (Double) val;
                    } else if (val instanceof String) {
                        sVal = (String) val;
                    } else {
                        // A TRANSPARENT reply (a byte array) ends up here and is reported as a
                        // fresh random int on each pass.
                        iVal = mChangeGen.nextInt();
                    }
                    entry.getValue().notify(path, NO_ID, bVal, iVal, dVal, sVal);
                } catch (UvcCommunicationException e) {
                    if (Log.WARN) {
                        Log.w(TAG, "Pooling for resource: " + path + " has failed with error: " + e.getMessage());
                    }
                    // A failure drops the path and all its subscribers only when its error code
                    // maps to something other than OK. Otherwise the path is polled again on the
                    // next pass.
                    if (CommunicationError.getByCode(e.getErrorCode()) != CommunicationError.OK) {
                        synchronized (mSubscribers) {
                            mSubscribers.remove(path);
                        }
                    }
                }
            }
            Log.exit(TAG, "updateSubscribers()");
        }

        private void updateValues()
        {
            Log.entry(TAG, "updateValues()");
            List<ResourceValue<?>> values = new ArrayList<>();
            // The queue is drained under its lock, and those paths leave mPathSet, so
            // queueResource can start a new pending write while these are being sent.
            synchronized (mValueQueue) {
                while (! mValueQueue.isEmpty()) {
                    ResourceValue<?> value = mValueQueue.removeFirst();
                    if (value != null) {
                        Log.d(TAG, "Process resource : path=" + value.path + ", val=" + value.value);
                        mPathSet.remove(value.path);
                        values.add(value);
                    }
                }
            }

            // Writes go out in queue order, outside the lock; a value of any other type is not
            // sent at all.
            while (! values.isEmpty()) {
                ResourceValue<?> val = values.remove(0);
                if (val.value instanceof Boolean) {
                    setResourceValueBool(val.path, (Boolean) val.value);
                } else if (val.value instanceof Integer) {
                    setResourceValueInt(val.path, (Integer) val.value);
                } else if (val.value instanceof Double) {
                    setResourceValueDouble(val.path, (Double) val.value);
                } else if (val.value instanceof String) {
                    setResourceValueString(val.path, (String) val.value);
                }
                Log.d(TAG, "Resource processed");
                // The callback fires after the write attempt whether or not it succeeded, because
                // the setters log failures instead of throwing. Its message carries the queued
                // value as obj.
                if (val.callback != null) {
                    val.callback.obtainMessage(NO_ID, val.value).sendToTarget();
                }
            }
            Log.exit(TAG, "updateValues()");
        }
    };

    /**
     * Only keeps the camera's connection; setup() must still run before any resource access works.
     */
    UsbSubscriptionManager(UsbCamera camera)
    {
        Log.entry(TAG, "UsbSubscriptionManager(...)");

        mCamera = camera;
        mConnection = camera.getConnection();
    }

    /**
     * Executes control transfer command.
     * 
     * @param selector
     *            : target feature selector
     * @param command
     *            : control command type
     * @return transferred buffer
     * @throws UvcCommunicationException
     */
    private synchronized byte[] executeCommand(final Controls selector, final RequestCode command)
            throws UvcCommunicationException {
        // Only a 4-byte answer is read, which is enough for GET_LEN and the other per-control
        // queries made during setup.
        final byte[] buffer = new byte[4];
        // The unit id goes in the high byte of wIndex, and the low byte is left at zero.
        int result = mConnection.controlTransfer(
                RequestType.GET.getRequestType(),
                command.getRequestCode(),
                selector.getMessageField(),
                mExtensionUnitId << 8,
                buffer,
                buffer.length,
                MESSAGE_TIMEOUT);

        if (result < 0) {
            throw new UvcCommunicationException("Command " + command + " execution has failed for control " + selector + ", result = " + result);
        }

        return buffer;
    }

    /**
     * Sends a resource message in chunks and reads the response, polling
     * with growing delays until the device answers.
     */
    private synchronized byte[] executeCommand(final byte[] buffer)
            throws UvcCommunicationException {

        byte[] result = null;
        int bytesTransferred = -1;

        if (mExtensionUnitId > -1) {
            // Bytes to send are the 8 header bytes, plus the size field's count, plus 2. A read of
            // a 3-byte path has size 6, so 16 bytes go out.
            int expectedLen = MESSAGE_OFFSET_COMMAND
                    + getTransferLength(buffer) + 2;
            int commandSize = mCommandLength[Controls.RESOURCES.ordinal()];
            if (commandSize <= 0 || commandSize > COMMAND_BUFFER_SIZE) {
                throw new UvcCommunicationException("Invalid resource message size : " + commandSize);
            }

            // to counts the bytes still unsent, and each pass copies the next commandSize bytes.
            // With expectedLen 16 and commandSize 12, it sends bytes 0 to 11 and then 12 to 23;
            // the tail past the message is zero in both callers' buffers.
            for (int to = expectedLen; to > 0; to -= commandSize) {
                byte[] buff = Arrays.copyOfRange(buffer, expectedLen - to,
                        expectedLen - to + commandSize);
                bytesTransferred = mConnection.controlTransfer(
                        RequestType.SET.getRequestType(),
                        RequestCode.SET_CUR.getRequestCode(),
                        Controls.RESOURCES.getMessageField(),
                        mExtensionUnitId << 8,
                        buff,
                        commandSize,
                        MESSAGE_TIMEOUT);
            }
            // Only the last chunk's result decides whether a reply is awaited.
            if (bytesTransferred > 0) {
                result = new byte[COMMAND_BUFFER_SIZE];
                int polls = 0;
                long delay = 50;
                // Zero start and status bytes mean the reply is not ready yet. Each such poll
                // sleeps and then doubles the delay, up to MAX_RETRIES polls.
                do {
                    bytesTransferred = mConnection.controlTransfer(
                            RequestType.GET.getRequestType(),
                            RequestCode.GET_CUR.getRequestCode(),
                            Controls.RESOURCES.getMessageField(),
                            mExtensionUnitId << 8,
                            result,
                            commandSize,
                            MESSAGE_TIMEOUT);
                    if (bytesTransferred > 0
                            && result[MESSAGE_OFFSET_START_BYTE] == 0
                            && result[MESSAGE_OFFSET_STATUS] == 0) {
                        Utils.sleep(delay);
                        delay *= 2;
                    }
                    polls++;
                } while (bytesTransferred > 0
                        && result[MESSAGE_OFFSET_START_BYTE] == 0
                        && result[MESSAGE_OFFSET_STATUS] == 0
                        && polls < MAX_RETRIES);

                // A framed reply states its full length in its size field. The rest is read in
                // further commandSize chunks placed at length - remaining. For length 40 and a
                // 16-byte first read, chunks land at offsets 16 and 32.
                if (result[MESSAGE_OFFSET_START_BYTE] == MESSAGE_COMMAND_START) {
                    int length = MESSAGE_OFFSET_COMMAND
                            + getTransferLength(result);
                    int remaining = length - bytesTransferred;
                    while (remaining > 0 && bytesTransferred > 0) {
                        int offset = length - remaining;
                        try {
                            byte[] recvMsg = new byte[commandSize];
                            bytesTransferred = mConnection.controlTransfer(
                                    RequestType.GET.getRequestType(),
                                    RequestCode.GET_CUR.getRequestCode(),
                                    Controls.RESOURCES.getMessageField(),
                                    mExtensionUnitId << 8,
                                    recvMsg,
                                    commandSize,
                                    MESSAGE_TIMEOUT);

                            // Reading stops once the next chunk would overrun the 4096-byte
                            // result, which leaves the reply truncated.
                            if (offset + commandSize <= result.length) {
                                System.arraycopy(recvMsg, 0, result, offset,
                                        commandSize);
                                remaining -= bytesTransferred;
                            } else {
                                break;
                            }
                        } catch (IllegalArgumentException ex) {
                            throw new UvcCommunicationException(
                                    "Incorrect message size: [ offset = "
                                            + offset + ", size = "
                                            + commandSize + " ]", ex);
                        }
                    }
                }
            } else {
                Log.w(TAG, "Sending command has failed");
            }
        } else {
            Log.w(TAG, "Unknown extension unit");
        }

        // Also reached when the unit is undefined or nothing was sent, because bytesTransferred is
        // then still -1. A failed final read throws here as well.
        if (bytesTransferred < 0) {
            throw new UvcCommunicationException("Command execution has failed");
        }

        return result;
    }

    /**
     * Obtains the value of a given resource.
     * 
     * @param path
     *            resource path
     * @return resource value
     * @throws UvcCommunicationException
     */
    private Object getCommand(byte[] path) throws UvcCommunicationException {
        Object result;
        // Request layout: start byte, size at offset 4, READ_DATA id at 8 and the path from 9. The
        // path's zero terminator comes from the fill, and MESSAGE_COMMAND_END follows it.
        byte[] command = new byte[COMMAND_BUFFER_SIZE];
        Arrays.fill(command, (byte) 0x00);
        command[MESSAGE_OFFSET_START_BYTE] = MESSAGE_COMMAND_START;
        command[MESSAGE_OFFSET_COMMAND] = ResourceCommand.READ_DATA
                .getCommandId();
        System.arraycopy(path, 0, command, MESSAGE_OFFSET_COMMAND + 1,
                path.length);
        // the path is followed by a zero terminator and the end marker
        command[MESSAGE_OFFSET_COMMAND + path.length + 2] = MESSAGE_COMMAND_END;
        // Size counts from the command id: 1 for the id, the path, 1 for the terminator and 1 for
        // the end marker, i.e. path.length + 3. A 3-byte path gives 6.
        byte[] size = htonl(MESSAGE_OFFSET_COMMAND + path.length + 2 + 1
                - MESSAGE_OFFSET_COMMAND);
        System.arraycopy(size, 0, command, MESSAGE_OFFSET_SIZE, size.length);
        byte[] recvMsg = executeCommand(command);
        int dataSize;
        int dataOffset = MESSAGE_OFFSET_COMMAND;

        if (recvMsg == null) {
            throw new UvcCommunicationException("Received empty response");
        }

        // Framed replies hold the response id at offset 8, and their data size is the size field
        // minus the id and type bytes. Older replies start at offset 0 and use the resource
        // transfer size minus 2.
        if (recvMsg[MESSAGE_OFFSET_START_BYTE] == MESSAGE_COMMAND_START) {
            dataSize = getTransferLength(recvMsg) - 2;
        } else {
            dataSize = mCommandLength[Controls.RESOURCES.ordinal()] - 2;
            dataOffset = MESSAGE_OFFSET_COMMAND_OLD;
        }
        // Any id other than READ_DATA's response id means the following byte is the device's error
        // code, which is passed into the exception.
        if (recvMsg[dataOffset] != ResourceCommand.READ_DATA.getResponseId()) {
            throw new UvcCommunicationException("Error code returned as response : "
                    + recvMsg[dataOffset + 1], recvMsg[dataOffset + 1]);
        }
        // Keeps the typed reads below within the reply buffer.
        if (dataSize < 0 || dataOffset + 2 + dataSize > recvMsg.length) {
            throw new UvcCommunicationException("Invalid response size : " + dataSize);
        }
        ResourceType rtype =
                ResourceType.getByIndex(recvMsg[dataOffset + 1]);
        // The type code follows the response id, and the value starts two bytes after that id.
        switch (rtype) {
            case ENTRY:
            case INDEX:
                // An entry or index reply yields the count from getIndexValue, not the string
                // data.
                result = getIndexValue(Arrays.copyOfRange(recvMsg, dataOffset + 2, dataOffset + 2 + dataSize),
                        dataSize);
                break;
            case BOOL:
                // Any nonzero byte reads as true.
                result = (recvMsg[dataOffset + 2] != 0) ? true : false;
                break;
            case INT32:
                // Big-endian 4-byte int.
                result = ntohl(Arrays.copyOfRange(recvMsg, dataOffset + 2, dataOffset + 2 + 4));
                break;
            case TEXT:
                try {
                    // Decoded with the platform default charset and cut at the first NUL, so
                    // padding after the text is dropped.
                    result = new String(recvMsg, dataOffset + 2, dataSize).split("\0")[0];
                } catch (Exception ex) {
                    if (Log.WARN) {
                        Log.w(TAG, "Parsing failed: " + ex.getMessage());
                    }
                    throw new UvcCommunicationException("Cannot parse response", ex);
                }
                break;
            case UNICODE:
                try {
                    // UTF-16LE text, likewise cut at the first NUL character.
                    result = new String(recvMsg, dataOffset + 2, dataSize, "UTF-16LE").split("\0")[0];
                } catch (Exception ex) {
                    if (Log.WARN) {
                        Log.w(TAG, "Parsing failed: " + ex.getMessage());
                    }
                    throw new UvcCommunicationException("Cannot parse response", ex);
                }
                break;
            case DOUBLE:
                // Big-endian 8-byte IEEE double.
                result = ntohd(Arrays.copyOfRange(recvMsg, dataOffset + 2, dataOffset + 2 + 8));
                break;
            case TRANSPARENT:
                // The whole reply is returned undecoded; getResourceValueTransparent locates the
                // raw bytes inside it.
                result = recvMsg;
                break;
            default:
                // Type codes not listed above are reported with the UNKNOWN_TYPE error code.
                throw new UvcCommunicationException("Unknown resource type : " + recvMsg[dataOffset + 1],
                        CommunicationError.UNKNOWN_TYPE.getErrorCode());
        }
        return result;
    }

    /**
     * Obtains definition of a control - range, default value etc.
     * 
     * @param featureCtr
     *            feature
     * @throws UvcCommunicationException
     */
    private void getDefaultSetup(Controls featureCtr)
            throws UvcCommunicationException {
        // Only the GET_LEN answer is kept, read little-endian as USB sends it; the other requests
        // are issued, but their answers are not stored.
        byte[] len = executeCommand(featureCtr, RequestCode.GET_LEN);
        mCommandLength[featureCtr.ordinal()] = readLittleEndianInt(len);
        executeCommand(featureCtr, RequestCode.GET_INFO);
        executeCommand(featureCtr, RequestCode.GET_MIN);
        executeCommand(featureCtr, RequestCode.GET_MAX);
        executeCommand(featureCtr, RequestCode.GET_RES);
        executeCommand(featureCtr, RequestCode.GET_DEF);
    }

    /**
     * Obtains an index of a wanted string element.
     */
    private int getIndexValue(byte[] index, int length) {
        // Counts zero bytes until the end or until a zero is followed directly by another zero.
        // For 'a',0,'b',0,0 it counts the zeros at positions 1 and 3, stops at the second zero
        // pair and returns 2. Empty input gives 0.
        int count = 0;
        int i = 0;
        while (i < length) {
            boolean isZero = (index[i] == 0);
            if (isZero) {
                count++;
            }
            i++;

            if (i >= length || (isZero && index[i] == 0)) {
                break;
            }
        }
        return count;
    }

    /**
     * Reads the length of the message from the received packet.
     */
    private int getTransferLength(byte[] message) {
        // The size field is a big-endian int at offset 4.
        return ntohl(Arrays.copyOfRange(message, MESSAGE_OFFSET_SIZE, MESSAGE_OFFSET_SIZE + 4));
    }

    /**
     * Translate double value to network byte order.
     * 
     * @param n
     *            double value in host order
     * @return value in network order
     */
    private byte[] htond(double n) {
        // ByteBuffer writes big-endian by default, which is network order.
        byte[] b = new byte[8];
        ByteBuffer.wrap(b).putDouble(n);

        return b;
    }

    /**
     * Translate integer to network byte order.
     * 
     * @param n
     *            integer in host byte order
     * @return integer in network byte order
     */
    private byte[] htonl(int n) {
        byte[] b = new byte[4];
        ByteBuffer.wrap(b).putInt(n);

        return b;
    }

    /**
     * Configures internal elements of UVC protocol
     * 
     * @throws UvcCommunicationException
     */
    private void internalControlsSetup() throws UvcCommunicationException {
        Log.i(TAG, "get controls' definition");
        getDefaultSetup(Controls.RESOURCES);
        getDefaultSetup(Controls.COMMAND_LINE);
        getDefaultSetup(Controls.FILE_TRANSFER);

        getDefaultSetup(Controls.BUFFER_SIZE);
        // BUFFER_SIZE's length is read again and stored; it is the byte length of the per-control
        // size table fetched next.
        byte[] length = executeCommand(Controls.BUFFER_SIZE, RequestCode.GET_LEN); // get the amount of bytes
        mCommandLength[Controls.BUFFER_SIZE.ordinal()] = readLittleEndianInt(length); // return this amount

        int tableLength = mCommandLength[Controls.BUFFER_SIZE.ordinal()];
        // The table needs two bytes for each control.
        if (tableLength < mCommandLength.length * 2) {
            throw new UvcCommunicationException("Invalid size definition length : " + tableLength);
        }
        byte[] table = new byte[tableLength];
        // Holding this monitor keeps the table read from interleaving with the transfers of
        // executeCommand.
        synchronized (this) {
            mConnection.controlTransfer(
                    RequestType.GET.getRequestType(),
                    RequestCode.GET_CUR.getRequestCode(),
                    Controls.BUFFER_SIZE.getMessageField(),
                    mExtensionUnitId << 8,
                    table,
                    table.length,
                    MESSAGE_TIMEOUT);
        }

        // Entry i is the little-endian 16-bit size of the control with ordinal i, and it replaces
        // that control's GET_LEN value. The table's order must match the declaration order of
        // Controls.
        for (int i = 0; i < mCommandLength.length; i++) {
            byte[] val = new byte[2];
            int off = i * 2;
            val[0] = table[off];
            val[1] = table[off + 1];
            mCommandLength[i] = readLittleEndianInt(val);
        }
        if (Log.INFO) {
            Log.i(TAG, "Size definition obtained : [ "
                    + mCommandLength[0] + ", "
                    + mCommandLength[1] + ", "
                    + mCommandLength[2] + ", "
                    + mCommandLength[3] + " ]");
        }
    }

    /**
     * Translate double value to host order from network byte order.
     * 
     * @param src
     *            from network byte stream
     * @return double value in host byte order
     */
    private double ntohd(byte[] src) {
        return ByteBuffer.wrap(src).getDouble();
    }

    /**
     * Translate integer value to host order from network byte order.
     * 
     * @param src
     *            from network byte stream
     * @return integer in host byte order
     */
    private int ntohl(byte[] src) {
        return ByteBuffer.wrap(src).getInt();
    }

    /**
     * Sets a command in the Flir One buffer.
     * 
     * @param command
     *            concrete command tu be set
     * @throws UvcCommunicationException
     */
    private void setCommand(byte[] command)
            throws UvcCommunicationException {
        byte[] recvMsg;
        // Write request: start byte, size at offset 4, WRITE_DATA id at 8, and from 9 the caller's
        // payload (type byte, path, NUL, value).
        byte[] cmd = new byte[COMMAND_BUFFER_SIZE];
        Arrays.fill(cmd, (byte) 0x00);
        cmd[MESSAGE_OFFSET_START_BYTE] = MESSAGE_COMMAND_START;
        cmd[MESSAGE_OFFSET_COMMAND] = ResourceCommand.WRITE_DATA.getCommandId();
        System.arraycopy(command, 0, cmd, MESSAGE_OFFSET_COMMAND + 1,
                command.length);

        // Size covers the payload plus the command id; executeCommand(byte[]) then sends 8 + size
        // + 2 bytes.
        byte[] size = htonl(command.length + 1);
        System.arraycopy(size, 0, cmd, MESSAGE_OFFSET_SIZE, size.length);

        recvMsg = executeCommand(cmd);

        if (recvMsg == null) {
            Log.w(TAG, "Null response");
            throw new UvcCommunicationException("Cannot set resource");
        }

        // The response id is checked at the offset of the reply's layout, and on a mismatch the
        // following byte is the error code.
        if (recvMsg[MESSAGE_OFFSET_START_BYTE] == MESSAGE_COMMAND_START) {
            if (recvMsg[MESSAGE_OFFSET_COMMAND] != ResourceCommand.WRITE_DATA
                    .getResponseId()) {
                throw new UvcCommunicationException("Error returned for set command",
                        recvMsg[MESSAGE_OFFSET_COMMAND + 1]);
            }
        } else if (recvMsg[MESSAGE_OFFSET_COMMAND_OLD] != ResourceCommand.WRITE_DATA.getResponseId()) {
            throw new UvcCommunicationException("Error returned for set command",
                    recvMsg[MESSAGE_OFFSET_COMMAND_OLD + 1]);
        }
    }

    /**
     * Translate little-endian USB integer to host byte order.
     * 
     * @param bytes
     *            integer in little-endian byte order
     * @return integer in host byte order
     */
    private int readLittleEndianInt(byte[] bytes) {
        int result = 0;

        // Assembles the int from the highest index down, and missing bytes count as zero. For
        // {0x10, 0x02} this gives 0x0210 = 528.
        for (int i = 3; i >= 0; i--) {
            result <<= 8;
            if (i < bytes.length) {
                result |= bytes[i] & 0xFF;
            } else {
                result |= 0x00;
            }
        }
        return result;
    }

    /**
     * Subscribes a remote for events of a resource on the UVC device.
     */
    @Override
    public int doSubscribe(
            String path,
            RemoteSubscriber remote)
    {
        // Null arguments are ignored, and the result is always 0. A new collection is stored only
        // when add accepts the remote, so a rejected add leaves no empty entry.
        if (path != null && remote != null) {
            synchronized (mSubscribers) {
                SubscriberCollection subscribers = mSubscribers.get(path);
                if (subscribers == null) {
                    subscribers = new SubscriberCollection();
                }
                if (subscribers.add(remote)) {
                    mSubscribers.put(path, subscribers);
                }
            }
        }
        return 0;
    }

    @Override
    public void doUnSubscribe(RemoteSubscriber remote)
    {
        if (remote != null) {
            synchronized (mSubscribers) {
                // Iterating a copy lets entries be removed from mSubscribers inside the loop while
                // the lock is held.
                Set<Map.Entry<String, SubscriberCollection>> subscribers = new HashMap<>(mSubscribers).entrySet();
                for (Map.Entry<String, SubscriberCollection> entry : subscribers) {
                    SubscriberCollection subs = entry.getValue();
                    // The remote is removed from every path it is found under, and a path
                    // with no subscribers left is dropped.
                    if (subs.remove(remote)) {
                        if (subs.getCount() == 0) {
                            mSubscribers.remove(entry.getKey());
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getResourceValue(String path)
    {
        // Returns the empty string when the unit is undefined or the read fails; otherwise it
        // returns the value's string form.
        String result = "";
        if (mExtensionUnitId > -1) {
            try {
                result = getCommand(path.getBytes()) + "";
            } catch (UvcCommunicationException ex) {
                // not in use here
            }
        }
        return result;
    }

    @Override
    public boolean getResourceValueBool(String path)
    {
        // Stays false when the unit is undefined, the read fails or the resource is not boolean.
        boolean result = false;
        if (mExtensionUnitId > -1) {
            try {
                Object value = getCommand(path.getBytes());
                if (value instanceof Boolean) {
                    result = (Boolean) value;
                }
            } catch (UvcCommunicationException ex) {
                // not in use here
            }
        }
        return result;
    }

    @Override
    public double getResourceValueDouble(String path)
    {
        // Stays 0 when the unit is undefined, the read fails or the value is not a Double.
        double result = 0;
        if (mExtensionUnitId > -1) {
            try {
                Object value = getCommand(path.getBytes());
                if (value instanceof Double) {
                    result = (Double) value;
                }
            } catch (UvcCommunicationException ex) {
                Log.w(TAG, "Cannot read double value : " + ex.getMessage());
            }
        }
        return result;
    }

    @Override
    public int getResourceValueInt(String path)
    {
        // Stays 0 when the unit is undefined, the read fails or the value is not an Integer.
        int result = 0;
        if (mExtensionUnitId > -1) {
            try {
                Object value = getCommand(path.getBytes());
                if (value instanceof Integer) {
                    result = (Integer) value;
                }
            } catch (UvcCommunicationException ex) {
                Log.w(TAG, "Cannot read int value : " + ex.getMessage());
            }
        }
        return result;
    }

    @Override
    public byte[] getResourceValueTransparent(String path)
    {
        // Returns null when the unit is undefined or the read fails; otherwise it returns a copy
        // of just the raw data bytes.
        byte[] result = null;
        if (mExtensionUnitId > -1) {
            try {
                byte[] value = (byte[]) getCommand(path.getBytes());
                int offset = MESSAGE_OFFSET_COMMAND_OLD;
                int dataSize;
                // In a framed reply the raw length is a big-endian int at offset 10 and the bytes
                // start at offset 22. In the older layout they start at 14 and span the resource
                // transfer size minus 2.
                if (value[MESSAGE_OFFSET_START_BYTE] == MESSAGE_COMMAND_START) {
                    offset = MESSAGE_OFFSET_COMMAND;
                    dataSize = ntohl(Arrays.copyOfRange(value, MESSAGE_OFFSET_DATA + offset,
                                                MESSAGE_OFFSET_DATA + offset + MESSAGE_OFFSET_SIZE));
                    if (dataSize < 0 || MESSAGE_OFFSET_RAW_DATA + offset + dataSize > value.length) {
                        throw new UvcCommunicationException("Invalid RAW data size : " + dataSize);
                    }
                } else {
                    dataSize = mCommandLength[Controls.RESOURCES.ordinal()] - 2;
                }
                result = Arrays.copyOfRange(value, MESSAGE_OFFSET_RAW_DATA + offset,
                        MESSAGE_OFFSET_RAW_DATA + offset + dataSize);
            } catch (UvcCommunicationException ex) {
                Log.w(TAG, "Cannot read RAW data value : " + ex.getMessage());
            }
        }
        return result;
    }

    @Override
    public boolean isResourceQueued(String path)
    {
        boolean result;
        // mPathSet is guarded by the queue's lock, as in queueResource and updateValues.
        synchronized (mValueQueue) {
            result = mPathSet.contains(path);
        }
        return result;
    }

    @Override
    public <T> void queueResource(
            String path,
            T value,
            Handler callback)
    {
        // Each path has at most one pending write. The first value for a path is appended, and
        // mPathSet records the path until updateValues drains it.
        synchronized (mValueQueue) {
            ResourceValue<T> res = new ResourceValue<>(path, value, callback);

            if (! mPathSet.contains(path)) {
                Log.d(TAG, "queueResource() ADD : path=" + path + ", value=" + value);
                mPathSet.add(path);
                mValueQueue.addLast(res);
            } else {
                Log.d(TAG, "queueResource() MODIFY : path=" + path + ", value=" + value);
                // For a path that is already pending, removal relies on ResourceValue equality to
                // find the earlier entry; the new value is appended at the back.
                mValueQueue.remove(res);
                mValueQueue.addLast(res);
            }
        }
    }

    @Override
    public boolean resourceExists(String path)
    {
        // Treats any successful read as existence and any communication error as absence,
        // including when the unit is undefined.
        boolean result;
        try {
            getCommand(path.getBytes());
            result = true;
        } catch (UvcCommunicationException ex) {
            result = false;
        }
        return result;
    }

    /**
     * Sends a text command on the COMMAND_LINE control and collects the reply text, holding this
     * object's monitor for the whole exchange.
     */
    synchronized String runCommand(String command, boolean isExit, boolean isLatest) throws UvcCommunicationException {
        Log.entry(TAG, "runCommand( command = " + command + " )");

        String result = "";
        String commandFlag = isLatest ? COMMAND_CONTROL_NEXT_NEW : COMMAND_CONTROL_NEXT_OLD;
        int commandSize = mCommandLength[Controls.COMMAND_LINE.ordinal()];

        // Two bytes are reserved for CR LF, so a 64-byte command line size allows at most 62
        // characters.
        if (command.length() > commandSize - 2) {
            throw new UvcCommunicationException("Command cannot be longer than " + (commandSize - 2) + " characters", command);
        }
        byte[] c = new byte[commandSize];
        System.arraycopy(command.getBytes(), 0, c, 0, command.length());
        c[command.length()] = '\r';
        c[command.length() + 1] = '\n';
        int bytesTransferred = mConnection.controlTransfer(
                RequestType.SET.getRequestType(),
                RequestCode.SET_CUR.getRequestCode(),
                Controls.COMMAND_LINE.getMessageField(),
                mExtensionUnitId << 8,
                c,
                c.length,
                MESSAGE_TIMEOUT);
        if (bytesTransferred > 0) {
            byte[] recvMsg = new byte[commandSize];
            // Each read appends the text up to its first NUL. Reading continues until the output
            // ends with the prompt flag or a read fails; with isExit, only one read is made.
            do {
                bytesTransferred = mConnection.controlTransfer(
                        RequestType.GET.getRequestType(),
                        RequestCode.GET_CUR.getRequestCode(),
                        Controls.COMMAND_LINE.getMessageField(),
                        mExtensionUnitId << 8,
                        recvMsg,
                        recvMsg.length,
                        MESSAGE_TIMEOUT);
                String rec = (new String(recvMsg));
                String[] results = rec.split("\0");
                if (results.length > MESSAGE_OFFSET_START_BYTE) {
                    result += results[MESSAGE_OFFSET_START_BYTE];
                }
            } while (bytesTransferred > 0 && ! result.endsWith(commandFlag) && ! isExit);
            if (Log.EXIT) {
                Log.exit(TAG, "runCommand() : " + result);
            }
        } else if (! isExit) {
            throw new UvcCommunicationException("Sending command has failed", command);
        }

        return result;
    }

    /**
     * Sets the value of a Boolean resource on the Flir One.
     *
     * @param path
     *            The complete resource path of the desired resource.
     * @param value
     *            The desired value to set the resource to.
     */
    @Override
    public void setResourceValueBool(
            String path,
            boolean value)
    {
        // Payload: BOOL type byte, path, NUL, then one value byte, 1 or 0.
        byte[] pathBytes = path.getBytes();
        byte[] cmdMsg = new byte[pathBytes.length + 2 + 1];
        cmdMsg[0] = ResourceType.BOOL.getIndex();
        System.arraycopy(pathBytes, 0, cmdMsg, 1, pathBytes.length);
        cmdMsg[pathBytes.length + 1] = '\0';
        cmdMsg[pathBytes.length + 2] = (byte) (value ? 0x01 : 0x00);

        // The payload is built even when the unit is undefined but is only sent when it is
        // defined, and failures are logged rather than thrown.
        if (mExtensionUnitId > -1) {
            try {
                setCommand(cmdMsg);
            } catch (UvcCommunicationException ex) {
                if (Log.ERROR) {
                    Log.e(TAG, "Cannot set resource " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Sets the value of a Double resource on the Flir One.
     *
     * @param path
     *            The complete resource path of the desired resource.
     * @param value
     *            The desired value to set the resource to.
     */
    @Override
    public void setResourceValueDouble(
            String path,
            double value)
    {
        byte[] pathBytes = path.getBytes();
        // The double goes big-endian into 8 bytes after the type byte, path and NUL.
        byte[] finalVal = htond(value);
        byte[] cmdMsg = new byte[pathBytes.length + 2 + finalVal.length];
        cmdMsg[0] = ResourceType.DOUBLE.getIndex();
        System.arraycopy(pathBytes, 0, cmdMsg, 1, pathBytes.length);
        cmdMsg[pathBytes.length + 1] = '\0';
        System.arraycopy(finalVal, 0, cmdMsg, pathBytes.length + 2, finalVal.length);

        if (mExtensionUnitId > -1) {
            try {
                setCommand(cmdMsg);
            } catch (UvcCommunicationException ex) {
                if (Log.ERROR) {
                    Log.e(TAG, "Cannot set resource " + ex.getMessage());
                }
            }
        }
    }

    @Override
    public void setResourceValueInt(
            String path,
            int value)
    {
        byte[] pathBytes = path.getBytes();
        // The int goes big-endian into 4 bytes after the type byte, path and NUL. Path "x" with
        // value 1 gives 7 bytes: type, 'x', 0, 0, 0, 0, 1.
        byte[] finalVal = htonl(value);
        byte[] cmdMsg = new byte[pathBytes.length + 2 + finalVal.length];
        cmdMsg[0] = ResourceType.INT32.getIndex();
        System.arraycopy(pathBytes, 0, cmdMsg, 1, pathBytes.length);
        cmdMsg[pathBytes.length + 1] = '\0';
        System.arraycopy(finalVal, 0, cmdMsg, pathBytes.length + 2, finalVal.length);

        if (mExtensionUnitId > -1) {
            try {
                setCommand(cmdMsg);
            } catch (UvcCommunicationException ex) {
                if (Log.ERROR) {
                    Log.e(TAG, "Cannot set resource " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Sets the value of a String resource on the Flir One.
     *
     * @param path
     *            The complete resource path of the desired resource.
     * @param value
     *            The desired value to set the resource to.
     */
    @Override
    public void setResourceValueString(
            String path,
            String value)
    {
        byte[] pathBytes = path.getBytes();
        // The text bytes in the default charset follow the path's NUL, and a closing NUL ends the
        // payload.
        byte[] finalVal = value.getBytes();
        byte[] cmdMsg = new byte[pathBytes.length + 2 + finalVal.length + 1];
        cmdMsg[0] = ResourceType.TEXT.getIndex();
        System.arraycopy(pathBytes, 0, cmdMsg, 1, pathBytes.length);
        cmdMsg[pathBytes.length + 1] = '\0';
        System.arraycopy(finalVal, 0, cmdMsg, pathBytes.length + 2, finalVal.length);
        cmdMsg[cmdMsg.length - 1] = '\0';

        if (mExtensionUnitId > -1) {
            try {
                setCommand(cmdMsg);
            } catch (UvcCommunicationException ex) {
                if (Log.ERROR) {
                    Log.e(TAG, "Cannot set resource " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Sets up extension unit ID
     */
    public int setup(int extensionUnitId) {
        Log.entry(TAG, "setup() extensionUnitId = " + extensionUnitId);
        // The int is narrowed to a byte, so an id of 128 or more turns negative and is treated as
        // undefined.
        mExtensionUnitId = (byte) extensionUnitId;
        if (mExtensionUnitId > -1) {
            try {
                internalControlsSetup();
            } catch (UvcCommunicationException ex) {
                if (Log.WARN) {
                    Log.w(TAG, "Cannot communicate with camera. Reason: " + ex.getMessage());
                }
                if (Log.INFO) {
                    Log.i(TAG, "RETRY internalSetup()");
                }

                // On a failed first attempt, the interface is claimed again and setup retried
                // once. An IOException from this retry marks the unit undefined.
                try {
                    mCamera.claimInterface();
                    internalControlsSetup();
                } catch (IOException e) {
                    if (Log.WARN) {
                        Log.w(TAG, "Cannot communicate with camera. Reason: " + e.getMessage());
                    }
                    mExtensionUnitId = EXTENSION_UNIT_UNDEFINED;
                }
            }
        }
        // The byte is sign-extended, so an undefined unit returns -1.
        return mExtensionUnitId;
    }

    @Override
    public void start() {
        // The first pass runs after twice LOOP_DELAY. Each pass then reposts itself, so passes are
        // LOOP_DELAY apart plus the time each one takes.
        mQueueThread = new HandlerThread(TAG);
        mQueueThread.start();
        mQueueHandler = new Handler(mQueueThread.getLooper());
        mQueueHandler.postDelayed(mValueUpdater, LOOP_DELAY * 2);
    }

    @SuppressLint ("NewApi")
    @Override
    public void stop() {
        // Subscribers are cleared first, and removing all callbacks and nulling the handler keeps
        // a running pass from reposting itself.
        synchronized (mSubscribers) {
            mSubscribers.clear();
        }
        if (mQueueHandler != null) {
            mQueueHandler.removeCallbacksAndMessages(null);
            mQueueHandler = null;
        }
        if (mQueueThread != null) {
            // quitSafely, available from API 18, lets messages already due finish; older platforms
            // fall back to quit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mQueueThread.quitSafely();
            } else {
                mQueueThread.quit();
            }
            mQueueThread = null;
        }
    }

}
