/*
 * Kinds of import and export tasks, with NONE meaning no task.
 */
package com.zentetor.viewer.interfaces;

public enum ImportExportTaskCodes {
    NONE, PREPARE_IMPORT, IMPORT, EXPORT, GET_FILE_LIST, AUTHENTICATE, UNLINK
}
