/*
 * A default Box JSON response parser bound to a given object class and JSON parser, with no
 * behaviour of its own.
 */
package com.box.boxjavalibv2.thumbnail;

import com.box.boxjavalibv2.jsonparsing.IBoxJSONParser;

/**
 * Parser for a thumbnail entity.
 */
public class ThumbnailEntityParser extends com.box.restclientv2.responseparsers.DefaultBoxJSONResponseParser {

    public ThumbnailEntityParser(Class objectClass, IBoxJSONParser parser) {
        super(objectClass, parser);
    }

}
