/*
 * Builds and sends the HTTP requests a device uses to sync with the survey server: inbox, survey
 * XML, accept, decline, submit and delete calls, attachment upload and download, dataset calls,
 * notifications and diagnostics. Each method creates a fresh HttpFetcher, gives it the profile's
 * cookie store, and formats the profile URL, URL-encoded credentials and arguments into a query
 * string or form body. Some methods send the request at once and return the raw reply or a success
 * flag parsed from it. Others return a configured but unsent fetcher for the caller to run. The
 * class holds no state beyond two constant templates, so calls need no particular order.
 */
package com.cylara.mobiaudit.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.InboxAPIAttachment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AuditLog;
import com.cylara.mobiaudit.sync.dao.MHUploadAttachmentResponse;
import com.cylara.mobiaudit.sync.dao.UploadAttachmentResponse;
import com.cylara.mobiaudit.util.HttpFetcher;
import com.cylara.mobiaudit.util.StringUtil;
import com.cylara.mobiaudit.util.view.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * Handles sync api for downloading a list of surveys and posting survey to server
 */
public class SyncApi {

	/** Tag for logging. */
	private static final String TAG = "com.cylara.mobiaudit.sync.h";

	/** URL template of the dataset service. */
	private static String GET_DATASET_URL_FORMAT = "%s/mobiaudit/getDataSet.asp?compressed=true&utfnobom=true";
	/** Dataset request template for fetching the attachments of surveys. */
	private static String GET_SURVEYS_ATTACHMENTS_TEMPLATE = "{\"action\":\"getdata\",\"dataset\":{\"datasetname\":\"/Apps/SM/Mailbox/MailboxApiGetSurveysAttachments\",\"DataCacheDurationInSeconds\":\"1\",\"schemacompression\":{\"removedefaults\":true,\"blankrowsetremoveschemadata\":false},\"datafieldproperties\":{\"columns\":[]},\"dataformat\":\"json\"},\"parameters\":[{\"name\":\"SecurityObjectUserID\",\"value\":null},{\"name\":\"SurveyInstanceIDs\",\"value\":\"%s\"},{\"name\":\"MiscSettings\",\"value\":null}]}";

