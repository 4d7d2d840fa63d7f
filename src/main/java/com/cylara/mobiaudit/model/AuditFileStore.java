/*
 * Builds per-profile file paths under the app data directory, and reads and writes survey, proto,
 * resource, view-state and profile data files. Whole-file writes go through writeFile and reads
 * through readFile. Both switch on the app-wide encryption setting, so a file must be read in the
 * same mode it was written. View state is appended and read separately; when encryption is on, an
 * extra flag chooses encrypted or serialized storage. Failures are recorded through AuditLog
 * before being rethrown or dropped.
 */
package com.cylara.mobiaudit.model;

import android.util.Log;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Proto;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.util.SecureFileStore;
import com.cylara.mobiaudit.util.StorageFiles;
import com.cylara.mobiaudit.util.StringUtil;
import com.cylara.mobiaudit.util.exceptions.CipherException;
import com.cylara.mobiaudit.util.exceptions.FileWriteException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;

public class AuditFileStore {

	public static String protoFilePath(Profile profile, Proto proto) {
		// Path: data directory, profile id, "/Protos/", proto id, ".txt"; the Resources and
		// Surveys paths follow the same pattern.
		return MobiAuditApplication.getDataDirectory() + profile.getId() + "/" + "Protos" + "/" + proto.getProtoSurveyID() + ".txt";
	}

	public static String resourceFilePath(Profile profile, Resource resource) {
		return MobiAuditApplication.getDataDirectory() + profile.getId() + "/" + "Resources" + "/" + resource.getGuid() + ".txt";
	}

	private static String viewStateFilePath(String profileId, String instanceGuid) {
		// No separator goes before "viewState.txt", so guid "g1" gives
		// ".../Surveys/g1viewState.txt".
		return MobiAuditApplication.getDataDirectory() + profileId + "/"+ "Surveys" + "/" + instanceGuid + "viewState.txt";
	}

