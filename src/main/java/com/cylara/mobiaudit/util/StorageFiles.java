/*
 * Reads, writes and deletes files by paths relative to the external storage root. fileLength is
 * the exception: it uses its path as given. Most methods report failure through return values (-1
 * or null), while writeBytesSafely throws. Write paths first call ensureParentDir to create
 * missing parent directories.
 */
package com.cylara.mobiaudit.util;

import android.os.Build;
import android.os.Environment;

import com.cylara.mobiaudit.util.exceptions.CipherException;
import com.cylara.mobiaudit.util.exceptions.FileWriteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class StorageFiles {

	public static int writeTextFile(String fileName, String text, boolean append){
		
    	// Returns -1 when the parent directory can't be created or when writing fails, and 0 on
    	// success.
    	if(!ensureParentDir(fileName))
			return -1;	

		int rv = 0;
		
		try {
			File file = new File(Environment.getExternalStorageDirectory(), fileName);		
			FileOutputStream fos = new FileOutputStream(file, append);
			
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			    IOUtils.write(text.getBytes(), fos);
			} else {
			    IOUtils.write(text, fos);
			}
			
			fos.flush();
			fos.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			rv = -1;
		}
		return rv;
	}
	
	public static FileOutputStream openOutputStream(String fileName, boolean append){
		
    	if(!ensureParentDir(fileName))
			return null;		
    	
		try {
			File file = new File(Environment.getExternalStorageDirectory(), fileName);		
			return(new FileOutputStream(file, append));	
			
		} catch (Exception e) {
			e.printStackTrace();
			return(null);
		}
	}
	
	public static String readTextFile(String fileName){
		
		// Returns null for a missing file and "" when any other IOException occurs.
		// FileNotFoundException is caught first because it is itself an IOException.
		String rv = "";
		
		try {
			File file = new File(Environment.getExternalStorageDirectory(), fileName);
			rv = IOUtils.toString(new FileInputStream(file));
			
		} catch (FileNotFoundException e) {
			rv = null;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return rv;
	}
	
	public static void writeBytesSafely(String fileName, byte[] data){
		
		CipherException last = null;
		int status = -1;
		
		// Data goes to "<fileName>.tmp" first. The temp file replaces the destination only after
		// it reads back equal to data.
		String tempFile = fileName+".tmp";
		
		try {
	    	if(!ensureParentDir(fileName)) {
	    		// This throw is caught just below and rewrapped, so every directory failure
	    		// surfaces as the "Exception caught" CipherException.
	    		throw(new CipherException("Directory could not be created!"));
			}	
		} catch (Exception e) {
			throw(new CipherException("Directory could not be created! Exception caught.", e));
		}
		
		// Up to three attempts are made, and each failure is kept in last. The loop stops at the
		// first success.
		int tries = 3;		
		for(int i=0; i<tries; i++) {
			
			try {							
				File file = new File(Environment.getExternalStorageDirectory(), tempFile);
				FileOutputStream fos = new FileOutputStream(file, false);
				

				fos.write(data);
				
				
				fos.flush();
				fos.close();
				
				// If the temp file can't be read, readBytes returns null, which never equals data
				// and counts as a mismatch.
				byte[] written = readBytes(tempFile);
				boolean eq = Arrays.equals(data, written);
				
				if(eq) {
					File dest = new File(Environment.getExternalStorageDirectory(), fileName);
					if(dest.exists())
						dest.delete();
					
					file.renameTo(dest);					
					status = 0;
					break;
										
				} else {
					throw(new CipherException("File content is not equal to the data."));
				}
			
			} catch (Exception e) {
				if(e instanceof CipherException)
					last = ((CipherException)e);
				else 
					last = new CipherException("Exception caught", e);
			}
		}
		
		
		// If an earlier attempt failed and a later one succeeded, a FileWriteException is still
		// thrown, even though the file was written. If all three attempts fail, the last
		// CipherException is thrown.
		if(status==0){
			if(last != null) {
				throw(new FileWriteException(last));
			}
		} else {
			throw(last);
		}
		
	}
	
	public static boolean fileExists(String fileName){
		File file = new File(Environment.getExternalStorageDirectory(), fileName);	
		return(file.exists());
	}
	
	public static FileInputStream openInputStream(String fileName){
	
		try {
			File file = new File(Environment.getExternalStorageDirectory(), fileName);
			return(new FileInputStream(file));	
			
		} catch (Exception e) {
			e.printStackTrace();
			return(null);
		}
	}
	
	public static FileReader openReader(String fileName) {

		try {
			File file = new File(Environment.getExternalStorageDirectory(), fileName);		
			return(new FileReader(file));
			
		} catch (Exception e) {
			e.printStackTrace();
			return(null);
		}
	}
	
	public static byte[] readBytes(String fileName){
		
		byte[] rv = null;
		
		try {
			File file = new File(Environment.getExternalStorageDirectory(), fileName);
			rv = IOUtils.toByteArray(new FileInputStream(file));
			
		} catch (FileNotFoundException e) {

		} catch (IOException e) {
			e.printStackTrace();
		}
		return rv;
	}
	
	public static boolean ensureParentDir(String fileName) {

		// Takes everything before the last '/'. For example, "a/b/c.txt" gives "a/b". A name
		// without '/' makes substring throw StringIndexOutOfBoundsException.
		String parentFolder = fileName.substring(0, fileName.lastIndexOf('/'));
		
		File parent = new File(Environment.getExternalStorageDirectory(), parentFolder);
		return(parent.exists() || parent.mkdirs());
	}
	
	public static void deleteFile(String fileName){
		
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		
		if(file.exists()) {
			file.delete();
		}
		
	}
	
	public static void deleteRecursively(String fileName) {
		
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		// Deletes a directory together with its contents and ignores any failure.
		FileUtils.deleteQuietly(file);

	}

    public static long fileLength(String path) {

        // Unlike the other methods, path is not resolved against external storage. File.length
        // gives 0 for a missing file.
        return (new File(path)).length();
    }
}