	/**
	 * Uploads an attachment to the media hub in chunks of 2 MB.
     *
     * @param profile     The profile through which to pass cookies.
	 * @param instanceId  The instance id of the survey.
	 * @param questionId  The question id of the property.
	 * @param path        The relative path of the file on the external storage.
	 * @param fileName    The name of the file.
	 * @param progressUid Not used.
     * @return {@link MHUploadAttachmentResponse}
	 * @throws UploadException If the server reports an upload error.
	 * @throws IOException     If the file cannot be read.
	 */
    public static MHUploadAttachmentResponse uploadAttachment(Profile profile, String instanceId, String questionId, String path, String fileName, String progressUid)
            throws UploadException, IOException {
        // <mobiaudit>/mobiaudit/UploadAttachmentToMediaHub.asp?username=%s&
        // password=%s&InstanceID=%s&output=uploadJson&QuestionID=%s

        String url = String
                .format(Locale.US,
                        "%s/mobiaudit/UploadAttachmentToMediaHub.asp?username=%s&password=%s&InstanceID=%s&output=uploadJson&QuestionID=%s",
                        profile.getUrl(), StringUtil.urlEncode(profile.getUsername()), StringUtil.urlEncode(profile.getPassword()), StringUtil.urlEncode(instanceId),
                        StringUtil.urlEncode(questionId));

        // The first GET asks the server for an upload ticket holding the upload URL and form data
        // that every chunk post below must reuse.
        HttpFetcher h = new HttpFetcher();
        h.setCookieStore(profile.getCookieStore());
        h.setUrl(url);

        Gson gson = new Gson();
        // getTextWithRetry yields null when the request fails; Gson maps a null string to a null
        // ticket, which is caught just below.
        String ticketJson = h.getTextWithRetry();
        UploadAttachmentResponse ticket = gson.fromJson(ticketJson, UploadAttachmentResponse.class);
        if (ticket == null) {
            // the first request failed: reported like a failed chunk
            return null;
        }

        // display file name has a maximum of 70 chars
        if (fileName.length() > 70) {
            // An extension is taken only when a dot exists after the first character, so a name
            // like ".profile" counts as having no extension. Example: an 80-character name ending
            // ".jpeg" gives a limit of 70 - 3 - 5 = 62, so the base of 75 characters is cut to 62
            // and the result is 62 + "..." + ".jpeg" = 70 characters.
            int lastDotIndex = fileName.lastIndexOf('.');
            String extension = (lastDotIndex > 0 ? fileName.substring(fileName.lastIndexOf('.')) : "");
            int maxFileNameLength = 70 - 3 - extension.length();
            String baseName = fileName;
            if (lastDotIndex > 0)
                baseName = fileName.substring(0, lastDotIndex);
            baseName = baseName.length() > maxFileNameLength ? baseName.substring(0, maxFileNameLength) : baseName;
            fileName = baseName + "..." + extension;
        }

        // The path is resolved against the external storage root, not the app's own directory.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        FileInputStream is = new FileInputStream(file);
        long fileLength = file.length();
        // The buffer size matches multipartChunkSize, so each read yields at most one chunk.
        byte[] buffer = new byte[1024 * 1024 * 2];

        long multipartChunkSize = 1024 * 1024 * 2;

        // Rounds up to count a partial last chunk. Example: 5,242,880 bytes / 2,097,152 gives 2
        // with remainder 1,048,576, so 3 chunks are sent with indices 0, 1 and 2. An empty file
        // gives 0.
        long multipartChunksLength = fileLength / multipartChunkSize + (fileLength % multipartChunkSize > 0 ? 1 : 0);

        int bytesRead;

        HttpFetcher uploadMultipart = new HttpFetcher();
        // One fetcher posts every chunk to the ticket's upload URL and carries no cookie store.
        uploadMultipart.setUrl(ticket.getUploadUrl());

        long multipartIndex = 0;
        String multipartResponse = null;
        // An empty file makes the first read return -1, so no chunk is posted. multipartResponse
        // stays null and the method returns null.
        while ((bytesRead = is.read(buffer, 0, buffer.length)) > -1) {
            // A short read, normally the last chunk, trims the buffer so ByteArrayBody sends only
            // the bytes actually read, not stale data from the previous chunk.
            if (bytesRead < multipartChunkSize) {
                buffer = Arrays.copyOfRange(buffer, 0, bytesRead);
            }
            MultipartEntity entity = new MultipartEntity();
            StringBody nameBody = new StringBody(fileName, Charset.forName("UTF8"));
            StringBody outputAttachmentBody = new StringBody("1");
            StringBody instanceBody = new StringBody(instanceId);
            // The uploadProperties value from the ticket is echoed back unchanged with every chunk
            // so the server can tie the chunks to one upload.
            StringBody uploadPropertiesBody = new StringBody(ticket.getFormData().get("uploadProperties"), Charset.forName("ASCII"));

            StringBody outputFormat = new StringBody("json");

            entity.addPart("name", nameBody);// this can be with unicode chars,
                                             // no escaping needed
            entity.addPart("outputAttachmentId", outputAttachmentBody);
            entity.addPart("instanceID", instanceBody);
            entity.addPart("uploadProperties", uploadPropertiesBody);
            entity.addPart("outputFormat", outputFormat);

            ContentBody cbFile = new ByteArrayBody(buffer, fileName);
            entity.addPart("file", cbFile);
            // chunk is the zero-based index and chunks the total from above, letting the server
            // know when the last piece has arrived.
            StringBody chunkNumberBody = new StringBody(Long.toString(multipartIndex));
            StringBody chunksBody = new StringBody(Long.toString(multipartChunksLength));
            entity.addPart("chunk", chunkNumberBody);
            entity.addPart("chunks", chunksBody);

            // Clearing the previous chunk's body and status code keeps the error check below from
            // acting on a stale 500 reply.
            uploadMultipart.setResponseBody(null);
            uploadMultipart.setStatusCode(0);
            multipartResponse = uploadMultipart.postMultipartWithRetry(entity);

            // Only a 500 reply whose JSON has status "error" aborts with UploadException. A
            // non-JSON body or a missing status leaves status empty and falls through to the null
            // check.
            if (uploadMultipart.getStatusCode() == 500 && uploadMultipart.getResponseBody() != null) {
                String status = "";
                try {
                    status = new JsonParser().parse(uploadMultipart.getResponseBody()).getAsJsonObject().get("status").getAsString();
                } catch (Exception e) {
                }
                if ("error".equals(status)) {
                    is.close();
                    throw new UploadException(uploadMultipart.getResponseBody() + " filename: " + path);
                }
            }

            // Any other failed post ends the upload with null, the same result as a failed ticket
            // request.
            if (null == multipartResponse) {
                // there was an error uploading multipart
                is.close();
                return null;
            }

            multipartIndex++;
        }
        is.close();

        // Only the reply to the last chunk is parsed into the result.
        return new Gson().fromJson(multipartResponse, MHUploadAttachmentResponse.class);

    }