	public static String readViewState(String profileId, String instanceGuid, boolean encrypted) {
		try {
			String path = viewStateFilePath(profileId, instanceGuid);
			// A missing view-state file reads as an empty string, not null.
			if (!StorageFiles.fileExists(path)) {
				return "";
			} else {
				String text;
				if (MobiAuditApplication.getInstance().isEncrypted()) {
					// With encryption on, this flag must match the one appendViewState used for
					// the file; with encryption off it is ignored.
					if (encrypted) {
						text = SecureFileStore.readEncryptedText(path);
					} else {
						text = SecureFileStore.readSerializedText(path);
					}
				} else {
					text = readFile(path);
				}
				
				String vss = "VSS: readViewState, size: " + (text == null ? "null" : text.length());		
				// Logs only the length, or "null", never the content.
				Log.d("", vss);
				return text;
			}
		} catch (Exception e) {
			AuditLog.appendEntry(profileId, "0", "VSAAPPEND", "E RVS: " + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
			// This rethrow compiles without a throws clause only because the try body throws no
			// checked exceptions; adding a checked one would require declaring it.
			throw e;
		}
	}	

	public static void deleteProto(Profile profile, String protoSurveyID) {
		StorageFiles.deleteFile(MobiAuditApplication.getDataDirectory() + profile.getId() + "/" + "Protos" + "/" + protoSurveyID + ".txt");
	}
	
	/**
	 * CipherException (not written) is logged and rethrown; FileWriteException is only logged, as
	 * the data was written after a failed try.
	 */
	public static void writeSurvey(String profileIdForSurvey, String surveyIdForProfile, String content) {
		// Content passes through StringUtil.identity before writing; readSurvey applies
		// identityCopy when reading it back.
		String identity = StringUtil.identity(content);
		String path = MobiAuditApplication.getDataDirectory() + profileIdForSurvey +"/"+ "Surveys" + "/" + surveyIdForProfile + ".txt";
		try {
			AuditFileStore.writeFile(path, identity);
		} catch (CipherException | FileWriteException e) {
			AuditLog.appendEntry(profileIdForSurvey, "0", "FILEWRITE", "E S: " + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
			if (e instanceof CipherException) {
				throw e;
			}		
		}
	}

	/**
	 * Static synchronized, so calls serialize on the AuditFileStore class. With encryption off it
	 * appends rather than overwrites.
	 */
	public static synchronized void appendViewState(String profileIdForSurvey, String surveyIdForProfile, String content, boolean encrypted) {
		try {
			String path = viewStateFilePath(profileIdForSurvey, surveyIdForProfile);
			if (MobiAuditApplication.getInstance().isEncrypted()) {
				if (encrypted) {
					SecureFileStore.writeEncryptedText(path, content);
				} else {
					SecureFileStore.writeSerializedObject(path, content);
				}
			} else {
				StorageFiles.writeTextFile(path, content, true);
			}
		} catch (Exception e) {
			AuditLog.appendEntry(profileIdForSurvey, "0", "VSAAPPEND", "E AVS: " + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
			throw e;
		}
	}

	public static void deleteResource(Profile profile, Resource resource) {
		// Deletes by the file name stored on the resource itself, not by resourceFilePath.
		StorageFiles.deleteFile(resource.getFilename());
	}

	public static void writeData(String profileId, String content) {
		// No "/" follows the profile id, so profile "p1" writes "p1data.txt" directly in the data
		// directory, beside the profile folder.
		String path = MobiAuditApplication.getDataDirectory() + profileId + "data.txt";
		String identity = StringUtil.identity(content);
		try {
			AuditFileStore.writeFile(path, identity);
		} catch (CipherException | FileWriteException e) {
			AuditLog.appendEntry(profileId, "0", "FILEWRITE", "E PR: " + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));
			if (e instanceof CipherException) {
				throw e;
			}
		}
	}

	/**
	 * Encrypted content goes through writeBytesSafely; plain text overwrites the file. Either
	 * write that fails throws CipherException.
	 */
	private static void writeFile(String path, String content) {
		if (MobiAuditApplication.getInstance().isEncrypted()) {
			StorageFiles.writeBytesSafely(path, SecureFileStore.encryptText(content));
		} else if (StorageFiles.writeTextFile(path, content, false) != 0) {
			throw new CipherException("File could not be written!");
		}
	}	
	
	public static void deleteViewState(String profileIdForSurvey, String surveyIdForProfile) {
		StorageFiles.deleteFile(viewStateFilePath(profileIdForSurvey, surveyIdForProfile));
	}

	public static String readSurvey(String profileIdForSurvey, String surveyIdForProfile) {
		String path = MobiAuditApplication.getDataDirectory() + profileIdForSurvey +"/"+ "Surveys" + "/" + surveyIdForProfile + ".txt";
		String text = readFile(path);
		return StringUtil.identityCopy(text);
	}
	
	/**
	 * Readers and streams are opened directly through StorageFiles, with no decryption step here.
	 */
	public static FileReader openSurveyReader(String profileId, String surveyId) {
		String path = MobiAuditApplication.getDataDirectory() + profileId +"/"+ "Surveys" + "/" + surveyId + ".txt";
		return StorageFiles.openReader(path);
	}
	
	public static String readData(String profileId) {
		String path = MobiAuditApplication.getDataDirectory() + profileId + "data.txt";
		String text = readFile(path);
		// A null from readFile is returned as is, without the identityCopy step.
		if (text != null) {
			return StringUtil.identityCopy(text);
		} else { 
			return text;
		}
	}
	
	public static FileInputStream openSurveyStream(String profileId, String surveyId) {
		String path = MobiAuditApplication.getDataDirectory() + profileId +"/"+ "Surveys" + "/" + surveyId + ".txt";
		return StorageFiles.openInputStream(path);
	}
	
	public static String readFile(String path) {
		String text;
		if (MobiAuditApplication.getInstance().isEncrypted()) {
			// Encrypted files are read whole as bytes; a null read returns null before decryption
			// is attempted.
			byte[] bytes = StorageFiles.readBytes(path);
			if (bytes == null) {
				return null;
			} else {
				text = SecureFileStore.decryptText(bytes);
			}
		} else {
			text = StorageFiles.readTextFile(path);
		}
		return text;
	}
	
	public static FileOutputStream openLocalizationWriter(String localizationId) {
		// Localization files are not per profile: they sit in "Localizations/strings_<id>.txt"
		// under the data directory.
		String fileName = MobiAuditApplication.getDataDirectory() + "Localizations/strings_" + localizationId + ".txt";
		return StorageFiles.openOutputStream(fileName, false);
	}
	
	public static FileReader openProtoReader(String profileId, String protoId) {
		String path = MobiAuditApplication.getDataDirectory() + profileId +"/"+ "Protos" + "/" + protoId + ".txt";
		return StorageFiles.openReader(path);
	}
	
	public static FileInputStream openLocalizationStream(String localizationId) {
		String fileName = MobiAuditApplication.getDataDirectory() + "Localizations/strings_" + localizationId + ".txt";
		return StorageFiles.openInputStream(fileName);
	}	
	
	public static FileInputStream openProtoStream(String profileId, String protoId) {
		String path = MobiAuditApplication.getDataDirectory() + profileId +"/"+ "Protos" + "/" + protoId + ".txt";
		return StorageFiles.openInputStream(path);
	}	
}
