/*
 * Holds one survey assignment as received from the server and exposes it to a WebView page through
 * @JavascriptInterface getters and setters. Gson fills the fields, using the @SerializedName keys
 * where given, and skips every transient field. Display getters decode HTML entities and parse
 * date strings on first use, then cache the results in transient fields. UpdateWithRemoteOnSync
 * copies server-owned fields onto a local survey and clears those caches so they are rebuilt from
 * the new values. The paired start/stop methods add elapsed milliseconds to activeTime and
 * totalTime, and getKey and deleteSurveyFiles need a Profile set through setProfile first.
 */
package com.cylara.mobiaudit.dao;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.util.DateFormatter;
import com.cylara.mobiaudit.util.StorageFiles;
import com.cylara.mobiaudit.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Many server flags are kept as strings and read as true only when they equal "1"; see isTemplate,
 * isClosed, isComplete, getIsNotDecline, isAllowPracticeMode and the required checks.
 */
public class Survey {
    public String id;
    public String name;
    public String location;
    @SerializedName("Address")
    public String address;
    @SerializedName("LocationName")
    public String locationName;
    public String city;
    /**
     * Cache for getUnescapedCity; UpdateWithRemoteOnSync resets it to null, and setCity does not.
     */
    private String unescapedCity;
    public String state;
    public String zip;
    public String country;
    @SerializedName("Address2")
    public String address2;
    @SerializedName("protoid")
    public String protoId;
    @SerializedName("familyID")
    private String familyId;
    @SerializedName("MystLocationID")
    private String mystLocationID;
    public String dueUtc;
    public String startUtc;
    public String startLocal;
    public String lastSaved;
    public String progress;
    public String dueLocal;
    public String dueInMinutes;
    public String stat;
    public String spellerr;
    public String locid;
    public String filtered;
    @SerializedName("SKIPPED")
    public String skipped;
    public String work;
    public boolean grayed;
    @SerializedName("PayRate")
    public String payRate;
    @SerializedName("PayCurrency")
    public String payCurrency;
    @SerializedName("PayReimbursement")
    public String payReimbursement;
    public String declineReason;
    
    private String templeteSurveyId;
    @SerializedName("HEAD_DATE")
    public String headDate;
    @SerializedName("HEAD_TIME")
    public String headTime;
    @SerializedName("HEAD_TIMEOUT")
    public String headTimeOut;
    public String icon;
    public String parsedXML;
    @SerializedName("LocationLogo")
    private String locationLogo;
    @SerializedName("IsNotDecline")
    public String isNotDecline;
    public String isReturnedToShopper;
    @SerializedName("AllowSendIncomplete")
    public String allowSendIncomplete;
    @SerializedName("InboxVisibility")
    public String inboxVisibility;
    @SerializedName("CertIDsCSV")
    private String certIDsCSV;
    @SerializedName("Geography")
    String geography;
    
    @SerializedName("WorkflowStepID")
    private Integer workflowStepID;
    @SerializedName("EvaluationTypeID")
    private Integer evaluationTypeID;
    private Integer warnings;
    
    @SerializedName("customProps")
    private List<CustomProperty> customProperties;
    @SerializedName("customPropsMapping")
    private List<CustomPropertyMapping> customPropertyMapping;
    @SerializedName("instanceCustomProps")
    private List<InstanceCustomProperty> instanceCustomProperties;
    

    /**
     * When null, getServerID falls back to id; wasTemp is true only when this is set and differs
     * from id.
     */
    public String serverID;

	/**
	 * Holds "1" for a template; setTemplete writes "1" or null, and isTemplate tests for "1".
	 */
	@SerializedName("IsTemplate")
    public String isTemplateField;

	/**
	 * Read by isClosed, which is true only for "1".
	 */
	@SerializedName("IsClosed") private String closed;
    @SerializedName("AcceptanceRequired") public String acceptanceRequired;
    @SerializedName("CertificationRequired") public String certificationRequired;
    public String versionid;

    /**
     * Both counters are in milliseconds and may be null; getTotalTime and getActiveTime report
     * null as 0, and the stop methods start from 0 when null.
     */
    public Long totalTime;
    public Long activeTime;

    /**
     * Lazily built display strings; a null value means the cache is not filled yet, and
     * UpdateWithRemoteOnSync clears the name and location caches.
     */
    private transient String unescapedName = null;
    private transient String unescapedLocation = null;
    private transient String unescapedLocationLogo = null;

    @SerializedName("familyName") private String familyName;
    
    @SerializedName("GenerationVersion")
    private String generationVersion;
    
    @SerializedName("loadPredefinedOnly")
    private boolean loadPredefinedOnly = false;
    
    public boolean sync;
    public boolean saved;
    public boolean submitting = false;
    public boolean allowAttachments = false;
    public boolean hasAttachments = false;
    public boolean decline = false;
    public boolean temp = false;

    public boolean shouldSubmitOnCompleted = false;

