/*
 * Maps the integer status code from a camera connection attempt to a named status. Any code that
 * is not in the table becomes OPERATION_FAILED rather than null.
 */
package com.zentetor.flirsdk.instrument.interfaces;

public enum CameraConnectionStatus {
    SUCCESS(            0x0000),
    CAMERA_IN_USE(      0xfffe),
    UNSUPPORTED_SIZE(   0xfffd),
    TREE_MISSING(       0xfffc),
    OPERATION_FAILED(   0xfffb),
    STREAM_FAILED(      0xfffa);

    private final int mCode;


    CameraConnectionStatus(int code){
        mCode = code;
    }

    /**
     * Scans the constants in order and returns the first whose code matches. An unmatched code
     * such as 0x1234 falls back to OPERATION_FAILED.
     */
    public static CameraConnectionStatus getCodeByStatus(int code){
        CameraConnectionStatus ret = OPERATION_FAILED;

        for( int i = 0; i < values().length; i++){

            if (code == CameraConnectionStatus.values()[i].mCode){
                ret = CameraConnectionStatus.values()[i];
                break;
            }
        }
        return ret;
    }

    public int getStatusCode(){
        return mCode;
    }
}