    /**
     * Returns an unsent fetcher. Credentials and options go in the POST body, and only the proto
     * id goes in the URL. genVersion is inserted without URL encoding.
     */
    public static HttpFetcher getProtoSurveyRequest(Profile profile, String protoId, String genVersion) {
        HttpFetcher h = new HttpFetcher();
        h.setCookieStore(profile.getCookieStore());
        h.setUrl(String.format(Locale.US, "%s/mobiaudit/GetProtoSurvey.asp?protoid=%s", profile.getUrl(), StringUtil.urlEncode(protoId)));
        h.setBody(String.format(Locale.US, "username=%s&password=%s&newskips=true&jsonrules=true&newGlobalizationFormat=true&genVersion=%s&compressed=true&utfnobom=true"
                + "&keepalive=true&usesession=true", StringUtil.urlEncode(profile.getUsername()), StringUtil.urlEncode(profile.getPassword()), genVersion));
        return h;
    }

    /**
     * Returns an unsent fetcher for an image. The filename is sent as the password query
     * parameter, and the image type is prefixed with "E", so type 3 becomes "ImageType=E3".
     */
    public static HttpFetcher getImageRequest(Profile profile, String id, String filename, int imageType) {
        HttpFetcher h = new HttpFetcher();
        h.setCookieStore(profile.getCookieStore());
        h.setUrl(String.format(Locale.US, "%s/mobiaudit/Proxy.asp?proxyCommand=getimage&ID=%s&ImageType=E%s&password=%s", profile.getUrl(), StringUtil.urlEncode(id),
                Integer.toString(imageType), StringUtil.urlEncode(filename)));
        return h;
    }

    /**
     * Returns an unsent fetcher. sendUnregResults is sent as state 1 for true and 0 for false.
     */
    public static HttpFetcher addSurveyRequest(Profile profile, String surveyId, String rid, boolean sendUnregResults) {
        HttpFetcher h = new HttpFetcher();
        h.setCookieStore(profile.getCookieStore());
        h.setUrl(String.format(Locale.US, "%s/mobiaudit/addSurvey.asp?matrix=%s&username=%s&password=%s&rid=%s&state=%s", profile.getUrl(), StringUtil.urlEncode(surveyId),
                StringUtil.urlEncode(profile.getUsername()), StringUtil.urlEncode(profile.getPassword()), StringUtil.urlEncode(rid), sendUnregResults ? "1" : "0"));
        return h;
    }

    /**
     * Posts at once and returns the raw reply, or whatever postText yields on failure. The
     * application id 1001 matches the one used in registerNotification.
     */
    public static String unregisterNotification(Profile profile) {

        HttpFetcher h = new HttpFetcher();
        h.setCookieStore(profile.getCookieStore());
        h.setUrl(String.format(Locale.US, "%s/mobiaudit/UnregisterNotification.asp", profile.getUrl()));
        h.setBody(String.format(Locale.US, "username=%s&password=%s&application=1001", StringUtil.urlEncode(profile.getUsername()), StringUtil.urlEncode(profile.getPassword())));
        return h.postText();
    }

