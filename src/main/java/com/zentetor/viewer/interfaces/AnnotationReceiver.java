/*
 * Receiver contract for an item's annotation and image-info bytes, plus byte-to-string conversion.
 */
package com.zentetor.viewer.interfaces;

public interface AnnotationReceiver {

    void jReturnAnnotation(int itemID, byte[] itemData, byte[] imageInfoData);

    String convertArrayToString(byte[] arr);
}
