/*
 * Pairs each resource operation's request byte with the byte expected in its response. The _WAIT
 * and named variants have their own request id but share the response id of the plain form:
 * WRITE_DATA 17 and WRITE_DATA_WAIT 19 both expect 18, and all four create commands expect 34.
 */
package com.zentetor.flirsdk.instrument.resource;

public enum ResourceCommand {
    READ_DATA((byte) 1, (byte) 2),
    WRITE_DATA((byte) 17, (byte) 18),
    WRITE_DATA_WAIT((byte) 19, (byte) 18),
    CREATE_INSTANCE((byte) 33, (byte) 34),
    CREATE_INSTANCE_WAIT((byte) 35, (byte) 34),
    CREATE_NAMED_INSTANCE((byte) 36, (byte) 34),
    CREATE_NAMED_INSTANCE_WAIT((byte) 37, (byte) 34),
    DELETE_INSTANCE((byte) 49, (byte) 50),
    DELETE_INSTANCE_WAIT((byte) 51, (byte) 50),
    READ_ATTRIBUTES((byte) 65, (byte) 66),
    READ_LIMITS((byte) 69, (byte) 70),
    ITERATE_CHILD((byte) 83, (byte) 84),
    ADD_SUBSCRIBER((byte) -96, (byte) -95),
    REMOVE_SUBSCRIBER((byte) -94, (byte) -93),
    SESSION_OPEN((byte) -64, (byte) -63),
    SESSION_CLOSE((byte) -62, (byte) -61),
    AUTHENTICATE_HOST((byte) -48, (byte) -47);
    
    /**
     * Differs from every response id listed above, so an error reply cannot be mistaken for a
     * normal one.
     */
    public static final byte RESPONSE_ERROR = (byte) -1;
    private final byte mCommandId;
    private final byte mResponseId;

    private ResourceCommand(byte mCommandId, byte mResponseId) {
        this.mCommandId = mCommandId;
        this.mResponseId = mResponseId;
    }

    public byte getCommandId() {
        return this.mCommandId;
    }

    public byte getResponseId() {
        return this.mResponseId;
    }
}
