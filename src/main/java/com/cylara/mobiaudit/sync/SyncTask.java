/*
 * Runs one complete background sync of every active profile with its server and reports progress
 * and errors back to the app. doInBackground calls runSync, which holds a wake lock, may refresh a
 * shared rules script, and then handles each profile in turn, with the active profile first. For a
 * normal profile it sends discarded surveys, downloads the remote inbox, recreates instances
 * missing on the server, prunes and re-downloads forms, pushes local dataset edits, reconciles
 * resources and then walks the remote surveys, posting, fetching or resolving conflicts for each
 * one. The surveysByServerId map is rebuilt for each profile and shared with resolveSurveyConflict
 * and the error path in syncSurveyList. Failures travel as exceptions whose message is a code such
 * as ERROR_NO_CONNECTION, and reportSyncError turns that code into localized entries in the
 * caller's errorsByKey map.
 */
package com.cylara.mobiaudit.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import com.NEWmobiAudit.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cylara.api.msp.MspRecord;
import com.cylara.common.msp.MspParser;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxAPIAttachment;
import com.cylara.mobiaudit.dao.OnboardingResponse;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Proto;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.database.Column;
import com.cylara.mobiaudit.database.DatabaseHelper;
import com.cylara.mobiaudit.database.DatabaseHelper2;
import com.cylara.mobiaudit.database.DatasetDao;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.AuditFileStore;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.LocaleSettings;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.opportunities.OpportunitiesManager;
import com.cylara.mobiaudit.quotas.QuotaDatabase;
import com.cylara.mobiaudit.quotas.QuotaSync;
import com.cylara.mobiaudit.quotas.QuotasDatabaseCache;
import com.cylara.mobiaudit.survey.ImagePicker;
import com.cylara.mobiaudit.survey.SurveyAudioAttachment;
import com.cylara.mobiaudit.sync.dao.MHUploadAttachmentResponse;
import com.cylara.mobiaudit.util.DateFormatter;
import com.cylara.mobiaudit.util.HttpFetcher;
import com.cylara.mobiaudit.util.StorageFiles;
import com.cylara.mobiaudit.util.StringUtil;
import com.cylara.mobiaudit.util.exceptions.CipherException;
import com.cylara.mobiaudit.util.view.ProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An AsyncTask: runSync does all network and storage work on the background thread, while progress
 * updates and the final callback arrive on the UI thread through publishProgress and
 * onPostExecute.
 */
public class SyncTask extends AsyncTask<Void, ProgressUpdate, Boolean> {
    /**
     * The tag is taken from SyncManager, so this task's log lines appear under the same tag as the
     * manager's.
     */
    private final String logTag = SyncManager.class.getName();
    /**
     * Created and acquired by acquireWakeLock when runSync starts, released and set back to null
     * by releaseWakeLock when it ends.
     */
    private PowerManager.WakeLock wakeLock = null;
    private SyncProgressListener progressListener;
    private SyncCallback callback;
    private boolean manualSync;
    /**
     * Ids of remote surveys to leave untouched; runSync checks this set only when manualSync is
     * true and matches it against remoteSurvey.getId().
     */
    private HashSet<String> skippedSurveyIds;
    /**
     * Supplied by the creator and filled in place, keyed by profile id; addError appends to the
     * list stored under that key, so the caller can read every error after the task finishes.
     */
    private final HashMap<String, ArrayList<SyncError>> errorsByKey;
    private ProfileManager pm;
    private InboxManager im;
    /**
     * Survey map for the profile being synced, keyed by server id. runSync sets it to null at the
     * start of each profile, fills it from the inbox and updates it for every remote survey it
     * handles, and finally stores it back with inbox.setSurveys.
     */
    HashMap<String, Survey> surveysByServerId;

    /**
     * manualSync changes how saved surveys are handled: with it set, matching saved surveys are
     * only marked synced instead of posted, and conflicts default to the server copy without
     * asking the user.
     */
    public SyncTask(boolean manualSync, HashSet<String> skippedSurveyIds, HashMap<String, ArrayList<SyncError>> errorsByKey) {
        this.manualSync = manualSync;
        this.skippedSurveyIds = skippedSurveyIds;
        this.errorsByKey = errorsByKey;
        this.pm = ProfileManager.getInstance();
        this.im = InboxManager.getInstance();
    }

    /**
     * Asks the server to create a new instance of the form protoId for a local survey, tagged with
     * an app survey id made of a prefix from default preferences followed by the local id (prefix
     * "A" and id "17" give "A17"). Returns a successful result with the new instance and version
     * ids when stat is "ok", or an unsuccessful result when stat is "error" so that
     * recoverMissingSurveys drops the survey. A missing response throws ERROR_NO_CONNECTION, and
     * any other stat or missing id throws ERROR_INTERNAL_SERVER_ERROR.
     */
    private SurveyCreateResult createSurvey(Survey survey, String protoId, boolean submitOnCompleted) throws Exception {
        Log.d("", "E1: createSurvey - sid: " + survey.getServerID() + " matrix:" + protoId + " completed: " + submitOnCompleted);

        String sendFromApp = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext()).getString("PREF_TEMP_SURVEY_APP_IDENTIFIRE", "");
        String appSurveyID = sendFromApp + survey.getId();

        HttpFetcher http = SyncApi.addSurveyRequest(survey.getProfile(), protoId, appSurveyID, submitOnCompleted);
        String data = http.getTextWithRetry();