    /*DATE RELATED FIELDS!!*/
    public Date timestamp;
    /**
     * Parsed and formatted date caches, filled on first call by the matching getter and reset by
     * UpdateWithRemoteOnSync so a changed date string is parsed again.
     */
    private transient String startDateInbox;
    private transient Date startDateDate;
    private transient Date dueDate;
    private transient String dueDateInbox;
    private transient String plannedDateInbox;
    private transient Date plannedDateDate;
    @SerializedName("PlannedDate")
    public String plannedDate;

    /**
     * Not serialized; getKey and deleteSurveyFiles dereference it, so it must be set before either
     * is called.
     */
    private transient Profile profile;

    @SerializedName("Accuracy")
    String accuracy;

    @SerializedName("MystClientID")
    public String clientID;
    @SerializedName("MystClientName")
    public String clientName;

    @SerializedName("MystClientContactEmail")
    public String clientContactEmail;

    @SerializedName("MystClientContactPhone")
    public String clientContactPhone;


    @SerializedName("NumberOfRequiredAttachments")
    public String numberOfRequiredAttachments;

    @SerializedName("PackageID")
    public String packageID;

    @SerializedName("AllowPracticeMode")
    public String allowPracticeMode;


    public boolean drop;

    /**
     * Counter changed only through its setter and incrementSuspendCount; this class never reads it
     * for any decision.
     */
    private int suspendCount;

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimestampString(){
        return DateFormatter.formatTimestamp(timestamp);
    }
    
    /**
     * Each entry is the moment addScreenOut or addDiscard ran. Because these are sets of Date, two
     * calls within the same millisecond compare equal and leave a single entry.
     */
    private HashSet<Date> screenOuts = new HashSet<Date>();
    private HashSet<Date> discards = new HashSet<Date>();
    public boolean practice = false;

    @JavascriptInterface
    public String getId() {
        return id;
    }

    @SerializedName("imagecount")
    public int imageCount;


    /**
     * Epoch milliseconds when the current timing interval began, or null while no interval is
     * running; transient, so an interval that is still running is not saved.
     */
    public transient Long activeTimeStart;
    public transient Long totalTimeStart;


    /**
     * Getter of the String representation of the Survey name.  The String will have all HTML escape sequences removed.
     * @return The Survey name with all HTML escape sequences removed.
     */
    @JavascriptInterface
    public String getUnescapedName() {
        // The cache is filled from getName on first call and is reset only by
        // UpdateWithRemoteOnSync; setName leaves the old cached value in place.
        if (unescapedName == null) {
            unescapedName = StringUtil.unescapeHtml(getName());
        }
        return unescapedName;
    }

    @JavascriptInterface
    public String getUnescapedCity() {
        // Applies unescapeHtml on top of getCity, which already unescapes city once. Cached
        // until a remote sync clears it.
        if (unescapedCity == null) {
            // getCity has already run unescapeHtml4 and turned null into "", so this second decode
            // handles doubly encoded text; for example "&amp;lt;" becomes "&lt;" and then "<".
            unescapedCity = StringUtil.unescapeHtml(getCity());
        }
        return unescapedCity;
    }

    /**
     * Shares its cached value with {@link #getUnescapedName()}.
     * @return The survey name with all HTML escape sequences removed.
     */
    @JavascriptInterface
    public String getEscapedName() {
        // Whichever of this method and getUnescapedName runs first fills the cache, and both then
        // return that same string.
        if (unescapedName == null) {
            unescapedName = StringUtil.unescapeHtml(getName());
        }
        return unescapedName;
    }

    /**
     * Getter of the unescaped location name, with "&lt;&gt;" kept as an escape sequence.
     * @return The unescaped location name.
     */
    @JavascriptInterface
    public String getEscapedLocation() {
        if (unescapedLocation == null) {
            // Decodes everything and then re-encodes only an adjacent "<>" pair. For example, "A
            // &lt;&gt; B" becomes "A <> B" and then "A &lt;&gt; B" again, while a lone "&lt;"
            // stays decoded as "<".
            unescapedLocation = StringUtil.unescapeHtml(getLocation()).replace("<>", "&lt;&gt;");
        }
        return unescapedLocation;
    }

    @JavascriptInterface
    public String getLocationLogoUnescaped() {
        if (unescapedLocationLogo == null) {
            // setLocationLogo clears this cache, but UpdateWithRemoteOnSync neither clears it nor
            // copies the logo.
            unescapedLocationLogo = StringEscapeUtils.unescapeHtml4(locationLogo);
        }
        return unescapedLocationLogo;
    }

    public String getIdForInbox() {
        // Builds the inbox label from up to three parts. With id "T7", serverID "4500" and
        // practice on, the result is "4500 - PRACTICE - T7"; with serverID null or equal to id,
        // and practice off, it is just "T7".
        return (wasTemp()? getServerID()+ " - " : "") + (isPractice() ? "PRACTICE - " : "") + getId();
    }

