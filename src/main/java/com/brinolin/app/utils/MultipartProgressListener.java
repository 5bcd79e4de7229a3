package com.brinolin.app.utils;

/**
 * Told the running number of bytes an upload has sent.
 */
public interface MultipartProgressListener {
	void transferred(long num);
}