        // getTextWithRetry returns null when no usable response arrived after its retries; the
        // HTTP status is written to the audit log before the exception is thrown.
        if (data == null) {
            AuditLog.appendEntry(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR CRT", "Error Creating a survey. HTTP Status!=200 (" + http.getStatusCode() + ") Check for dumps. Matrix:" + protoId + " Comp:" + submitOnCompleted);
            throw new Exception("ERROR_NO_CONNECTION");
        }

        // The reply is scanned for attribute values by name, so stat, instanceId and versionId are
        // read straight from the response text.
        String stat = StringUtil.extractAttribute(data, "stat");
        if ("ok".equals(stat)) {
            String instanceId = StringUtil.extractAttribute(data, "instanceId");
            String versionId = StringUtil.extractAttribute(data, "versionId");
            // A successful reply is only accepted when it carries both ids, because the caller
            // adopts them as the survey's new server and version ids.
            if (instanceId == null || versionId == null) {
                AuditLog.appendEntry(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR CRT", "Error Creating a survey. Invalid ids. Resp:" + data + " Matrix:" + protoId + " Comp:" + submitOnCompleted);
                throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
            }
            AuditLog.appendEntry(survey.getProfile().getId(), survey.getIdForLogs(), "CREATE", "Survey created on server: " + instanceId + " Resp:" + data + " Matrix:" + protoId + " Comp:" + submitOnCompleted);
            return new SurveyCreateResult(true, instanceId, versionId);
        } else if ("error".equals(stat)) {
            Log.d("", "E1: could not create: " + data);
            // Generation "3" surveys keep their answers as a view state, which is logged deflated
            // and Base64 encoded; older surveys log their skip list and parsed XML instead.
            if ("3".equals(survey.getGenerationVersion())) {
                String viewState = AuditFileStore.readViewState(survey.getProfile().getId(), survey.getId(), survey.getProfile().isEncrytedFileFormatV2());
                AuditLog.appendEntry(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR CRT", "Error Creating a survey. Removing. Resp:" + data + " Matrix:" + protoId + " Comp:" + submitOnCompleted + " Data: " + compressAndEncode(viewState));
            } else {
                AuditLog.appendEntry(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR CRT", "Error Creating a survey. Removing. Resp:" + data + " Matrix:" + protoId + " Comp:" + submitOnCompleted + " Data: " + survey.getSkipped() + survey.getParsedXML());
            }
            // Empty ids with a false flag signal the caller to remove the survey instead of
            // retrying it.
            return new SurveyCreateResult(false, "", "");
        } else {
            AuditLog.appendEntry(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR CRT", "Error Creating a survey. Resp:" + data + " Matrix:" + protoId + " Comp:" + submitOnCompleted);
            throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
        }
    }

    /**
     * Uploads one local attachment file, found under the data directory, to the survey's server
     * instance together with its question id, original name and MIME type. It returns the server's
     * parsed reply and lets UploadException and IOException reach syncImage.
     */
    private MHUploadAttachmentResponse uploadImage(Profile profile, Survey survey, AttachmentImage image)
            throws UploadException, IOException {
        String filename = MobiAuditApplication.getDataDirectory() + "/" + image.getFilename();
        String originalFilename = image.getOriginalName();
        String mimeType = image.getAttachmentMimeType();
        return SyncApi.uploadAttachment(profile, survey.getServerID(),
                image.getQid(), filename, originalFilename, mimeType);
    }

    /**
     * Looks up a localized string by key through LocalizationManager; keys passed here are literal
     * strings such as "R.string.sync_sync_faild", not resource ids.
     */
    private String localize(String resId) {
        return LocalizationManager.getInstance().getString(resId);
    }

    /**
     * Used instead of a full sync for profiles flagged isMAJ or isMAJLogedOut. It always works on
     * the currently active profile, fetches its MSP list, and hands the parsed alias and records
     * to ProfileManager so that stored profiles are updated. An empty reply throws
     * ERROR_INTERNAL_SERVER_ERROR, and a reply containing authenticationFailure throws
     * ERROR_AUTHENTIVATION_FAILURE, which reportSyncError turns into the wrong-password message.
     */
    private void refreshAccount() throws Exception {
        ProfileManager pm = ProfileManager.getInstance();
        Profile activeProfile = pm.getActiveProfile();
        if (activeProfile == null) {
            return;
        }

        String response = SyncApi.fetchMspList(activeProfile);
        if (response == null || "".equals(response)) {
            throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
        }
        if (response.indexOf("authenticationFailure") > -1) {
            throw new Exception("ERROR_AUTHENTIVATION_FAILURE");
        }

        MspParser mspParser = MspParser.parse(response);
        ProfileManager.getInstance().updateIdentityAlias(mspParser.getAlias());
        ArrayList<MspRecord> mspRecords = mspParser.getRecords();
        ProfileManager.getInstance().syncProfiles(mspRecords);
    }

    /**
     * Uploads one unsynced attachment and records the outcome. A missing file or UploadException
     * is recorded as a sync error for the profile and logged; a null reply without an exception
     * throws ERROR_NO_CONNECTION and ends the profile's sync. A reply with a non-"ok" status is
     * also recorded as an error, and an "ok" reply re-keys the image under the server's attachment
     * id. Whenever it does not throw, the image is marked synced, the remote image count goes up
     * by one, and the whole attachment map is saved.
     */
    private void syncImage(AttachmentImage image, Survey localSurvey, Survey remoteSurvey, Profile profile, HashMap<String, AttachmentImage> images, AttachmentStore store) throws Exception {

        MHUploadAttachmentResponse uploadResponse = null;
        Exception imageUploadException = null;
        try {
            uploadResponse = uploadImage(profile, localSurvey, image);
        } catch (FileNotFoundException | UploadException e) {
            imageUploadException = e;
        }

        Log.e(logTag, "SAR: IMAGE POSTED RESULT: " + uploadResponse);
        // Only FileNotFoundException and UploadException are caught above; any other IOException
        // from uploadImage leaves this method at once, before the image is marked synced.
        if (uploadResponse == null && imageUploadException == null) {
            throw new Exception("ERROR_NO_CONNECTION", HttpFetcher.lastException);
        }

        if (imageUploadException != null) {
            showError(profile, profile.getProfileStringSyncError());
            logError(profile, String.format(localize("R.string.message_sync_attach_error"), localSurvey.getEscapedName(), localSurvey.getEscapedLocation()), imageUploadException);
            AuditLog.appendEntry(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "ERROR ATT", "Attachment upload failed with: " + ExceptionUtils.getStackTrace(imageUploadException));
        } else {
            if (!"ok".equals(uploadResponse.getStatus())) {
                showError(profile, profile.getProfileStringSyncError());
                showError(profile, String.format(localize("R.string.message_sync_attach_error"), localSurvey.getEscapedName(), localSurvey.getEscapedLocation()));
                AuditLog.appendEntry(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "ERROR ATT", "Attachment upload failed with: " + uploadResponse.getStatus());
            } else {
                // The server assigns its own attachment id, and later syncs look attachments up by
                // that id.
                String attachmentId = uploadResponse.getAttachmentID();
                // re-key the image from its local id to the server id
                images.remove(image.getId());
                // The old key must be removed before setId changes the image's id, or the entry
                // under the local id would be left behind.
                image.setId(attachmentId);
                images.put(attachmentId, image);
            }
        }
        // Reached on failure paths too, so a failed upload is not attempted again on the next pass
        // through postSurvey.
        image.setSynced(true);
        remoteSurvey.setImageCount(remoteSurvey.getImageCount()+1);
        // Saves the map that may have been re-keyed, so the stored attachment list matches the
        // server ids at once.
        store.saveAttachments(profile, localSurvey, images);
    }

    /**
     * Called once per normal profile in runSync after the remote inbox is fetched and the language
     * applied, before local surveys and forms are pruned.
     */
    private void onProfileSyncStart(Profile profile) {
        // nothing to prepare for a profile yet
    }

    /**
     * Pushes local edits of editable datasets to the server before resources are reconciled. For
     * each local dataset resource with the fixed node-type GUID, it exports local changes, finds
     * the remote resource with the same GUID, and uploads the changes with the column header.
     * After a successful upload it purges the inserted rows, downloads the dataset again and saves
     * the inbox. A failed upload closes the helper and throws ERROR_INTERNAL_SERVER_ERROR, and a
     * dataset missing on the server keeps its changes and only logs them.
     */
    private void syncResourceDatasets(Profile profile, Inbox inbox, Inbox remoteInbox) throws Exception {
        DatabaseHelper2 dbHelper = new DatabaseHelper2(MobiAuditApplication.getAppContext(), profile.getId());
        DatasetDao datasetDao = new DatasetDao(dbHelper);
        ArrayList<Resource> dbs = inbox.getResources();

        for (Resource db : dbs) {
            if ("dataset".equals(db.getContentType()) && "AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(db.getNodeTypeGUID())) {

                String changesData = null;
                try {
                    // An export failure is printed and leaves changesData null, so that dataset is
                    // skipped rather than ending the sync.
                    changesData = datasetDao.exportChanges(db);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // A null export means there is nothing to send for this dataset.
                if (changesData != null) {
                    Resource remoteDb = null;
                    // Linear search by GUID over the remote resources; the first match wins.
                    for (Resource resource : remoteInbox.getResources()) {
                        if (db.getGuid().equals(resource.getGuid())) {
                            remoteDb = resource;
                            break;
                        }
                    }
                    if (remoteDb != null) {
                        String columnHeader = datasetDao.getColumnHeader(db);
                        String opportunityAlias = OpportunitiesManager.getInstance().getIdentityAlias(profile);

                        // The alias, dataset GUID, header and exported rows all go in one call,
                        // which returns whether the server accepted them.
                        boolean imported = SyncApi.syncRawDataSet(profile, opportunityAlias, db.getGuid(), 2, columnHeader, changesData);

                        if (imported) {
                            datasetDao.purgeInserted(db);
                            // Passing remoteDb makes downloadDataset copy the new modification
                            // dates onto the remote resource too. Because syncResources later
                            // compares these same remote objects with the local ones, the dataset
                            // then compares as unchanged and is not downloaded a second time.
                            downloadDataset(db, profile, remoteDb);
                            saveInbox(profile);
                        } else {
                            // The helper is closed here because throwing skips the close after the
                            // loop.
                            dbHelper.close();
                            throw new Exception("ERROR_INTERNAL_SERVER_ERROR", HttpFetcher.lastException);
                        }
                    } else {
                        // The changes stay in the local table because nothing is purged; only the
                        // audit log records what was not sent.
                        AuditLog.appendEntry(profile.getId(), "", "ERROR DBR", "DB Resource missing on the server. Data not sent: " + changesData);
                    }
                }

            }
        }
        // the export and purge leave the helper's database open for this loop
        dbHelper.close();
    }

    /**
     * Error-path merge used by runSync's catch block: server surveys that are absent from the
     * local map are added to it marked grayed, and the map is stored into the inbox and saved. A
     * null remoteInbox, which means the inbox download itself failed, leaves everything untouched.
     * A null map, which means the failure happened before runSync built one, is replaced by the
     * local inbox's map.
     */
    private void syncSurveyList(Profile profile, Inbox inbox, Inbox remoteInbox, HashMap<String, Survey> surveysByServerId) {
        if (remoteInbox == null) {
            return;
        }
        if (surveysByServerId == null) {
            surveysByServerId = inbox.getSurveysByServerSurveyId();
        }

        Set<String> remoteSurveysKeys = remoteInbox.getSurveyServerIds();
        // After removeAll, only server ids with no local survey remain; for example remote {a, b,
        // c} and local {b} leave {a, c}.
        remoteSurveysKeys.removeAll(surveysByServerId.keySet());

        HashMap<String, Survey> remoteSurveyKeysWithDate = remoteInbox.getSurveysByServerSurveyId();


        // Iterates over an array copy of the key set.
        for (String key : remoteSurveysKeys.toArray(new String[0])) {
            Survey survey = remoteSurveyKeysWithDate.get(key);
            // A grayed survey exists only in the server list; on a later sync, an unsaved grayed
            // survey whose version matches is fetched in full with syncSurvey.
            survey.grayed = true;
            surveysByServerId.put(key, survey);
        }

        inbox.setSurveys(surveysByServerId);
        saveInbox(profile);
    }


    /**
     * Step counter for the resource phase of syncResources. Each advance call publishes a "n of
     * total" message with a zero byte count, so the byte bar resets while the step text moves on;
     * the same object is also handed to ResourceSyncer.
     */
    class ResourceProgress {
        int total = 0;
        int done = 0;
        String title = localize("R.string.sync_getting_resource_data");
        String countFormat = localize("R.string.sync_n_of_n");

        public ResourceProgress(int total) {
            this.total = total;
        }

        public void advance() {
            // The message uses done + 1 before done is increased, so with a total of 4 the first
            // call shows step 1 of 4 and the fourth shows step 4 of 4.
            publishProgress(new ProgressUpdate().setTitle(title).setMessage(String.format(countFormat, done + 1, total)).setDone(0l).setTotal(0l));
            done++;
        }
    }


    /**
     * Reconciles the local resource list with the server's. Local resources fall into a delete
     * list when absent remotely or an update list when changed, and remote resources absent
     * locally go to a new-dataset or new-file list. Deletes, updates and new datasets run one by
     * one here, with a save after each group that did work. New files go to ResourceSyncer, and
     * its failures are gathered into a single ResourceSyncException that is thrown only after the
     * successful downloads have been saved. A missing download during updates throws
     * ERROR_NO_CONNECTION at once.
     */
    private void syncResources(Profile profile, Inbox inbox, Inbox remoteInbox, boolean hasNewLocations) throws Exception {
        ArrayList<Resource> resourcesToDelete = new ArrayList<>();
        ArrayList<Resource> resourcesToDownloadNewDb = new ArrayList<>();
        ArrayList<Resource> resourcesToUpdate = new ArrayList<>();
        ArrayList<Resource> resourcesToDownloadNew = new ArrayList<>();


        ArrayList<Resource> resourcesRemote = remoteInbox.getResources();
        ArrayList<Resource> resources = inbox.getResources();

        HashMap<String, Resource> resourcesRemoteKeysWithDate = remoteInbox.getResourcesKeysWithDate();
        HashMap<String, Resource> resourcesLocalKeysWithDate = inbox.getResourcesKeysWithDate();

        // Without a remote resource list there is nothing to compare, so no local resource is
        // deleted.
        if (resourcesRemote == null) {
            return;
        }

//1. marked resources for deleteResource
        for (Resource localResource : resources) {
            // Presence is checked by GUID in the remote map; a GUID missing from the server marks
            // the local copy for deletion.
            boolean found = resourcesRemoteKeysWithDate.containsKey(localResource.getGuid());
            if (!found) {
                resourcesToDelete.add(localResource);
            } else {
                Resource remoteResources = resourcesRemoteKeysWithDate.get(localResource.getGuid());
                // Only when the server side is a dataset of the fixed node type are modification
                // dates compared; every other resource is compared by getLastModified below.
                if ("dataset".equals(localResource.getContentType()) && "AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(remoteResources.getNodeTypeGUID())) {
                    // True when the local copy has a different node type than the server's,
                    // meaning the local table was created with the other helper; the resource is
                    // then updated from the remote one and always re-downloaded.
                    boolean isDbUpdated = !remoteResources.getNodeTypeGUID().equals(localResource.getNodeTypeGUID());
                    boolean isDbDataUpdated = !StringUtil.equalsNullSafe(localResource.getLastDateTimeRawDataSetDataIsModified(), remoteResources.getLastDateTimeRawDataSetDataIsModified());
                    boolean isDbSecurityUpdated = !StringUtil.equalsNullSafe(localResource.getLastDateTimeRawDataSetSecurityIsModified(), remoteResources.getLastDateTimeRawDataSetSecurityIsModified());
                    boolean isSchemaUpdated = !StringUtil.equalsNullSafe(localResource.getLastDateTimeSchemaIsModified(), remoteResources.getLastDateTimeSchemaIsModified());

                    // Starts as true so that the node-type-changed branch, which never resets it,
                    // always lands in the update list.
                    boolean schemaUpdated = true;

                    // Example: equal node types and equal data, security and schema dates give
                    // false and the dataset is kept; a different data date, or new locations with
                    // a filtered dataset, gives true and it is re-downloaded.
                    if (!isDbUpdated) {
                        // filtered datasets are refreshed when new locations arrive
                        if (isDbDataUpdated || isDbSecurityUpdated || isSchemaUpdated || (hasNewLocations && localResource.isHasFiltering())) {
                            schemaUpdated = true;
                        } else {
                            schemaUpdated = false;
                        }
                    } else {
                        //if db updated, just update
                        localResource.update(remoteResources);
                    }

                    if (schemaUpdated) {
                        resourcesToUpdate.add(localResource);
                    }
                } else {
                    // A local resource with no lastModified is never queued for update here,
                    // whatever the server reports.
                    if (localResource.getLastModified() != null && !localResource.getLastModified().equals(resourcesRemoteKeysWithDate.get(localResource.getGuid()).getLastModified())) {
                        resourcesToUpdate.add(localResource);
                    }
                }
            }
        }


//3. mark resources for download
        for (Resource remoteResource : resourcesRemote) {
            // Membership is checked by GUID in the local map; a GUID missing locally means a new
            // download.
            boolean found = resourcesLocalKeysWithDate.containsKey(remoteResource.getGuid());
            if (!found) {
                // New datasets are built into tables synchronously below, while every other new
                // resource goes to ResourceSyncer.
                if ("dataset".equals(remoteResource.getContentType())) {
                    resourcesToDownloadNewDb.add(remoteResource);
                } else {
                    resourcesToDownloadNew.add(remoteResource);
                }
            }
        }


        // Total steps across all four lists, used for the "n of total" text; for example 1 delete,
        // 2 updates and 3 new files give 6.
        ResourceProgress progress = new ResourceProgress(resourcesToDelete.size() + resourcesToDownloadNewDb.size() + resourcesToUpdate.size() + resourcesToDownloadNew.size());

        // Byte-level progress for single resource downloads, published with no title or message
        // change.
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(long done, long total) {
                publishProgress(new ProgressUpdate().setDone(done).setTotal(total));
            }
        };
        {

            //delete marked resources
            for (Resource resource : resourcesToDelete) {
                progress.advance();
                // Dataset resources live in database tables and are dropped; every other resource
                // is a file that AuditFileStore deletes.
                if ("dataset".equals(resource.getContentType())) {
                    removeDataset(resource, profile);
                } else {
                    AuditFileStore.deleteResource(profile, resource);
                }
                // The inbox entry is removed after the local data, so a thrown error leaves the
                // entry and the next sync tries the delete again.
                inbox.removeResource(resource);
            }
            // One save covers the whole group of deletions.
            if (resourcesToDelete.size() > 0) {
                saveInbox(profile);
            }

            //Update marked resources
            for (Resource resource : resourcesToUpdate) {
                progress.advance();
                // downloadDataset either returns true or throws, so a failure here ends the
                // profile's sync.
                if ("dataset".equals(resource.getContentType())) {
                    if (!downloadDataset(resource, profile, null)) {
                        continue;
                    }
                } else {
                    // The target path is assigned before the download so the file is written where
                    // AuditFileStore expects this resource.
                    resource.setFilename(AuditFileStore.resourceFilePath(profile, resource));
                    // A failed file download aborts the whole resource phase with
                    // ERROR_NO_CONNECTION.
                    if (!SyncApi.downloadResource(profile, resource, progressListener)) {
                        throw new Exception("ERROR_NO_CONNECTION", HttpFetcher.lastException);
                    }
                }
                // Copying the remote metadata only after a successful download makes the next
                // comparison see this resource as current.
                resource.update(resourcesRemoteKeysWithDate.get(resource.getGuid()));
            }

            if (resourcesToUpdate.size() > 0) {
                saveInbox(profile);
            }

            //Download DBs
            boolean shouldSaveInbox = false;
            // New datasets join the inbox only after their table was built.
            for (Resource resource : resourcesToDownloadNewDb) {
                progress.advance();
                if ("dataset".equals(resource.getContentType())) {
                    if (downloadDataset(resource, profile, null)) {
                        inbox.addResource(resource);
                        shouldSaveInbox = true;
                    }
                }
            }
            if (shouldSaveInbox) {
                saveInbox(profile);
            }
        }

        // Collects the ResourceSyncer failures as suppressed exceptions; its stack trace is
        // replaced by one blank frame.
        ResourceSyncException resourceException = new ResourceSyncException();
        resourceException.setStackTrace(new StackTraceElement[]{new StackTraceElement("", "", "", 0)});
        boolean shouldSaveInbox = false;
        boolean hasException = false;
        int canceled = 0;
        if (resourcesToDownloadNew.size() > 0) {

            // Each ResourceTask result reports success with its resource, or failure with an
            // exception, which may be a CancelledException.
            ResourceSyncer resourceSyncer = new ResourceSyncer();
            resourceSyncer.setCompletionCallback(progress);
            ArrayList<ResourceSyncer.ResourceTask> results = resourceSyncer.syncResources(profile, resourcesToDownloadNew);
            for (ResourceSyncer.ResourceTask result : results) {
                if (result.isSucceeded()) {
                    // Successful downloads are added even when other tasks failed.
                    inbox.addResource(result.getResource());
                    shouldSaveInbox = true;
                } else {
                    // addSuppressed exists from KitKat (API 19) on, so older devices still mark
                    // the failure but attach no details.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Exception exception = result.getError();
                        // Cancellations are only counted here and summed into one entry below.
                        if (exception instanceof ResourceSyncer.ResourceTask.CancelledException) {
                            canceled++;
                        } else {
                            // Each attached exception gets the same single blank frame as the
                            // container.
                            exception.setStackTrace(new StackTraceElement[]{new StackTraceElement("", "", "", 0)});
                            resourceException.addSuppressed(exception);
                        }
                    }
                    // Set on every failure, cancelled or not, on any API level.
                    hasException = true;
                }
            }
        }

        // For example three cancelled tasks add one suppressed entry whose message is "Canceled
        // downloades: 3".
        if (canceled > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Exception ce = new Exception("Canceled downloades: " + canceled);
            ce.setStackTrace(new StackTraceElement[]{new StackTraceElement("", "", "", 0)});
            resourceException.addSuppressed(ce);
        }

        // Saving before throwing keeps the resources that did arrive.
        if (shouldSaveInbox) {
            saveInbox(profile);
        }
        // runSync's catch block reports this as the profile's sync error and merges the remaining
        // survey list.
        if (hasException) {
            throw resourceException;
        }
    }


    /**
     * Compares the device clock with the server time reported in the inbox and writes an audit
     * entry when they differ by more than five minutes (300000 ms) either way. For example a
     * device 6 minutes ahead gives a difference of 360000 ms and is logged; 4 minutes behind gives
     * -240000 ms and is not. The alert is shown only when showError is true, which runSync sets
     * for the first profile. A missing inbox, missing details or an unparseable time skips the
     * check silently.
     */
    private void checkClockSkew(Profile profile, Inbox inbox, boolean showError) {

        if (inbox == null || inbox.getInboxDetails() == null || inbox.getInboxDetails().currentTime == null) {
            return;
        }

        Date serverTime = DateFormatter.parseInboxTime(inbox.getInboxDetails().currentTime);
        if (serverTime == null) {
            return;
        }
        Date clientTime = new Date();
        long differenceInMilliSec = clientTime.getTime() - serverTime.getTime();
        long maxDiff = 5 * 60 * 1000;
        if (differenceInMilliSec > maxDiff || differenceInMilliSec < -maxDiff) {
            boolean warningShown = false;
            if (showError) {
                warningShown = showDateWarning();
            }
            AuditLog.appendEntry(profile.getId(), "0", "DT INACC", "Inaccurate date time, offset: " + differenceInMilliSec + ", alert: " + warningShown);
        }
    }

    /**
     * Downloads the server's copy of one survey and makes it the local state: the XML for its
     * server id and generation is written under the local id. When the server reports images, the
     * attachment list is synced; otherwise every local attachment is deleted and the survey is
     * marked as having none. The location logo is fetched last. A missing XML response throws
     * ERROR_NO_CONNECTION before anything is written.
     */
    private void syncSurvey(Profile profile, Survey survey) throws Exception {

        Log.i(logTag, "SYNC: survey " + survey.getName() + " " + survey.getId() + " " + survey.getProtoId());
        String surveyXml = SyncApi.fetchSurveyXml(profile,survey.getServerID(),survey.getGenerationVersion());
        if (surveyXml == null) {
            throw new Exception("ERROR_NO_CONNECTION", HttpFetcher.lastException);
        }
        AuditFileStore.writeSurvey(profile.getId(), survey.getId(), surveyXml);
        if (survey.getImageCount() > 0) {
            syncAttachmentList(profile, survey);
        } else {
            survey.setHasAttachments(false);
            // Zero reported images means any attachment still stored locally for this survey has
            // no server counterpart.
            removeStaleImages(profile, survey);
        }

        downloadLogo(profile, survey.getLocationLogoUnescaped());
    }

    /**
     * Used during a manual sync for a saved survey whose version matches the server: nothing is
     * posted, and the remote copy is marked synced and complete after a one-second pause. The
     * local attachment flags are carried over when a local survey is given.
     */
    private void markSurveySynced(Profile profile, Survey localSurvey, Survey remoteSurvey) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        remoteSurvey.setSync(true);
        remoteSurvey.setStat("complete");

        if (localSurvey != null) {
            remoteSurvey.setAllowAttachments(localSurvey.isAllowAttachments());
            remoteSurvey.setHasAttachments(localSurvey.isHasAttachments());
        }
    }

    /**
     * Posts the local survey, copies its custom properties, instance properties and work onto the
     * remote copy, and then stores the result in surveysByServerId. When postSurvey returns true
     * the remote copy is re-fetched with syncSurvey and stored; when it returns false, meaning the
     * server deactivated the instance, the local files are deleted and the survey is dropped from
     * the map.
     */
    private void resolveSurveyConflict(Profile profile, Survey localSurvey, Survey remoteSurvey, boolean reposted, boolean resolveInFavorOfTheSever) throws Exception {
        boolean makePost = postSurvey(profile, localSurvey, remoteSurvey, reposted, resolveInFavorOfTheSever);
        remoteSurvey.setCustomProperties(localSurvey.getCustomProperties());
        remoteSurvey.setInstanceCustomProperties(localSurvey.getInstanceCustomProperties());
        remoteSurvey.setWork(localSurvey.getWork());

        if (makePost) {
            syncSurvey(profile, remoteSurvey);
            surveysByServerId.put(remoteSurvey.getServerID(), remoteSurvey);
        } else {
            localSurvey.deleteSurveyFiles();
            surveysByServerId.remove(localSurvey.getServerID());
        }
    }

    /**
     * Turns a profile's sync exception into user-facing errors. The full stack trace goes to the
     * audit log first; then the generic profile error is added, followed by a localized message
     * chosen by the exception's message code. For example "ERROR_AUTHENTIVATION_FAILURE_BLOCKED"
     * yields the failed text plus the account-blocked text, and any unrecognized or null message
     * yields only the failed text.
     */
    private void reportSyncError(Profile profile, Exception e) {

        if (profile != null) {
            AuditLog.appendEntry(profile.getId(), "", "SYNC ERROR", ExceptionUtils.getStackTrace(e));
        }

        String resMsg;
        // A null message has no code to match, so it falls to the generic branch below.
        if (e.getMessage() != null) {
            if (e.getMessage().equals("ERROR_NO_CONNECTION")) {
                showError(profile, profile.getProfileStringSyncError());
                resMsg = localize("R.string.sync_sync_faild") + " " + localize("R.string.sync_unable_to_connect_to_server") + " " + localize("R.string.sync_try_again");
            } else if (e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE") || e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE_BLOCKED")) {
                showError(profile, profile.getProfileStringSyncError());
                resMsg = localize("R.string.sync_sync_faild") + " " + (
                        e.getMessage().equals("ERROR_AUTHENTIVATION_FAILURE_BLOCKED")
                                ? localize("ma_message_account_blocked")
                                : localize("R.string.sync_wrong_password"));

            } else {
                showError(profile, profile.getProfileStringSyncError());
                resMsg = localize("R.string.sync_sync_faild");
            }
        } else {
            e.printStackTrace();
            showError(profile, profile.getProfileStringSyncError());
            resMsg = localize("R.string.sync_sync_faild");
        }
        logError(profile, resMsg, e);
    }

    /**
     * Adds a message with no exception under the profile id; logError does the same but attaches
     * the exception.
     */
    private void showError(Profile profile, String errMsg) {
        addError(profile.getId(), errMsg, null);
    }

    private void logError(Profile profile, String errMsg, Exception e) {
        addError(profile.getId(), errMsg, e);
    }

    /**
     * Uploads one audit log and deletes it once the server accepts it. With deleteAuditAfterSend
     * the main log is read and deleted; otherwise the backup log is used. A missing log returns
     * before any progress update, a null send result keeps the log for another attempt, and every
     * exception is caught and printed, so a log upload never ends a sync.
     */
    private void uploadSyncLog(Profile profile, String mspKey, boolean deleteAuditAfterSend) {
        try {

            String logContent = deleteAuditAfterSend ? AuditLog.readLog(mspKey) : AuditLog.readBackupLog(mspKey);
            if (logContent == null) {
                return;
            }

            publishProgress(new ProgressUpdate().setTitle(localize("message_sync_uploading_sync_log")).setMessage(""));
            String result = SyncApi.sendBlackBox(profile, logContent);
            if (result != null) {
                if (deleteAuditAfterSend) {
                    AuditLog.deleteLog(mspKey);
                } else {
                    AuditLog.deleteBackupLog(mspKey);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Drops the local table of a dataset resource. Datasets of the fixed node type live in the
     * DatabaseHelper2 database; any other dataset goes to cleanupDataset, which uses
     * DatabaseHelper. Errors are only printed, and the database and helper are closed in finally
     * whenever they were opened.
     */
    private void removeDataset(Resource resource, Profile profile) {

        if (!"AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(resource.getNodeTypeGUID())) {
            cleanupDataset(resource, profile);
            return;
        }


        DatabaseHelper2 dbHelper = null;
        SQLiteDatabase db = null;
        try {
            dbHelper = new DatabaseHelper2(MobiAuditApplication.getAppContext(), profile.getId());
            db = dbHelper.getWritableDb();
            DatabaseHelper2.dropTable(db, resource.getGuid());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    /**
     * Reports the survey's suspend count to the server as a MOBIAUDIT.SUSPEND history event and
     * resets the count only when the call returns a non-null result. For example a count of 3 is
     * sent as "3"; a count below 1 sends nothing.
     */
    private void clearSuspendCount(Survey survey) {
        if (survey.getSuspendCount() < 1) {
            return;
        }
        int count = survey.getSuspendCount();
        if (null != SyncApi.addHistoryEvent(survey.getProfile(), survey.getServerID(), "MOBIAUDIT.SUSPEND", "", Integer.toString(count, 10), "0")) {
            survey.setSuspendCount(0);
        }
    }

    /**
     * Appends one SyncError to the list for key, creating the list on first use; the put stores a
     * newly created list and leaves an existing one in place.
     */
    private void addError(String key, String errMsg, Exception e) {

        ArrayList<SyncError> errors = errorsByKey.get(key);
        if (errors == null) {
            errors = new ArrayList<>();
        }
        errors.add(new SyncError(errMsg, e));
        errorsByKey.put(key, errors);
    }

    /**
     * Recreates on the server any local instance it does not know. Temp surveys are always created
     * from their template survey id. Saved non-temp surveys whose server id is absent from the
     * remote inbox are created again from their own server id; unsaved ones and those present
     * remotely are skipped. A successful create adopts the new ids, marks the survey saved and no
     * longer temp, and saves the inbox; an "error" reply removes the survey. Returns true when at
     * least one survey was recreated, so runSync downloads the inbox again.
     */
    private boolean recoverMissingSurveys(Inbox inbox, Inbox remoteInbox) throws Exception {
        HashSet<String> remoteSurveyIds = new HashSet<>();

        // The remote set is filled from each remote survey's id field, which is then compared with
        // local server ids.
        for (Survey survey : remoteInbox.surveys) {
            remoteSurveyIds.add(survey.id);
        }

        boolean recoveredSurvey = false;

        // Iterates over a copy because inbox.removeSurvey changes the inbox's own list inside the
        // loop.
        ArrayList<Survey> localSurveys = new ArrayList<>(inbox.getSurveys());

        for (int i = 0; i < localSurveys.size(); i++) {
            Survey survey = localSurveys.get(i);
            String templateSurveyId;
            if (survey.isTemp()) {
                templateSurveyId = survey.getTempleteSurveyId();
            } else {
                if (!remoteSurveyIds.contains(survey.getServerID())) {
                    // An unsaved instance missing on the server holds no answers to recover, so it
                    // is left alone.
                    if (!survey.saved) {
                        continue;
                    }
                    AuditLog.appendEntry(survey.getProfile().getId(), survey.getIdForLogs(), "CRT MISS", "Instance is in the user's mailbox on the device, but not on the server. Attemting to recover from this scenario.");
                } else {
                    continue;
                }
                templateSurveyId = survey.getServerID();
            }

            SurveyCreateResult createResult = createSurvey(survey, templateSurveyId, survey.isShouldSubmitOnCompleted());
            if (createResult.isSuccess()) {
                survey.setServerID(createResult.getInstanceId());
                // The version id is stored without hyphens, so "ab-12-cd" becomes "ab12cd".
                survey.setVersionid(createResult.getVersionId().replace("-", ""));
                survey.saved = true;
                survey.setTemp(false);

                saveInbox(survey.getProfile());

                recoveredSurvey = true;
            } else {
                // The server refused to create it, so the local survey is dropped and the inbox
                // saved at once.
                inbox.removeSurvey(survey);
                saveInbox(survey.getProfile());
            }
        }

        return recoveredSurvey;
    }

    /**
     * Returns true as soon as any remote survey has a location id not seen among the local
     * surveys, and false when every remote location is already known or the remote list is empty.
     * For example local locations {L1, L2} and remote {L2, L3} give true. syncResources uses this
     * to refresh datasets that have filtering.
     */
    private boolean hasNewLocations(Survey[] localSurveys, ArrayList<Survey> remoteSurveys) {

        HashSet<String> localLocationIds = new HashSet<>();
        for (Survey survey : localSurveys) {
            localLocationIds.add(survey.getLocid());
        }

        for (int i = 0; i < remoteSurveys.size(); i++) {
            Survey survey = remoteSurveys.get(i);
            String locationId = survey.getLocid();

            if (!localLocationIds.contains(locationId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Downloads one form as a zip to its proto path with encryption switched on for the fetcher,
     * and returns whether the download succeeded; runSync aborts the profile when it returns
     * false.
     */
    private boolean syncProto(Profile profile, Proto proto) {

        HttpFetcher http = SyncApi.getProtoSurveyRequest(profile,proto.getProtoSurveyID(),proto.getGenerationVersion());
        String protoFilePath = AuditFileStore.protoFilePath(profile, proto);

        http.setEncrypt(true);
        return http.downloadZipWithRetry(protoFilePath);
    }

    /**
     * Replaces a dataset's local table with the server's current data. Resources without the fixed
     * node type are handed to importDataset. Otherwise the dataset is requested by name with a
     * JSON body, the old table is dropped, a table is created from the returned columns, and all
     * rows are inserted in one transaction. The three modification dates from the schema manifest
     * are then stored on the resource, and on resourceRemote when given. It returns true or
     * throws; every exception is printed and rethrown after the database and helper are closed.
     */
    private boolean downloadDataset(Resource resource, Profile profile, Resource resourceRemote) throws Exception {

        if (!"AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F".equals(resource.getNodeTypeGUID())) {
            return importDataset(resource, profile);
        }

        DatabaseHelper2 dbHelper = null;
        SQLiteDatabase db = null;

        try {
            dbHelper = new DatabaseHelper2(MobiAuditApplication.getAppContext(), profile.getId());
            db = dbHelper.getWritableDb();
            HttpFetcher http = new HttpFetcher();
            {

                String opportunityAlias = OpportunitiesManager.getInstance().getIdentityAlias(profile);

                {
                    // The identity alias and server URL fill the template; compressed and utfnobom
                    // are fixed request options.
                    String urlTempalte = "%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true";
                    String url = String.format(Locale.US, urlTempalte, profile.getUrl(), opportunityAlias);
                    // The dataset name comes from the resource's original filename after
                    // StringUtil.unescape and is placed into the JSON body.
                    String datasetname = StringUtil.unescape(resource.getOriginalFilename());
                    String post = "{\"action\":\"exec\",\"dataset\":{\"datasetname\":\"%s\",\"schemacompression\":{\"blankrowsetremoveschemadata\":false},\"dataformat\":\"array\"}}";
                    post = String.format(Locale.US, post, datasetname);
                    try {
                        // The JSON body is URL-encoded as ISO-8859-1 and sent as the form field
                        // "post".
                        post = "post=" + URLEncoder.encode(post, "ISO-8859-1");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    http.setUrl(url);
                    http.setBody(post);
                    http.setCookieStore(profile.getCookieStore());
                    // The request uses the profile's cookie store, and a null result after retries
                    // throws ERROR_NO_CONNECTION before the database is touched.
                    String data = http.postTextWithRetry();
                    if (data == null) {
                        throw new Exception("ERROR_NO_CONNECTION", HttpFetcher.lastException);
                    }

                    // The table is named by the resource GUID, so an existing table for this
                    // resource is dropped before the new one is created.
                    if (DatabaseHelper2.tableExists(db, resource.getGuid())) {
                        DatabaseHelper2.dropTable(db, resource.getGuid());
                    }
                    JSONObject jsonObject = new JSONObject(data);

                    JSONObject dataset = jsonObject.getJSONObject("dataset");
                    JSONArray cols = dataset.getJSONObject("schema").getJSONArray("columns");


                    String dataLstModDate, securityLstModDate, schemaLstModDate;

                    JSONObject manifest = dataset.getJSONObject("schema").getJSONObject("manifest");
                    // getString throws when any of the three manifest dates is absent, which ends
                    // the download with that exception.
                    securityLstModDate = manifest.getString("LastDateTimeRawDataSetSecurityIsModified");
                    dataLstModDate = manifest.getString("LastDateTimeRawDataSetDataIsModified");
                    schemaLstModDate = manifest.getString("LastDateTimeSchemaIsModified");

                    ArrayList<Column> columns = new ArrayList<>();

                    for (int i = 0; i < cols.length(); i++) {
                        JSONObject col = cols.getJSONObject(i);
                        // Each column keeps its id, name and data type, in server order, and
                        // insertRows relies on that order.
                        columns.add(new Column(col.getInt("ColumnID"), col.getString("name"), col.getString("datatype")));
                        int filtering = col.getInt("RawDataSetFilteringTypeID");

                        // A RawDataSetFilteringTypeID of 3 on any column marks the whole resource
                        // as filtered, which makes syncResources refresh it when new locations
                        // appear.
                        if (3 == filtering) {
                            resource.setHasFiltering(true);
                        }
                    }

                    DatabaseHelper2.createTable(db, resource.getGuid(), columns);
                    // All rows are inserted inside one transaction and committed together by
                    // setTransactionSuccessful and endTransaction.
                    db.beginTransaction();

                    JSONArray rows = dataset.getJSONArray("data");
                    int rowCount = rows.length();

                    for (int i = 0; i < rowCount; i++) {
                        JSONArray row = rows.getJSONArray(i);
                        DatabaseHelper2.insertRows(db, resource.getGuid(), columns, row);
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();

                    // The stored dates are what syncResources compares on the next sync to decide
                    // whether to download again.
                    resource.setLastDateTimeRawDataSetDataIsModified(DateFormatter.parseModifiedDate(dataLstModDate));
                    resource.setLastDateTimeRawDataSetSecurityIsModified(DateFormatter.parseModifiedDate(securityLstModDate));
                    resource.setLastDateTimeSchemaIsModified(DateFormatter.parseModifiedDate(schemaLstModDate));

                    // Updating the remote copy too lets a caller that still holds the remote inbox
                    // see matching dates.
                    if (resourceRemote != null) {
                        resourceRemote.setLastDateTimeRawDataSetDataIsModified(DateFormatter.parseModifiedDate(dataLstModDate));
                        resourceRemote.setLastDateTimeRawDataSetSecurityIsModified(DateFormatter.parseModifiedDate(securityLstModDate));
                        resourceRemote.setLastDateTimeSchemaIsModified(DateFormatter.parseModifiedDate(schemaLstModDate));
                    }

                    // The column list is kept on the resource for later use of the table.
                    resource.setColumns(columns);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    /**
     * Compresses a view state for the audit log: its UTF-8 bytes go through a raw deflate stream
     * (no zlib header, since nowrap is true) into a URL-safe Base64 stream without line breaks,
     * and the collected bytes become the returned string. The deflater is closed first so its
     * final block reaches the Base64 stream, and the Base64 stream is then closed so its last
     * partial group is written before the bytes are read. Any failure is rethrown as
     * ERROR_INTERNAL_SERVER_ERROR.
     */
    private String compressAndEncode(String viewState) throws Exception {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Base64OutputStream base64 = new Base64OutputStream(outputStream, Base64.URL_SAFE | Base64.NO_WRAP);
            Deflater def = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
            DeflaterOutputStream deflater = new DeflaterOutputStream(base64, def);
            deflater.write(viewState.getBytes("UTF-8"));
            deflater.flush();
            deflater.close();
            base64.flush();
            base64.close();
            String output = new String(outputStream.toByteArray());
            Log.d("", "VSS: compressAndBase64, size: " + output.length());
            return output;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("", "VSS: compressAndBase64, Error!");
            throw new Exception("ERROR_INTERNAL_SERVER_ERROR", e);
        }
    }

    /**
     * Fetches onboarding status for the active profile and stores it in that profile's inbox
     * details when the status is "versionError", "versionWarning" or "onboarding". The two version
     * statuses are also stamped with the app's version code. After saving, the main activity, if
     * any, is asked on its UI thread to show onboarding. Any exception, including a reply that
     * does not parse, is printed and ignored, so onboarding never stops the sync.
     */
    private void syncOnboarding() {
        ProfileManager pm = ProfileManager.getInstance();
        final Profile activeProfile = pm.getActiveProfile();
        if (activeProfile == null) {
            return;
        }
        try {
            String data = SyncApi.fetchOnboarding(activeProfile);
            Gson gson = new GsonBuilder().create();
            OnboardingResponse onboarding = gson.fromJson(data, OnboardingResponse.class);

            // Gson returns null for an empty reply, which is treated as nothing to show.
            if (onboarding == null) {
                return;
            }

            final Inbox inbox = im.getInbox(activeProfile.getId());

            if ("versionError".equals(onboarding.getStatus()) || "versionWarning".equals(onboarding.getStatus()) || "onboarding".equals(onboarding.getStatus())) {

                if ("versionError".equals(onboarding.getStatus()) || "versionWarning".equals(onboarding.getStatus())) {
                    onboarding.versionAtSync = MobiAuditApplication.getVersionCode();
                }

                inbox.getInboxDetails().onboarding = onboarding;
                saveInbox(activeProfile);


                if (SyncManager.getInstance().getMainActivity() != null) {
                    // The activity call must run on the UI thread, so it is posted with
                    // runOnUiThread instead of being called from this background thread.
                    SyncManager.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SyncManager.getInstance().getMainActivity().showOnboardingIfNeeded();
                        }
                    });
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the profile's inbox through InboxManager after giving every survey in it this profile.
     * A CipherException during the write is recorded as a sync error for the profile and not
     * rethrown, so the sync continues.
     */
    private void saveInbox(Profile profile) {
        // surveys that came from the server join the profile here
        for (Survey survey : im.getInbox(profile.getId()).getSurveys()) {
            survey.setProfile(profile);
        }
        try {
            InboxManager.getInstance().saveInbox(profile.getId());
        } catch (CipherException ex) {
            showError(profile, profile.getProfileStringSyncError());
            logError(profile, localize("error_writing_file"), ex);
        }
    }

    /**
     * Deletes every locally stored attachment of a survey and saves the emptied list; syncSurvey
     * calls this when the server reports no images. Ids are copied into an array first because
     * entries are removed from the map while iterating, and nothing is saved when there were no
     * attachments.
     */
    private void removeStaleImages(Profile profile, Survey survey) {
        AttachmentStore store = AttachmentStore.getInstance();
        HashMap<String, AttachmentImage> images = store.loadAttachments(profile, survey);
        Set<String> imageIds = new HashSet<>();
        imageIds.addAll(images.keySet());
        String[] ids = imageIds.toArray(new String[0]);
        if (ids.length > 0) {
            for (String id : ids) {
                store.deleteAttachment(images.get(id));
                images.remove(id);
            }
            store.saveAttachments(profile, survey, images);
        }
    }

    /**
     * Uploads the profile's main audit log and deletes it once sent; runSync calls this before and
     * after each profile's sync.
     */
    private void uploadLogs(Profile profile, String mspKey) {
        uploadSyncLog(profile, mspKey, true);
    }

    /**
     * Drops a dataset table held by DatabaseHelper; errors are only printed, and the database and
     * helper are closed in finally when they were opened.
     */
    private void cleanupDataset(Resource resource, Profile profile) {
        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        try {
            dbHelper = new DatabaseHelper(MobiAuditApplication.getAppContext(), profile.getId());
            db = dbHelper.getWritableDb();
            DatabaseHelper.dropTable(db, resource.getGuid());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    /**
     * Sends each stored screen-out time as a SCREENOUT history event, formatted "yyyy-MM-dd
     * HH:mm:ss" in UTC, and removes a time from the survey only when the server call returns a
     * non-null result, so unsent times are retried on a later post.
     */
    private void sendScreenOuts(Survey survey) {

        ArrayList<Date> screenOuts = survey.getScreenOuts();
        if (screenOuts.size() < 1) {
            return;
        }

        Profile profile = survey.getProfile();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (Date date : screenOuts) {
            String dateStr = sdf.format(date);
            if (null != SyncApi.addHistoryEvent(profile, survey.getServerID(), "SCREENOUT", "", dateStr, "0")) {
                survey.removeScreenOut(date);
            }
        }
    }

    /**
     * Uploads one local survey and returns whether it still exists on the server. Attachments
     * marked deleted are deleted on the server, then unsynced attachments are uploaded oldest
     * first. A form-encoded body with credentials, ids, header times, answers and durations is
     * then posted. An "ok" reply clears local pending data and copies the new version and
     * completion state to remoteSurvey; "deactivated" returns false; a missing reply throws
     * ERROR_NO_CONNECTION and any other stat throws ERROR_INTERNAL_SERVER_ERROR. Generation "3"
     * surveys with an unreadable or empty view state return true without posting.
     */
    private boolean postSurvey(Profile profile, Survey localSurvey, Survey remoteSurvey, boolean reposted, boolean resolveInFavorOfTheSever) throws Exception {

        // Templates are always treated as resolved in favor of the server, which skips the
        // chunk-discard handling below.
        if (localSurvey.isTemplate()) {
            resolveInFavorOfTheSever = true;
        }

        Log.i(logTag, "SYNC: post " + localSurvey.getName() + " " + localSurvey.getId() + " " + localSurvey.getProtoId());

        AttachmentStore store = AttachmentStore.getInstance();
        HashMap<String, AttachmentImage> images = store.loadAttachments(profile, localSurvey);

        String[] imageIds = images.keySet().toArray(new String[0]);

        for (String attachmentId : imageIds) {
            AttachmentImage image = images.get(attachmentId);
            if (image.isDeleted()) {
                // The server result is only logged; the image leaves the local map whether or not
                // the delete succeeded.
                String resultCode = SyncApi.deleteAttachment(profile, image.getId());
                if (resultCode == null || !resultCode.startsWith("<Response stat=\"ok\"/>")) {
                    Log.e(logTag, "IMAGE DELETE ERROR: " + resultCode);
                }
                images.remove(attachmentId);
            }
        }

        // Saving here keeps the deletions even if an upload below throws.
        store.saveAttachments(profile, localSurvey, images);

        imageIds = images.keySet().toArray(new String[0]);

        List<AttachmentImage> attachments = new ArrayList<>(images.values());
        // Sorting by creation time uploads attachments in the order they were taken; for example
        // times 30, 10 and 20 upload as 10, 20, 30.
        Collections.sort(attachments, new Comparator<AttachmentImage>() {
            @Override
            public int compare(AttachmentImage lhs, AttachmentImage rhs) {
                return Long.compare(lhs.getTimeCreated(), rhs.getTimeCreated());
            }
        });

        // Iterating this list copy lets syncImage re-key entries in the images map without
        // disturbing the loop.
        for (AttachmentImage image : attachments) {
            if (!image.isSynced()) {
                syncImage(image, localSurvey, remoteSurvey, profile, images, store);
            }
        }

        // Persists the server ids and synced flags set during the uploads before the survey post.
        store.saveAttachments(profile, localSurvey, images);
        // Username, password and generation version are URL-encoded; the session and keepalive
        // flags are fixed.
        String post = String.format(Locale.US, "username=%s&password=%s&genVersion=%s&keepalive=true&usesession=true",
                StringUtil.urlEncode(profile.getUsername()),
                StringUtil.urlEncode(profile.getPassword()),
                StringUtil.urlEncode(localSurvey.getGenerationVersion()));

        // post surveyId and proto id
        post += "&INSTANCE=" + localSurvey.getServerID();
        post += "&PROTO=" + localSurvey.getProtoId();
        post += "&HEAD_DATE=" + localSurvey.getHeadDate();
        post += "&HEAD_TIME=" + localSurvey.getHeadTime();

        // Set when the user chose the local copy in a conflict, so the post carries useClient=1.
        if (reposted) {
            post += "&useClient=1";
        }
        // HEAD_TIMEOUT is sent only when the survey has one.
        if (localSurvey.getHeadTimeOut() != null) {
            post += "&HEAD_TIMEOUT=" + localSurvey.getHeadTimeOut();
        }

        // post (new, viewstate based) or skips, geo, parsed xml
        if ("3".equals(localSurvey.getGenerationVersion())) {
            // Generation "3" surveys send their view state URL-encoded; older ones send geo data,
            // parsed XML and skips.
            String viewState;
            try {
                // A RuntimeException while reading the view state skips this survey: an error is
                // recorded and logged, remoteSurvey is marked saved and true is returned, so the
                // caller goes on to fetch the server copy.
                viewState = AuditFileStore.readViewState(profile.getId(), localSurvey.getId(), profile.isEncrytedFileFormatV2());
            } catch (RuntimeException e) {
                showError(profile, profile.getProfileStringSyncError());
                logError(profile, localize("message_sync_survey_skipped_error").replace("%instanceID%", localSurvey.getIdForLogs()), e);
                AuditLog.appendEntry(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "VSAAPPEND", "Survey Instance Skipped!");
                remoteSurvey.saved = true; // Set true and return to continue sync
                return true;
            }

            // With nothing to post, the pending suspend count, screen-outs and discards are still
            // sent, and the survey is marked synced.
            if (viewState == null || "".equals(viewState)) {
                clearSuspendCount(localSurvey);
                sendScreenOuts(localSurvey);
                sendDiscards(localSurvey);
                AuditLog.appendEntry(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "EMPTY VS", "Empty viewstate, nothing to send.");
                remoteSurvey.setSync(true);
                return true;
            }
            String viewStateEncoded = StringUtil.urlEncode(viewState);
            post += "&ViewState=" + viewStateEncoded;
        } else {
            // Stored geo locations are concatenated after GEOINFO=, and the parsed XML is appended
            // raw, so it has to supply its own parameter separators.
            ArrayList<GeoLocation> locations = im.getGeoLocations(profile.getId(), localSurvey.getId());

            post += "&GEOINFO=";
            for (GeoLocation location : locations) {
                post += location.getGeoString();
            }

            post += localSurvey.getParsedXML();
            post += "&SKIPS=" + localSurvey.getSkipped();
        }

        // Times are stored in milliseconds and sent in whole seconds. For example active 90000 ms
        // and total 150000 ms give 90 and 150, so idle is 60; when active exceeds total, idle is
        // clamped to 0.
        Long activeTime = localSurvey.getActiveTime() / 1000;
        Long surveyTime = localSurvey.getTotalTime() / 1000;
        Long idleTime = surveyTime - activeTime;

        idleTime = idleTime > 0 ? idleTime : 0;

        post += "&IN_SURVEY_DURATION=" + surveyTime;
        post += "&IN_SURVEY_IDLE=" + idleTime;

        // TRACK_VERSION=2 is appended inside the call argument, so it is part of the posted body.
        HttpFetcher http = SyncApi.getSurveyPostRequest(profile, post += "&TRACK_VERSION=2");
        String resp = http.postTextWithRetry();

        if (resp == null) {
            AuditLog.appendEntry(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "ERROR POST", "Error posting a survey. HTTPSTAT!=200 (" + http.getStatusCode() + ") Check for dumps.");
            throw new Exception("ERROR_NO_CONNECTION", HttpFetcher.lastException);
        } else {
            String stat = StringUtil.extractAttribute(resp, "stat");
            // The server has deactivated this instance; returning false makes
            // resolveSurveyConflict delete the local files.
            if ("deactivated".equals(stat)) {
                Log.d("", "E1: survey removed (9G): " + localSurvey.getServerID());
                AuditLog.appendEntry(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "DEACTIVAT", "Survey was send to 9G table");
                return false;
            } else if ("ok".equals(stat)) {

                // After a successful post the stored view state, geo locations and timers are
                // cleared, and pending history events are flushed, so the same data is not sent
                // again.
                if ("3".equals(localSurvey.getGenerationVersion())) {
                    AuditFileStore.deleteViewState(profile.getId(), localSurvey.getId());
                }

                AuditLog.appendEntry(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "POST", "Survey posted. Resp: " + resp);
                im.removeGeoLocations(profile.getId(), localSurvey.getId());
                clearSuspendCount(localSurvey);
                sendScreenOuts(localSurvey);
                sendDiscards(localSurvey);

                localSurvey.setTotalTime(0L);
                localSurvey.setActiveTime(0L);

                // Only when not resolving for the server: a chunkDiscarded reply turns off
                // submit-on-complete on both copies and asks the UI to report it; any exception
                // from that call, including when no main activity is set, is ignored.
                if (!resolveInFavorOfTheSever) {
                    if (resp.contains("chunkDiscarded=\"true\"")) {
                        localSurvey.setShouldSubmitOnCompleted(false);
                        remoteSurvey.setShouldSubmitOnCompleted(false);

                        AuditLog.appendEntry(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "POST CONF", "Chunk discarded: " + localSurvey.getId());
                        try {
                            SyncManager.getInstance().getMainActivity().showSurveyDiscardedError(localSurvey);
                        } catch (Exception ex) {
                        }
                    }
                }

                // The new version id is read between version=" and the next quote; for a reply
                // containing version="7F3" the start index is the match position plus 9 and the
                // result is "7F3". Without the attribute the version stays unchanged.
                int indexOfVersion = resp.indexOf("version=\"");
                int versIdStartIndex = indexOfVersion + "version=\"".length();
                if (indexOfVersion > -1) {
                    remoteSurvey.setVersionid(resp.substring(versIdStartIndex, resp.indexOf('"', versIdStartIndex)));
                }
                remoteSurvey.setProfile(localSurvey.getProfile());
                // A completed="true" attribute sets the status to "complete", any other value sets
                // "incomplete", and a reply without the attribute leaves the status as it was.
                int indexOfComplete = resp.indexOf("completed=\"");
                int indexOfCompleteLenght = "completed=\"".length();
                if (indexOfComplete > -1) {
                    int completedStartIndex = indexOfComplete + indexOfCompleteLenght;
                    int completedEndIndex = resp.indexOf('"', completedStartIndex);

                    String completed = resp.substring(completedStartIndex, completedEndIndex);
                    if ("true".equals(completed)) {
                        remoteSurvey.setStat("complete");
                    } else {
                        remoteSurvey.setStat("incomplete");

                    }
                }
                remoteSurvey.setSync(true);
            } else {
                // Any stat other than "ok" or "deactivated" is logged with the full reply and
                // treated as a server error.
                Log.e(logTag, resp);
                AuditLog.appendEntry(localSurvey.getProfile().getId(), localSurvey.getIdForLogs(), "ERROR POST", "Error posting a survey. Resp: " + resp);
                throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
            }
        }

        return true;
    }

    /**
     * Main sync loop; it always returns true, and per-profile failures are reported through
     * errorsByKey instead of the return value. Each profile first registers for notifications and
     * uploads its log; profiles without a local inbox are skipped, and isMAJ or isMAJLogedOut
     * profiles only refresh the account. For the rest the server inbox drives every step, and any
     * exception ends that profile's sync, with its cause reported only for active profiles. The
     * wake lock taken first is released after the loop.
     */
    private Boolean runSync() {

        acquireWakeLock();

        // The shared rules script is refreshed only while no survey is open, since a null current
        // survey key means none is being edited.
        if (SyncManager.getInstance().getCurrentSurveyKey() == null) {
            syncRulesManifest();
        }

        // Moving the active profile to index 0 makes it the first synced, which is the only
        // profile whose clock-skew alert and server language are applied.
        ArrayList<Profile> profiles = pm.getActiveProfiles();
        Profile activeProfile = pm.getActiveProfile();
        if (activeProfile != null) {
            profiles.remove(activeProfile);
            profiles.add(0, activeProfile);
        }

        final int profileCount = profiles.size();
        // Onboarding is checked once, for the active profile, before the profile loop.
        syncOnboarding();

        for (int i = 0; i < profileCount; i++) {
            boolean isFirstProfile = i == 0;
            String profilesSyncTexHeader = localize("R.string.sync_profile");
            final Profile profile = profiles.get(i);
            // The header is HTML; the profile's description is shown in a smaller grey font below
            // the localized title.
            publishProgress(new ProgressUpdate(profilesSyncTexHeader + "<br/><font color='#9F9F9F' size='14sp'>" + profile.getProfileStringSync() + "</font>").setTitle("").setMessage(""));
            registerGcm(profile);
            uploadLogs(profile, profile.getId());
            final Inbox inbox = im.getInbox(profile.getId());

            // Without a local inbox there is nothing to sync, and the trailing log upload is
            // skipped too.
            if (inbox == null) {
                continue;
            }

            Inbox remoteInbox = null;
            // Reset for each profile, so the error path in syncSurveyList falls back to the inbox
            // map when the failure comes early.
            surveysByServerId = null;
            publishProgress(new ProgressUpdate().setTitle(localize("R.string.sync_getting_inbox")).setMessage(""));
            try {
                if (!profile.isMAJ() && !profile.isMAJLogedOut()) {
                    // Pending deletions are sent before the inbox download, so the downloaded
                    // inbox already reflects them.
                    sendDiscardedSurveys(profile);

                    remoteInbox = downloadInbox(profile);
                    // The inbox is downloaded again after any recovery so the newly created
                    // instances are in the remote list.
                    if (recoverMissingSurveys(inbox, remoteInbox)){
                        remoteInbox = downloadInbox(profile);
                    }
                    checkClockSkew(profile, remoteInbox, isFirstProfile);
                    // A language the user changed in the app wins; otherwise the first profile,
                    // when active, adopts the server's language and reloads strings.
                    if (MobiAuditApplication.isLanguageChanged()) {
                    } else if (profile.getActive() && i == 0) {
                        LocaleSettings.getInstance().setLanguage(remoteInbox.getInboxDetails().language);
                        LocalizationManager.getInstance().load();
                    }
                    profile.isFirstSync = false;

                    onProfileSyncStart(profile);

                    // Server ids present locally but gone from the server: their files and entries
                    // are removed, except temp surveys and the survey currently open.
                    Set<String> locallyCleanedSurveysIds = inbox.getSurveyServerIds();
                    locallyCleanedSurveysIds.removeAll(remoteInbox.getSurveyIds());
                    HashMap<String, Survey> localSurveys = inbox.getSurveysByServerSurveyId();
                    String currentSurveyProtoId = null;
                    for (String sID : locallyCleanedSurveysIds) {
                        Survey cleanedSurvey = localSurveys.get(sID);
                        // The open survey is kept, and its proto id is remembered so its form is
                        // not pruned below.
                        if ((cleanedSurvey.getProfile().getId() + cleanedSurvey.getId()).equals(SyncManager.getInstance().getCurrentSurveyKey())) {
                            currentSurveyProtoId = cleanedSurvey.getProtoId();
                        } else if (!cleanedSurvey.isTemp()) {
                            cleanedSurvey.deleteSurveyFiles();
                            inbox.surveys.remove(cleanedSurvey);
                        }
                    }

                    // Forms still used by any remaining local survey are kept even when the server
                    // no longer lists them.
                    HashSet<String> activeProtoIds = new HashSet<>();
                    for (Survey localSurvey : inbox.surveys) {
                        activeProtoIds.add(localSurvey.protoId);
                    }

                    Set<String> removedProtoIds = inbox.getProtoIds();
                    removedProtoIds.removeAll(remoteInbox.getProtoIds());
                    HashMap<String, Proto> protosById = inbox.getProtoById();
                    for (String key : removedProtoIds) {
                        if (key.equals(currentSurveyProtoId)) {
                            continue;
                        }
                        if (activeProtoIds.contains(key)) {
                            continue;
                        }
                        AuditFileStore.deleteProto(profile, key);
                        inbox.protos.remove(protosById.get(key));
                    }
                    // Quota support is on only for the exact string "True".
                    inbox.setQuotasSupport("True".equals(remoteInbox.inboxDetails.quotasSupport));
                    // Defaults to true so that, with no previous inbox details, every form is
                    // downloaded again.
                    boolean languageChanged = true;

                    saveInbox(profile);
                    if (inbox.inboxDetails != null) {
                        // The old and new languages must be compared before setInboxDetails
                        // replaces the local details.
                        languageChanged = !(inbox.inboxDetails.language != null && inbox.inboxDetails.language.equals(remoteInbox.inboxDetails.language));
                    }

                    HashMap<String, Proto> localProtos = inbox.getProtoById();
                    int protoCount = remoteInbox.protos.size();
                    // A trailing null form entry is removed before counting; nulls elsewhere are
                    // skipped inside the loop.
                    if (protoCount > 0 && remoteInbox.protos.get(remoteInbox.protos.size() - 1) == null) {
                        remoteInbox.protos.remove(remoteInbox.protos.size() - 1);
                    }
                    protoCount = remoteInbox.protos.size();

                    for (int j = 0; j < protoCount; j++) {
                        if (remoteInbox.protos.get(j) == null) {
                            continue;
                        }
                        publishProgress(new ProgressUpdate().setTitle(localize("R.string.sync_getting_forms")).setMessage(String.format(localize("R.string.sync_n_of_n"), j + 1, protoCount)).setDone((long) j).setTotal((long) protoCount));
                        String protoId = remoteInbox.protos.get(j).getProtoSurveyID();

                        Proto newProto = remoteInbox.protos.get(j);

                        // A form is skipped only when it exists locally with the same version and
                        // generation and the language is unchanged; for example versions "5" and
                        // "5" with the same language skip it, while a language change downloads
                        // every form.
                        boolean availableProto = localProtos.size() != 0 && localProtos.containsKey(protoId);
                        if (availableProto && localProtos.get(protoId).getProtoSurveyVersion().equals(newProto.getProtoSurveyVersion()) && !languageChanged &&
                                localProtos.get(protoId).getGenerationVersion().equals(newProto.getGenerationVersion())) {
                            continue;
                        }

                        localProtos.remove(protoId);

                        Log.i(logTag, "SYNC: proto " + protoId);
                        boolean synced = syncProto(profile, newProto);
                        if (!synced) {
                            // A form that fails to download aborts the whole profile, and the
                            // updated form map is not stored.
                            throw new Exception("ERROR_INTERNAL_SERVER_ERROR", HttpFetcher.lastException);
                        }

                        localProtos.put(protoId, newProto);
                    }

                    // Forms and inbox details are replaced only after every form downloaded, and
                    // versionAtSync is stamped with the app's version code.
                    inbox.setProtos(localProtos);
                    inbox.setInboxDetails(remoteInbox.getInboxDetails());
                    inbox.getInboxDetails().versionAtSync = MobiAuditApplication.getVersionCode();
                    MobiAudit mobiAudit = SyncManager.getInstance().getMainActivity();
                    if (mobiAudit != null) {
                        // A non-empty version-check result from the server is shown with its
                        // unescaped message.
                        if (inbox.getInboxDetails().versionCheckResult != null && !"".equals(inbox.getInboxDetails().versionCheckResult)) {
                            SyncManager.getInstance().getMainActivity().showVersionCheckResult(inbox.getInboxDetails().versionCheckResult,
                                    StringUtil.unescape(inbox.getInboxDetails().versionCheckMessage));
                        }
                    }

                    saveInbox(profile);

                    publishProgress(new ProgressUpdate().setTitle(localize("R.string.sync_getting_resource_data")).setMessage(""));
                    // Dataset edits are pushed first, and the re-downloads record matching dates,
                    // so syncResources finds them current.
                    syncResourceDatasets(profile, inbox, remoteInbox);
                    // Rebuilt from the pruned inbox so the lookups below see only surviving local
                    // surveys.
                    surveysByServerId = inbox.getSurveysByServerSurveyId();
                    // New location ids among the remote surveys tell syncResources to refresh
                    // filtered datasets.
                    syncResources(profile, inbox, remoteInbox, hasNewLocations(surveysByServerId.values().toArray(new Survey[0]), remoteInbox.surveys));
                    int surveyCount = remoteInbox.surveys.size();
                    for (int j = 0; j < surveyCount; j++) {
                        Survey remoteSurvey = remoteInbox.surveys.get(j);

                        if (remoteSurvey == null) {
                            continue;
                        }

                        // Surveys the user chose to skip are left untouched in manual syncs only.
                        if (manualSync && skippedSurveyIds.contains(remoteSurvey.getId())) {
                            continue;
                        }

                        String surveyKey = (profile.getId() + remoteSurvey.getId());
                        // The key being synced is published before the open-survey check; it is
                        // cleared after the loop and in the catch block.
                        SyncManager.getInstance().syncingSurveyKey = surveyKey;
                        // The survey currently open is never overwritten during sync.
                        if (surveyKey.equals(SyncManager.getInstance().getCurrentSurveyKey())) {
                            continue;
                        }

                        Survey localSurvey = surveysByServerId.get(remoteSurvey.getId());
                        // Surveys that only load predefined data keep their local entry unchanged.
                        if (localSurvey != null && localSurvey.isLoadPredefinedOnly()) {
                            continue;
                        }


                        if (localSurvey != null) {
                            // A survey created locally as temp keeps its local id and server id on
                            // the server copy, so its local files are still found.
                            if (localSurvey.wasTemp()) {
                                remoteSurvey.setId(localSurvey.id);
                                remoteSurvey.setServerID(localSurvey.getServerID());
                            }

                            if (localSurvey.getTimestamp() != null) {
                                remoteSurvey.setTimestamp(localSurvey.getTimestamp());
                            }
                            remoteSurvey.setMoreVisible(localSurvey.isMoreVisible());

                            // When the form ids differ, templates and surveys never saved or
                            // synced take the server's form; otherwise the server copy is given
                            // the local form id.
                            if (!localSurvey.protoId.equals(remoteSurvey.protoId)) {
                                if (localSurvey.isTemplate() || (!localSurvey.saved && !localSurvey.sync)) {
                                    localSurvey.protoId = remoteSurvey.protoId;
                                } else {
                                    remoteSurvey.protoId = localSurvey.protoId;
                                }
                            }
                        }

                        publishProgress(new ProgressUpdate().setTitle(localize("R.string.sync_getting_survey")).setMessage(String.format(localize("R.string.sync_n_of_n"), j + 1, surveyCount)).setDone((long) j).setTotal((long) surveyCount));

                        if (localSurvey != null) {
                            // Local warnings are carried over to the server copy.
                            remoteSurvey.setWarnings(localSurvey.getWarnings());
                        }


                        // New server surveys are downloaded in full and added to the map.
                        if (localSurvey == null) {
                            syncSurvey(profile, remoteSurvey);
                            surveysByServerId.put(remoteSurvey.getServerID(), remoteSurvey);
                        } else if (localSurvey.versionid.equals(remoteSurvey.versionid) && localSurvey.getGenerationVersion().equals(remoteSurvey.getGenerationVersion())) {
                            if (localSurvey.saved) {
                                publishProgress(new ProgressUpdate().setTitle(localize("R.string.sync_posting_survey")));
                                if (!manualSync) {
                                    try {
                                        // Automatic syncs post the saved survey without marking it
                                        // as a repost.
                                        resolveSurveyConflict(profile, localSurvey, remoteSurvey, false, false);
                                    } catch (RuntimeException e) {
                                        // A corrupted local survey is reported and skipped so the
                                        // remaining surveys still sync; any other RuntimeException
                                        // ends the profile.
                                        if (e.getCause() instanceof StreamCorruptedException) {
                                            showError(profile, profile.getProfileStringSyncError());
                                            logError(profile, "Corrupted Survey! Survey data can't be sent to the server: " + localSurvey.getId() + " " + localSurvey.getServerID(), e);
                                            continue;
                                        }
                                        throw e;
                                    }
                                } else {

                                    // Manual syncs only mark the survey synced, without posting
                                    // it.
                                    markSurveySynced(profile, localSurvey, remoteSurvey);
                                    surveysByServerId.put(remoteSurvey.getServerID(), remoteSurvey);
                                }
                            } else if (localSurvey.grayed) {
                                syncSurvey(profile, remoteSurvey);
                                surveysByServerId.put(remoteSurvey.getServerID(), remoteSurvey);
                            } else {
                                // The local survey stays in the map with the server's metadata,
                                // and the logo is fetched only when its address changed.
                                localSurvey.UpdateWithRemoteOnSync(remoteSurvey);
                                surveysByServerId.put(remoteSurvey.getServerID(), localSurvey);
                                if (!StringUtils.equals(localSurvey.getLocationLogoUnescaped(), remoteSurvey.getLocationLogoUnescaped())) {
                                    localSurvey.setLocationLogo(remoteSurvey.getLocationLogo());
                                    downloadLogo(profile, remoteSurvey.getLocationLogoUnescaped());
                                }
                            }
                        } else if (!localSurvey.saved) {
                            // The versions differ but nothing local is saved, so the server copy
                            // simply replaces it.
                            syncSurvey(profile, remoteSurvey);
                            if (localSurvey.wasTemp()) {
                                remoteSurvey.copyWasTempAtributesFrom(localSurvey);
                            }
                            surveysByServerId.put(remoteSurvey.getServerID(), remoteSurvey);
                        } else {
                            // Versions differ and the local copy is saved, which is a conflict;
                            // manual syncs default to the server copy.
                            MobiAuditApplication.setConflictChoice(null);
                            Integer choice = R.id.buttonServer;
                            if (!manualSync) {
                                // Publishing both surveys lets the UI show the conflict dialog,
                                // and this thread then blocks.
                                publishProgress(new ProgressUpdate().setLocalSurvey(localSurvey).setServerSurvey(remoteSurvey));
                                Context ctx = MobiAuditApplication.getAppContext();
                                // wait until the user picks a side in the conflict dialog
                                synchronized (ctx) {
                                    while (MobiAuditApplication.getConflictChoice() == null) {
                                        // The loop rechecks after each wake, so only a non-null
                                        // choice ends the wait; whoever sets the choice has to
                                        // notify on this same context object for the wait to
                                        // return.
                                        ctx.wait();
                                    }
                                }
                                choice = MobiAuditApplication.getConflictChoice();
                            }
                            // The local copy is stored first, and the branches below may replace
                            // it.
                            surveysByServerId.put(localSurvey.getServerID(), localSurvey);

                            switch (choice) {
                                case R.id.buttonLocal:
                                    try {
                                        AuditLog.appendEntry(profile.getId(), localSurvey.getIdForLogs(), "CONF", "Conflict resolved: LOCAL");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    publishProgress(new ProgressUpdate().setTitle(localize("R.string.sync_posting_survey")));
                                    // Choosing local reposts the survey with useClient=1.
                                    resolveSurveyConflict(profile, localSurvey, remoteSurvey, true, false);
                                    break;
                                case R.id.buttonServer:
                                    try {
                                        AuditLog.appendEntry(profile.getId(), localSurvey.getIdForLogs(), "CONF", "Conflict resolved: SERVER");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    // Generation "3" surveys are still posted, in favor of the
                                    // server; older ones just take the server copy.
                                    if ("3".equals(localSurvey.getGenerationVersion())) {
                                        resolveSurveyConflict(profile, localSurvey, remoteSurvey, false, true);
                                    } else {
                                        syncSurvey(profile, remoteSurvey);
                                        if (localSurvey.wasTemp()) {
                                            remoteSurvey.copyWasTempAtributesFrom(localSurvey);
                                        }
                                        surveysByServerId.put(remoteSurvey.getServerID(), remoteSurvey);
                                    }
                                    break;
                                default:
                                    // Any other button id leaves the local copy in place and flags
                                    // a pending conflict for SyncManager.
                                    SyncManager.getInstance().conflictPending = true;
                                    break;
                            }
                        }
                    }

                    SyncManager.getInstance().syncingSurveyKey = null;
                    // The rebuilt map becomes the inbox's survey list and is saved once for all
                    // surveys.
                    inbox.setSurveys(surveysByServerId);
                    saveInbox(profile);

                    // Quotas sync only when the server reported support for them.
                    if (inbox.isQuotasSupport()) {
                        publishProgress(new ProgressUpdate().setTitle(localize("sync_syncing_quotas")).setMessage(""));
                        syncQuotas(profile);
                    }

                    // Inactive profiles are unregistered from notifications after their sync.
                    if (!profile.getActive()) {
                        String responseMessage = SyncApi.unregisterNotification(profile);
                        Log.w(logTag, "GCM: unregister result- " + responseMessage);
                    }
                } else {
                    // These profiles only refresh account data, and continue skips the trailing
                    // log upload.
                    refreshAccount();
                    continue;
                }
            } catch (Exception ex) {
                ex.printStackTrace();

                // Errors are reported only for active profiles, and the remaining server surveys
                // are merged in grayed; for inactive profiles the error is only printed.
                if (profile.getActive()) {
                    SyncManager.getInstance().syncingSurveyKey = null;
                    syncSurveyList(profile, inbox, remoteInbox, surveysByServerId);
                    reportSyncError(profile, ex);
                }
            }

            // A second upload sends the audit entries written during this profile's sync.
            uploadLogs(profile, profile.getId());
        }

        releaseWakeLock();

        return true;
    }

    /**
     * Registers the device's push client id with the server for an active profile when
     * notifications are enabled globally and in preferences (on by default). It registers only
     * when the id is non-empty and differs from the one stored on the profile. The new id is
     * stored and profiles are saved whatever the server result, which is only logged. Any
     * exception is printed and ignored.
     */
    private void registerGcm(Profile profile) {
        if (!MobiAuditApplication.gcmEnabled) {
            return;
        }
        if (!profile.getActive()) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext());
        try {
            if (prefs.getBoolean("pref_inbox_notifications", true)) {
                final String clientId = MobiAudit.getRegistrationId(MobiAuditApplication.getAppContext());
                if (clientId != null && !"".equals(clientId)) {
                    if (clientId.equals(profile.getGCMRegistrationId())) {
                    } else {
                        publishProgress(new ProgressUpdate().setTitle(localize("R.string.sync_subscribing_for_notifications")).setMessage(""));
                        String result = SyncApi.registerNotification(profile, clientId);
                        profile.setGCMRegistrationId(clientId);
                        ProfileManager.getInstance().save();
                        Log.w(logTag, "GCM: register result- " + result);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds a survey's local attachment list from the server's list. Each server attachment
     * becomes an entry marked synced, whose type comes from the content type or file extension.
     * Local entries missing on the server are deleted; new ones are downloaded, images with a JPEG
     * thumbnail and audio or video with a metadata file. A null server list throws
     * ERROR_NO_CONNECTION. Downloads that fail are left out of the saved list, so they are retried
     * on the next sync.
     */
    private void syncAttachmentList(Profile profile, Survey survey) throws Exception {
        List<InboxAPIAttachment> remoteAttachments = SyncApi.fetchSurveyAttachments(profile, survey.getServerID());
        if (remoteAttachments == null) {
            throw new Exception("ERROR_NO_CONNECTION", HttpFetcher.lastException);
        }
        HashMap<String, AttachmentImage> images = new HashMap<>();
        boolean hasSupportedAttachments = false;
        for (InboxAPIAttachment attachment : remoteAttachments) {
            AttachmentImage image = new AttachmentImage();
            String attachmentId = attachment.getAttachmentID().toString();
            File surveyDir = new File(Environment.getExternalStorageDirectory(),
                    MobiAuditApplication.getDataDirectory() + "/" + profile.getId() + "/" + survey.getId());
            // Only ids whose "id.txt" file resolves directly inside the survey directory are used;
            // an id containing a path separator or ".." fails the check and is skipped.
            if (!isDirectChild(surveyDir, attachmentId + ".txt")) {
                continue;
            }
            String filename = profile.getId() + "/" + survey.getId() + "/" + attachmentId + ".txt";
            String fileExtension = attachment.getFileExtension();
            image.setId(attachmentId);
            image.setPassword(attachment.getPassword());
            // Generation "3" surveys link attachments to questions by their full internal id,
            // older ones by the proto question id, and a missing id becomes "".
            image.setQid("3".equals(survey.getGenerationVersion()) ? attachment.getInternalIDFull()
                    : attachment.getProtoQuestionID());
            if (image.getQid() == null) {
                image.setQid("");
            }
            image.setAttachmentPosition(attachment.getAttachmentPosition());
            String type;
            if (fileExtension != null) {
                // Extensions are lower-cased and trimmed, so "JPG " becomes "jpg"; a
                // single-character extension does not set the original name.
                String extension = fileExtension.toLowerCase(Locale.US).trim();
                if (extension.length() > 1) {
                    image.setOriginalName(profile.getId() + "/" + survey.getId() + "/" + attachmentId + "." + extension);
                }
                Date dateAttached = DateFormatter.parseAttachmentDate(attachment.getDateAttached());
                if (dateAttached != null) {
                    image.setTimeCreated(dateAttached.getTime());
                }
                image.setFileSizeInBytes(attachment.getFileSizeInBytes());
                // A server file path, when present, overrides the name built from the extension.
                if (attachment.getFilePath() != null) {
                    image.setOriginalName(attachment.getFilePath());
                }
                image.setSurveyImageWidth(attachment.getSurveyImageWidth());
                image.setSurveyImageHeight(attachment.getSurveyImageHeight());
                // A video content type takes precedence over the extension; an unknown extension
                // gives "nosupported", and no extension at all gives "image".
                if (attachment.getContentType() != null && attachment.getContentType().startsWith("video/")) {
                    type = "video";
                } else if ("png".equals(extension) || "jpg".equals(extension) || "gif".equals(extension) || "bmp".equals(extension)
                        || "pgpeg".equals(extension) || "tiff".equals(extension) || "jpeg".equals(extension) || "tif".equals(extension)) {
                    type = "image";
                } else if ("3gp".equals(extension) || "3gpp".equals(extension) || "amr".equals(extension) || "mp3".equals(extension)
                        || "mpeg".equals(extension) || "wav".equals(extension) || "x-ms-wma".equals(extension) || "aac".equals(extension)
                        || "x-wav".equals(extension) || "mp4".equals(extension)) {
                    type = "audio";
                } else {
                    type = "nosupported";
                }
            } else {
                type = "image";
            }
            image.setType(type);
            // Entries built from the server list are synced and not deleted by definition.
            image.setSynced(true);
            image.setDeleted(false);
            image.setFilename(filename);
            images.put(attachmentId, image);
            if (!"nosupported".equals(image.getType())) {
                hasSupportedAttachments = true;
            }
        }
        // The survey counts as having attachments only when at least one entry has a supported
        // type.
        survey.setHasAttachments(hasSupportedAttachments);

        AttachmentStore store = AttachmentStore.getInstance();
        HashMap<String, AttachmentImage> localImages = store.loadAttachments(profile, survey);

        // drop local attachments that are gone from the server
        Set<String> removedIds = new HashSet<>();
        // Local ids minus server ids; the list is saved after each removal.
        removedIds.addAll(localImages.keySet());
        removedIds.removeAll(images.keySet());
        for (String id : removedIds.toArray(new String[0])) {
            store.deleteAttachment(localImages.get(id));
            localImages.remove(id);
            store.saveAttachments(profile, survey, localImages);
        }

        // download attachments that are new on the server
        Set<String> newIds = new HashSet<>();
        // Server ids minus local ids; each one is downloaded and then added to the saved list.
        newIds.addAll(images.keySet());
        newIds.removeAll(localImages.keySet());
        for (String id : newIds) {
            try {
                AttachmentImage image = images.get(id);
                if ("image".equals(image.getType())) {
                    // The requested image size is the larger screen side clamped to 400..2000; for
                    // example a 1080x1920 screen gives 1920, 320x240 gives 400 and 1440x2560 gives
                    // 2000.
                    int maxSize = Math.max(MobiAuditApplication.screenWidth, MobiAuditApplication.screenHeight);
                    if (maxSize < 400) {
                        maxSize = 400;
                    }
                    if (maxSize > 2000) {
                        maxSize = 2000;
                    }
                    if (!SyncApi.getImageRequest(profile, image.getId(), image.getPassword(), maxSize)
                            .downloadWithRetry(MobiAuditApplication.getDataDirectory() + image.getFilename())) {
                        continue;
                    }
                    String path = new File(Environment.getExternalStorageDirectory(),
                            MobiAuditApplication.getDataDirectory() + image.getFilename()).getPath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // Decoding only the bounds checks the file is a readable image; a width below
                    // 1 means it is not, and the entry is left out.
                    BitmapFactory.decodeFile(path, options);
                    if (options.outWidth < 1) {
                        continue;
                    }
                    // The thumbnail is decoded with the sample size that AttachmentStore computes
                    // for the screen dimensions.
                    options.inSampleSize = AttachmentStore.calculateInSampleSize(options, MobiAuditApplication.screenWidth,
                            MobiAuditApplication.screenHeight);
                    options.inJustDecodeBounds = false;
                    Bitmap thumbnail = BitmapFactory.decodeFile(path, options);
                    ByteArrayOutputStream thumbnailBytes = new ByteArrayOutputStream();
                    // The thumbnail is stored as JPEG at quality 85 in a file named after the id
                    // with "thumb.txt" appended.
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, thumbnailBytes);
                    FileOutputStream thumbnailFile = new FileOutputStream(new File(Environment.getExternalStorageDirectory(),
                            MobiAuditApplication.getDataDirectory() + "/" + profile.getId() + "/" + survey.getId() + "/"
                            + image.getId() + "thumb.txt"));
                    thumbnailBytes.writeTo(thumbnailFile);
                    thumbnailBytes.flush();
                    thumbnailBytes.close();
                    thumbnailFile.flush();
                    thumbnailFile.close();
                    image.setSynced(true);
                } else if ("audio".equals(image.getType()) || "video".equals(image.getType())) {
                    boolean downloaded = SyncApi.getAudioRequest(profile, image.getId(), image.getPassword())
                            .downloadWithRetry(MobiAuditApplication.getDataDirectory() + image.getFilename());
                    String path = new File(Environment.getExternalStorageDirectory(),
                            MobiAuditApplication.getDataDirectory() + image.getFilename()).getPath();
                    long fileSize = StorageFiles.fileLength(path);
                    // Video metadata comes from ImagePicker and audio metadata from
                    // SurveyAudioAttachment; both are written before the download result is
                    // checked.
                    String meta = "video".equals(image.getType())
                            ? new ImagePicker(null).getVideoMetadata(path, fileSize, null)
                            : new SurveyAudioAttachment().buildMetadata(path, fileSize, null);
                    StorageFiles.writeTextFile(MobiAuditApplication.getDataDirectory() + "/" + profile.getId() + "/" + survey.getId() + "/" + image.getId()
                            + "meta.txt", meta, false);
                    if (!downloaded) {
                        continue;
                    }
                    image.setSynced(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            localImages.put(id, images.get(id));
            store.saveAttachments(profile, survey, localImages);
        }
    }

    /**
     * Returns whether name, resolved against dir, is a file directly inside dir, comparing
     * canonical paths. For example dir "/a/b" with "x.txt" gives true, while "../x.txt" has parent
     * "/a" and gives false. An IOException while resolving gives false.
     */
    private static boolean isDirectChild(File dir, String name) {
        try {
            File file = new File(dir, name).getCanonicalFile();
            return dir.getCanonicalFile().equals(file.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads a location logo once: absolute http or https addresses are used as they are,
     * anything else is appended to the profile URL. The file is named by the MD5 of the full
     * address under inboxLogos, so an existing file is not fetched again, while a changed address
     * yields a new file. Failures are logged and never thrown.
     */
    private void downloadLogo(Profile profile, String logo) {
        try {
            if (logo == null || logo.trim().equals("")) {
                return;
            }

            String url = logo.startsWith("http://") || logo.startsWith("https://") ? logo : profile.getUrl() + logo;
            String outLogoName = StringUtil.md5(url);
            String logoFilePath = MobiAuditApplication.getDataDirectory() + "inboxLogos/";

            File file = new File(Environment.getExternalStorageDirectory(), logoFilePath + outLogoName);
            if (!file.exists()) {
                boolean downloaded = SyncApi.getThumbnailRequest(profile, url).downloadZipWithRetry(logoFilePath + outLogoName);
                if (downloaded) {
                    Log.i(logTag, "SY: image downloaded: " + url);
                } else {
                    Log.i(logTag, "SY: image download failed: " + url);
                }
            }
        } catch (Exception ex) {
            Log.i(logTag, logo);
            Log.i(logTag, profile.getProfileStringInbox());
            ex.printStackTrace();
        }
    }

    /**
     * Sends each stored discard time as a MOBIAUDIT.DISCARD history event in UTC "yyyy-MM-dd
     * HH:mm:ss" form and removes a time only when the server call returns non-null, so failed ones
     * are retried on the next post.
     */
    private void sendDiscards(Survey survey) {

        ArrayList<Date> discards = survey.getDiscards();
        if (discards.size() < 1) {
            return;
        }

        Profile profile = survey.getProfile();

        final String discardsFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(discardsFormat, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (Date date : discards) {
            String dateStr = sdf.format(date);
            if (null != SyncApi.addHistoryEvent(profile, survey.getServerID(), "MOBIAUDIT.DISCARD", "", dateStr, "0")) {
                survey.removeDiscard(date);
            }
        }
    }

    /**
     * Table download for datasets held by DatabaseHelper: the same request as downloadDataset, but
     * only column names are used, and no modification dates or filtering flag are stored. It
     * returns true or throws, closing the database and helper in finally.
     */
    private boolean importDataset(Resource resource, Profile profile) throws Exception {

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;

        try {
            dbHelper = new DatabaseHelper(MobiAuditApplication.getAppContext(), profile.getId());
            db = dbHelper.getWritableDb();
            HttpFetcher http = new HttpFetcher();
            {

                String opportunityAlias = OpportunitiesManager.getInstance().getIdentityAlias(profile);

                {
                    String urlTempalte = "%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true";
                    String url = String.format(Locale.US, urlTempalte, profile.getUrl(), opportunityAlias);
                    String datasetname = StringUtil.unescape(resource.getOriginalFilename());
                    String post = "{\"action\":\"exec\",\"dataset\":{\"datasetname\":\"%s\",\"schemacompression\":{\"blankrowsetremoveschemadata\":false},\"dataformat\":\"array\"}}";
                    post = String.format(Locale.US, post, datasetname);
                    try {
                        post = "post=" + URLEncoder.encode(post, "ISO-8859-1");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    http.setUrl(url);
                    http.setBody(post);
                    http.setCookieStore(profile.getCookieStore());
                    String data = http.postTextWithRetry();
                    if (data == null) {
                        throw new Exception("ERROR_NO_CONNECTION", HttpFetcher.lastException);
                    }

                    // The old table is dropped only after the server returned data, so a failed
                    // request keeps it.
                    if (DatabaseHelper.tableExists(db, resource.getGuid())) {
                        DatabaseHelper.dropTable(db, resource.getGuid());
                    }
                    JSONObject jsonObject = new JSONObject(data);

                    JSONObject dataset = jsonObject.getJSONObject("dataset");
                    JSONArray cols = dataset.getJSONObject("schema").getJSONArray("columns");

                    ArrayList<String> columnNames = new ArrayList<>();

                    for (int i = 0; i < cols.length(); i++) {
                        columnNames.add(cols.getJSONObject(i).getString("name"));
                    }
                    DatabaseHelper.createTable(db, resource.getGuid(), columnNames);
                    // All rows go in one transaction, committed together at the end.
                    db.beginTransaction();
                    JSONArray rows = dataset.getJSONArray("data");
                    int rowCount = rows.length();
                    for (int i = 0; i < rowCount; i++) {
                        JSONArray row = rows.getJSONArray(i);
                        DatabaseHelper.insertRows(db, resource.getGuid(), row);
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }

    /**
     * Fetches and parses the profile's server inbox with Gson. A null reply throws
     * ERROR_NO_CONNECTION; a reply containing authenticationFailure throws
     * ERROR_AUTHENTIVATION_FAILURE_BLOCKED when it also contains AccountBlocked, and
     * ERROR_AUTHENTIVATION_FAILURE otherwise.
     */
    private Inbox downloadInbox(Profile profile) throws Exception {
        String response = SyncApi.fetchInbox(profile);
        if (response == null) {
            throw new Exception("ERROR_NO_CONNECTION", HttpFetcher.lastException);
        }
        if (response.indexOf("authenticationFailure") > -1) {
            if (response.indexOf("AccountBlocked") > -1) {
                throw new Exception("ERROR_AUTHENTIVATION_FAILURE_BLOCKED");
            } else {
                throw new Exception("ERROR_AUTHENTIVATION_FAILURE");
            }

        }
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(response, Inbox.class);
    }

    /**
     * Returns true only when a main activity exists and showed the time alert without throwing.
     */
    private boolean showDateWarning() {
        if (SyncManager.getInstance().getMainActivity() != null) {
            try {
                SyncManager.getInstance().getMainActivity().showTimeInaccurateAlert();
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Releases the lock only while held, and sets the field to null so the next acquireWakeLock
     * creates a new one.
     */
    private void releaseWakeLock() {
        if (wakeLock == null || !wakeLock.isHeld()) return;
        Log.i("WL", "SYNC WAKE LOCK RELEASED");
        wakeLock.release();
        wakeLock = null;
    }

    /**
     * Syncs quotas for the given profile: the local quota database's version is sent with the
     * request, and QuotaSync applies the reply to that database.
     */
    private void syncQuotas(Profile activeProfile) {
        QuotaDatabase db = QuotasDatabaseCache.getInstance().getDatabase(activeProfile.getId());
        String version = db.getVersion();
        String quotasJsonString = SyncApi.fetchQuotas(activeProfile, version);

        QuotaSync quotaSync = new QuotaSync(activeProfile, db);
        quotaSync.run(quotasJsonString);
    }

    /**
     * A partial wake lock keeps the CPU running while the screen is off during the sync; a new
     * lock is created only when none is stored.
     */
    private void acquireWakeLock() {
        if (this.wakeLock == null) {
            PowerManager pm = (PowerManager) MobiAuditApplication.getAppContext().getSystemService(Context.POWER_SERVICE);

            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SYNC - WAKE LOCK!");

            if (this.wakeLock != null) {
                this.wakeLock.acquire();
            }
        }
    }

    /**
     * Deletes on the server the surveys the profile discarded locally. Ids are copied into an
     * array first because discardedRemove changes the collection, and an id is removed only when
     * the delete succeeds, so failures are retried on the next sync.
     */
    private void sendDiscardedSurveys(Profile profile) {
        if (profile.getDiscardedSurvey() == null) {
            return;
        }

        for (Object o : profile.getDiscardedSurvey().toArray()) {
            String sid = (String) o;
            if (SyncApi.deleteSurvey(profile, sid)) {
                profile.discardedRemove(sid);
            }
        }
    }

    /**
     * Keeps the shared rules script current. The manifest is fetched from a fixed address, trimmed
     * and Unicode-unescaped, and it must name SkipsAndTriggers2Execute_manifest.js. When it
     * differs from the stored manifest, the script is downloaded and both files are written. The
     * manifest is stored only after a non-empty script arrived, so a failed download keeps the old
     * manifest and the next sync tries again. Any empty reply returns quietly.
     */
    private void syncRulesManifest() {
        String url = "https://vendor.example/open/data.asp?post=%7B%22action%22%3A%22getdata%22%2C%22JSONPath%22%3A%22dataset.data.result%22%2C%22dataset%22%3A%7B%22datasetname%22%3A%22%2FApps%2FSM%2FSurvey%2FGetRulesAndEvents_2JSEscaped%22%7D%2C%22parameters%22%3A%5B%7B%22name%22%3A%22SecurityObjectUserID%22%2C%22value%22%3Anull%7D%2C%7B%22name%22%3A%22MiscSettings%22%2C%22value%22%3Anull%7D%2C%7B%22name%22%3A%22ScriptName%22%2C%22value%22%3A%22SkipsAndTriggers2Execute_manifest.js%22%7D%5D%7D";

        HttpFetcher http = new HttpFetcher();

        http.setUrl(url);
        String data = http.getTextWithRetry();

        if (data == null || "".equals(data)) {
            return;
        }

        data = data.trim();
        data = StringUtil.unescapeUnicode(data);

        String manifestText = data;

        if (manifestText.indexOf("\"manifest\": \"" + "SkipsAndTriggers2Execute_manifest.js" + "\"") == -1) {
            return;
        }

        String actualManifest = StorageFiles.readTextFile(MobiAuditApplication.getDataDirectory() + "SkipsAndTriggers2Execute_manifest.js");
        Log.e(logTag, "Comparing manifests...");
        if (manifestText.equals(actualManifest)) {
            Log.e(logTag, "Comparing manifests...match");
            return;
        } else {
            Log.e(logTag, "Comparing manifests...downloading");
            HttpFetcher http2 = new HttpFetcher();
            http2.setUrl("https://vendor.example/mobiaudit/SkipsAndTriggers2Execute.js");
            String rulesContent = http2.getTextWithRetry();

            if (rulesContent == null || "".equals(rulesContent)) {
                return;
            }

            StorageFiles.writeTextFile(MobiAuditApplication.getDataDirectory() + "SkipsAndTriggers2Execute.js", rulesContent, false);
            StorageFiles.writeTextFile(MobiAuditApplication.getDataDirectory() + "SkipsAndTriggers2Execute_manifest.js", manifestText, false);
        }
    }

    /**
     * Runs on the UI thread for each publishProgress call and forwards only the first update,
     * which is the only one this class ever passes.
     */
    @Override
    protected void onProgressUpdate(ProgressUpdate... values) {
        ProgressUpdate update = values[0];
        if (progressListener != null) {
            progressListener.onProgress(update);
        }
    }

    /**
     * Calls the completion callback on the UI thread whatever runSync returned.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * The whole sync runs on the AsyncTask's background thread.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        return runSync();
    }

    /**
     * Set before execute so onPostExecute finds the callback.
     */
    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    /**
     * Set before execute so no progress update is dropped; a null listener simply discards
     * updates.
     */
    public void setProgressListener(SyncProgressListener progressListener) {
        this.progressListener = progressListener;
    }
}
