/*
 * Holds the user's profiles twice, as an ordered list and as an id-keyed map, and each mutator
 * updates both. The map is persisted as JSON in the app-private file "profiles", passed through
 * SecureFileStore when the application runs encrypted. load reads that file once; when the file
 * does not exist, it imports the legacy multipleProfiles.txt and gives each profile a new UUID.
 * Every persisted change goes through save, which rewrites the whole map and then calls the single
 * listener. Adding, removing and toggling profiles also update InboxManager, and syncProfiles
 * reconciles non-MAJ profiles with the server's MSP records.
 */
package com.cylara.mobiaudit.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylara.api.msp.MspRecord;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.database.DatabaseHelper;
import com.cylara.mobiaudit.database.DatabaseHelper2;
import com.cylara.mobiaudit.database.ProfileFileCleaner;
import com.cylara.mobiaudit.util.SecureFileStore;
import com.cylara.mobiaudit.util.StorageFiles;
import com.cylara.mobiaudit.util.StringUtil;

import org.apache.commons.io.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Central manager for User authentication profiles. Handles persistence, mutation, and the like.
 */
public final class ProfileManager {
    /**
     * Base path used to find the legacy profiles file during migration.
     */
    public static final String dataDirectory = MobiAuditApplication.getDataDirectory();

    /**
     * A single listener, replaced by setListener and called at the end of every save.
     */
    ChangeListener listener;
    /**
     * Must hold the same Profile objects as profilesById; list order is what getProfile(index)
     * indexes.
     */
    private ArrayList<Profile> profiles = new ArrayList<Profile>();
    private HashMap<String, Profile> profilesById = new HashMap<String, Profile>();
    /**
     * True only after a legacy file has been imported and saved in the new format.
     */
    private boolean migrated = false;
    /**
     * Set at the start of load, so a load that fails is not retried in the same process.
     */
    boolean loaded = false;