    @JavascriptInterface
    public String getStartDateForInbox() {
        if (startDateInbox == null) {
            startDateInbox = DateFormatter.formatForInbox(getStartUtcDate());
            // A missing or unparsable start date gives null or "" from the formatter, so the cell
            // shows "-" instead. getDueForInbox has no such fallback.
            if (startDateInbox == null || "".equals(startDateInbox)) {
                startDateInbox = "-";
            }
        }
        return startDateInbox;
    }

    public String getIdForLogs() {
        // Appends serverID only when one is set, so a survey that came from the server logs just
        // its id.
        if(serverID == null) {
            return getId();
        }
        return getId() + " " + serverID;
    }

    public Date getDueUtcDate() {
        if (dueDate == null) {
            // If parsing returns null, the cache stays null and the string is parsed again on the
            // next call.
            dueDate = DateFormatter.parseUtc(getDueUtc());
        }
        return dueDate;
    }

    @JavascriptInterface
    public String getDueForInbox() {
        if (dueDateInbox == null) {
            dueDateInbox = DateFormatter.formatForInbox(getDueUtcDate());
        }
        return dueDateInbox;
    }

    @JavascriptInterface
    public String getPlannedForInbox() {
        if (plannedDateInbox == null) {
            plannedDateInbox = DateFormatter.formatForInbox(getPlannedDate());
            if (plannedDateInbox == null || "".equals(plannedDateInbox)) {
                plannedDateInbox = "-";
            }
        }
        return plannedDateInbox;
    }

    public Date getStartUtcDate() {
        if (startDateDate == null) {
            startDateDate = DateFormatter.parseUtc(getStartUtc());
        }
        return startDateDate;
    }

    public void copyWasTempAtributesFrom(Survey server) {
        // Takes the server copy's getServerID, which is its own id when it has no serverID.
        // Afterwards wasTemp is true whenever that value differs from this survey's id.
        this.serverID = server.getServerID();
    }

