/*
 * Plain mutable holder for one camera's settings, with public fields that start as null; toString
 * prints all five fields.
 */
package com.zentetor.flirsdk.instrument.interfaces;

/*
 * Info parameters for supported cameras.
 */
public class CameraInfo {
    public String name;
    public String storagePath;
    public String rootDirectory;
    public String databaseFile;
    public String osImageName;

    @Override
    public String toString() {
        return "CameraInfo [name=" + name + ", storagePath=" + storagePath
                + ", rootDirectory=" + rootDirectory + ", databaseFile="
                + databaseFile + ", osImageName=" + osImageName + "]";
    }
}
