/*
 * Lets a survey question attach an audio clip. launchAudioPicker stores the JS callback formats
 * and question id, prepares one output file, and starts a chooser offering the MediaStore audio
 * picker, installed recorders and the app's own recorder. When the result comes back,
 * onActivityResult sets a duration and calls importAudio, which resolves a file path and hands it
 * to saveAttachment. saveAttachment copies the file into the profile and survey folder under a
 * UUID name, writes buildMetadata's JSON-like text beside it, and records the attachment in the
 * AttachmentStore. Results reach the page through evaluateJs using the stored format strings.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.util.StorageFiles;
import com.cylara.mobiaudit.util.intent.IntentUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SurveyAudioAttachment {
    
    private static final String TAG = "SurveyAudioAttachment";
    // the only media type createOutputFile supports
    public static final int MEDIA_TYPE_AUDIO = 9;
    // request code of the audio source chooser
    static final int CAPTURE_AUDIO_PICKER = 8667;
    /**
     * Used for the content resolver, profileId, surveyId and evaluateJs, so it must be set by the
     * constructor or setActivity before any other method runs.
     */
    public SurveyActivity activity;
    
    /**
     * Question id stored by launchAudioPicker and copied into each attachment that saveAttachment
     * creates.
     */
    String qid;
    /**
     * When null, the attachment keeps the source file's own name; otherwise it is built from this
     * template.
     */
    private String nameTemplate;
    
    /**
     * Reset and recreated on each launch; importAudio falls back to it when the result carries no
     * data URI.
     */
    private Uri outputUri;
    /**
     * Format strings given to String.format: errorFormat takes the message, and successFormat
     * takes the attachment id and then "audio".
     */
    String errorFormat;
    String successFormat;
    /**
     * Shared state: onActivityResult sets it from the "length" extra or "00:00", and buildMetadata
     * overwrites it with the retriever's duration when one is found.
     */
    String duration;
    
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    
    public SurveyAudioAttachment() {}
   
    public SurveyAudioAttachment(SurveyActivity activity) {
        this.activity = activity;
    }
    
    /**
     * create the output uri to capture audio into
     * @param type media type, only audio is supported
     */
    public static Uri createOutputUri(int type) {
        return Uri.fromFile(createOutputFile(type));
    }
    
    private static File createOutputFile(int type)
    {
        // Clips are stored in a MobiAudit folder under the public Ringtones directory.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_RINGTONES), "MobiAudit");
        
        // Check exists and create it
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) 
        {
            // Null signals that the folder could not be created.
            return null;
        }
        
        if (type == MEDIA_TYPE_AUDIO) 
        {
            // The name has a one-second resolution, so two files created in the same second get
            // the same path.
            return new File(mediaStorageDir.getPath() + File.separator + "AUDIO_" + dateFormat.format(new Date()) + ".mp4");
        }

        return null;
    }
    
    /**
     * helper function to get the localized string
     */
    private String getResourceString(String name) {
        return LocalizationManager.getInstance().getString(name);
    }
    
    /**
     * process the audio result
     * @return the id of the saved attachment, or null on failure
     */
    public String importAudio(Intent resultData)
    {    
        String path = null;
        // With no result intent, the recorder is assumed to have written to the EXTRA_OUTPUT file,
        // so that path is used and created here if no launch set it.
        if (resultData == null) {
          if (outputUri == null)
          {
              outputUri = createOutputUri(MEDIA_TYPE_AUDIO);
          }
          path = outputUri.getPath();
        }
        else {
            Uri uri = resultData.getData();
            if (uri !=null) {
                // from gallery we might need to decode path 
                Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
                        null, null, null);
                // A null cursor means the provider gave no answer for the DATA column, so the raw
                // URI path is used.
                if (cursor == null) 
                {
                    path = uri.getPath();
                } else 
                {
                    // An empty cursor leaves path null, which is then reported as "no audio
                    // selected".
                    path = cursor.moveToFirst() ? cursor.getString(0) : null;
                    cursor.close();
                }
            }
            else {
                path = outputUri.getPath();
            }
        }
        
        
        String error = null;
        if (path!=null) {
            // Any exception from saveAttachment, including its IOException for app-private files,
            // becomes the same generic error report.
            try {
                return saveAttachment(path);
            } catch( Exception e) {
                e.printStackTrace();
                error = "something strange happened";
            } 
        }
        else 
        {
            error = "no audio selected";
        }
        
        reportError(error);
        return null;
        
    }


    /**
     * generate metadata from the audio file
     */
    @SuppressLint("NewApi")
    public String buildMetadata(String path, long fileSize, String titleOverride) {
        // Stays "{}" only if neither block below assigns it; in practice one of them always does.
        String metadata = "{}";
        boolean added = false;
        // MediaMetadataRetriever works only since API 10 
        if (Build.VERSION.SDK_INT>=10) 
        {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // Throws for unreadable or unsupported files, which skips to the fallback block
                // below.
                retriever.setDataSource(path);

                // The retriever returns the duration as a string of milliseconds, and it replaces
                // the value set in onActivityResult.
                String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (dur != null) {
                    duration = dur;
                }
                
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                if (title==null) {
                   // For "/sdcard/MobiAudit/rec.mp4" the title becomes "rec.mp4".
                   title = path.substring(path.lastIndexOf("/")+1); 
                }
                
                String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                
                if (date == null) {
                    Calendar c = Calendar.getInstance();
                    // Produces the current time as day/month/year hours:minutes:seconds with US
                    // digits.
                    SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
                    date = dateformat.format(c.getTime());
                }
                
                
                // if we have a manually defined title, prefer it
                if (titleOverride != null) {
                    title = titleOverride;
                }
                // Every value, including size, is written as a quoted string, e.g. "size":
                // "48213".
                metadata = "{" +
                            "\"date\": \"" + date + "\"," +
                            "\"duration\": \"" + duration + "\"," + 
                            "\"mimetype\": \"" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) + "\"," +
                            "\"title\": \"" + title + "\"," +
                            "\"size\": \"" + fileSize + "\"" +
                            "}";
                
                // Marks success so the fallback without mimetype is skipped.
                added = true;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        // Fallback when the retriever is unavailable or failed; duration keeps whatever value the
        // field already holds.
        if (!added) {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            String date = dateformat.format(c.getTime());
            String title = path.substring(path.lastIndexOf("/"));
            // if we have a manually defined title, prefer it
            if (titleOverride != null) {
                title = titleOverride;
            }
            

            metadata = "{" +
                    "\"date\": \"" + date + "\"," +
                    "\"duration\": \"" + duration + "\"," + 
                    "\"title\": \"" + title + "\"," +
                    "\"size\": \"" + fileSize + "\"" +
                    "}";
            
        }
        return metadata;
    }
    
    

    /**
     * handle the result of the audio recording app
     */
    public void onActivityResult(int resultCode, Intent resultData) {
        String error = null;

        // Any code other than RESULT_OK, not only an explicit cancel, is reported as "user
        // cancel".
        if (resultCode == Activity.RESULT_OK) 
        {
            // try to get the length; recorders may return no result intent
            CharSequence dur = resultData != null ? resultData.getCharSequenceExtra("length") : null;
            if (dur != null) {
                duration = dur.toString();
            }
            else {
                duration = "00:00";
            }
            // importAudio reports its own errors, so a null id needs no further handling here.
            String id = importAudio(resultData);
            if (id != null) 
            {
                // we are done, return the result to the JS
                activity.evaluateJs(String.format(Locale.US, successFormat, id, "audio" ));
            }
        } else { // cancelled
            error = "user cancel";
            reportError(error);
        }
    }
    
    /**
     * set the activity to later report results
     */
    public void setActivity(SurveyActivity activity) {
        this.activity = activity;
    }
    
    /**
     * Report an error to the JS
     */
    void reportError(String error) {
        // errorFormat is null if launchAudioPicker was never called, so the error can only be
        // logged.
        if (this.errorFormat!=null) {
            this.activity.evaluateJs(String.format(Locale.US,this.errorFormat, error )); 
        }
        else {
            Log.e(TAG, "audioFail: " + error );
        }
        
    }
    
    /**
     * launchAudioPicker
     */
    @SuppressWarnings("deprecation")
    void launchAudioPicker(String successFormat,  String errorFormat, String qid) 
    {
        
        // Clears the previous launch's target before a new one is created below.
        outputUri = null;
        this.errorFormat = errorFormat;
        this.successFormat = successFormat;
        this.qid = qid;
        
        // These intents are added to the chooser next to the pick intent through
        // EXTRA_INITIAL_INTENTS.
        List<Intent> initialIntents = new ArrayList<Intent>();
        
        Intent pickIntent = new Intent();
        pickIntent.setAction(Intent.ACTION_PICK);
        pickIntent.setType("vnd.android.cursor.dir/audio");
        // Browses existing clips in the MediaStore audio collection.
        pickIntent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
      
        Intent contentIntent = new Intent();
        // Asks external recorders to capture new audio.
        contentIntent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
          
       
        // The same output uri goes to the external recorders and to the internal recorder, so
        // importAudio finds the file whichever one is chosen.
        outputUri = createOutputUri(MEDIA_TYPE_AUDIO);
        contentIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // this makes installed apps discoverable
        IntentUtils.buildActivityIntentsExcludingAudio(initialIntents, contentIntent); 
        
        // we have also the option of using our internal recorder with "buttons"
        
        Intent internalIntent = new Intent();
        // Explicit component naming the AudioHandler class inside this app's own package.
        internalIntent.setComponent(new ComponentName(MobiAuditApplication.getAppContext().getPackageName(),"com.cylara.mobiaudit.audio.AudioHandler"));
        internalIntent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        internalIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        
        // Added last, so the internal recorder appears after the external recorders in the chooser
        // list.
        initialIntents.add(internalIntent);
        
        // The pick intent is the chooser's main target, and the recorders are offered alongside
        // it.
        Intent chooserIntent = Intent.createChooser(pickIntent, getResourceString("R.string.title_getaudio_select_source"));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Parcelable[] {} ));
        // now wait for results
        activity.startActivityForResult(chooserIntent, CAPTURE_AUDIO_PICKER);
        
        
    }
    
    
    /**
     * Save the audio to the survey storage area
     * @return the id of the new attachment
     */
    String saveAttachment(String uri ) throws IOException {
        // save attachment extra file 

        if (isInsideAppDataDir(uri)) {
            // Files resolving into the app's private data directory are refused; importAudio turns
            // this into an error report.
            throw new IOException("audio file not accessible: " + uri);
        }

        // The UUID is both the stored file's base name and the attachment's key in the store.
        String id = UUID.randomUUID().toString();

        // copy the audio file into the survey storage area
        org.apache.commons.io.FileUtils.copyFile(new File(uri), new File(Environment.getExternalStorageDirectory(),MobiAuditApplication.getDataDirectory() +"/"+ activity.profileId +"/"+ activity.surveyId +"/"+id+".txt") );

        
        // Metadata is read from the source file, not from the copy.
        String meta = buildMetadata(uri, StorageFiles.fileLength(uri),null );
      
        // Written as "<id>meta.txt" next to "<id>.txt", which is the naming that getMetadata
        // relies on.
        StorageFiles.writeTextFile(MobiAuditApplication.getDataDirectory()+"/"+ activity.profileId +"/"+ activity.surveyId +"/"+id+"meta.txt", meta, false);
        
        Survey survey = InboxManager.getInstance().getInbox(activity.profileId).getSurveyById(activity.surveyId);
        survey.setHasAttachments(true);
        
        // Update the survey object in the inbox
        AttachmentStore attachmentStore =  AttachmentStore.getInstance();
        // The whole attachment map is loaded, the new entry is added, and the map is saved back
        // below.
        HashMap<String, AttachmentImage> props =  attachmentStore.loadAttachments(activity.profileId, activity.surveyId);
        
        // now we can find a free name

        AttachmentImage attachment = new AttachmentImage();
        String originalName;
        if (nameTemplate != null) {
            String template;
            // we can have a prefix and the name of the file for a more readable attachment name.
            if (nameTemplate.indexOf("%ORIGINALFILENAME%")>=0) {
                String originalFileFullFileName =uri.substring(uri.lastIndexOf("/")+1);
                // A file name without a dot makes substring throw, and importAudio reports that as
                // an error.
                String originalFileBase =originalFileFullFileName.substring(0,originalFileFullFileName.lastIndexOf("."));
                template = nameTemplate.replace("%ORIGINALFILENAME%", originalFileBase);
            } else {
                template = nameTemplate;
            }
            
            
            
            // The template is resolved against the survey's existing attachments, and the source
            // extension is appended afterwards, e.g. ".mp4".
            originalName = MobiAuditJSStuff.getFirstFreeAttachmentName(template,  activity.profileId, activity.surveyId);
            // we need to add the . suffix from the original filename now
            originalName += uri.substring(uri.lastIndexOf("."));
        }
        else {
            // Without a template, "/sdcard/MobiAudit/rec.mp4" is stored as "rec.mp4".
            originalName = uri.substring(uri.lastIndexOf("/")+1);
        }    
        attachment.setOriginalName(originalName);
        attachment.setDeleted(false);
        // The same relative path the copy above used, without the data directory prefix.
        attachment.setFilename(activity.profileId +"/"+ activity.surveyId +"/"+id+".txt");
        attachment.setId(id);
        attachment.setQid(qid);
        attachment.setType("audio");
        attachment.setSynced(false);
        
        props.put(id, attachment);
        attachmentStore.saveAttachments(activity.profileId, activity.surveyId, props);
        // The survey counter is incremented for audio as well as for images.
        survey.addToImageCount(1);
     
        
        return id;
    }
    
    /**
     * check whether the given file lies in the application's private data directory
     */
    private boolean isInsideAppDataDir(String path) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the two paths are compared.
        String dataDir = new File(activity.getApplicationInfo().dataDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // Appending the separator stops a sibling like "/data/data/appx" from matching
        // "/data/data/app", while "/data/data/app/files/a.mp4" still matches.
        return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
    }
    
    /**
     * set the naming template
     */
    public void setNameTemplate(String template) {
       nameTemplate = template;
    }
    
    /**
     * Get the metadata
     */
    public String getMetadata(String id) {
        AttachmentStore attachmentStore =  AttachmentStore.getInstance();
        HashMap<String, AttachmentImage> attachments =  attachmentStore.loadAttachments(activity.profileId, activity.surveyId);

        AttachmentImage att =  attachments.get(id);
        // A filename of "p/s/id.txt" becomes "p/s/idmeta.txt", the name saveAttachment writes.
        String meta =   StorageFiles.readTextFile(MobiAuditApplication.getDataDirectory()+att.getFilename().replace(".txt", "meta.txt"));
        
        if (meta != null) {
            return meta;
        }
        

        // Returned when readTextFile yields null for the metadata file.
        return "{}";
    }
    
}
