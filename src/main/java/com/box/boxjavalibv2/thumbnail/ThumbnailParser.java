/*
 * Turns a file download response into a BoxThumbnail. parse delegates to parseThumbnail, which
 * casts the value returned by the parent file parser to InputStream. It stores that stream
 * together with the content length reported by the response.
 */
package com.box.boxjavalibv2.thumbnail;

import com.box.boxjavalibv2.dao.BoxThumbnail;

import java.io.InputStream;

public class ThumbnailParser extends com.box.restclientv2.responseparsers.DefaultFileResponseParser {

    @Override
    public Object parse(com.box.restclientv2.responses.IBoxResponse response) throws com.box.restclientv2.exceptions.BoxRestException {
        return parseThumbnail(response);
    }

    public BoxThumbnail parseThumbnail(com.box.restclientv2.responses.IBoxResponse response) throws com.box.restclientv2.exceptions.BoxRestException {
        BoxThumbnail thumbnail = new BoxThumbnail();
        thumbnail.setContent((InputStream)super.parse(response));
        thumbnail.setContentLength(response.getContentLength());
        return thumbnail;
    }

}
