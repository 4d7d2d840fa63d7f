/*
 * Stores and reads each survey's attachment index, and decodes attachment images at reduced size.
 * The index is a Gson-serialized map from attachment id to AttachmentImage, kept in
 * surveyAttachmentsKeys.txt under the profile and survey folders. saveAttachments writes through
 * writeAttachmentKeys (StringUtil.identity), and loadAttachments reads through readAttachmentKeys
 * (StringUtil.identityCopy). getThumbnailPath reads the same index to locate a thumbnail.
 */
package com.cylara.mobiaudit.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.util.StorageFiles;
import com.cylara.mobiaudit.util.StringUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;

public class AttachmentStore {
	
	private AttachmentStore() {
		// The holder creates the only instance while INSTANCE is still null; any later
		// construction, such as by reflection, finds it set and throws.
		if (InstanceHolder.INSTANCE != null) {
			throw new IllegalStateException("Already instantiated");
		}
	}
	
	private static class InstanceHolder {
		private static final AttachmentStore INSTANCE = new AttachmentStore();
	}

	public static AttachmentStore getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;

	    // Calculate ratios of height and width to requested height and width
	    final int heightRatio = height / reqHeight;
	    final int widthRatio = width / reqWidth;

	    // Use the larger ratio as inSampleSize value
	    return heightRatio > 1 || widthRatio > 1 ? Math.max(heightRatio, widthRatio) : 1;
	}

	public Bitmap loadScaledBitmap(String path, int reqWidth, int reqHeight) {
		// The path is relative to external storage; a missing file returns null before any
		// decoding.
		File f = new File(Environment.getExternalStorageDirectory(), path);
		if (!f.exists()) {
			return null;
		}
		String filename = f.getPath();

		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This bounds-only pass fills outWidth and outHeight without allocating pixels; the second
		// pass decodes using the computed sample size.
		BitmapFactory.decodeFile(filename, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}
	
	public HashMap<String, AttachmentImage> loadAttachments(Profile profile, Survey survey) {
		return loadAttachments(profile.getId(), survey.getId());
	}
	
	public HashMap<String, AttachmentImage> loadAttachments(String profileId, String surveyId) {
		String from = this.readAttachmentKeys(profileId, surveyId);
		// A missing index yields an empty map. So does an index that Gson parses to null, such as
		// empty content, so callers never get null here.
		if (from == null) {
			return new HashMap<>();
		}
		Type t = new TypeToken<HashMap<String, AttachmentImage>>() {}.getType();
		Gson gson = new Gson();
		HashMap<String, AttachmentImage> toReturn = gson.fromJson(from, t);
		return toReturn == null ? new HashMap<String, AttachmentImage>() : toReturn;
	}
	
	public void deleteAttachment(AttachmentImage image) {
		// The filename is appended straight to the data directory with no separator added, unlike
		// the index path.
		StorageFiles.deleteFile(MobiAuditApplication.getDataDirectory() + image.getFilename());
	}
	
	public void saveAttachments(Profile profile, Survey survey, HashMap<String, AttachmentImage> attachments) {
		saveAttachments(profile.getId(), survey.getId(), attachments);
	}
	
	public void writeAttachmentKeys(String profileId, String surveyId, String content) {
			
		String identity = StringUtil.identity(content);
		// Writes with append false, replacing the whole index each time.
		StorageFiles.writeTextFile(MobiAuditApplication.getDataDirectory() + "/" + profileId + "/" + surveyId + "/surveyAttachmentsKeys.txt", identity, false);
	}
	
	public void saveAttachments(String profileId, String surveyId, HashMap<String, AttachmentImage> attachments) {
		String toSave = new Gson().toJson(attachments);
		this.writeAttachmentKeys(profileId, surveyId, toSave);
	}

	public String readAttachmentKeys(String profileId, String surveyId) {
		String from = StorageFiles.readTextFile(
				MobiAuditApplication.getDataDirectory() + "/" + profileId + "/" + surveyId + "/surveyAttachmentsKeys.txt");
		if (from == null) {
			return null;
		} else {
			return StringUtil.identityCopy(from);
		}
	}	
	
	public String getThumbnailPath(String profileId, String surveyId, String attachmentId) {
		AttachmentImage img = this.loadAttachments(profileId, surveyId).get(attachmentId);
		// Looks the id up in the index, so the attachment must be present there. Its name
		// "a/photo1.txt" becomes "a/photo1thumb.txt", placed under the storage root and data
		// directory.
		return MobiAuditApplication.getStorageRoot() + "/" + MobiAuditApplication.getDataDirectory() + img.getFilename().replace(".txt", "thumb.txt");
	}
}
