/*
 * Opens a file from a path like ThermalImageFile but reports the sequence-file image type.
 */
package com.zentetor.atlas.image;

class ThermalSequenceFile extends ThermalImageFile {

    ThermalSequenceFile(String path) {
        super(path);

    }

    @Override
    public ImageType getType() {
        return ImageType.THERMAL_SEQUENCE_FILE;
    }

    boolean isSequenceFile() {
        return true;
    }

}
