/*
 * Upload callbacks: int progress updates, a finish signal, and an error message.
 */
package com.brinolin.app.classes;

public interface FileUploadListener {
    
     public void onFileUpload(int progress);
     public void onFileUploadFinish();
     public void onError(String errorMsg);
}
