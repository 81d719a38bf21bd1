package com.box.boxjavalibv2.thumbnail;

import com.box.boxjavalibv2.g.d;

/**
 * Parser for a thumbnail entity.
 */
public class ThumbnailEntityParser extends com.box.a.e.a_2 {

    public ThumbnailEntityParser(Class class1, d iBoxSession) {
        super(class1, iBoxSession);
    }

}