    private ProfileManager() {
        // Only the holder's static initializer may construct the manager; any later construction
        // throws.
        if (InstanceHolder.INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
    }

    /**
     * Keeps the order of the given profiles and any duplicate URLs.
     */
    private ArrayList<String> extractUrls(ArrayList<Profile> activeProfiles) {
        ArrayList<String> urls = new ArrayList<String>();
        for (Profile profile : activeProfiles) {
            urls.add(profile.getUrl());
        }
        return urls;
    }

    public static ProfileManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private void notifyListener() {
        if (null != listener)
            listener.onProfilesChanged();
    }

    /**
     * Returns the first match in list order, or null when no active MAJ profile is logged in.
     */
    public Profile getActiveProfile() {
        ArrayList<Profile> profiles = getActiveProfiles();
        for (Profile profile : profiles) {
            // A MAJ profile the user has logged out of is skipped
            if (profile.isMAJ() && !profile.isMAJLogedOut()) {
                return profile;
            }
        }
        return null;
    }

    /**
     * After load, list order follows HashMap key order, so an index does not correspond to the
     * order in which profiles were created.
     */
    public Profile getProfile(int index) {
        return this.profiles.get(index);
    }

    /**
     * The profile is saved before its empty inbox is registered, so the listener runs before the
     * inbox exists.
     */
    public void addProfile(Profile profile) {
        profiles.add(profile);
        profilesById.put(profile.getId(), profile);
        save();
        InboxManager.getInstance().addInbox(profile);
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Saves only when the alias actually changes; a null alias or no active profile does nothing.
     */
    public void updateIdentityAlias(String identityAlias) {
        Profile currentProfile = getActiveProfile();
        if (currentProfile != null && identityAlias != null) {
            if (!identityAlias.equals(currentProfile.getIdentityAlias())) {
                currentProfile.setIdentityAlias(identityAlias);
                replaceProfile(currentProfile.getId(), currentProfile);
            }
        }
    }

    /**
     * profileId must already exist, or indexOf returns -1 and profiles.set throws. The
     * encrypted-file-format flag is carried over from the stored profile onto the replacement.
     */
    public void replaceProfile(String profileId, Profile profile) {
        int idx = profiles.indexOf(profilesById.get(profileId));

        Profile originalProfile = getProfileById(profileId);
        if (originalProfile != null) {
            profile.setEncrytedFileFormatV2(originalProfile.isEncrytedFileFormatV2());
        }

        profiles.set(idx, profile);
        profilesById.put(profileId, profile);
        save();
    }

    /**
     * Changes memory only; nothing is saved.
     */
    public void setFirstSync(boolean isFirstSync) {
        for (int i = 0; i < profiles.size(); i++) {
            profiles.get(i).isFirstSync = isFirstSync;
        }
    }

    /**
     * Example: active non-MAJ profiles A (url u1) and B (url u2) with records for u2 and u3. A is
     * removed, B is kept, and a new profile for u3 is added using the MAJ profile's credentials,
     * so the method returns true. An active MAJ profile is needed whenever a record is new.
     * Inactive profiles are not compared, so a record matching only an inactive profile's URL gets
     * a new profile.
     */
    public synchronized boolean syncProfiles(List<MspRecord> mspRecordlist) {
        boolean changed = false;
        Profile activeMajProfile = getActiveProfile();
        ArrayList<Profile> activeProfiles = getActiveProfiles();
        ArrayList<Profile> activeProfilestoFurtherProcess = new ArrayList<Profile>();
        List<String> mspUrls = MspRecord.toUrls(mspRecordlist);
        for (Profile profile : activeProfiles) {
            if (profile.isMAJ()) {
                continue;
            }
            if (!mspUrls.contains(profile.getUrl())) {
                removeProfile(profile.getId());
                changed = true;
            } else {
                activeProfilestoFurtherProcess.add(profile);
            }
        }

        // URLs of the profiles kept above, so records they already cover are skipped.
        ArrayList<String> activeUrls = extractUrls(activeProfilestoFurtherProcess);

        for (MspRecord record : mspRecordlist) {
            if (activeUrls.contains(record.getUrl())) {
                continue;
            } else {
                Profile profile = new Profile(activeMajProfile.getUsername(),
                        activeMajProfile.getPassword(), record.getUrl());
                profile.setMspName(record.getName());
                profile.setMspEmail(record.getEmail());
                profile.setMspPhone(record.getPhone());
                profile.setMspId(record.getId());
                profile.setId(UUID.randomUUID().toString());
                addProfile(profile);
                changed = true;
            }
        }

        return changed;
    }

    public Profile getProfileById(String profileID) {
        return profilesById.get(profileID);
    }

    /**
     * Runs only once. Reads and, if needed, decrypts the profiles file, then rebuilds the list and
     * the map from the JSON map. A missing file triggers the legacy import, and any other IO
     * failure leaves no profiles.
     */
    public void load() {
        if (loaded) return;
        loaded = true;
        try {
            InputStream in = MobiAuditApplication.getAppContext().openFileInput("profiles");
            // The decrypting stream replaces the raw stream, so the read below gets plain text.
            if(MobiAuditApplication.getInstance().isEncrypted()) {
                in = SecureFileStore.decryptStream(in);
                // an empty or cut file has no header to decrypt: a read failure like the others
                if (in == null) throw new IOException("The profiles file could not be decrypted.");
            }
            String json = StringUtil.identityCopy(IOUtils.toString(in));

            Type listType = new TypeToken<HashMap<String, Profile>>() {
            }.getType();
            Gson g = new Gson();
            profilesById = new HashMap<String, Profile>();
            profiles = new ArrayList<Profile>();
            // Replaces the empty maps created just above; list order follows HashMap key order,
            // not saved order. An empty file gives null, which leaves no profiles.
            profilesById = g.fromJson(json, listType);
            if (profilesById == null) profilesById = new HashMap<String, Profile>();
            for (String profileId : profilesById.keySet()) {
                profiles.add(profilesById.get(profileId));
            }
        } catch (FileNotFoundException e){
            try {
                String json = StorageFiles.readTextFile(dataDirectory + "multipleProfiles.txt");
                // Returning here skips both the save and the launch audit entry at the end of the
                // method.
                if (json == null || json.length() == 0 || json.equals("{}"))
                    return;

                json = StringUtil.unescape(json);

                Type listType = new TypeToken<HashMap<String, Profile>>() {
                }.getType();
                Gson g = new Gson();
                profilesById = new HashMap<String, Profile>();
                profiles = new ArrayList<Profile>();
                // Keys of the legacy map are ignored; each profile is re-keyed by a new UUID.
                HashMap<String, Profile> legacyProfiles = g.fromJson(json, listType);
                for (Profile profile : legacyProfiles.values()) {
                    // Assign a UUID as the profile id
                    profile.setId(UUID.randomUUID().toString());
                    profiles.add(profile);
                    profilesById.put(profile.getId(), profile);
                }

                //save as new file
                save();
                migrated = true;

            } catch (Exception e1) {
                // Any failure during migration is only printed; profiles parsed before it are not
                // saved.
                e1.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached on every path except the early return for an empty legacy file.
        AuditLog.log("APP START", "Application Launched");
    }

    /**
     * The id must exist, or profile is null and the next lines throw. Memory, the saved file and
     * the inbox are updated on the caller's thread, and the profile's files and databases are
     * deleted on a new thread.
     */
    public void removeProfile(String profileId) {
        Profile profile = profilesById.get(profileId);
        profiles.remove(profile);
        profilesById.remove(profile.getId());
        save();
        InboxManager.getInstance().removeInbox(profile);

        new Thread(new Runnable() {

            @Override
            public void run() {
                String profileDirectory = MobiAuditApplication.getDataDirectory() + profileId;

                // Remove data.txt data for profile
                String profileLegacyDataFilePath = profileDirectory + "data.txt";
                StorageFiles.deleteFile(profileLegacyDataFilePath);

                // Remove profile directory
                StorageFiles.deleteRecursively(profileDirectory);

                //Remove profile related files from STORAGE
                try {
                    // A failure in any of these steps skips the rest and is only printed; the
                    // thread then ends.
                    ProfileFileCleaner.deleteProfileFiles(profileId);
                    DatabaseHelper2.deleteDatabase(profileId);
                    DatabaseHelper.deleteProfileDatabase(profileId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public int getProfileCount() {
        return this.profiles.size();
    }

    /**
     * The state is saved before the inbox is touched. Activation reloads the inbox asynchronously
     * through reloadInbox, which needs InboxManager to have been initialized, and deactivation
     * drops it.
     */
    public Profile toggleActive(String profileId) {
        Profile profile = profilesById.get(profileId);
        profile.setActive(!profile.getActive());
        profile.setGCMRegistrationId(null);
        save();

        InboxManager inboxMgr = InboxManager.getInstance();

        if (profile.getActive()) {
            inboxMgr.reloadInbox(profile);
        } else {
            inboxMgr.removeInbox(profile);
        }

        return profile;
    }

    /**
     * Returns a new list in list order on each call; the Profile objects are shared with the
     * manager.
     */
    public ArrayList<Profile> getActiveProfiles() {
        ArrayList<Profile> activeProfiles = new ArrayList<Profile>();
        for (int i = 0; i < profiles.size(); i++) {
            Profile profile = profiles.get(i);
            if (profile.getActive()) {
                activeProfiles.add(profile);
            }
        }
        return activeProfiles;
    }


    /**
     * Returns the live list, so changes made through it bypass profilesById and are not saved.
     */
    public ArrayList<Profile> getProfiles() {
        return profiles;
    }

    /**
     * Synchronized so saves cannot interleave. Rewrites "profiles" with the whole map; the
     * listener is notified even when the write fails.
     */
    public synchronized void save() {
        Gson g = new Gson();
        String json = g.toJson(profilesById);
        json = StringUtil.identity(json);
        try {
            OutputStream out = MobiAuditApplication.getAppContext().openFileOutput("profiles", Context.MODE_PRIVATE);
            OutputStream outTmp = null;
            if(MobiAuditApplication.getInstance().isEncrypted()) {
               // The encrypting wrapper is closed before the underlying file stream so it can
               // finish writing.
               OutputStream encrypted = SecureFileStore.encryptStream(out);
               outTmp = out;
               out = encrypted;
            }
            out.write(json.getBytes());
            out.close();
            if(outTmp != null) outTmp.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        notifyListener();
    }

    public boolean wasMigrated() {
        return migrated;
    }

    /**
     * Remembers each profile's active state in wasActive and deactivates it, then adds and saves a
     * tour profile; inboxes are not updated here.
     */
    public void addTourProfile() {
        ArrayList<Profile> localProfiles = getProfiles();
        for (int i = 0; i < localProfiles.size(); i++) {
            Profile profile = localProfiles.get(i);
            profile.setWasActive(profile.getActive());
            if ((profile.getActive())) {
                profile.setActive(false);
            }
        }

        Profile profile = new Profile("demouser", "DEMO_PASSWORD", "https://demo.example");
        profile.setIsTour(true);
        profile.setId(UUID.randomUUID().toString());
        profiles.add(profile);
        profilesById.put(profile.getId(), profile);
        save();
    }

    /**
     * Removes every tour profile and restores each remaining profile's active state from
     * wasActive, then saves.
     */
    public void removeTourProfile() {
        ArrayList<Profile> localProfiles = getProfiles();
        for (int i = 0; i < localProfiles.size(); i++) {
            Profile profile = localProfiles.get(i);
            if ((profile.getIsTour())) {
                // Removing shifts later indices, so the next profile is looked at under this index.
                profiles.remove(profile);
                profilesById.remove(profile.getId());
                i--;
            } else {
                profile.setActive(profile.getWasActive());
            }
        }
        save();
    }


    /**
     * Called after every save, including a save whose write failed.
     */
    public interface ChangeListener {
        void onProfilesChanged();
    }

    /**
     * The JVM initializes this holder on the first getInstance call, which gives lazy, thread-safe
     * creation of the single instance.
     */
    private static class InstanceHolder {

        private static final ProfileManager INSTANCE = new ProfileManager();

    }

}
