/*
 * Callback interface that receives a download's outcome as one string.
 */
package com.brinolin.app.classes;

public interface FileDownloadListener {
    
     public void onFileDownload(String result);
}
