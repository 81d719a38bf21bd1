/*
 * Helpers for Box responses. filterEntries picks the entries of one type out of a collection.
 * consume and consumeQuietly release the content stream of an HTTP entity, and consumeQuietly
 * swallows any IOException.
 */
package com.box.boxjavalibv2.util;

import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxTypedObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;

public final class BoxUtils {

    public static <T extends BoxTypedObject> List<T> filterEntries(BoxCollection coll, Class<T> clazz) {
        List<T> result = new ArrayList<T>();
        // Keeps the collection's order. Each entry is cast only after isInstance accepts it, so
        // instances of subclasses of clazz are kept too.
        for (BoxTypedObject item : coll.getEntries()) {
            if (clazz.isInstance(item)) {
                result.add((T)item);
            }
        }
        return result;
    }
    
    /**
     * Consume resource quietly.
     * 
     * @param entity
     *            HttpEntity
     */
    public static void consumeQuietly(HttpEntity entity) {
        try {
            BoxUtils.consume(entity);
        }
        catch (IOException ex) {
        }
    }

    /**
     * Consume resource.
     * 
     * @param entity
     *            HttpEntity
     * @throws IOException
     */
    public static void consume(HttpEntity entity) throws IOException {
        if (entity == null) {
            return;
        }
        // Non-streaming entities are left untouched. For streaming ones, a null content stream is
        // skipped rather than closed.
        if (entity.isStreaming()) {
            InputStream instream = entity.getContent();
            if (instream != null) {
                instream.close();
            }
        }
    }}
