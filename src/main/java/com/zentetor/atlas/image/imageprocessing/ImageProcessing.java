package com.zentetor.atlas.image.imageprocessing;

public class ImageProcessing {

  /**
   * Package-private, so only code in com.zentetor.atlas.image.imageprocessing can create an instance.
   */
  ImageProcessing(){
    
  }

}
