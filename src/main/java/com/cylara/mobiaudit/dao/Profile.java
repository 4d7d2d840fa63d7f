/*
 * Describes one server account: login, server address, status flags, lock state, member site
 * contact data, per-profile settings, a set of discarded survey server ids and a session cookie
 * store. The geo-tracking key, the discarded set and the cookie store start as null and are made
 * when first needed. The string helpers format the login and the server address as plain text or
 * as HTML.
 */
package com.cylara.mobiaudit.dao;

import android.text.TextUtils;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

import java.util.HashSet;
import java.util.UUID;

/**
 * An account on an audit server: the main (MAJ) login or a profile of a member site (MSP). Kept by ProfileManager.
 */
public class Profile {

	public enum LockReason {
		FAILED_ATTEMPTS
	}

	private String id;
	private String username;
	private String password;
	private String url;
	private boolean maj;
	private boolean majLogedOut;
	/**
	 * A new profile starts out active.
	 */
	private boolean active = true;
	private boolean wasActive;
	private boolean isTour;
	private String identityAlias;
	private String cachedIdentityAlias;
	private String gcmRegistrationId;
	private String mspName;
	private String mspEmail;
	private String mspPhone;
	private String mspId;
	private boolean locked;
	private LockReason lockReason;
	private String geoTrackingDBPassword;
	private boolean geoTrackingIsStoped;
	/**
	 * Starts true for a profile built here; setEncrytedFileFormatV2 can change it.
	 */
	private boolean encrytedFileFormatV2 = true;
	private HashSet<String> discardedSurvey;
	/**
	 * Marked transient, so it is left out by Java serialization and, by default, by Gson; after a
	 * profile is loaded, getCookieStore starts a new empty store.
	 */
	private transient CookieStore cookieStore;

	public boolean isFirstSync;
	public boolean opposRefreshOnLoad;

	/**
	 * Leaves every field at its declared default: active and the file format flag true, everything
	 * else empty, false or null.
	 */
	public Profile() {
	}

	public Profile(String username, String password, String url) {
		// A profile built this way is not the main login.
		this(username, password, url, false);
	}

	/**
	 * This constructor does not set the id.
	 */
	public Profile(String username, String password, String url, boolean maj) {
		this.username = username;
		this.password = password;
		this.url = url;
		this.maj = maj;
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getUsername() { return username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getUrl() { return url; }
	public boolean getActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public boolean getWasActive() { return wasActive; }
	public void setWasActive(boolean wasActive) { this.wasActive = wasActive; }
	public boolean getIsTour() { return isTour; }
	public void setIsTour(boolean isTour) { this.isTour = isTour; }
	public boolean isMAJ() { return maj; }
	public boolean isMAJLogedOut() { return majLogedOut; }
	public String getIdentityAlias() { return identityAlias; }
	public void setIdentityAlias(String identityAlias) { this.identityAlias = identityAlias; }
	public String getCachedIdentityAlias() { return cachedIdentityAlias; }
	public void setCachedIdentityAlias(String cachedIdentityAlias) { this.cachedIdentityAlias = cachedIdentityAlias; }
	public String getGCMRegistrationId() { return gcmRegistrationId; }
	public void setGCMRegistrationId(String gcmRegistrationId) { this.gcmRegistrationId = gcmRegistrationId; }
	public void setMspName(String mspName) { this.mspName = mspName; }
	public String getMspEmail() { return mspEmail; }
	public void setMspEmail(String mspEmail) { this.mspEmail = mspEmail; }
	public String getMspPhone() { return mspPhone; }
	public void setMspPhone(String mspPhone) { this.mspPhone = mspPhone; }
	public String getMspId() { return mspId; }
	public void setMspId(String mspId) { this.mspId = mspId; }
	public boolean isLocked() { return locked; }
	public void setLocked(boolean locked) { this.locked = locked; }
	public LockReason getLockReason() { return lockReason; }
	public void setLockReason(LockReason lockReason) { this.lockReason = lockReason; }
	public String getGeoTrackingDBPassword() { return geoTrackingDBPassword; }
	public void setGeoTrackingDBPassword(String geoTrackingDBPassword) { this.geoTrackingDBPassword = geoTrackingDBPassword; }
	public boolean isGeoTrackingIsStoped() { return geoTrackingIsStoped; }
	public void setGeoTrackingIsStoped(boolean geoTrackingIsStoped) { this.geoTrackingIsStoped = geoTrackingIsStoped; }
	public boolean isEncrytedFileFormatV2() { return encrytedFileFormatV2; }
	public void setEncrytedFileFormatV2(boolean encrytedFileFormatV2) { this.encrytedFileFormatV2 = encrytedFileFormatV2; }
	/**
	 * Can be null until discardedAdd runs for the first time.
	 */
	public HashSet<String> getDiscardedSurvey() { return discardedSurvey; }

	/**
	 * The key of the geo-tracking store, made once per profile.
	 */
	public void initGeoTrackingDBPassword() {
		// Only the first call makes a key; later calls keep the one already there.
		if (geoTrackingDBPassword == null) {
			// A random UUID string of 36 characters.
			geoTrackingDBPassword = UUID.randomUUID().toString();
		}
	}

	public void discardedAdd(String serverId) {
		// The set is created on the first add.
		if (discardedSurvey == null) {
			discardedSurvey = new HashSet<String>();
		}
		discardedSurvey.add(serverId);
	}

	public void discardedRemove(String serverId) {
		// Removing an id from a profile that has never discarded anything does nothing.
		if (discardedSurvey != null) {
			discardedSurvey.remove(serverId);
		}
	}

	/**
	 * The session cookies of this profile; not saved with it.
	 */
	public CookieStore getCookieStore() {
		// Created on first use, including after loading, because this field is not stored.
		if (cookieStore == null) {
			cookieStore = new BasicCookieStore();
		}
		return cookieStore;
	}

	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	/**
	 * The server address without its scheme, e.g. "host.example/path".
	 */
	public String getUrlShort() {
		return url == null ? "" : url.replaceFirst("^[a-zA-Z]+://", "");
	}

	public String getProfileString() {
		return username + " @ " + getUrlShort();
	}

	/**
	 * The company that offers the profile's surveys, as HTML: the member site's name, else the server.
	 */
	public String getProfileStringInbox() {
		// Escapes the chosen text for HTML, so a name containing & or < appears as literal text.
		// An empty member site name falls back to the server address, the same as a null one.
		return TextUtils.htmlEncode(mspName != null && mspName.length() > 0 ? mspName : getUrlShort());
	}

	public String getProfileStringSync() {
		// Puts the login and the company on two HTML lines; the username is escaped here, the
		// company inside getProfileStringInbox.
		return TextUtils.htmlEncode(username + "") + "<br/>" + getProfileStringInbox();
	}

	public String getProfileStringSyncError() {
		// Plain text, not escaped, for example "user1 (host.example)".
		return username + " (" + getUrlShort() + ")";
	}
}
