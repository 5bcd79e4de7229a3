/*
 * Callback interface told when a preview finishes, receiving one result string.
 */
package com.brinolin.app.classes;

public interface PreviewCompleteListner {
    
     public void onPreviewComplete(String result);
}