    /**
     * Returns null when encoding fails, when no reply arrives, or when the reply is not a JSON
     * object. Otherwise it returns the rows of dataset.data mapped to attachments.
     */
    public static List<InboxAPIAttachment> fetchSurveyAttachments(Profile profile, String surveyServerIds) {
        String url = String.format(Locale.US, GET_DATASET_URL_FORMAT, profile.getUrl());
        // The id list is URL-encoded once here as the parameter value, and the whole JSON request
        // is URL-encoded again below as the post field.
        String req = String.format(Locale.US, GET_SURVEYS_ATTACHMENTS_TEMPLATE, StringUtil.urlEncode(surveyServerIds));
        String postBody = null;
        try {
            // ISO-8859-1 is a standard Java charset, so the catch is reached only if the platform
            // lacks it.
            postBody = "post=" + URLEncoder.encode(req, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());
        String response = fetcher.setUrl(url).setBody(postBody).postText();
        if (response == null) {
            return null;
        }
        JsonParser parser = new JsonParser();
        JsonObject jsonObj;
        try {
            jsonObj = parser.parse(response).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            // the reply is not a JSON object
            return null;
        }
        // Expects the reply to have the shape {"dataset":{"data":[...]}}. Each element of data
        // becomes one InboxAPIAttachment.
        JsonArray datesJson = jsonObj.getAsJsonObject("dataset").getAsJsonArray("data");
        Type dataType = new TypeToken<ArrayList<InboxAPIAttachment>>() {
        }.getType();
        return new Gson().fromJson(datesJson, dataType);

    }

	/**
	 * Downloads a resource file.
	 * 
	 * @return true if the download succeeded
	 */
	public static boolean downloadResource(Profile profile, Resource resource, ProgressListener progressListener) {
		// Downloads into the resource's filename with encryption turned off. The progress listener
		// receives updates from the fetcher during the transfer.
		HttpFetcher h = new HttpFetcher();
		h.setCookieStore(profile.getCookieStore());
		h.setProgressListener(progressListener);
		h.setUrl(String.format(Locale.US, "%s/%s", profile.getUrl(), resource.getDownloadPath()));
		String downloadPath = resource.getFilename();
		h.setEncrypt(false);
		return h.downloadWithRetry(downloadPath);
	}

    /**
     * Returns true on success and false on failure.
     *
     * @param profile          The profile through which to send.
     * @param identityAlias    The identity alias.
     * @param rawDataSetUID    The raw dataset UID.
     * @param rawDataSyncType  The raw data sync type.
     * @param columnIdsString  The column IDs as one string.
     * @param rawDataSetString The raw data set string.
     * @return The result.
     */
    public static boolean syncRawDataSet(final Profile profile, final String identityAlias, String rawDataSetUID, int rawDataSyncType, String columnIdsString, String rawDataSetString) {
        // The cookie store is set below, after the URL and body, and before postText sends the
        // request.
        HttpFetcher h = new HttpFetcher();

        String url = String.format(Locale.US, "%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true", profile.getUrl(), identityAlias);
        // Each value is JSON-escaped and then quoted, or written as null by quoteOrNull. The sync
        // type is turned into a string first, so it is sent as text.
        String req = String
                .format(Locale.US,
                        "{\"action\":\"getdata\",\"dataset\":{ \"datasetname\" : \"/Apps/com.OpenDataPlatform/Data/RawDataCollection/RawDatasets_SyncData\" }, "
                                + "\"parameters\": [ {\"name\": \"SecurityObjectUserID\",\"value\": null}, { \"name\": \"RawDataSetGUID\", \"value\": %s }, "
                                + "{ \"name\": \"RawDataSetDataSyncTypeID\", \"value\": %s }, { \"name\": \"RawDataSetDataColumnIDsString\", \"value\": %s }, "
                                + "{ \"name\": \"RawDataSetDataString\", \"value\": %s },{\"name\": \"MiscSettings\",\"value\": null} ] }",
                        StringUtil.quoteOrNull(StringUtil.escapeJsonString(rawDataSetUID)), StringUtil.quoteOrNull(StringUtil.escapeJsonString(rawDataSyncType + "")),
                        StringUtil.quoteOrNull(StringUtil.escapeJsonString(columnIdsString)), StringUtil.quoteOrNull(StringUtil.escapeJsonString(rawDataSetString)));

		h.setUrl(url);
		// Unlike fetchSurveyAttachments, this body is passed through escapeUnicode instead of
		// URL-encoding the whole request.
		h.setBody("post=" + StringUtil.escapeUnicode(req));
		h.setCookieStore(profile.getCookieStore());
		String response = h.postText();

		// Success requires dataset.data[0][0].Status to equal "OK". A null reply, a missing key, a
		// wrong shape or any other exception yields false.
		try {
			JSONObject obj = new JSONObject(response);

			String status = obj.getJSONObject("dataset").getJSONArray("data").getJSONArray(0).getJSONObject(0).getString("Status");
			return ("OK".equals(status));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The decline reason is read from the survey's field and sent URL-encoded together with the
	 * survey's server ID.
	 */
	public static boolean declineSurvey(Survey survey) {
		Profile profile = survey.getProfile();
		HttpFetcher h = new HttpFetcher();
		h.setCookieStore(profile.getCookieStore());
		h.setUrl(String.format(Locale.US, "%s/mobiaudit/SurveyDecline.asp", profile.getUrl()));
		h.setBody(String.format(
				Locale.US,
				"username=%s&password=%s&SurveyInstanceID=%s&DeclineReason=%s&mode=iframe&confirmed=1&keepalive=true&usesession=true",
				StringUtil.urlEncode(profile.getUsername()), StringUtil.urlEncode(profile.getPassword()),
				StringUtil.urlEncode(survey.getServerID()), StringUtil.urlEncode(survey.declineReason)));

		String response = h.postText();
		// Success needs this exact reply text, including spaces. Any other wording or whitespace
		// counts as failure.
		return (response != null && response.equals("{ \"status\": \"ok\", \"message\": \"Survey Declined.\" }"));
	}

    /**
     * Returns an unsent fetcher that asks for a 160 by 160 thumbnail of the given URL. Credentials
     * are sent in the body.
     */
    public static HttpFetcher getThumbnailRequest(Profile profile, String url) {
        HttpFetcher h = new HttpFetcher();
        h.setCookieStore(profile.getCookieStore());

        String fullUrl = String.format(Locale.US, "%s/mobiaudit/GetThumbnail.asp", profile.getUrl());
        h.setBody(String.format(Locale.US, "username=%s&password=%s&URL=%s&W=%d&H=%d", StringUtil.urlEncode(profile.getUsername()), StringUtil.urlEncode(profile.getPassword()),
                StringUtil.urlEncode(url), 160, 160));

        h.setUrl(fullUrl);
        return h;
    }

    /**
     * Clears the profile's cookie store before attaching it. The inbox call therefore starts from
     * whatever store the profile holds after a null is set.
     */
    @SuppressLint("NewApi")
    public static String fetchInbox(Profile profile) {
        HttpFetcher h = new HttpFetcher();
        String url = String.format(Locale.US, "%s/mobiaudit/GetInbox.asp", profile.getUrl());
        h.setUrl(url);
        profile.setCookieStore(null);
        profile.setCookieStore(null);
        h.setCookieStore(profile.getCookieStore());

        // If reading the package info fails, the version name stays empty and the request is still
        // sent.
        String versionName = "";
        try {
            Context context = MobiAuditApplication.getAppContext();
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }
        int verCode = MobiAuditApplication.getVersionCode();

        // The byte counters stay at -1 on SDKs before FROYO. TrafficStats also reports -1 when
        // counting is unsupported.
        long totalTxBytes = -1;
        long totalRxBytes = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            totalRxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
            totalTxBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());
        }
        String deviceOSVersion = Build.VERSION.RELEASE;
        // Cuts long OS release strings to 10 characters. For example, "4.4.2-custom-build" becomes
        // "4.4.2-cust".
        if (deviceOSVersion != null && deviceOSVersion.length() > 10)
            deviceOSVersion = deviceOSVersion.substring(0, 10);
        h.setBody(String.format(
                Locale.US,
                "username=%s&password=%s&format=json&showcert=1&showacc=1&deviceOs=Android&deviceManufacturer=%s&deviceModel=%s&deviceOSVersion=%s&deviceFingerPrint=%s&isFirstSync=%s&appRxBytes=%d&appTxBytes=%d&version=%s&versionInt=%d&compressed=true&utfnobom=true&keepalive=true&usesession=true&osm=1",
                StringUtil.urlEncode(profile.getUsername()), StringUtil.urlEncode(profile.getPassword()), StringUtil.urlEncode(Build.MANUFACTURER),
                StringUtil.urlEncode(Build.MODEL), StringUtil.urlEncode(deviceOSVersion), StringUtil.urlEncode(Build.FINGERPRINT),
                StringUtil.urlEncode(profile.isFirstSync ? "true" : "false"), totalRxBytes, totalTxBytes, StringUtil.urlEncode(versionName), verCode));

        return h.postText();
    }

    /**
     * Posts credentials and options for one survey instance and returns the raw XML reply text.
     * genVersion is inserted without encoding.
     */
    public static String fetchSurveyXml(Profile profile, String serverId, String genVersion) {
        String url;// <mobiaudit>/mobiaudit/GetSurveyXML.asp?SurveyInstanceID=%s
        String body = "username=%s&password=%s&newskips=true&jsonrules=true&genVersion=%s&compressed=true&utfnobom=true&keepalive=true&usesession=true";

        url = String.format(Locale.US, "%s/mobiaudit/GetSurveyXML.asp?SurveyInstanceID=%s", profile.getUrl(), StringUtil.urlEncode(serverId));

        body = String.format(Locale.US, body, StringUtil.urlEncode(profile.getUsername()), StringUtil.urlEncode(profile.getPassword()), genVersion);

        HttpFetcher fetcher = new HttpFetcher();
        fetcher.setCookieStore(profile.getCookieStore());
        return fetcher.setUrl(url).setBody(body).postText();

    }

	/**
	 * Sends every argument URL-encoded in a GET query and returns the raw reply, retrying through
	 * getTextWithRetry.
	 */
	public static String addHistoryEvent(final Profile profile, String id, String eventType, String description, String intParam1, String intParam2) {
		String url = String
				.format(Locale.US,
						"%s/mobiaudit/addHistoryEvent.asp?username=%s&password=%s&SurveyInstanceID=%s&eventType=%s&description=%s&intParam1=%s&intParam2=%s",
						profile.getUrl(), StringUtil.urlEncode(profile.getUsername()), StringUtil.urlEncode(profile.getPassword()), StringUtil.urlEncode(id),
						StringUtil.urlEncode(eventType), StringUtil.urlEncode(description), StringUtil.urlEncode(intParam1), StringUtil.urlEncode(intParam2));

		HttpFetcher fetcher = new HttpFetcher();
		fetcher.setCookieStore(profile.getCookieStore());
		return fetcher.setUrl(url).getTextWithRetry();
	}

	/**
	 * Same request shape as declineSurvey but without a reason, sent to the accept endpoint.
	 */
	public static boolean acceptSurvey(Survey survey) {
		Profile profile = survey.getProfile();
		HttpFetcher h = new HttpFetcher();
		h.setCookieStore(profile.getCookieStore());
		h.setUrl(String.format(Locale.US, "%s/mobiaudit/SurveyAccept.asp", profile.getUrl()));
		h.setBody(String.format(
				Locale.US,
				"username=%s&password=%s&SurveyInstanceID=%s&mode=iframe&confirmed=1&keepalive=true&usesession=true",
				StringUtil.urlEncode(profile

				.getUsername()), StringUtil.urlEncode(profile.getPassword()), StringUtil.urlEncode(survey.getServerID())));
		String response = h.postText();
		// Accepted only on this exact reply string. An "ok" status or extra spaces count as
		// failure.
		return (response != null && response.equals("{ \"status\": \"accepted\", \"message\": \"\" }"));
	}

	/**
	 * Uses the mystservices endpoint rather than /mobiaudit and returns the raw reply text.
	 */
	public static String fetchMspList(Profile profile) {
		HttpFetcher h = new HttpFetcher();

		h.setCookieStore(profile.getCookieStore());

		h.setUrl(String
				.format(Locale.US,
						"%s/mystservices/service.asp?action=maj.aggregator.mobiaudit.msplist.get&username=%s&password=%s&keepalive=true&usesession=true",
						profile.getUrl(), StringUtil.urlEncode(profile.getUsername()), StringUtil.urlEncode(profile.getPassword())));
		return h.getTextWithRetry();
	}

	/**
	 * Posts the image id in the body and returns the raw reply, leaving its parsing to the caller.
	 */
	public static String deleteAttachment(Profile profile, String mediaHubImageId) {
		HttpFetcher h = new HttpFetcher();

		String pattern = "%s/mobiaudit/DeleteAttachment.asp";
		String url = String.format(Locale.US, pattern, profile.getUrl());
		String pBody = String.format(Locale.US, "username=%s&password=%s&ImageID=%s&keepalive=true&usesession=true", StringUtil.urlEncode(profile.getUsername()),
				StringUtil.urlEncode(profile.getPassword()), StringUtil.urlEncode(mediaHubImageId));

		h.setCookieStore(profile.getCookieStore());

		return h.setUrl(url).setBody(pBody).postText();
	}

	/**
	 * Returns true only when the server confirms receipt. Failures are also written to the audit
	 * log.
	 */
	public static boolean submitSurvey(Survey survey) {
		Profile profile = survey.getProfile();

		String url = String.format(Locale.US, "%s/mobiaudit/SurveySendCompleted.asp", profile.getUrl());
		String postBody = String.format(Locale.US, "username=%s&password=%s&SurveyInstanceID=%s&keepalive=true&usesession=true", StringUtil.urlEncode(profile.getUsername()),
				StringUtil.urlEncode(profile.getPassword()), survey.getServerID());

		HttpFetcher h = new HttpFetcher();
		h.setCookieStore(profile.getCookieStore());

		h.setUrl(url);
		h.setBody(postBody);
		String response = h.postText();

		// Both checks must pass: the reply must start with the ok confirmation prefix and must
		// contain neither an error stat nor an Error element anywhere.
		boolean isOk = response != null && response.startsWith("<Response stat=\"ok\" confirmation=\"") && !response.contains("stat=\"error\"")
				&& !response.contains("<Error>");

		// The log entry records the reply text, or the HTTP status code when there is no reply. An
		// exception while logging is printed and does not change the returned result.
		if (!isOk)
			try {
				AuditLog.appendEntry(survey.getProfile().getId(), survey.getIdForLogs(), "ERROR SUBM", "Sync error on submit. Resp: " + (response != null ? response : h.getStatusCode()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		return isOk;

	}

    /**
     * Returns an unsent fetcher. As in getImageRequest, the filename is sent as the password
     * parameter.
     */
    public static HttpFetcher getAudioRequest(Profile profile, String id, String filename) {
        HttpFetcher h = new HttpFetcher();
        h.setCookieStore(profile.getCookieStore());

        String urlPattern = "%s/mobiaudit/Proxy.asp?proxyCommand=getattachment&ID=%s&password=%s";
        String url = String.format(Locale.US, urlPattern, profile.getUrl(), StringUtil.urlEncode(id), StringUtil.urlEncode(filename));
        h.setUrl(url);
        // the password parameter is masked in the log
        Log.i(TAG, "AUDIO URL: " + String.format(Locale.US, urlPattern, profile.getUrl(), StringUtil.urlEncode(id), "***"));
        return h;
    }

	/**
	 * Unlike fetchInbox, the version name comes from the application class, and all values travel
	 * in a GET query.
	 */
	public static String fetchOnboarding(Profile profile) {
		String versionName = MobiAuditApplication.getVersionName();

		int verCode = MobiAuditApplication.getVersionCode();
		HttpFetcher fetcher = new HttpFetcher();
		fetcher.setCookieStore(profile.getCookieStore());
		String url = String.format(Locale.US,
				"%s/mobiaudit/Onboarding.asp?" + "username=%s&" + "password=%s&" + "version=%s&" + "versionInt=%d&" + "keepalive=true&" + "usesession=true", profile.getUrl(),
				StringUtil.urlEncode(profile.getUsername()), StringUtil.urlEncode(profile.getPassword()), StringUtil.urlEncode(versionName), verCode);
		fetcher.setUrl(url);
		return fetcher.getTextWithRetry();
	}

	/**
	 * Returns an unsent fetcher whose body is the caller's pre-built pParam, used as given without
	 * encoding.
	 */
	public static HttpFetcher getSurveyPostRequest(Profile profile, String pParam) {
		HttpFetcher h = new HttpFetcher();
		String url = String.format(Locale.US, "%s/mobiaudit/SurveyPost.asp", profile.getUrl());
		h.setBody(pParam);
		h.setUrl(url);
		h.setCookieStore(profile.getCookieStore());
		return h;
	}

	/**
	 * Registers the device token regId for this profile under application id 1001, the same id
	 * unregisterNotification uses.
	 */
	public static String registerNotification(Profile profile, String regId) {

		HttpFetcher h = new HttpFetcher();
		h.setCookieStore(profile.getCookieStore());
		h.setUrl(String.format(Locale.US, "%s/mobiaudit/RegisterNotification.asp", profile.getUrl()));
		h.setBody(String.format(Locale.US, "username=%s&password=%s&application=1001&registration=%s&profile=%s" + "&keepalive=true&usesession=true",
				StringUtil.urlEncode(profile.getUsername()), StringUtil.urlEncode(profile.getPassword()), StringUtil.urlEncode(regId), StringUtil.urlEncode(profile.getId())));
		return h.postText();
	}

	/**
	 * Success is judged by the reply's stat attribute rather than by the whole reply text.
	 */
	public static boolean deleteSurvey(Profile profile, String serverId) {
		HttpFetcher h = new HttpFetcher();
		h.setCookieStore(profile.getCookieStore());
		h.setUrl(String.format(Locale.US, "%s/mobiaudit/deleteSurvey.asp?username=%s&password=%s&instanceid=%s", profile.getUrl(), StringUtil.urlEncode(profile.getUsername()),
				StringUtil.urlEncode(profile.getPassword()), StringUtil.urlEncode(serverId)));

		String response = h.getTextWithRetry();

		// extractAttribute reads the stat value, so a reply such as <Response stat="ok"/> returns
		// true.
		return (response != null && "ok".equals(StringUtil.extractAttribute(response, "stat")));
	}

	/**
	 * The device id travels in the query, and the content goes in a data body field passed through
	 * escapeUnicode.
	 */
	public static String sendBlackBox(Profile profile, String content) {
		String deviceId = MobiAuditApplication.getDeviceId(MobiAuditApplication.getAppContext());

		HttpFetcher h = new HttpFetcher();
		h.setCookieStore(profile.getCookieStore());
		h.setUrl(String.format("%s/mobiaudit/BlackBox.asp?username=%s&password=%s&deviceId=%s&keepalive=true&usesession=true", profile.getUrl(),
				StringUtil.urlEncode(profile.getUsername()), StringUtil.urlEncode(profile.getPassword()), StringUtil.urlEncode(deviceId)));
		h.setBody("data=" + StringUtil.escapeUnicode(content));
		h.setCookieStore(profile.getCookieStore());
		String response = h.postText();

		// A null reply with HTTP 500 is returned as the string "500" so callers can tell a server
		// error from other failures, which still return null.
		if (response == null && h.getStatusCode() == 500)
			response = "500";
		return response;
	}

	public static String fetchQuotas(Profile profile, String since) {
		HttpFetcher h = new HttpFetcher();
		// The t parameter is appended only when since is non-null. With since null the URL ends at
		// keepalive=true.
		h.setUrl(String.format(Locale.US, "%s/mobiaudit/GetQuotas.asp?usesession=true&keepalive=true", profile.getUrl()) + (since != null ? "&t=" + StringUtil.urlEncode(since) : ""));
		h.setCookieStore(profile.getCookieStore());
		return h.getTextWithRetry();

	}

}
