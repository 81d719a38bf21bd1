package com.zentetor.atlas.image;

import java.util.Date;

public class UnsupportedImage extends ImageBase {

    private final Exception mEncounteredException;

    /**
     * Keeps the exception that made the image unreadable, for getException.
     */
    UnsupportedImage(Exception encounteredException) {
        mEncounteredException = encounteredException;
    }

    @Override
    public ImageType getType() {
        return ImageType.UNSUPPORTED_IMAGE;
    }

    @Override
    public JavaImageBuffer getImage() {
        // Image data and creation date throw RuntimeException rather than return null, so check
        // getType() for UNSUPPORTED_IMAGE first.
        throw new RuntimeException("Unsupported file type!");
    }

    /**
     * Returns exception thrown while resolving not supported thermal image.
     * 
     * @return exception thrown while opening thermal image.
     */
    public Exception getException() {
        return mEncounteredException;
    }

    @Override
    public Date getDateCreated() {
        throw new RuntimeException("Unsupported file type!");
    }

}
