// Stand-in audit server (the real one can't be had): the state it holds in memory, and the seeding of it
// from a folder (server.json, see AuditServer) or from JSON handed in by a test. Everything posted to the
// server lands here, and everything it answers is built from here.
package auditserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class AuditData {

    public static class User {
        public String username, password, alias, language = "en", onboarding = "ok";
        public String fName, lName, email, versionCheckResult, versionCheckMessage;
        public boolean blocked, maj;
        /** The servers of a MAJ account: id, name, url, email, phone. */
        public JsonArray msps = new JsonArray();
    }

    public static class Proto {
        public String id, version, generationVersion, content;
    }

    /** A survey instance (or template). survey holds the fields GetInbox sends; the rest is server-side. */
    public static class Instance {
        public JsonObject survey;
        public String user, rid, declineReason, confirmation, viewState, surveyXml;
        /** The version the assigned user last downloaded, created or posted (null: not known). */
        public String userVersion;
        public boolean deleted, accepted, declined, submitted, deactivated, completed;
        /** The fields of the last SurveyPost (HEAD_*, GEOINFO, SKIPS, answers, durations...). */
        public Map<String, String> results = new LinkedHashMap<>();
        public List<Map<String, String>> events = new ArrayList<>();

        public String id() {
            return survey.get("id").getAsString();
        }

        public String str(String field) {
            JsonElement e = survey.get(field);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    public static class Resource {
        public String guid, contentType, nodeTypeGUID, originalFilename, downloadPath, lastModified;
        public byte[] bytes;
        /** Datasets: columns (ColumnID, name, datatype, RawDataSetFilteringTypeID) and rows in column order. */
        public JsonArray columns;
        public List<JsonArray> rows = new ArrayList<>();
        public String dataModified, securityModified, schemaModified;

        public boolean isDataset() {
            return "dataset".equals(contentType);
        }
    }

    public static class Attachment {
        /** The row getDataSet sends (AttachmentID, SurveyInstanceID, FileExtension, Password, ...). */
        public JsonObject row;
        public byte[] bytes;
        public boolean deleted;

        public String get(String field) {
            JsonElement e = row.get(field);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Proto> protos = new LinkedHashMap<>();
    public final Map<String, Instance> instances = new LinkedHashMap<>();
    public final Map<String, Resource> resources = new LinkedHashMap<>();
    public final Map<String, Attachment> attachments = new LinkedHashMap<>();
    /** Other files served by path (location logos...). */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** user/profile id -> push registration id. */
    public final Map<String, String> registrations = new LinkedHashMap<>();
    /** user/deviceId -> audit log text received. */
    public final Map<String, String> blackBox = new LinkedHashMap<>();
    /** locale code -> {key: text}, and when each locale changed. */
    public final Map<String, JsonObject> globalization = new LinkedHashMap<>();
    public final Map<String, Date> globalizationChanged = new LinkedHashMap<>();
    /** Quota document served by GetQuotas.asp; its "version" decides whether a client is up to date. */
    public JsonObject quotas;
    public String rulesManifest, rulesScript;
    /** Apps below this version code get "versionError" from Onboarding.asp. */
    public int minVersionInt;

    /** Merges a document in the format of server.json; "file" names are read from dir. */
    public synchronized void seed(JsonObject doc, File dir) throws IOException {
        for (JsonElement e : array(doc, "users")) {
            User u = AuditServer.GSON.fromJson(e, User.class);
            users.put(u.username, u);
        }
        for (JsonElement e : array(doc, "protos")) {
            JsonObject o = e.getAsJsonObject();
            Proto p = new Proto();
            p.id = o.get("protoSurveyID").getAsString();
            p.version = string(o, "protoSurveyVersion", "1");
            p.generationVersion = string(o, "generationVersion", "3");
            p.content = new String(content(o, dir), StandardCharsets.UTF_8);
            protos.put(p.id, p);
        }
        for (JsonElement e : array(doc, "instances")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            Instance in = new Instance();
            in.user = string(o, "user", null);
            in.deactivated = o.has("deactivated") && o.remove("deactivated").getAsBoolean();
            in.surveyXml = o.has("file") || o.has("content") ? new String(content(o, dir), StandardCharsets.UTF_8) : null;
            o.remove("user");
            o.remove("file");
            o.remove("content");
            if (!o.has("id")) {
                o.addProperty("id", UUID.randomUUID().toString());
            }
            if (!o.has("versionid")) {
                o.addProperty("versionid", newId());
            }
            in.survey = o;
            instances.put(in.id(), in);
        }
        for (JsonElement e : array(doc, "resources")) {
            JsonObject o = e.getAsJsonObject();
            Resource r = new Resource();
            r.guid = string(o, "guid", UUID.randomUUID().toString());
            r.contentType = string(o, "contentType", "file");
            r.nodeTypeGUID = string(o, "nodeTypeGUID", null);
            r.originalFilename = string(o, "originalFilename", null);
            r.downloadPath = string(o, "downloadPath", null);
            r.lastModified = string(o, "lastModified", now());
            if (r.isDataset()) {
                r.columns = o.getAsJsonArray("columns");
                for (JsonElement row : array(o, "data")) {
                    r.rows.add(row.getAsJsonArray());
                }
                r.dataModified = r.securityModified = r.schemaModified = now();
            } else {
                r.bytes = content(o, dir);
            }
            resources.put(r.guid, r);
        }
        for (JsonElement e : array(doc, "attachments")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            Attachment a = new Attachment();
            a.bytes = content(o, dir);
            o.remove("file");
            o.remove("content");
            a.row = o;
            attachments.put(a.get("AttachmentID"), a);
        }
        if (doc.has("files")) {
            for (Map.Entry<String, JsonElement> e : doc.getAsJsonObject("files").entrySet()) {
                files.put(e.getKey(), Files.readAllBytes(file(dir, e.getValue().getAsString()).toPath()));
            }
        }
        if (doc.has("globalization")) {
            for (Map.Entry<String, JsonElement> e : doc.getAsJsonObject("globalization").entrySet()) {
                globalization.put(e.getKey(), e.getValue().getAsJsonObject());
                globalizationChanged.put(e.getKey(), new Date());
            }
        }
        if (doc.has("quotas")) {
            quotas = doc.getAsJsonObject("quotas");
        }
        if (doc.has("rulesManifest")) {
            rulesManifest = text(doc.get("rulesManifest"), dir);
        }
        if (doc.has("rulesScript")) {
            rulesScript = text(doc.get("rulesScript"), dir);
        }
        if (doc.has("minVersionInt")) {
            minVersionInt = doc.get("minVersionInt").getAsInt();
        }
    }

    public void seed(File dir) throws IOException {
        String json = new String(Files.readAllBytes(new File(dir, "server.json").toPath()), StandardCharsets.UTF_8);
        seed(JsonParser.parseString(json).getAsJsonObject(), dir);
    }

    public synchronized User userByAlias(String alias) {
        for (User u : users.values()) {
            if (alias != null && alias.equals(u.alias)) {
                return u;
            }
        }
        return null;
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    }

    /** Server time in the form the app reads ("yyyy-MM-dd HH:mm:ss", UTC). */
    static String now() {
        return format(new Date());
    }

    static String format(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static JsonArray array(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
    }

    private static String string(JsonObject o, String name, String fallback) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : fallback;
    }

    /** A text given inline, or {"file": name} read from the seed folder. */
    private static String text(JsonElement e, File dir) throws IOException {
        return e.isJsonObject() ? new String(content(e.getAsJsonObject(), dir), StandardCharsets.UTF_8) : e.getAsString();
    }

    private static byte[] content(JsonObject o, File dir) throws IOException {
        if (o.has("file")) {
            return Files.readAllBytes(file(dir, o.get("file").getAsString()).toPath());
        }
        return string(o, "content", "").getBytes(StandardCharsets.UTF_8);
    }

    private static File file(File dir, String name) {
        File f = new File(name);
        return f.isAbsolute() || dir == null ? f : new File(dir, name);
    }
}
