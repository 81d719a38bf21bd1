package com.zentetor.flirsdk.logging.data;

import java.io.File;

/**
 * Representation of an annotation.
 */
public class Annotation implements Comparable<Annotation> {
    /**
     * String indicating no media.
     */
    public static final String NO_MEDIA = "(null)";
    /**
     * String indicating a photo.
     */
    public static final String PATH_PART_PHOTO = "Photo";
    /**
     * String indicating a voice.
     */
    public static final String PATH_PART_VOICE = "Voice";
    /**
     * Annotations start with id 0 until Grab.addAnnotation assigns their index, so unadded
     * annotations all compare equal.
     */
    private final String mDescription;
    private final String mMedia;
    private int mID;

    /**
     * Construct an Annotation.
     * @param media Location of the media. NULL for no media.
     * @param comment The annotation text.
     */
    public Annotation(String media, String comment) {
        mMedia = media;
        mDescription = comment;
    }

    @Override
    public int compareTo(Annotation other) {
        // Orders annotations by the index they were given in their grab's list.
        return mID - other.mID;
    }

    /**
     * Get the annotation text.
     * @return The annotation text.
     */
    public String getComment(){
        return mDescription;
    }

    /**
     * Get the path to the media. NULL for no media.
     * @return The path to the media. NULL for no media.
     */
    public String getMediaPath(){
        return mMedia;
    }

    /**
     * Check if an annotation has media.
     * @return True if an annotation has media.
     */
    public boolean hasMedia(){
        // A path counts as media only when it is non-null, non-empty and not the literal "(null)"
        // marker.
        return mMedia!=null && !NO_MEDIA.equals(mMedia) && mMedia.length()>0;
    }

    /**
     * Is the media remote or local.
     * @return True if the media is remote.
     */
    public boolean isMediaRemote(){
        if(hasMedia()){
            // Only the last path segment is checked. For example, "dir/Photo_1.jpg" is local,
            // while "dir/img_1.jpg" is remote.
            String[] pathParts = mMedia.split(File.separator);
            String fileName = pathParts[pathParts.length-1];
            if(fileName.startsWith(PATH_PART_PHOTO) || fileName.startsWith(PATH_PART_VOICE))
                return false;
            else
                return true;
        }
        // With no media, the annotation is reported as local, not remote.
        return false;
    }

    /**
     * Set index of annotation. For internal use only.
     * @param id The index of annotation.
     */
    void setId(int id){
        mID = id;
    }
}
