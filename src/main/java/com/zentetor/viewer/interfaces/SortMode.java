/*
 * Sort orders for item listings: custom, by name, by modification time or by type.
 */
package com.zentetor.viewer.interfaces;

public enum SortMode {
    CUSTOM, NAME, MODIFIED, TYPE
}
