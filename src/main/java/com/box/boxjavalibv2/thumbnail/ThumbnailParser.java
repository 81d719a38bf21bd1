package com.box.boxjavalibv2.thumbnail;

import com.box.boxjavalibv2.dao.BoxThumbnail;

import java.io.InputStream;

public class ThumbnailParser extends com.box.a.e.b {

    @Override
    public Object a(com.box.a.f.b response) throws com.box.a.b.a_2 {
        return parseThumbnail(response);
    }

    public BoxThumbnail parseThumbnail(com.box.a.f.b response) throws com.box.a.b.a_2 {
        BoxThumbnail thumbnail = new BoxThumbnail();
        thumbnail.setContent((InputStream)super.a(response));
        thumbnail.setContentLength(response.c());
        return thumbnail;
    }

}
