/*
 * Collects images and videos from a chooser that mixes camera capture with gallery and file
 * pickers, copies each into the survey's attachment folder under a random id and reports that id
 * to JavaScript. startImageCapture or startVideoPick record the callbacks and question id and
 * launch the chooser; the result is handed to onActivityResult or onVideoResult, which import on
 * an AsyncTask thread and call the win callback on the UI thread, or the fail callback through
 * showMessage. The field imageUri and the static lastImageFilename carry the camera target or copy
 * path from launch to result, and saveState/restoreState keep the callbacks and file name across
 * activity recreation. Images also get a scaled JPEG thumbnail and EXIF metadata, videos get
 * MediaMetadataRetriever metadata, and both are added to the survey's attachment map.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.util.Log;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.util.StorageFiles;
import com.cylara.mobiaudit.util.intent.IntentUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * Lets the user pick or capture images and videos, stores them as survey attachments
 * (images with a scaled thumbnail) and reports the attachment id to the JavaScript callbacks.
 */
public class ImagePicker {

	private static final String TAG="ImagePicker";

	/**
	 * Replaced through setActivity; every UI call, content query and callback evaluation goes
	 * through it, so it must be set before any start or result method runs.
	 */
	public SurveyActivity activity;
	/**
	 * winCallback is a format string filled with the attachment id and the type "image" or
	 * "video"; failCallback is filled with one message. questionId is stored on each attachment
	 * record. All three are set by the start methods and kept across recreation by
	 * saveState/restoreState.
	 */
	String winCallback,failCallback, questionId;
	private String nameTemplate;
	/**
	 * Size bounds passed to AttachmentStore.calculateInSampleSize for the thumbnail;
	 * startImageCapture sets them from the caller, startVideoPick sets both to 0.
	 */
	int MaxWidth=640;
	int MaxHeight=480;
	/**
	 * Camera output target or, after copyUriToFile, the path of the imported copy; importImage and
	 * importVideo read and scan this file. It is not part of the saved state.
	 */
	private Uri imageUri;
	/**
	 * Static and rewritten by each createOutputFile call that makes a name, so it names the latest
	 * output file; importImage and importVideo fall back to it when imageUri is null, for example
	 * after restoreState.
	 */
	private static String lastImageFilename;
	/**
	 * Second resolution: two output files named within the same second get the same path.
	 */
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");


	/**
	 * Get the Uri of a new output file for captured or imported media.
	 * @param type integer type of the file (e.g. Images, Videos, Other). See MediaStore.Files.FileColumns.MEDIA_TYPE_* for values.
	 * @return the Uri of the output file.
	 */
	public static Uri getOutputUri(int type) {
		// Uri.fromFile is given whatever createOutputFile returns; only the image and video types
		// give a file.
		return Uri.fromFile(createOutputFile(type));
	}

