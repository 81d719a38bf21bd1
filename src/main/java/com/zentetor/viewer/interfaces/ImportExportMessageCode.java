/*
 * Message kinds for import and export progress, outcome and UI prompts such as toasts or asking to
 * import.
 */
package com.zentetor.viewer.interfaces;

public enum ImportExportMessageCode {

    PROGRESS_UPDATE, TASK_SUCCEDED, TASK_FAILED, TASK_ABORTED, IMAGE_LOADED, UPDATE_DIRECTORY_LISTING, TOAST, INPROGRESS, UPDATE_DATABASE, ASK_IMPORT,
    SELECT_WORKFOLDER;

}
