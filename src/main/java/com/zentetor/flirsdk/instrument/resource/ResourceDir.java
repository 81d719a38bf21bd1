/*
 * Directory node of the resource tree, holding child elements in insertion order; building a
 * directory or leaf with a parent registers it in that parent.
 */
package com.zentetor.flirsdk.instrument.resource;

import java.util.ArrayList;
import java.util.Iterator;

public class ResourceDir extends ResourceElement {
    private final ArrayList<ResourceElement> mChildren = new ArrayList();

    ResourceDir(String name, ResourceDir parent) {
        super(name, parent);
        if (parent != null) {
            parent.addChild(this);
        }
    }

    void addChild(ResourceElement child) {
        this.mChildren.add(child);
    }

    /**
     * Returns the first child added under that name, so a duplicate name hides later siblings, and
     * null when none matches.
     */
    public ResourceElement getByName(String name) {
        Iterator it = this.mChildren.iterator();
        while (it.hasNext()) {
            ResourceElement resource = (ResourceElement) it.next();
            if (resource.getName().equals(name)) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Shallow copy: changing the returned list leaves the tree alone, but the elements are shared.
     */
    public ArrayList<ResourceElement> getChildren() {
        return (ArrayList) this.mChildren.clone();
    }
}
