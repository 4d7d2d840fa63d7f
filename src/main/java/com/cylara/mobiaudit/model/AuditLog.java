/*
 * Appends timestamped lines to a per-profile audit log, and reads or deletes that log and a backup
 * log, reusing readFile from AuditFileStore. Reads, deletes and writes of either log run inside
 * one shared lock, so they don't overlap. Entries are encrypted when the app-wide encryption
 * setting is on.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.util.SecureFileStore;
import com.cylara.mobiaudit.util.StorageFiles;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AuditLog extends AuditFileStore {

	/**
	 * SimpleDateFormat isn't thread-safe; appendEntry is synchronized, so only one call formats at
	 * a time.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US);
	private static final Object lock = new Object();

	public static void deleteLog(String profileId) {
		synchronized(lock) {
			StorageFiles.deleteFile(logFilePath(profileId));	
		}
	}

	@SuppressWarnings("unused")
	public static void logViewStateSize(String profileId, String surveyIdForProfile) {
	}


	public synchronized static void appendEntry(String profileId, String type, String category, String message) {
		try {
			StringBuilder sb = new StringBuilder();
			// The zone is set to UTC on every call, so timestamps don't follow the device zone.
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			sb.append(dateFormat.format(new Date()));
			sb.append("\t");
			sb.append(type);
			sb.append("\t");
			sb.append(category);
			sb.append("\t");
			String processId = android.os.Process.myPid()+"";		
			// Resulting line: "yyyyMMdd HH:mm:ss", tab, type, tab, category, tab, process id,
			// space, message, newline.
			String finalMessage = processId + " " + message;
			sb.append(finalMessage);
			sb.append("\n");
					

			synchronized(lock) {
				String logFilePath = logFilePath(profileId);
				if (MobiAuditApplication.getInstance().isEncrypted()) {
					SecureFileStore.writeEncryptedText(logFilePath, sb.toString());
				} else {
					StorageFiles.writeTextFile(logFilePath, sb.toString(), true);
				}
			}
		} catch (Exception e) {
			// Any Exception while logging is printed and dropped, so logging from the file store's
			// error paths cannot replace the error being reported.
			e.printStackTrace();
		}
	}

	/**
	 * An entry that concerns the app, not one profile: it goes to the log of every active profile.
	 */
	public static void log(String category, String message) {
		// With no active profiles, nothing is written.
		for (Profile profile : ProfileManager.getInstance().getActiveProfiles()) {
			appendEntry(profile.getId(), "0", category, message);
		}
	}

	public static String readLog(String profileId) {
		String filePath = logFilePath(profileId);
		// A missing log reads as null; the existence check runs before the lock is taken.
		if (!StorageFiles.fileExists(filePath)) {
			return null;
		} else {
			synchronized(lock) {
				if (MobiAuditApplication.getInstance().isEncrypted()) {
					return SecureFileStore.readEncryptedText(filePath);
				} else {
					return readFile(filePath);
				}
			}
		}
	}
	
	public static String readBackupLog(String profileId) {
		String filePath = backupFilePath(profileId);
		if (!StorageFiles.fileExists(filePath)) {
			return null;
		} else {
			synchronized(lock) {
				if (MobiAuditApplication.getInstance().isEncrypted()) {
					// The backup log is read with readSerializedText, not the encrypted reader
					// used for the main log.
					return SecureFileStore.readSerializedText(filePath);
				} else {
					return readFile(filePath);
				}
			}
		}
	}
	
	public static void deleteBackupLog(String profileId) {
		synchronized(lock) {
			StorageFiles.deleteFile(backupFilePath(profileId));
		}
	}
	
	private static String logFilePath(String profileId) {
		// The main log and the backup log sit in the profile folder under these two fixed names.
		return MobiAuditApplication.getDataDirectory() + profileId + "/bbb.txt";
	}

	private static String backupFilePath(String profileId) {
		return MobiAuditApplication.getDataDirectory() + profileId + "/bb.txt";
	}
}
