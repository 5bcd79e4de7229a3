/*
 * Two static helpers write byte arrays to a file. One replaces the file with the chunks joined in
 * order, and the other writes chunks after the file's current end. Both print the stack trace and
 * return false on any exception, and close the stream in finally whenever it was opened.
 */
package com.google.code.mp3fenge.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * 文件工具类
 */
public class FileUtil {
	public static boolean generateFile(File out, List<byte[]> bytes){
		BufferedOutputStream os = null;
		try {
			// FileOutputStream truncates an existing file, so earlier content is lost.
			os = new BufferedOutputStream(new FileOutputStream(out));
			for (byte[] bs : bytes) {
				os.write(bs);
			}
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally{
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	/**
	 * 追加文件：
	 * 将content写入targetfile内的末端
	 */
	public static boolean appendData(File targetFile,byte[] ... content){
		RandomAccessFile rf = null;
		try{
			rf = new RandomAccessFile(targetFile,"rw");
			long len = targetFile.length();
			rf.seek(len);
			for (byte[] line : content) {
				rf.write(line);
			}
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally{
			if(rf!=null){
				try {
					rf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
}