	/**
	 * Copies the content behind a Uri into a new image output file (IMG prefix, .jpg) and returns
	 * the copy's path, or null when the Uri has no authority, is a file Uri with no path or a path
	 * inside the app's data directory, or the copy fails.
	 */
	private String copyUriToFile(Uri contentUri) {
		if  (contentUri.getAuthority()==null) return null;
		// File Uris pointing into the app's own data directory are refused, so no private file is
		// turned into an attachment.
		if ("file".equalsIgnoreCase(contentUri.getScheme())
				&& (contentUri.getPath() == null || isAppPrivatePath(contentUri.getPath()))) {
			return null;
		}

		InputStream is = null;
		try {
			is = activity.getContentResolver().openInputStream(contentUri);
			// This replaces imageUri with the new copy, so the later scanMediaFile call in
			// importImage scans the copy, not the source.
			imageUri = getOutputUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
			String importedPicturePath = imageUri.getPath();
			// The output stream is closed in the inner finally and the input stream in the outer
			// one; on any IOException the stack trace is printed and null is returned.
			FileOutputStream out = new FileOutputStream(importedPicturePath);
			try {
				IOUtils.copy(is, out);
				out.flush();
			} finally {
				out.close();
			}
			return importedPicturePath;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
		try {
			if (is != null)
				is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		return null;
	}

	public ImagePicker(SurveyActivity activity) {
		this.activity=activity;
	}

	/**
	 * Both paths are resolved canonically, so ".." segments and symbolic links are followed before
	 * the prefix test. Example: with data directory /data/data/app, /data/data/app/files/x is
	 * private, while /data/data/app2/x is not because a separator must follow the prefix. If
	 * resolution fails the path counts as private.
	 */
	private boolean isAppPrivatePath(String path) {
		try {
			String canonical = new File(path).getCanonicalPath();
			String dataDir = new File(activity.getApplicationInfo().dataDir).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}
	private void launchImageChooser() {
		// The multi-select content chooser is the main target; camera apps (when permitted) and
		// ACTION_PICK gallery apps are added as extra initial intents.
		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);


		galleryIntent.setType("image/*");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		  galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}

		List<Intent> cameraIntents = new ArrayList<>();
		// Only with camera permission is an output file created; imageUri then stays the target
		// importImage reads when the camera returns no data Uri.
		if (activity.cameraPermissions.isGranted()) {
			// Determine Uri of camera image to save.
			Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			imageUri = getOutputUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			IntentUtils.buildActivityIntents(cameraIntents, captureIntent);

		}

		Intent fileIntent = new Intent();
		fileIntent.setType("image/*");
		fileIntent.setAction(Intent.ACTION_PICK);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		  fileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		// buildActivityIntents adds to the same list as the camera step, so camera and gallery
		// entries share the extra initial intents.
		IntentUtils.buildActivityIntents(cameraIntents, fileIntent);
		// Chooser of filesystem options.
		Intent chooserIntent = Intent.createChooser(galleryIntent, getLocalizedString("R.string.title_getimage_select_source"));

		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));

