/*
 * Sound formats a VoiceAnnotation can record for its data, in declared order.
 */
package com.zentetor.atlas.image;

enum VoiceAnnotationFormat {
    NONE, MP3, WAV
}
