package com.zentetor.camera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the USB (UVC) thermal camera (vendor 2507, a product other than the add-on's): a
 * USB device whose extension unit {@link #UNIT_ID} answers the camera's control protocol over
 * control transfers (wValue = selector << 8, wIndex = unit << 8; GET 0xA1, SET 0x21):
 * <ul>
 * <li>GET_LEN (0x85) of a selector: its chunk size, 4 bytes little-endian ({@link #CHUNK}; 8 for
 * BUFFER_SIZE); GET_INFO/MIN/MAX/RES/DEF: zeros; GET_CUR of BUFFER_SIZE: the chunk sizes of
 * RESOURCES, COMMAND_LINE, FILE_TRANSFER and BUFFER_SIZE as 16-bit little-endian numbers.</li>
 * <li>RESOURCES: SET_CUR chunks make a request ({@code FE 0 0 0}, size big-endian counted from
 * byte 8, command: READ 0x01 path 0; WRITE 0x11 type path 0 value), GET_CUR chunks return the
 * answer ({@code FE 0 0 0}, size, 0x02 / 0x12 or 0xFF, the type or error code, the value: BOOL one
 * byte, INT32 4 and DOUBLE 8 bytes big-endian, TEXT with a 0, TRANSPARENT its length big-endian
 * and 8 bytes before it), zeros while there is none. The resources are a CameraResources tree.</li>
 * <li>COMMAND_LINE: a command line (text, CR LF) answered with its output and the prompt '>';
 * {@code dir <dir>\*.pal /B} lists the palette files of its storage.</li>
 * </ul>
 */
public class UvcCamera extends UsbStandIn {

    public static final int PRODUCT = 6540;
    public static final int UNIT_ID = 3;
    public static final int CHUNK = 512;

    public final CameraResources resources;
    private final File mStorage;
    private final ByteArrayOutputStream mRequest = new ByteArrayOutputStream();
    private byte[] mAnswer = new byte[0];
    private int mAnswerAt;
    private byte[] mCommandOutput = new byte[0];
    private int mCommandAt;

    /** @param storage the camera's storage folder (its palettes in FlashFS/system/) */
    public UvcCamera(String productName, File storage) {
        super("/dev/bus/usb/001/004", PRODUCT, productName, "49001234", bulkInterface(0, 0x81, 0x02));
        mStorage = storage;
        resources = new CameraResources(productName, "PICO", storage);
    }

    @Override
    protected synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        int selector = value >> 8;
        requestType &= 0xFF;
        request &= 0xFF;
        if ((index >> 8) != UNIT_ID) {
            return -1;
        }
        if (requestType == 0xA1) {
            Arrays.fill(buffer, offset, offset + length, (byte) 0);
        }
        if (requestType == 0xA1 && request == 0x85) { // GET_LEN
            ByteBuffer.wrap(buffer, offset, 4).put(new byte[] { (byte) (selector == 4 ? 8 : CHUNK), (byte) ((selector == 4 ? 8 : CHUNK) >> 8), 0, 0 });
        } else if (requestType == 0xA1 && request == 0x81 && selector == 4) { // GET_CUR BUFFER_SIZE
            for (int i = 0; i < 4 && 2 * i + 1 < length; i++) {
                int size = i == 3 ? 8 : CHUNK;
                buffer[offset + 2 * i] = (byte) size;
                buffer[offset + 2 * i + 1] = (byte) (size >> 8);
            }
        } else if (requestType == 0xA1 && request == 0x81 && selector == 1) { // GET_CUR RESOURCES
            int n = Math.max(0, Math.min(length, mAnswer.length - mAnswerAt));
            System.arraycopy(mAnswer, mAnswerAt, buffer, offset, n);
            mAnswerAt += n;
        } else if (requestType == 0xA1 && request == 0x81 && selector == 2) { // GET_CUR COMMAND_LINE
            int n = Math.max(0, Math.min(length - 1, mCommandOutput.length - mCommandAt));
            System.arraycopy(mCommandOutput, mCommandAt, buffer, offset, n);
            mCommandAt += n;
        } else if (requestType == 0x21 && request == 0x01 && selector == 1) { // SET_CUR RESOURCES
            mRequest.write(buffer, offset, length);
            byte[] message = mRequest.toByteArray();
            if (message.length >= 8 && message.length >= 8 + ByteBuffer.wrap(message, 4, 4).getInt()) {
                mRequest.reset();
                mAnswer = answer(message);
                mAnswerAt = 0;
            }
        } else if (requestType == 0x21 && request == 0x01 && selector == 2) { // SET_CUR COMMAND_LINE
            mCommandOutput = (run(new String(buffer, offset, length, StandardCharsets.US_ASCII).split("\0")[0].trim()) + "\r\n>")
                    .getBytes(StandardCharsets.US_ASCII);
            mCommandAt = 0;
        }
        return length;
    }

    private String run(String command) {
        if (command.startsWith("dir ") && command.contains(".pal")) {
            StringBuilder out = new StringBuilder();
            String[] names = new File(mStorage, "FlashFS/system").list((dir, name) -> name.endsWith(".pal"));
            for (String name : names == null ? new String[0] : names) {
                out.append(name).append("\r\n");
            }
            return out.toString();
        }
        return "";
    }

    private static int pathEnd(byte[] request, int from) {
        int end = from;
        while (end < request.length && request[end] != 0) {
            end++;
        }
        return end;
    }

    private byte[] answer(byte[] request) {
        ByteBuffer data = ByteBuffer.allocate(4096 - 10);
        int command = request[8];
        if (command == 0x01) {
            int end = pathEnd(request, 9);
            Object value = resources.get(new String(request, 9, end - 9, StandardCharsets.US_ASCII));
            if (value == null) {
                return answer(0xFF, 0xA0, data);
            }
            int type;
            if (value instanceof Boolean) {
                type = 1;
                data.put((byte) ((Boolean) value ? 1 : 0));
            } else if (value instanceof Integer) {
                type = 2;
                data.putInt((Integer) value);
            } else if (value instanceof Double) {
                type = 3;
                data.putDouble((Double) value);
            } else if (value instanceof byte[]) {
                type = 8;
                data.putInt(((byte[]) value).length).put(new byte[8]).put((byte[]) value);
            } else {
                type = 4;
                data.put(String.valueOf(value).getBytes(StandardCharsets.UTF_8)).put((byte) 0);
            }
            return answer(0x02, type, data);
        } else if (command == 0x11) {
            int type = request[9];
            int end = pathEnd(request, 10);
            String path = new String(request, 10, end - 10, StandardCharsets.US_ASCII);
            ByteBuffer value = ByteBuffer.wrap(request, end + 1, request.length - end - 1);
            Object written;
            if (type == 1) {
                written = value.get() != 0;
            } else if (type == 2) {
                written = value.getInt();
            } else if (type == 3) {
                written = value.getDouble();
            } else {
                written = new String(request, end + 1, pathEnd(request, end + 1) - end - 1, StandardCharsets.UTF_8);
            }
            return resources.set(path, written) ? answer(0x12, 0, data) : answer(0xFF, 0xA0, data);
        }
        return answer(0xFF, 0xA1, data);
    }

    private static byte[] answer(int response, int type, ByteBuffer data) {
        data.flip();
        ByteBuffer answer = ByteBuffer.allocate(10 + data.remaining());
        answer.put((byte) 0xFE).put(new byte[3]).putInt(2 + data.remaining()).put((byte) response).put((byte) type).put(data);
        return answer.array();
    }

    @Override
    protected void read(int endpoint, ByteBuffer buffer, int length) throws InterruptedException {
        synchronized (this) {
            wait(); // video goes through the camera library, not through these endpoints
        }
    }
}