		activity.startActivityForResult(chooserIntent, 7885);
	}
	/**
	 * Decodes the source twice: first bounds only, to reject unreadable files (a width below 1
	 * gives false) and to pick a sample size, then the subsampled bitmap, which is compressed to
	 * JPEG at Quality. The JPEG is built in memory, so the target file is opened only after
	 * compression is done.
	 */
	private boolean resizeAndSaveImage(String FilePath,String newFilePath,int MaxWidth,int MaxHeight,int Quality) throws IOException {

		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(FilePath, options);
		//Check if decode happened.
		if(options.outWidth<1) return false;
		//compute inSampleSize
		options.inSampleSize=AttachmentStore.calculateInSampleSize(options, MaxWidth, MaxHeight);
		options.inJustDecodeBounds=false;
		//Decode image
		Bitmap myBitmap=BitmapFactory.decodeFile(FilePath, options);
		ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
		myBitmap.compress(Bitmap.CompressFormat.JPEG,Quality,imageStream);
		//Write it to disk.
		FileOutputStream storageFile=null;

		// newFilePath is resolved against the external storage root, like the full copy made in
		// storeImageAttachment.
		storageFile = new FileOutputStream(new File(Environment.getExternalStorageDirectory(),newFilePath));
		try {
			imageStream.writeTo(storageFile);
			imageStream.flush();
			imageStream.close();
			storageFile.flush();
		} finally {
			storageFile.close();
		}
		return true;

	}

    /**
     * Returns a File under the public Pictures/MobiAudit directory named IMG<timestamp>.jpg or
     * VID<timestamp>.mp4 and records its path in lastImageFilename. Null is returned, leaving
     * lastImageFilename as it was, for any other type or when the directory neither exists nor can
     * be made. The file itself is not created here.
     */
    public static File createOutputFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MobiAudit");
        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists() && ! mediaStorageDir.mkdirs()) {
            return null;
        }

        // Create a media file name
        File mediaFile;
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            lastImageFilename = mediaStorageDir.getPath() + File.separator + "IMG" +
                    timestampFormat.format(new Date()) + ".jpg";
            mediaFile = new File(lastImageFilename);
        } else if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            lastImageFilename = mediaStorageDir.getPath() + File.separator + "VID" +
                    timestampFormat.format(new Date()) + ".mp4";
            mediaFile = new File(lastImageFilename);
        } else {
            return null;
        }
        return mediaFile;
    }

    /**
     * Resolves the picked or captured image to a readable path and stores it. No data Intent means
     * the camera wrote to imageUri or lastImageFilename; a data Uri is looked up in the media
     * store's DATA column, falling back to the Uri path, and copied when no usable path remains; a
     * data Intent without a Uri again means the camera file. Returns the attachment id, or null
     * after the fail callback was told.
     */
    private String importImage(Intent data) {
        String imagePath=null;
        String toastMessage;

        if (data == null) {
            if( imageUri == null) {
                imageUri = Uri.fromFile(new File(lastImageFilename));
            }
            imagePath = imageUri.getPath();
            // Broadcasting a scan makes the new camera file visible to the media store.
            scanMediaFile(imageUri);
        } else {
            Uri uriFromIntent = data.getData();
            if (uriFromIntent != null)
            {
                // Querying the DATA column lets media store Uris be read straight from their file
                // path without a copy.
                Cursor cursor = activity.getContentResolver().query(uriFromIntent, new String[]{MediaStore.Images.Media.DATA }, null, null, null);
                if( cursor == null ) {
                    //If it can not be resolved ... get the path itself, good for legacy, or unusual external apps
                    imagePath = uriFromIntent.getPath();
                } else {
                    // Only the first row's DATA column is used. A path inside the app's data
                    // directory, or no row, leaves no path, so that the content is copied instead.
                    imagePath = cursor.moveToFirst() ? cursor.getString(0) : null;
                    cursor.close();
                }

                // A private path is dropped here; copyUriToFile then copies the content through
                // the resolver, or gives null for a private file Uri.
                if (imagePath != null && isAppPrivatePath(imagePath)) {
                    imagePath = null;
                }

                if (imagePath == null)
                {

                    imagePath = copyUriToFile(uriFromIntent);

                }

                if( imagePath != null ) {
                    // Refresh gallery
                    scanMediaFile(imageUri);
                }

            } else {
                // Camera will write the result to the output file.
                imagePath = imageUri.getPath();
                scanMediaFile(imageUri);
            }
        }

        // Each failure here leads to one fail callback call. If storeImageAttachment returns null
        // it has already reported its failure itself, and no second message follows.
        if (imagePath == null)
        {
            toastMessage = "no image selected";
        } else
        {
            try
            {
				return storeImageAttachment(imagePath);
            } catch (Exception e)
            {
                e.printStackTrace();
                toastMessage = "something strange happened";
            }
        }

        showMessage(toastMessage);
        return null;
    }

    /**
     * With no activity the scan is skipped without notice.
     */
    private void scanMediaFile(Uri uri) {
        if (activity != null) {
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(uri);
            activity.sendBroadcast(scanFileIntent);
        }
    }

    /**
    * Imports every image of a multiple selection in the background and reports each stored image id.
    */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void processClipData(final Intent intent) {
        // With no selection nothing happens, not even the progress dialog.
        if (activity == null || intent == null || intent.getClipData() == null ||
                intent.getClipData().getItemCount() < 1) {
            return;
        }

        activity.showProgress(getLocalizedString("ma_message_loading"));

        (new AsyncTask<Void, Void, Void>() {
            protected Void doWork(Void... params) {
                ClipData clipData = intent.getClipData();

                // Items are handled in order on one background thread; each goes through
                // copyUriToFile rather than a DATA lookup, and each success calls the win callback
                // on its own. Because output names have second resolution, an item may reuse the
                // previous item's copy path, which has been stored by then.
                for (int i = 0, count = clipData.getItemCount(); i < count; i++) {
                    ClipData.Item item;
                    try {
                        item = clipData.getItemAt(i);
                        String imagePath = copyUriToFile(item.getUri());
                        if (imagePath != null) {
                            try {
                                final String imageId = storeImageAttachment(imagePath);
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										activity.evaluateJs(String.format(Locale.US, winCallback, imageId, "image"));
									}
								});

                            } catch (Exception e) {
                                e.printStackTrace();
                                // The three error numbers tell apart a storing failure (5462), a
                                // failed copy (5463) and any other exception, such as an item
                                // without a Uri reaching copyUriToFile (5464).
                                showMessage("Failed to process image. Error: 5462");
                            }
                        } else {
                            showMessage("Failed to process image. Error: 5463");
                        }
                    } catch (Exception e) {
                        showMessage("Failed to process image. Error: 5464");
                    }
                }

                return null;
            }

            // Runs on the UI thread after the whole loop, so the progress dialog stays up until
            // every item is done.
            protected void onDone(Void result) {
				activity.dismissProgress();
			}

            @Override
            protected Void doInBackground(Void... params) {
                // doWork and onDone hold the logic; the AsyncTask overrides only forward to them.
                return doWork(params);
            }

            @Override
            protected void onPostExecute(Void result) {
                onDone(result);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This mirrors importImage but stores a video attachment. It returns the attachment id,
     * or null after the fail callback has been told.
     */
    private String importVideo(Intent data) {
        String videoPath=null;
        String message;
        if (data == null) {
            if( imageUri == null) {
                imageUri = Uri.fromFile(new File(lastImageFilename));
            }
            videoPath = imageUri.getPath();
            scanMediaFile(imageUri);
        } else {
            Uri uriFromIntent = data.getData();
            if (uriFromIntent != null)
            {
                // The images DATA column is queried for video Uris as well.
                Cursor cursor = activity.getContentResolver().query(uriFromIntent, new String[]{MediaStore.Images.Media.DATA }, null, null, null);
                if( cursor == null ) {
                    //If it can not be resolved ... get the path itself, good for legacy, or unusual external apps
                    videoPath = uriFromIntent.getPath();
                } else {
                    videoPath = cursor.moveToFirst() ? cursor.getString(0) : null;
                    cursor.close();
                }

                if (videoPath != null && isAppPrivatePath(videoPath)) {
                    videoPath = null;
                }

                if (videoPath == null)
                {

                    // A copy gets an IMG…jpg output name, since copyUriToFile always asks for the
                    // image type; without a name template the attachment keeps that name.
                    videoPath = copyUriToFile(uriFromIntent);

                }

                if( videoPath != null ) {
                    // Refresh gallery
                    scanMediaFile(imageUri);
                }

            } else {
                // Camera will write the result to the output file.
                videoPath = imageUri.getPath();
                scanMediaFile(imageUri);
            }
        }

        if (videoPath == null)
        {
            message = "no image selected";
        } else
        {
            try
            {
                return storeVideoAttachment(videoPath);
            } catch (Exception e)
            {
                e.printStackTrace();
                message = "something strange happened";
            }
        }

        showMessage(message);
        return null;
    }

    /**
     * Keys go to LocalizationManager unchanged, whether plain or with an "R.string." prefix.
     */
    private String getLocalizedString(String key) {
        return LocalizationManager.getInstance().getString(key);
    }

    @SuppressLint("InlinedApi")
	private String readExifMetadata(String filePath)
	{
		// Stays "Data Unavailable" only when ExifInterface cannot read the file; otherwise the
		// result is a JSON object string in which each missing attribute reads as the text null.
		String metaData="Data Unavailable";
		try {
			ExifInterface exif = new ExifInterface(filePath);
			metaData="{";
			// Altitude fields are written only above API level 9.
			if (Build.VERSION.SDK_INT>9) {
				metaData+="\"altitude\": \""+exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE)+"\","+
						"\"altitudeRef\": \""+exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF)+"\",";
			}
			// Latitude and longitude become unsigned decimal degrees, "0.0" when absent; the
			// hemisphere stays in the separate Ref fields.
			metaData+="\"latitude\": \""+parseGpsCoordinate(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE))+"\","+
					"\"latitudeRef\": \""+exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)+"\","+
					"\"longitude\": \""+parseGpsCoordinate(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE))+"\","+
					"\"longitudeRef\": \""+exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)+"\","+
					"\"gpsDateStamp\": \""+exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP)+"\","+
					"\"gpsTimeStamp\": \""+exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP)+"\","+
					"\"dateTime\": \""+exif.getAttribute(ExifInterface.TAG_DATETIME)+"\","+
					"\"make\": \""+exif.getAttribute(ExifInterface.TAG_MAKE)+"\","+
					"\"model\": \""+exif.getAttribute(ExifInterface.TAG_MODEL)+"\","+
					"\"orientation\": \""+exif.getAttribute(ExifInterface.TAG_ORIENTATION)+"\""+	"}";
		} catch (IOException e) {
			e.printStackTrace();
		}
		return metaData;
	}
	/** Parses an EXIF "degrees,minutes,seconds" rational String and returns the absolute Decimal Degrees.
	 * Degrees and minutes use only their numerators; the seconds are divided by their denominator.
	 * @param latLong : Comma separated String containing the Latitude or Longitude Value
	 * @return double Decimal Degrees, 0.0 when no value is given
	 */
	private double parseGpsCoordinate(String latLong)
	{
		if(latLong==null) return 0.0;
		// The part after the last comma is taken as seconds. The degrees and minutes numerators are
		// assumed to have a denominator of 1.
		// Example: "40/1,26/1,46302/10000" gives 40 + 26/60 + 46302/10000/3600 ≈ 40.4346.
		String strDegrees=latLong.substring(0, latLong.indexOf('/'));
		String minutesAndSeconds=latLong.substring(latLong.indexOf(',')+1, latLong.length());
		String strMinutes=minutesAndSeconds.substring(0, minutesAndSeconds.indexOf('/'));
		String secondsFraction=minutesAndSeconds.substring(minutesAndSeconds.indexOf(',')+1, minutesAndSeconds.length());
		String strSeconds=secondsFraction.substring(0, secondsFraction.indexOf('/'));
		// Any sign on the degrees is dropped; parts are read as Float, so only about seven
		// significant digits survive.
		double degrees=Math.abs(Float.parseFloat(strDegrees));
		double minutes=Float.parseFloat(strMinutes);
		// The seconds are divided by the denominator the string carries (1, 100, 10000, ...).
		double seconds=Float.parseFloat(strSeconds)/Float.parseFloat(secondsFraction.substring(secondsFraction.indexOf('/')+1))/3600.0F;
		return degrees+minutes/60.0+seconds;
	}
	/**
	 * Copies the video unchanged to <uuid>.txt, writes its metadata to <uuid>meta.txt and adds a
	 * record of type video; no thumbnail is made and no file size is set on the record.
	 */
	private String storeVideoAttachment(String videoPath) throws IOException {


		String uuid = UUID.randomUUID().toString();
		// The data directory path is joined with the profile and survey ids, and the copy is
		// resolved against external storage.
		String targetFilePath=MobiAuditApplication.getDataDirectory()+"/"+activity.profileId+"/"+activity.surveyId+"/"+uuid+".txt";
		org.apache.commons.io.FileUtils.copyFile(new File(videoPath), new File (Environment.getExternalStorageDirectory(),targetFilePath));
		String metaData=getVideoMetadata(videoPath,StorageFiles.fileLength(videoPath),null);
		StorageFiles.writeTextFile(MobiAuditApplication.getDataDirectory()+"/"+activity.profileId+"/"+activity.surveyId+"/"+uuid+"meta.txt",metaData,false);

		//Store a attachemnt record
		//1. Fetch the Attachment store
		Survey survey=InboxManager.getInstance().getInbox(activity.profileId).getSurveyById(activity.surveyId);
		// The survey is flagged, and later its image count is raised, the same counter images use.
		survey.setHasAttachments(true);
		AttachmentStore atStore=AttachmentStore.getInstance();
		// The survey's whole attachment map is loaded, given one entry keyed by the uuid and
		// written back.
		HashMap<String,AttachmentImage> attachments=atStore.loadAttachments(activity.profileId, activity.surveyId);
		//2. Create the AttachmentImage
		AttachmentImage atm=new AttachmentImage();
		// Use last segment of path as file name if no name template was provided
		String originalName;
		if (nameTemplate != null) {
			String template = nameTemplate;
			// Example: template "Site_%ORIGINALFILENAME%" with path /x/front.mp4 becomes
			// "Site_front", and the name getFirstFreeAttachmentName gives for it gets ".mp4"
			// appended. A file name without a dot makes substring throw, so the store fails.
			if (template.indexOf("%ORIGINALFILENAME%") >=0 ) {
				String latest = videoPath.substring(videoPath.lastIndexOf("/")+1);
				String fileName = latest.substring(0,latest.lastIndexOf("."));
				template = template.replace("%ORIGINALFILENAME%", fileName);
			}
			originalName = MobiAuditJSStuff.getFirstFreeAttachmentName(template, activity.profileId, activity.surveyId)+videoPath.substring(videoPath.lastIndexOf("."));
		} else {
			// Without a template the last path segment is used as is, e.g. front.mp4.
			originalName = videoPath.substring(videoPath.lastIndexOf("/")+1);
		}
		atm.setOriginalName(originalName);

		atm.setDeleted(false);
		// The record's file name is relative to the data directory: profile/survey/uuid.txt.
		atm.setFilename(activity.profileId+"/"+activity.surveyId+"/"+uuid+".txt");
		atm.setId(uuid);
		atm.setQid(questionId);
		atm.setType("video");
		atm.setSynced(false);
		//3. Store it with the rest and save the attachments back
		attachments.put(uuid,atm);
		atStore.saveAttachments(activity.profileId,activity.surveyId,attachments);
		//Increase Image/Video attachment count
		survey.addToImageCount(1);


		return uuid;
	}    String storeImageAttachment(String imagePath) throws IOException {
		// All files of the image share the uuid: the full copy <uuid>.txt, the JPEG thumbnail
		// <uuid>thumb.txt at quality 85 within MaxWidth by MaxHeight, and the EXIF metadata
		// <uuid>meta.txt. Returns the id, or null after the fail callback reported a failed
		// thumbnail.
		String uuid = UUID.randomUUID().toString();

		String targetFilePath=MobiAuditApplication.getDataDirectory()+"/"+activity.profileId+"/"+activity.surveyId+"/"+uuid+".txt";
		org.apache.commons.io.FileUtils.copyFile(new File(imagePath), new File (Environment.getExternalStorageDirectory(),targetFilePath));
		//Resize image and save it to thumbnail
		boolean resized=resizeAndSaveImage(imagePath,MobiAuditApplication.getDataDirectory()+"/"+activity.profileId+"/"+activity.surveyId+"/"+uuid+"thumb.txt",MaxWidth,MaxHeight,85);
		// An undecodable image stops here, before metadata or a record are written.
		if(!resized) {
			showMessage("failed comressing");
			return null;
		}

		String metaData=readExifMetadata(imagePath);
		StorageFiles.writeTextFile(MobiAuditApplication.getDataDirectory()+"/"+activity.profileId+"/"+activity.surveyId+"/"+uuid+"meta.txt",metaData,false);

		//Store a attachemnt record
			//1. Fetch the Attachment store
		Survey survey=InboxManager.getInstance().getInbox(activity.profileId).getSurveyById(activity.surveyId);
		survey.setHasAttachments(true);
		AttachmentStore atStore=AttachmentStore.getInstance();
		HashMap<String,AttachmentImage> attachments=atStore.loadAttachments(activity.profileId, activity.surveyId);
			//2. Create the AttachmentImage
		AttachmentImage atm=new AttachmentImage();
		// Use last segment of path as image file name if no name template was provided
			String originalName;
			// Same naming rule as for videos in storeVideoAttachment.
			if (nameTemplate != null) {
				String template = nameTemplate;
				if (template.indexOf("%ORIGINALFILENAME%") >=0 ) {
				    String latest = imagePath.substring(imagePath.lastIndexOf("/")+1);
					String fileName = latest.substring(0,latest.lastIndexOf("."));
					template = template.replace("%ORIGINALFILENAME%", fileName);
				}
				originalName = MobiAuditJSStuff.getFirstFreeAttachmentName(template, activity.profileId, activity.surveyId)+imagePath.substring(imagePath.lastIndexOf("."));
			} else {
				originalName = imagePath.substring(imagePath.lastIndexOf("/")+1);
			}
			atm.setOriginalName(originalName);

		// The size is read from the stored copy, not from the source.
		atm.setFileSizeInBytes(new File (Environment.getExternalStorageDirectory(),targetFilePath).length());
		atm.setDeleted(false);
		atm.setFilename(activity.profileId+"/"+activity.surveyId+"/"+uuid+".txt");
		atm.setId(uuid);
		atm.setQid(questionId);
		atm.setType("image");
		atm.setSynced(false);
			//3. Store it with the rest and save the attachments back
		attachments.put(uuid,atm);
		atStore.saveAttachments(activity.profileId,activity.surveyId,attachments);
		//Increase Image/Video attachment count
		survey.addToImageCount(1);


		return uuid;
	}

	/** Returns the Metadata of the given Video as String */
	@SuppressLint("NewApi")
	public String getVideoMetadata(String videoPath, long videoSize,String fileName)
	{
		boolean success=false;
		String metaData="{}";
		String durationInMS=null;
		String videoTitle=null;
		String videoDate=null;
		String videoMIME=null;
		// MediaMetadataRetriever is used only from API 10; below that, or if it throws, the
		// fallback further down builds the object with the current time and no mimetype.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD_MR1) {
			try {
				MediaMetadataRetriever mmr=new MediaMetadataRetriever();
				mmr.setDataSource(videoPath);
				durationInMS=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				videoTitle=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				// A missing title becomes the file name, e.g. clip.mp4 for /x/clip.mp4; a non-null
				// fileName argument overrides either.
				if(videoTitle==null) {
					videoTitle=videoPath.substring(videoPath.lastIndexOf("/")+1);
				}
				videoMIME=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
				videoDate=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
				mmr.release();

				// Without an embedded date the current time is used, formatted day first.
				if(videoDate==null) {
					Calendar cal = Calendar.getInstance();
					DateFormat df=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",Locale.US);
					videoDate=df.format(cal.getTime());

				}
				if(fileName!=null)
					videoTitle=fileName;
				
				metaData="{"
						+"\"date\": \""+videoDate+"\","
						+"\"duration\": \""+durationInMS+"\","
						+"\"mimetype\": \""+videoMIME+"\","
						+"\"title\": \""+videoTitle+"\","
						+"\"size\": \""+videoSize+"\"" +"}";
				success=true;
			} catch (Exception ex) {
				ex.printStackTrace();				
			}
		}
		// The fallback title keeps the slash, e.g. /clip.mp4, and duration is the text null unless
		// it was read before the failure.
		if(!success) {
			Calendar cal = Calendar.getInstance();
			DateFormat df=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",Locale.US);
			videoDate=df.format(cal.getTime());
			videoTitle=videoPath.substring(videoPath.lastIndexOf("/"));
			if(fileName!=null)
				videoTitle=fileName;
			metaData="{"
					+"\"date\": \""+videoDate+"\","
					+"\"duration\": \""+durationInMS+"\","
					+"\"title\": \""+videoTitle+"\","
					+"\"size\": \""+videoSize+"\"" +"}";
		}

		return metaData;
	}
	/**
	 * A non-empty ClipData means a multiple selection, imported item by item; otherwise the single
	 * Uri or the camera file is imported. Any result code other than RESULT_OK reports "user
	 * cancel".
	 */
	public void onActivityResult(int resultCode, final Intent data) {
		if(resultCode == SurveyActivity.RESULT_OK) { 
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && data != null &&
					data.getClipData() != null && data.getClipData().getItemCount() > 0) {
				processClipData(data);
			} else {
				processIntentAsync(data);
			}
        } else {
        	showMessage("user cancel");
        }
	}

    /**
     * Shows the progress dialog, imports on the thread pool, calls the win callback on the UI
     * thread when an id came back and hides the dialog in onPostExecute.
     */
    public void processIntentAsync(final Intent data) {
        activity.showProgress(getLocalizedString("ma_message_loading"));

        (new AsyncTask<Void, Void, Void>() {
            protected Void doWork(Void... params) {
                final String imageId = importImage(data);
                if (imageId != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.evaluateJs(String.format(Locale.US, winCallback, imageId, "image"));
						}
					});
                }
                return null;
            }

            protected void onDone(Void result) {
				activity.dismissProgress();
			}

            @Override
            protected Void doInBackground(Void... params) {
                return doWork(params);
            }

            @Override
            protected void onPostExecute(Void result) {
                onDone(result);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only the callbacks, question id and last output file name are saved; imageUri, the size
     * limits and nameTemplate are not, so after recreation the camera file is found through
     * lastImageFilename. The keys must match restoreState.
     */
    public void saveState(Bundle outState) {
        outState.putString("GetImage.lastImageFilename",lastImageFilename);
        outState.putString("GetImage.imageCallBackFail", failCallback);
        outState.putString("GetImage.imageCallBackWin", winCallback);
        outState.putString("GetImage.imageQuestionId", questionId);
	}

	public void setActivity(SurveyActivity activity) {
        this.activity=activity;
    }

	/**
	 * failCallback is used as a format string with the message as its only argument. Background
	 * threads may call this, since the evaluation is posted to the UI thread.
	 */
	void showMessage(final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.evaluateJs(String.format(Locale.US, failCallback, msg));
			}
		});
	}


	/**
	 * The video output file is created even without camera permission, and besides capture only an
	 * ACTION_PICK video picker is offered; the size limits are zeroed because videos get no
	 * thumbnail.
	 */
	void startVideoPick(String winCallback, String failCallback, String questionId){
		imageUri=null;
		this.failCallback=failCallback;
		this.winCallback=winCallback;
		this.questionId=questionId;
		MaxWidth=0;
		MaxHeight=0;
		List<Intent> cameraIntents = new ArrayList<Intent>();
		imageUri = getOutputUri(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		if(activity.cameraPermissions.isGranted()) {
			// Offer video capture when the camera may be used.
			Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			cameraIntents.add(captureIntent);
		}
		Log.i(TAG,imageUri.toString());
		Intent fileIntent = new Intent();
		fileIntent.setType("video/*");
		fileIntent.setAction(Intent.ACTION_PICK);
		Intent chooserIntent = Intent.createChooser(fileIntent, getLocalizedString("R.string.title_getimage_select_source"));

		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));

		activity.startActivityForResult(chooserIntent, 7886);
		
	}

	

	/**
	 * Clears imageUri so an earlier camera target is not reused, then records callbacks and
	 * thumbnail bounds before launching.
	 */
	void startImageCapture(String winCallback,String failCallback,String questionId,int MaxWidth,int MaxHeight)
	{
		imageUri=null;
		this.failCallback=failCallback;
		this.winCallback=winCallback;
		this.questionId=questionId;
		this.MaxWidth=MaxWidth;
		this.MaxHeight=MaxHeight;
		launchImageChooser();
	}

	/**
	 * Reads the keys saveState writes; a missing key gives null.
	 */
	public void restoreState(Bundle savedInstanceState) {
        failCallback = savedInstanceState.getString("GetImage.imageCallBackFail");
        winCallback = savedInstanceState.getString("GetImage.imageCallBackWin");
        questionId = savedInstanceState.getString("GetImage.imageQuestionId");
		lastImageFilename=savedInstanceState.getString("GetImage.lastImageFilename");
	}

	/**
	 * ClipData is not checked here; only the single Uri or the camera file is imported.
	 */
	public void onVideoResult(int resultCode, final Intent data) {
		if(resultCode == SurveyActivity.RESULT_OK) { 
			activity.showProgress(getLocalizedString("ma_message_loading"));
			// The video is copied and read off the UI thread, as images are. The win callback is
			// handed the id with the type "video".
			(new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					return importVideo(data);
				}

				@Override
				protected void onPostExecute(String videoId) {
					// The dialog is dismissed before any callback; a null id means importVideo has
					// already called the fail callback.
					activity.dismissProgress();
					if (videoId != null) {
						activity.evaluateJs(String.format(Locale.US, winCallback, videoId, "video"));
					}
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        } else {
	        		showMessage("user cancel");
	        }
		
	}
	/**
	 * Applies to attachments stored afterwards; null keeps the source file name.
	 */
	public void setNameTemplate(String nameTemplate) {
		this.nameTemplate = nameTemplate;
	}	
}
