package com.zentetor.atlas.image;

import java.io.InputStream;

class VoiceAnnotation {
    private byte[] mData;

    private VoiceAnnotationFormat mSoundFormat;

    private InputStream mStream;

    /**
     * Creates new VoiceAnnotation with null array. for native JNI creation
     */
    public VoiceAnnotation() {

    }

    /**
     * Creates new VoiceAnnotation from array and sound format.
     * 
     * @param data
     *            Array of sound data.
     * @param soundFormat
     *            Format of the sound.
     */
    public VoiceAnnotation(byte[] data, VoiceAnnotationFormat soundFormat) {
        // Stores the caller's array itself. Changes made to it after construction show through
        // getData.
        mData = data;
        mSoundFormat = soundFormat;
    }

    /**
     * Provides the bytes of the sound clip.
     * 
     * @return sound as a byte array
     */
    public byte[] getData() {
        // Returns the stored array itself, not a copy.
        return mData;
    }

    public VoiceAnnotationFormat getSoundFormat() {
        return mSoundFormat;
    }

    /**
     * An {@link InputStream} which serves the sound as byte array
     * 
     * @return sound as an InputStream
     */
    public InputStream getStream() {
        return mStream;
    }

}