    public String getServerID() {
        return serverID == null ? id : serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    @JavascriptInterface
    public boolean isTemp() {
        return temp;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    public boolean wasTemp() {
        // False when either value is null or when both are equal, so a survey created on the
        // server never counts as temporary.
        return id != null && serverID!=null && !serverID.equals(id);
    }

    public Integer getEvaluationTypeID() {
        return evaluationTypeID;
    }
    
    public String getKey() {
        // Concatenates the profile id and survey id with no separator; this throws
        // NullPointerException if no profile is set.
        return this.getProfile().getId() + this.getId();
    }

    @JavascriptInterface
    public boolean isTemplate() {
        return "1".equals(isTemplateField);
    }
    
    /** Returns the family ID when one is set, otherwise the proto ID.
     *  @return The key used for the survey's script
     */
    public String getScriptKey() {
        return  this.getFamilyID() != null && !"".equals(this.getFamilyID()) ? this.getFamilyID() : this.getProtoId();
    }
    
    public String getScriptTitle() {
        // Uses the same test as getScriptKey, so familyName pairs with familyId and name pairs
        // with protoId.
        return  this.getFamilyID() != null && !"".equals(this.getFamilyID()) ? this.getFamilyName() : this.getName();
    }

    public void deleteSurveyFiles() {
        // Removes the saved survey text file under the profile's Surveys folder, then the folder
        // named after the survey id under the profile folder.
        StorageFiles.deleteFile(MobiAuditApplication.getDataDirectory() + profile.getId() + "/Surveys/" + getId() + ".txt");
        StorageFiles.deleteRecursively(MobiAuditApplication.getDataDirectory() + profile.getId() + "/" + getId());
    }

    public boolean isClosed() {
        return "1".equals(closed);
    }

    public String getClosed() {
        return closed;
    }

    public void setClosed(String closed) {
        this.closed = closed;
    }

    public boolean isStartDatePassed() {
        try {
            // When the start date is missing or unparsable, getStartUtcDate returns null,
            // compareTo(null) throws, and the catch reports the date as passed.
            return new Date().compareTo(getStartUtcDate()) >= 0;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Treats the planned date as passed once the current time reaches the start of the planned
     * day. If there is no planned date, compareTo(null) throws,
     * and the catch makes the method return true. Any parse or compare failure also counts as
     * passed.
     */
    public boolean isPlannedDatePassed() {
        try {
            Date plannedDate = getPlannedDate();
            if (plannedDate != null) {
                // Truncation sets the time to midnight of the planned day, so a 15:30 plan counts
                // as passed from 00:00 on that day.
                plannedDate = org.apache.commons.lang3.time.DateUtils.truncate(plannedDate, Calendar.DATE);
            }
            return new Date().compareTo(plannedDate) >= 0;
        } catch (Exception e) {
        	e.printStackTrace();
        	return true;
        }
    }

    @JavascriptInterface
    public String getLocid() { return locid; }

    @JavascriptInterface
    public void setLocid(final String locid) { this.locid = locid; }

    @JavascriptInterface
    public String getName() { return name; }

    @JavascriptInterface
    public void setName(final String name) { this.name = name; }


    @JavascriptInterface
    public String getLocation() { return location; }

    @JavascriptInterface
    public void setLocation(final String location) { this.location = location; }

    @JavascriptInterface
    public String getLocationName() { return StringUtil.unescapeHtml(locationName); }

    /**
     * Returns "" instead of null when unescapeHtml4 yields null.
     */
    @JavascriptInterface
    public String getCity() {
        final String rv = StringEscapeUtils.unescapeHtml4(city);
        return rv != null ? rv : "";
    }

    @JavascriptInterface
    public void setCity(final String city) { this.city = city; }

    @JavascriptInterface
    public String getState() {
        final String rv = StringEscapeUtils.unescapeHtml4(state);
        return rv != null ? rv : "";
    }

    /**
     * Returns "" instead of null when unescapeHtml4 yields null.
     */
    @JavascriptInterface
    public String getZip() {
        final String escapedZip = StringEscapeUtils.unescapeHtml4(zip);
        return escapedZip == null ? "" : escapedZip;
    }

    @JavascriptInterface
    public void setZip(String zip) { this.zip = zip; }

    @JavascriptInterface
    public String getCountry() {
        return StringEscapeUtils.unescapeHtml4(country);
    }

    @JavascriptInterface
    public void setCountry(final String country) { this.country = country; }


    /**
     * Decodes HTML twice, so a value encoded twice, such as "&amp;amp;", becomes "&".
     */
    @JavascriptInterface
    public String getFamilyNameUnescaped() {
        return StringUtil.unescapeHtml(StringUtil.unescapeHtml(getFamilyName()));
    }
    
    @JavascriptInterface
    public String getLocationLogo() { return locationLogo; }

    @JavascriptInterface
    public void setLocationLogo(String locationLogo) {
        this.unescapedLocationLogo = null;
        this.locationLogo = locationLogo;
    }

    @JavascriptInterface
    public String getWork() { return work; }

    @JavascriptInterface
    public void setWork(final String work) { this.work = work; }

    @JavascriptInterface
    public boolean getGrayed() {
        return grayed;
    }

    @JavascriptInterface
    public String getProtoId() {
        return protoId;
    }

    @JavascriptInterface
    public void setProtoId(final String protoId) {
        this.protoId = protoId;
    }
    
    @JavascriptInterface
    public String getFamilyID() {
        return familyId;
    }
    
    public void setFamilyID(final String familyId) {
        this.familyId = familyId;
    }

    public String getMystLocationID() {
        return mystLocationID;
    }

    public void setMystLocationID(String mystLocationID) {
        this.mystLocationID = mystLocationID;
    }

    public String getPayRate() {
        return payRate;
    }

    public void setPayRate(String payRate) {
        this.payRate = payRate;
    }

    public String getPayCurrency() {
        return payCurrency;
    }

    public void setPayCurrency(String payCurrency) {
        this.payCurrency = payCurrency;
    }

    public String getPayReimbursement() {
        return payReimbursement;
    }

    public void setPayReimbursement(String payReimbursement) {
        this.payReimbursement = payReimbursement;
    }

    @JavascriptInterface
    public void setId(final String id) { this.id = id; }

    @JavascriptInterface
    public String getStat() { return stat; }

    public boolean isComplete() {
        // True for stat "complete" or when AllowSendIncomplete is "1", so a survey that may be
        // sent incomplete counts as complete whatever its stat.
        return (getStat() != null && getStat().equals("complete")) || "1".equals(getAllowSendIncomplete());
    }

    @JavascriptInterface
    public String getVersionid() { return versionid; }

	@JavascriptInterface
	public void setVersionid(String versionid) {
		 this.versionid = versionid;
	}

    @JavascriptInterface
    public void setStat(final String stat) { this.stat = stat; }

    @JavascriptInterface
    public String getSkipped() { return skipped; }

    @JavascriptInterface
    public void setSkipped(final String skipped) { this.skipped = skipped; }

    @JavascriptInterface
    public String getSpellerr() { return spellerr; }

    @JavascriptInterface
    public void setSpellerr(final String spellerr) { this.spellerr = spellerr; }

    @JavascriptInterface
    public String getDueUtc() { return dueUtc; }

    @JavascriptInterface
    public void setDueUtc(final String dueUtc) { this.dueUtc = dueUtc; }

    @JavascriptInterface
    public String getStartUtc() {
        return startUtc;
    }

    public void setStartUtc(String startUtc) {
        this.startUtc = startUtc;
    }

    @JavascriptInterface
    public String getProgress() { return progress; }

    @JavascriptInterface
    public void setProgress(final String progress) { this.progress = progress; }

    @JavascriptInterface
    public String getLastSaved() { return lastSaved; }

    @JavascriptInterface
    public void setLastSaved(final String lastSaved) { this.lastSaved = lastSaved; }

    @JavascriptInterface
    public String getIcon() { return icon; }

    @JavascriptInterface
    public void setIcon(final String icon) { this.icon = icon; }

    @JavascriptInterface
    public String getDueLocal() { return dueLocal; }

    @JavascriptInterface
    public void setDueLocal(final String dueLocal) { this.dueLocal = dueLocal; }

    @JavascriptInterface
    public String getDueInMinutes() { return dueInMinutes; }

    @JavascriptInterface
    public void setDueInMinutes(final String dueInMinutes) { this.dueInMinutes = dueInMinutes; }

    public String getAddress() { return StringUtil.unescapeHtml(address); }

    public String getAddress2() { return StringUtil.unescapeHtml(address2); }

    @JavascriptInterface
    public boolean getSync() { return sync; }

    @JavascriptInterface
    public void setSync(final boolean sync) { this.sync = sync; }

    @JavascriptInterface
    public boolean getSaved() {
        return saved;
    }

    @JavascriptInterface
    public void setSaved(final boolean saved) { this.saved = saved; }

    @JavascriptInterface
    public String getHeadDate() {
        return headDate;
    }

    @JavascriptInterface
    public void setHeadDate(final String headDate) {
        this.headDate = headDate;
    }

    @JavascriptInterface
    public String getHeadTime() {
        return headTime;
    }

    @JavascriptInterface
    public void setHeadTime(final String headTime) {
        this.headTime = headTime;
    }

    @JavascriptInterface
    public String getHeadTimeOut() {
        return headTimeOut;
    }

    @JavascriptInterface
    public void setHeadTimeOut(final String headTimeOut) {
        this.headTimeOut = headTimeOut;
    }

    @JavascriptInterface
    public String getParsedXML() {
        return parsedXML;
    }

    @JavascriptInterface
    public void setParsedXML(final String parsedXML) {
        this.parsedXML = parsedXML;
    }

    @JavascriptInterface
    public String getIsReturnedToShopper() {
        return isReturnedToShopper;
    }

    @JavascriptInterface
    public void setIsReturnedToShopper(final String isReturnedToShopper) {
        this.isReturnedToShopper = isReturnedToShopper;
    }

    public boolean isReturnedToShopper() {
        return "1".equals(isReturnedToShopper);
    }

    @JavascriptInterface
    public void setAllowSendIncomplete(String allowSendIncomplete) {
        this.allowSendIncomplete = allowSendIncomplete;
    }

    public String getInboxVisibility() {
        return inboxVisibility;
    }

    public boolean isInboxVisibility() {
        // Hidden only when the value is exactly "0"; null or any other value means the survey is
        // visible.
        return inboxVisibility == null || !inboxVisibility.equals("0"); 
    }

    public void setInboxVisibility(String inboxVisibility) {
        this.inboxVisibility = inboxVisibility;
    }

    @JavascriptInterface
    public boolean getIsNotDecline() {
        return "1".equals(isNotDecline);
    }

    public String getClientContactEmail() {
		return clientContactEmail;
	}

	public void setClientContactEmail(String clientContactEmail) {
		this.clientContactEmail = clientContactEmail;
	}

	public String getClientContactPhone() {
		return clientContactPhone;
	}

	public void setClientContactPhone(String clientContactPhone) {
		this.clientContactPhone = clientContactPhone;
	}

	@JavascriptInterface
    public String getFiltered() {
        return filtered;
    }

    @JavascriptInterface
    public void setFiltered(final String filtered) {
        this.filtered = filtered;
    }

    @JavascriptInterface
    public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	@JavascriptInterface
    public String getClientName() {
        return clientName;
    }
	
	@JavascriptInterface
    public String getClientNameUnescaped() {
        return StringUtil.unescapeHtml(getClientName());
    }
	
    public void setClientName(final String clientName) {
        this.clientName = clientName;
    }
    
    @JavascriptInterface
    public String getFamilyName() {
		return familyName;
	}
    
    public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

    public String getPackageID() {
        return packageID;
    }

    public void setPackageID(String packageID) {
        this.packageID = packageID;
    }

    @JavascriptInterface
    public String getGeography() {
        return geography;
    }

    @JavascriptInterface
    public void setGeography(String geography) {
        this.geography = geography;
    }

    @JavascriptInterface
    public boolean isAllowAttachments() {
        return allowAttachments;
    }

    @JavascriptInterface
    public void setAllowAttachments(final boolean allowAttachments) {
        this.allowAttachments = allowAttachments;
    }

    @JavascriptInterface
    public boolean isHasAttachments() {
        return hasAttachments;
    }

    @JavascriptInterface
    public void setHasAttachments(final boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    public void setTemplete(boolean templete) {
        this.isTemplateField = templete ? "1" : null;
    }

    public String getTempleteSurveyId() {
        return templeteSurveyId;
    }

    public void setTempleteSurveyId(final String templeteSurveyId) {
        this.templeteSurveyId = templeteSurveyId;
    }

    public List<CustomProperty> getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(List<CustomProperty> customProperties) {
        this.customProperties = customProperties;
    }

    public List<CustomPropertyMapping> getCustomPropertyMapping() {
        return customPropertyMapping;
    }

    public void setCustomPropertyMapping(List<CustomPropertyMapping> customPropertyMapping) {
        this.customPropertyMapping = customPropertyMapping;
    }

    public String getCustomPropertiesString() {
        List<CustomProperty> customProperties = getCustomProperties();
        // A null list returns null, and an empty list also ends with null through the length check
        // below.
        if (customProperties == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (CustomProperty cp : getCustomProperties()) {
            // A value that is empty or only whitespace is shown as "-". Names and values are
            // HTML-decoded, but the result is joined with "<br/>" markup.
            if (cp.getValue() != null && !cp.getValue().trim().equals("")) {
                sb.append(StringUtil.unescapeHtml(cp.getName())).append(": ").append(StringUtil.unescapeHtml(cp.getValue())).append("<br/>");
            } else {
                sb.append(StringUtil.unescapeHtml(cp.getName())).append(": - <br/>");
            }
        }

        if (sb.length() > 0) {
            // Removes the separator after the last entry. With Size "L" and Color blank, the
            // builder holds "Size: L<br/>Color: - <br/>" and the method returns "Size:
            // L<br/>Color: - ", which keeps the trailing space.
            return sb.substring(0, sb.length() - "<br/>".length());
        }
        return null;
    }

	public Integer getWorkflowStepID() { return workflowStepID; }

    public void setWorkflowStepID(Integer workflowStepID) { this.workflowStepID = workflowStepID; }

    @JavascriptInterface
    public boolean isCertificationRequired() {
        return this.certificationRequired != null && this.certificationRequired.equals("1");
    }

    @JavascriptInterface
    public boolean isAcceptanceRequired() {
        return this.acceptanceRequired != null && this.acceptanceRequired.equals("1");
    }

    public boolean isDrop() { return drop; }

    public void setDrop(boolean drop) { this.drop = drop; }

    @JavascriptInterface
    public String getNumberOfRequiredAttachments() { return numberOfRequiredAttachments; }

    @JavascriptInterface
    public void setNumberOfRequiredAttachments(String numberOfRequiredAttachments) {
        this.numberOfRequiredAttachments = numberOfRequiredAttachments;
    }

    public String getAccuracy() { return accuracy; }

    public void setAccuracy(String accuracy) { this.accuracy = accuracy; }

    public Date getPlannedDate() {
        if (plannedDateDate == null) {
            // As with the other date caches, a null parse result is not cached, so the string is
            // parsed again on each call.
            plannedDateDate = DateFormatter.parsePlannedDate(plannedDate);
        }
        return plannedDateDate;
    }

    @JavascriptInterface
    public String getPlannedDateString() { return plannedDate; }

    public int getSuspendCount() { return suspendCount; }

    public void setSuspendCount(int suspendCount) { this.suspendCount = suspendCount; }

    public void incrementSuspendCount() { suspendCount++; }

    @JavascriptInterface
    public boolean isAllowPracticeMode() {
        return "1".equals(allowPracticeMode);
    }

    public boolean isShouldSubmitOnCompleted() {
        return shouldSubmitOnCompleted;
    }

    public void setShouldSubmitOnCompleted(boolean shouldSubmitOnCompleted) {
        this.shouldSubmitOnCompleted = shouldSubmitOnCompleted;
    }

    public boolean isLoadPredefinedOnly() {
        return loadPredefinedOnly;
    }

    public void setLoadPredefinedOnly(boolean loadPredefinedOnly) {
        this.loadPredefinedOnly = loadPredefinedOnly;
    }

    public void setGenerationVersion(String generationVersion) {
        this.generationVersion = generationVersion;
    }

    public String getGenerationVersion() {
        // Never returns null; an unset version is returned as "".
        return generationVersion == null ? "" : generationVersion;
    }
 
    public boolean isPractice() {
        return practice;
    }

    public void setPractice(boolean practice) {
        this.practice = practice;
    }

    @JavascriptInterface
    public void setGrayed(boolean grayed) {
        this.grayed = grayed;
    }

    public int getImageCount() {
        return imageCount;
    }

	public void addToImageCount(int count) {
		// A change that would make the count negative is ignored rather than clamped; with
		// imageCount 2, adding -3 leaves it at 2.
		if(imageCount + count >= 0) {
			imageCount += count;
		}
	}

    public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

    @JavascriptInterface
    public Long getActiveTime() {
        if (activeTime == null) {
            return 0L;
        }
        return activeTime;
    }

    @JavascriptInterface
    public void setActiveTime(Long activeTime) {
        this.activeTime = activeTime;
    }

    @JavascriptInterface
    public void activeTimeStart() {
        // Closes any interval that is already running before opening a new one, so no time is
        // lost. Starting at 1000 ms and again at 4000 ms adds 3000 to activeTime and restarts from
        // 4000.
        if (activeTimeStart != null) {
            activeTimeStop();
        }

        activeTimeStart = new Date().getTime();
        Log.i("ACTIVE TIME", "ACTIVE TIME: Start!");
    }

    @JavascriptInterface
    public void activeTimeStop() {
        // Without a running interval nothing is added and only the log line runs, so calling stop
        // twice is harmless.
        if (activeTimeStart != null) {
            if (activeTime == null) {
                activeTime = 0L;
            }
            long newTime = new Date().getTime();
            // Adds wall-clock milliseconds since the start, so a change to the device clock during
            // an interval changes the amount added.
            activeTime += newTime - activeTimeStart;
            activeTimeStart = null;
        }
        Log.i("ACTIVE TIME", "ACTIVE TIME: Stop! : " + activeTime);
    }

    @JavascriptInterface
    public Long getTotalTime() {
        if (totalTime == null) {
            return 0L;
        }
        return totalTime;
    }

    @JavascriptInterface
    public void setTotalTime(Long totalTime) {
        this.totalTime = totalTime;
    }

    @JavascriptInterface
    public void totalTimeStart() {
        // Same restart rule as activeTimeStart; the total counter runs independently of the active
        // counter.
        if (totalTimeStart != null) {
            totalTimeStop();
        }

        totalTimeStart = new Date().getTime();
        Log.i("ACTIVE TIME", "ACTIVE TIME: TT Start!");
    }

    @JavascriptInterface
    public void totalTimeStop() {
        // Mirrors activeTimeStop: the elapsed milliseconds go into totalTime and the interval is
        // cleared.
        if (totalTimeStart != null) {
            if (totalTime == null) {
                totalTime = 0L;
            }
        	long newTime = new Date().getTime();
            totalTime += newTime - totalTimeStart;
            totalTimeStart = null;
        }
        Log.i("ACTIVE TIME", "ACTIVE TIME: TT Stop! : " + totalTime);
    }

    @JavascriptInterface
    public String getEvaluationTypeIDString() {
        Integer evaluationTypeID = getEvaluationTypeID();
    	// Returns null rather than "null" when unset, so the page can tell a missing id from a
    	// value.
    	return evaluationTypeID == null ? null : Integer.toString(evaluationTypeID);
    }
    
    @JavascriptInterface
    public String getWorkflowStepIDString() {
        Integer workflowStepID = getWorkflowStepID();
        return workflowStepID == null ? null : Integer.toString(workflowStepID);
    }

    @JavascriptInterface
    public Integer getWarnings() {
        return warnings;
    }

    @JavascriptInterface
    public void setWarnings(Integer warnings) {
        this.warnings = warnings;
    }
    
    @JavascriptInterface
    public String getCustomPropertiesJSON() {
    	Gson gson = new Gson();
        // Serializes only the per-instance properties, not customProperties; a null list gives the
        // JSON text "null".
        return gson.toJson(this.instanceCustomProperties);
    }

	public List<InstanceCustomProperty> getInstanceCustomProperties() {
		return instanceCustomProperties;
	}

	public void setInstanceCustomProperties(
			List<InstanceCustomProperty> instanceCustomProperties) {
		this.instanceCustomProperties = instanceCustomProperties;
	}

	public String getCertIDsCSV() {
		return certIDsCSV;
	}
	
	public int getCertIDsCount() {
		String certIDsCSVAux = getCertIDsCSV();
		// A null or empty CSV counts as zero, since splitting "" would otherwise yield one empty
		// element.
		if (certIDsCSVAux == null || "".equals(certIDsCSVAux)) {
			return 0;
		}
		// String.split drops trailing empty parts and keeps leading ones: "12,34,56" gives 3,
		// "12,34," gives 2 and ",12" gives 2.
		return certIDsCSVAux.split(",").length;
	}

	public void setCertIDsCSV(String certIDsCSV) {
		this.certIDsCSV = certIDsCSV;
	}

	public void UpdateWithRemoteOnSync(Survey remoteSurvey) {
		// The caches are cleared first so every lazy getter parses and decodes the newly copied
		// values. latlng is cleared here but unescapedLocationLogo is not.
		this.unescapedName = null;
		this.unescapedLocation = null;
		this.unescapedCity = null;
		this.startDateDate = null;
		this.latlng = null;
		this.dueDateInbox = null;
		this.dueDate = null;
		this.startDateInbox = null;
		this.plannedDateInbox = null;
		this.plannedDateDate = null;
		
		// Only the fields listed here follow the server. id, serverID, stat, progress, the time
		// counters and locationLogo keep their local values.
		this.name = remoteSurvey.name;
		this.location = remoteSurvey.location;
		this.address = remoteSurvey.address;
		this.address2 = remoteSurvey.address2;
		this.locationName = remoteSurvey.locationName;
		this.state = remoteSurvey.state;
		this.zip = remoteSurvey.zip;
		this.city = remoteSurvey.city;
		this.country = remoteSurvey.country;
		this.dueLocal = remoteSurvey.dueLocal;
		this.dueUtc = remoteSurvey.dueUtc;
		this.isNotDecline = remoteSurvey.isNotDecline;
		this.certificationRequired = remoteSurvey.certificationRequired;
		this.acceptanceRequired = remoteSurvey.acceptanceRequired;
		this.isReturnedToShopper = remoteSurvey.isReturnedToShopper;
		this.startUtc = remoteSurvey.startUtc;
		this.plannedDate = remoteSurvey.plannedDate;
		this.allowPracticeMode = remoteSurvey.allowPracticeMode;
		this.isTemplateField = remoteSurvey.isTemplateField;
		this.customProperties = remoteSurvey.customProperties;
		this.customPropertyMapping = remoteSurvey.customPropertyMapping;
		this.instanceCustomProperties = remoteSurvey.instanceCustomProperties;
		this.workflowStepID = remoteSurvey.workflowStepID;
		this.evaluationTypeID = remoteSurvey.evaluationTypeID;
		this.allowSendIncomplete = remoteSurvey.allowSendIncomplete;
		this.geography = remoteSurvey.geography;
		this.accuracy = remoteSurvey.accuracy;
		this.closed = remoteSurvey.closed;
		this.clientName = remoteSurvey.clientName;
		this.certIDsCSV = remoteSurvey.certIDsCSV;
		this.inboxVisibility = remoteSurvey.inboxVisibility;
		this.setFamilyID(remoteSurvey.getFamilyID());
		this.setFamilyName(remoteSurvey.getFamilyName());
		this.setMystLocationID(remoteSurvey.getMystLocationID());
		this.setPayRate(remoteSurvey.getPayRate());
		this.setPayReimbursement(remoteSurvey.getPayReimbursement());
		this.setPayCurrency(remoteSurvey.getPayCurrency());
		// A survey already saved locally keeps its own image count; only an unsaved one takes the
		// server's count.
		if (!this.saved) {
			this.imageCount = remoteSurvey.imageCount;
		}
		
	}
	
	public void addScreenOut() {
		this.screenOuts.add(new Date());
	}
	
	public void removeScreenOut(Date screenOut) {
		// Removal needs a Date equal to the stored one to the millisecond, such as one taken from
		// getScreenOuts.
		this.screenOuts.remove(screenOut);
	}

	public void addDiscard() {
		this.discards.add(new Date());
	}
	
	public void removeDiscard(Date discard) {
		this.discards.remove(discard);
	}
	
	public ArrayList<Date> getScreenOuts() {
		// Returns a new list, so changing it does not touch the set; HashSet order is unspecified,
		// so the entries need not be in time order.
		return new ArrayList<Date>(this.screenOuts);
	}
	
	public ArrayList<Date> getDiscards() {
		return new ArrayList<Date>(this.discards);
	}

	public boolean isMoreVisible() {
		return moreVisible;
	}

	public void setMoreVisible(boolean visible) {
		this.moreVisible = visible;
	}
	
	private transient boolean moreVisible;

	@JavascriptInterface
	public String getAllowSendIncomplete() {
		return allowSendIncomplete;
	}

	public void setEvaluationTypeID(Integer evaluationTypeID) {
		this.evaluationTypeID = evaluationTypeID;
	}
	
	/**
	 * Cache for getLatLng, cleared by UpdateWithRemoteOnSync so a changed geography is parsed
	 * again.
	 */
	private transient LatLng latlng;
	
	@JavascriptInterface
	public LatLng getLatLng() {
		if (latlng != null) {
			return latlng;
		}
		double lng,lat;
		// Matches a "POINT (x y)" text anywhere in the geography string, with the first number
		// taken as longitude and the second as latitude.
		Pattern patt = Pattern.compile("POINT \\(([-+]?[0-9]+.[0-9]+) ([-+]?[0-9]+.[0-9]+)\\)");
		if(getGeography() == null) {
			return null;
		}
		Matcher m = patt.matcher(getGeography());
		// When nothing matches, null is returned and nothing is cached, so the pattern is tried
		// again on each call.
		if (m.find()) {
			String stringLng = m.group(1);
			String stringLat = m.group(2);
			lng = Double.parseDouble(stringLng);
			lat = Double.parseDouble(stringLat);
			// LatLng takes latitude first, so the numbers are swapped from their text order;
			// "POINT (-73.5 45.25)" gives latitude 45.25 and longitude -73.5.
			latlng = new LatLng(lat, lng);
			return latlng;
		}
		return null;
	}

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}
}
