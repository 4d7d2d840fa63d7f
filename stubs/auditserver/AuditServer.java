// Stand-in for the audit server (a server that can't be had): a small working replacement on the JDK's
// HttpServer and Gson, bound to 127.0.0.1. It serves the routes the app calls (GetInbox, addSurvey,
// SurveyPost, the media-hub upload, getDataSet, Proxy.asp, GetQuotas, BlackBox, push registration,
// Onboarding, the MSP list, accept/decline/submit, the rules manifest, globalization, thumbnails...) in
// the formats the app parses. State is held in memory (AuditData): what is posted or uploaded is stored
// and served back; nothing is a canned answer.
//
// Start:  AuditServer server = AuditServer.start(0, seedDir);   // 0 picks a free port; seedDir may be null
//         server.url() -> "http://127.0.0.1:<port>" (the profile URL); server.stop() at the end.
//         As a program: java ... auditserver.AuditServer [port] [seedDir]
// Seed:   seedDir/server.json, or server.seed(json) from a test, in this format (all parts optional):
//   {"users": [{"username", "password", "alias", "language", "onboarding", "maj", "blocked", "msps": [{"id",
//              "name", "url", "email", "phone"}], "fName", "lName", "email", "versionCheckResult"}],
//    "protos": [{"protoSurveyID", "protoSurveyVersion", "generationVersion", "file" | "content"}],
//    "instances": [{survey fields as GetInbox sends them ("id", "name", "protoid", "versionid",
//              "GenerationVersion", "IsTemplate": "1" for a template, "Geography": "POINT (lon lat)"...),
//              "user": assigned user (none = open opportunity), "file" | "content": survey XML, "deactivated"}],
//    "resources": [{"guid", "contentType" ("dataset" or a file type), "nodeTypeGUID", "originalFilename"
//              (dataset name), "downloadPath", "file" | "content", datasets: "columns": [{"ColumnID", "name",
//              "datatype", "RawDataSetFilteringTypeID"}], "data": [[row], ...]}],
//    "attachments": [{"AttachmentID", "SurveyInstanceID", "FileExtension", "Password", ..., "file"}],
//    "files": {"/path": "file"}, "quotas": {"version": ..., ...}, "globalization": {"en": {"ma_key": "text"}},
//    "rulesManifest": text | {"file"}, "rulesScript": text | {"file"}, "minVersionInt": n}
// Tests read what was stored from server.data (instances, attachments, registrations, blackBox...).
// The app's fixed hosts are pointed here with the system property mobiaudit.hosts=<url()> (HttpFetcher).
package auditserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class AuditServer {
    static final Gson GSON = new Gson();
    static final String AUTH_FAILURE = "<Response stat=\"authenticationFailure\"><Error>Authentication Failure</Error></Response>";
    private static final String RAW_DATASET_NODE = "AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F";
    private static final String OK = "<Response stat=\"ok\"/>";

    public final AuditData data = new AuditData();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** session cookie value -> user name */
    private final Map<String, String> sessions = new HashMap<>();
    /** media-hub upload token -> upload in progress */
    private final Map<String, Upload> uploads = new HashMap<>();

    private static class Upload {
        String instanceId, questionId;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    /** One request: query and form fields (UTF-8 decoded, and raw), body, session user. */
    private static class Request {
        HttpExchange ex;
        String route;
        Map<String, String> params = new HashMap<>();
        Map<String, String> raw = new HashMap<>();
        Map<String, Part> parts = new HashMap<>();
        String sessionUser;
        String respCookie;

        String param(String name) {
            return params.get(name);
        }

        boolean post() {
            return "POST".equals(ex.getRequestMethod());
        }
    }

    private static class Part {
        byte[] bytes;

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private AuditServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts the server on 127.0.0.1 at port (0 = a free one), seeded from seedDir/server.json if given. */
    public static AuditServer start(int port, File seedDir) throws IOException {
        AuditServer s = new AuditServer(port);
        if (seedDir != null) {
            s.data.seed(seedDir);
        }
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Adds the parts of a server.json document given as text. */
    public void seed(String json) throws IOException {
        data.seed(JsonParser.parseString(json).getAsJsonObject(), null);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        AuditServer s = start(port, args.length > 1 ? new File(args[1]) : null);
        System.out.println("audit server on " + s.url());
    }

    // ---- plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            Request r = parse(ex);
            synchronized (data) {
                route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), false);
        } finally {
            ex.close();
        }
    }

    private Request parse(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.ex = ex;
        // profiles of several MSPs may sit under path prefixes: /msp1/mobiaudit/...
        String path = path(ex);
        Matcher m = Pattern.compile("(?i)/(mobiaudit|mystservices|mediahub|app|open)/.*").matcher(path);
        r.route = (m.find() ? m.group() : path).toLowerCase(Locale.US);
        fields(ex.getRequestURI().getRawQuery(), r);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            multipart(body, boundary.find() ? boundary.group(1) : "", r);
        } else if (body.length > 0) {
            fields(new String(body, StandardCharsets.UTF_8), r);
        }
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            Matcher c = Pattern.compile("ASPSESSIONID=([^;]+)").matcher(cookies);
            if (c.find()) {
                r.sessionUser = sessions.get(c.group(1));
            }
        }
        return r;
    }

    /** The decoded path with "//" taken as "/" (a URI would read "//x/..." as a host). */
    private static String path(HttpExchange ex) throws IOException {
        String target = ex.getRequestURI().toString().replaceFirst("^[a-z]+://[^/]+", "").split("\\?")[0];
        return URLDecoder.decode(target.replaceAll("/+", "/").replace("+", "%2B"), "UTF-8");
    }

    private static void fields(String text, Request r) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 1) {
                continue;
            }
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            r.raw.put(key, value);
            try {
                r.params.put(key, URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                // some values (parsed XML, SKIPS) are sent without encoding
                r.params.put(key, value);
            }
        }
    }

    private static void multipart(byte[] body, String boundary, Request r) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(start, headersEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Part part = new Part();
            part.bytes = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            if (name.find()) {
                r.parts.put(name.group(1), part);
            }
            pos = next + 2;
        }
    }

    /** JavaScript unescape(): %uXXXX, %XX as a character code, + as a space (the "post" and "data" fields). */
    static String unescape(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else if (c == '%' && i + 2 < s.length()) {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                b.append(c == '+' ? ' ' : c);
            }
        }
        return b.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, boolean deflate) throws IOException {
        if (deflate) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(out, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
            z.write(body);
            z.close();
            ex.getResponseHeaders().set("Content-Length-Original", String.valueOf(body.length));
            body = out.toByteArray();
            type = "application/x-zip-compressed";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    private void text(Request r, String body) throws IOException {
        reply(r, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private void json(Request r, JsonElement body) throws IOException {
        reply(r, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** POST answers are deflated when the request asks for compressed=true. */
    private void reply(Request r, int status, String type, byte[] body) throws IOException {
        if (r.respCookie != null) {
            r.ex.getResponseHeaders().add("Set-Cookie", "ASPSESSIONID=" + r.respCookie + "; Path=/");
        }
        send(r.ex, status, type, body, r.post() && "true".equals(r.param("compressed")) && status == 200);
    }

    /** The user named by username/password (or login/password); a failure is answered here and gives null. */
    private AuditData.User auth(Request r) throws IOException {
        String name = r.param("username") != null ? r.param("username") : r.param("login");
        AuditData.User u = data.users.get(name);
        if (u == null || !u.password.equals(r.param("password")) || u.blocked) {
            text(r, u != null && u.blocked ? AUTH_FAILURE.replace("<Error>", "<Error>AccountBlocked ") : AUTH_FAILURE);
            return null;
        }
        if ("true".equals(r.param("usesession")) && !u.username.equals(r.sessionUser)) {
            startSession(r, u);
        }
        return u;
    }

    private void startSession(Request r, AuditData.User u) {
        r.respCookie = UUID.randomUUID().toString().replace("-", "");
        sessions.put(r.respCookie, u.username);
        r.sessionUser = u.username;
    }

    private AuditData.Instance instance(AuditData.User u, String id) {
        AuditData.Instance in = id == null ? null : data.instances.get(id);
        return in != null && !in.deleted && u.username.equals(in.user) ? in : null;
    }

    private static String attr(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- routes

    private void route(Request r) throws Exception {
        switch (r.route) {
            case "/mobiaudit/getinbox.asp": getInbox(r); break;
            case "/mobiaudit/addsurvey.asp": addSurvey(r); break;
            case "/mobiaudit/deletesurvey.asp": deleteSurvey(r); break;
            case "/mobiaudit/getprotosurvey.asp": getProto(r); break;
            case "/mobiaudit/getsurveyxml.asp": getSurveyXml(r); break;
            case "/mobiaudit/surveypost.asp": surveyPost(r); break;
            case "/mobiaudit/addhistoryevent.asp": addHistoryEvent(r); break;
            case "/mobiaudit/uploadattachmenttomediahub.asp": uploadTicket(r); break;
            case "/mediahub/upload": uploadChunk(r); break;
            case "/mobiaudit/deleteattachment.asp": deleteAttachment(r); break;
            case "/mobiaudit/getdataset.asp": getDataSet(r); break;
            case "/mobiaudit/proxy.asp": proxy(r); break;
            case "/mobiaudit/getthumbnail.asp": thumbnail(r); break;
            case "/mobiaudit/getquotas.asp": quotas(r); break;
            case "/mobiaudit/blackbox.asp": blackBox(r); break;
            case "/mobiaudit/registernotification.asp": register(r, true); break;
            case "/mobiaudit/unregisternotification.asp": register(r, false); break;
            case "/mobiaudit/onboarding.asp": onboarding(r); break;
            case "/mystservices/service.asp": mspList(r); break;
            case "/mobiaudit/surveyaccept.asp": acceptDecline(r, true); break;
            case "/mobiaudit/surveydecline.asp": acceptDecline(r, false); break;
            case "/mobiaudit/surveysendcompleted.asp": submit(r); break;
            case "/open/data.asp":
            case "/mobiaudit/skipsandtriggers2execute_manifest.js": stored(r, data.rulesManifest); break;
            case "/mobiaudit/skipsandtriggers2execute.js": stored(r, data.rulesScript); break;
            case "/app/getglobalization.asp": globalization(r); break;
            default: file(r);
        }
    }

    private void getInbox(Request r) throws IOException {
        AuditData.User u = auth(r);
        if (u == null) {
            return;
        }
        JsonArray surveys = new JsonArray();
        JsonArray protos = new JsonArray();
        List<String> protoIds = new ArrayList<>();
        for (AuditData.Instance in : data.instances.values()) {
            if (u.username.equals(in.user) && !in.deleted && !in.declined && !in.submitted) {
                surveys.add(in.survey.deepCopy());
                String protoId = in.str("protoid");
                AuditData.Proto p = data.protos.get(protoId);
                if (p != null && !protoIds.contains(protoId)) {
                    protoIds.add(protoId);
                    JsonObject o = new JsonObject();
                    o.addProperty("protoSurveyID", p.id);
                    o.addProperty("protoSurveyVersion", p.version);
                    o.addProperty("generationVersion", p.generationVersion);
                    protos.add(o);
                }
            }
        }
        JsonArray resources = new JsonArray();
        for (AuditData.Resource res : data.resources.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("guid", res.guid);
            o.addProperty("contentType", res.contentType);
            o.addProperty("nodeTypeGUID", res.nodeTypeGUID);
            o.addProperty("originalFilename", res.originalFilename);
            o.addProperty("downloadPath", res.downloadPath);
            o.addProperty("lastModified", res.lastModified);
            o.addProperty("lastDateTimeRawDataSetDataIsModified", res.dataModified);
            o.addProperty("lastDateTimeRawDataSetSecurityIsModified", res.securityModified);
            o.addProperty("lastDateTimeSchemaIsModified", res.schemaModified);
            resources.add(o);
        }
        JsonObject details = new JsonObject();
        details.addProperty("language", u.language);
        details.addProperty("currentTime", AuditData.now());
        details.addProperty("quotasSupport", data.quotas != null ? "True" : "False");
        details.addProperty("versionCheckResult", u.versionCheckResult);
        details.addProperty("versionCheckMessage", u.versionCheckMessage);
        details.addProperty("login", u.username);
        details.addProperty("email", u.email);
        details.addProperty("fName", u.fName);
        details.addProperty("lName", u.lName);
        JsonObject inbox = new JsonObject();
        inbox.add("surveys", surveys);
        inbox.add("protos", protos);
        inbox.add("resources", resources);
        inbox.add("inboxDetails", details);
        json(r, inbox);
    }

    private void addSurvey(Request r) throws IOException {
        AuditData.User u = auth(r);
        if (u == null) {
            return;
        }
        AuditData.Instance created = null;
        for (AuditData.Instance in : data.instances.values()) {
            if (r.param("rid") != null && r.param("rid").equals(in.rid)) {
                created = in;
            }
        }
        AuditData.Instance matrix = data.instances.get(r.param("matrix"));
        if (created == null && matrix != null) {
            created = new AuditData.Instance();
            created.survey = matrix.survey.deepCopy();
            created.survey.addProperty("id", UUID.randomUUID().toString());
            created.survey.addProperty("versionid", AuditData.newId());
            created.survey.addProperty("IsTemplate", "0");
            created.survey.addProperty("imagecount", 0);
            created.user = u.username;
            created.rid = r.param("rid");
            created.surveyXml = matrix.surveyXml;
            created.results.put("state", r.param("state"));
            created.userVersion = created.str("versionid");
            data.instances.put(created.id(), created);
        }
        text(r, created == null ? "<Response stat=\"error\"><Error>Unknown survey</Error></Response>"
                : "<Response stat=\"ok\" instanceId=\"" + created.id() + "\" versionId=\"" + created.str("versionid") + "\"/>");
    }

    private void deleteSurvey(Request r) throws IOException {
        AuditData.User u = auth(r);
        if (u == null) {
            return;
        }
        AuditData.Instance in = instance(u, r.param("instanceid"));
        if (in != null) {
            in.deleted = true;
        }
        text(r, in != null ? OK : "<Response stat=\"error\"><Error>Unknown survey</Error></Response>");
    }

    private void getProto(Request r) throws IOException {
        AuditData.User u = auth(r);
        if (u == null) {
            return;
        }
        AuditData.Proto p = data.protos.get(r.param("protoid"));
        if (p == null) {
            reply(r, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            text(r, p.content);
        }
    }

    /** The stored survey document, or one made from the last posted results; a summary on request. */
    private void getSurveyXml(Request r) throws IOException {
        AuditData.User u = auth(r);
        if (u == null) {
            return;
        }
        AuditData.Instance in = instance(u, r.param("SurveyInstanceID"));
        AuditData.Instance open = data.instances.get(r.param("SurveyInstanceID"));
        if (in == null && "true".equals(r.param("onlysummary")) && open != null && open.user == null && !open.deleted) {
            in = open; // the summary of an open opportunity, for a user who may apply for it
        } else if (in != null && !"true".equals(r.param("onlysummary"))) {
            in.userVersion = in.str("versionid");
        }
        if (in == null) {
            text(r, "<Response stat=\"error\"><Error>Unknown survey</Error></Response>");
        } else if ("true".equals(r.param("onlysummary"))) {
            text(r, "<div>" + attr(in.str("name")) + " - " + attr(in.str("location")) + ": " + (in.completed ? "complete" : "incomplete")
                    + ", " + in.results.size() + " fields</div>");
        } else if (in.results.isEmpty() && in.surveyXml != null) {
            text(r, in.surveyXml);
        } else {
            StringBuilder b = new StringBuilder("<Survey id=\"" + attr(in.id()) + "\" protoid=\"" + attr(in.str("protoid"))
                    + "\" versionid=\"" + attr(in.str("versionid")) + "\">");
            if (in.viewState != null) {
                b.append("<ViewState>").append(attr(in.viewState)).append("</ViewState>");
            }
            for (Map.Entry<String, String> e : in.results.entrySet()) {
                b.append("<Field name=\"").append(attr(e.getKey())).append("\">").append(attr(e.getValue())).append("</Field>");
            }
            text(r, b.append("</Survey>").toString());
        }
    }

    private void surveyPost(Request r) throws IOException {
        AuditData.User u = auth(r);
        if (u == null) {
            return;
        }
        AuditData.Instance in = instance(u, r.param("INSTANCE"));
        if (in == null) {
            text(r, "<Response stat=\"error\"><Error>Unknown survey</Error></Response>");
            return;
        }
        if (in.deactivated) {
            text(r, "<Response stat=\"deactivated\"/>");
            return;
        }
        // without useClient=1, answers posted against a version the user has not seen are discarded
        if (!"1".equals(r.param("useClient")) && in.userVersion != null && !in.userVersion.equals(in.str("versionid"))) {
            text(r, "<Response stat=\"ok\" chunkDiscarded=\"true\" completed=\"" + in.completed + "\" version=\"" + in.str("versionid") + "\"/>");
            return;
        }
        in.results.clear();
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (!e.getKey().matches("username|password|keepalive|usesession|ViewState")) {
                in.results.put(e.getKey(), e.getValue());
            }
        }
        if (r.param("ViewState") != null) {
            in.viewState = r.param("ViewState");
        }
        String all = (in.viewState != null ? in.viewState : "") + in.results;
        in.completed = all.matches("(?s).*\"?(completed|COMPLETED)\"?\\s*[:=]\\s*\"?(true|1)\\b.*");
        in.survey.addProperty("versionid", AuditData.newId());
        in.survey.addProperty("stat", in.completed ? "complete" : "incomplete");
        in.userVersion = in.str("versionid");
        text(r, "<Response stat=\"ok\" completed=\"" + in.completed + "\" version=\"" + in.str("versionid") + "\"/>");
    }

    private void addHistoryEvent(Request r) throws IOException {
        AuditData.User u = auth(r);
        if (u == null) {
            return;
        }
        AuditData.Instance in = instance(u, r.param("SurveyInstanceID"));
        if (in == null) {
            text(r, "<Response stat=\"error\"><Error>Unknown survey</Error></Response>");
            return;
        }
        Map<String, String> event = new LinkedHashMap<>();
        for (String name : new String[]{"eventType", "description", "intParam1", "intParam2"}) {
            event.put(name, r.param(name));
        }
        in.events.add(event);
        text(r, OK);
    }

    private void uploadTicket(Request r) throws IOException {
        AuditData.User u = auth(r);
        if (u == null) {
            return;
        }
        AuditData.Instance in = instance(u, r.param("InstanceID"));
        if (in == null) {
            json(r, status("error", "Unknown survey"));
            return;
        }
        Upload upload = new Upload();
        upload.instanceId = in.id();
        upload.questionId = r.param("QuestionID");
        String token = AuditData.newId();
        uploads.put(token, upload);
        JsonObject formData = new JsonObject();
        formData.addProperty("uploadProperties", token);
        JsonObject o = new JsonObject();
        o.addProperty("uploadUrl", url() + "/mediahub/upload");
        o.add("formData", formData);
        json(r, o);
    }

    /** A chunk of a media-hub upload; the last one stores the attachment. */
    private void uploadChunk(Request r) throws IOException {
        Part token = r.parts.get("uploadProperties"), file = r.parts.get("file");
        Upload upload = token == null ? null : uploads.get(token.text());
        if (upload == null || file == null) {
            reply(r, 500, "application/json", GSON.toJson(status("error", "Invalid upload properties")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        upload.bytes.write(file.bytes);
        int chunk = Integer.parseInt(r.parts.get("chunk").text()), chunks = Integer.parseInt(r.parts.get("chunks").text());
        if (chunk + 1 < chunks) {
            json(r, status("ok", "chunk " + chunk));
            return;
        }
        uploads.remove(token.text());
        String name = r.parts.get("name").text();
        int dot = name.lastIndexOf('.');
        String ext = dot > 0 ? name.substring(dot + 1) : "";
        AuditData.Instance in = data.instances.get(upload.instanceId);
        int count = in.survey.has("imagecount") ? in.survey.get("imagecount").getAsInt() : 0;
        AuditData.Attachment a = new AuditData.Attachment();
        a.bytes = upload.bytes.toByteArray();
        a.row = new JsonObject();
        a.row.addProperty("AttachmentID", AuditData.newId());
        a.row.addProperty("SurveyInstanceID", upload.instanceId);
        a.row.addProperty("FileName", dot > 0 ? name.substring(0, dot) : name);
        a.row.addProperty("FilePath", name);
        a.row.addProperty("FileExtension", ext);
        a.row.addProperty("ContentType", contentType(name));
        a.row.addProperty("Password", AuditData.newId().substring(0, 8));
        a.row.addProperty("AttachmentPosition", String.valueOf(count));
        a.row.addProperty("InternalIDFull", upload.questionId);
        a.row.addProperty("ProtoQuestionID", upload.questionId);
        a.row.addProperty("FileSizeInBytes", a.bytes.length);
        a.row.addProperty("DateAttached", AuditData.now());
        data.attachments.put(a.get("AttachmentID"), a);
        in.survey.addProperty("imagecount", count + 1);
        JsonObject o = status("ok", "");
        o.addProperty("attachmentID", a.get("AttachmentID"));
        json(r, o);
    }

    private void deleteAttachment(Request r) throws IOException {
        AuditData.User u = auth(r);
        if (u == null) {
            return;
        }
        AuditData.Attachment a = data.attachments.get(r.param("ImageID"));
        AuditData.Instance in = a == null ? null : instance(u, a.get("SurveyInstanceID"));
        if (in == null || a.deleted) {
            text(r, "<Response stat=\"error\"><Error>Unknown attachment</Error></Response>");
            return;
        }
        a.deleted = true;
        in.survey.addProperty("imagecount", in.survey.get("imagecount").getAsInt() - 1);
        text(r, OK);
    }

    private static JsonObject status(String status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    private void getDataSet(Request r) throws IOException {
        AuditData.User u = r.sessionUser != null ? data.users.get(r.sessionUser) : data.userByAlias(r.param("IdentityAlias"));
        if (u == null) {
            reply(r, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject req = JsonParser.parseString(unescape(r.raw.get("post"))).getAsJsonObject();
        String name = req.getAsJsonObject("dataset").get("datasetname").getAsString();
        Map<String, String> params = new HashMap<>();
        if (req.has("parameters")) {
            for (JsonElement e : req.getAsJsonArray("parameters")) {
                JsonElement v = e.getAsJsonObject().get("value");
                params.put(e.getAsJsonObject().get("name").getAsString(), v.isJsonNull() ? null : v.getAsString());
            }
        }
        JsonObject dataset = new JsonObject();
        JsonArray rows = new JsonArray();
        if (name.endsWith("/MailboxApiGetSurveysAttachments")) {
            String ids = URLDecoder.decode(params.get("SurveyInstanceIDs"), "UTF-8");
            for (String id : ids.split(",")) {
                if (instance(u, id.trim()) == null) {
                    continue;
                }
                for (AuditData.Attachment a : data.attachments.values()) {
                    if (!a.deleted && id.trim().equals(a.get("SurveyInstanceID"))) {
                        rows.add(a.row);
                    }
                }
            }
        } else if (name.endsWith("/RawDatasets_SyncData")) {
            rows.add(rawDataSync(params));
        } else if (name.endsWith("/MystShopperGetOpenOppsV2")) {
            openOpportunities(params, rows);
        } else {
            AuditData.Resource res = null;
            for (AuditData.Resource candidate : data.resources.values()) {
                if (candidate.isDataset() && name.equals(candidate.originalFilename)) {
                    res = candidate;
                }
            }
            if (res == null) {
                reply(r, 404, "text/plain", ("No dataset " + name).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject manifest = new JsonObject();
            manifest.addProperty("LastDateTimeRawDataSetDataIsModified", res.dataModified);
            manifest.addProperty("LastDateTimeRawDataSetSecurityIsModified", res.securityModified);
            manifest.addProperty("LastDateTimeSchemaIsModified", res.schemaModified);
            JsonObject schema = new JsonObject();
            schema.add("columns", res.columns);
            schema.add("manifest", manifest);
            dataset.add("schema", schema);
            for (JsonArray row : res.rows) {
                rows.add(row);
            }
        }
        dataset.add("data", rows);
        JsonObject o = new JsonObject();
        o.add("dataset", dataset);
        json(r, o);
    }

    /**
     * Applies the rows a device sends for a raw dataset: rows split by char 30, cells by char 31, in the
     * order of the column header (Mode, column ids, then "<id>_DM" flags). I inserts, U updates, D deletes
     * by RecordID.
     */
    private JsonArray rawDataSync(Map<String, String> params) {
        JsonArray result = new JsonArray();
        JsonObject status = new JsonObject();
        result.add(status);
        AuditData.Resource res = data.resources.get(params.get("RawDataSetGUID"));
        if (res == null || !res.isDataset()) {
            status.addProperty("Status", "ERROR");
            return result;
        }
        String[] header = params.get("RawDataSetDataColumnIDsString").split("\u001f", -1);
        int recordColumn = -1;
        Map<String, Integer> columnIndex = new HashMap<>();
        for (int i = 0; i < res.columns.size(); i++) {
            JsonObject c = res.columns.get(i).getAsJsonObject();
            columnIndex.put(c.get("ColumnID").getAsString(), i);
            if ("RecordID".equals(c.get("name").getAsString())) {
                recordColumn = i;
            }
        }
        for (String line : params.get("RawDataSetDataString").split("\u001e")) {
            String[] cells = line.split("\u001f", -1);
            Map<Integer, String> values = new HashMap<>();
            for (int i = 1; i < cells.length && i < header.length; i++) {
                Integer column = columnIndex.get(header[i]);
                if (column != null) {
                    values.put(column, cells[i]);
                }
            }
            JsonArray row = find(res, recordColumn, values.get(recordColumn));
            if ("I".equals(cells[0])) {
                row = new JsonArray();
                for (int i = 0; i < res.columns.size(); i++) {
                    row.add(values.get(i));
                }
                if (recordColumn >= 0 && (values.get(recordColumn) == null || values.get(recordColumn).isEmpty())) {
                    row.set(recordColumn, new com.google.gson.JsonPrimitive(String.valueOf(res.rows.size() + 1000)));
                }
                res.rows.add(row);
            } else if ("U".equals(cells[0]) && row != null) {
                for (Map.Entry<Integer, String> v : values.entrySet()) {
                    row.set(v.getKey(), new com.google.gson.JsonPrimitive(v.getValue()));
                }
            } else if ("D".equals(cells[0]) && row != null) {
                res.rows.remove(row);
            }
        }
        res.dataModified = AuditData.now();
        status.addProperty("Status", "OK");
        return result;
    }

    private static JsonArray find(AuditData.Resource res, int column, String value) {
        for (JsonArray row : res.rows) {
            if (column >= 0 && value != null && !row.get(column).isJsonNull() && value.equals(row.get(column).getAsString())) {
                return row;
            }
        }
        return null;
    }

    /** Unassigned, non-template instances within Distance miles of the point, nearest first. */
    private void openOpportunities(Map<String, String> params, JsonArray rows) {
        double lat = Double.parseDouble(params.get("ShopperLocationLatitude"));
        double lon = Double.parseDouble(params.get("ShopperLocationLongitude"));
        double max = Double.parseDouble(params.get("Distance"));
        Pattern point = Pattern.compile("POINT \\(([-+.0-9]+) ([-+.0-9]+)\\)");
        List<JsonObject> found = new ArrayList<>();
        for (AuditData.Instance in : data.instances.values()) {
            Matcher m = point.matcher(String.valueOf(in.str("Geography")));
            if (in.user != null || in.deleted || "1".equals(in.str("IsTemplate")) || !m.find()) {
                continue;
            }
            double miles = miles(lat, lon, Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1)));
            if (miles > max) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("SurveyInstanceID", in.id());
            o.addProperty("ProtoSurveyID", in.str("protoid"));
            o.addProperty("Title", in.str("name"));
            o.addProperty("MystLocationName", in.str("location"));
            o.addProperty("MystLocationCity", in.str("city"));
            o.addProperty("LocationLogo", in.str("LocationLogo"));
            o.addProperty("Geography", in.str("Geography"));
            o.addProperty("DueDateLocal", in.str("dueLocal"));
            o.addProperty("PayRate", in.str("PayRate"));
            o.addProperty("Currency", in.str("PayCurrency"));
            o.addProperty("IsShowAuditorPayRate", "1");
            o.addProperty("DistanceInMiles", Math.round(miles * 10) / 10.0);
            o.addProperty("DistanceUnit", "mi");
            found.add(o);
        }
        found.sort((a, b) -> Double.compare(a.get("DistanceInMiles").getAsDouble(), b.get("DistanceInMiles").getAsDouble()));
        for (JsonObject o : found) {
            rows.add(o);
        }
    }

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private void proxy(Request r) throws IOException {
        String command = r.param("proxyCommand");
        if ("getidalias".equals(command)) {
            AuditData.User u = auth(r);
            if (u != null) {
                text(r, u.alias);
            }
        } else if ("applyforopp".equals(command)) {
            AuditData.User u = data.userByAlias(r.param("IdentityAlias"));
            AuditData.Instance in = data.instances.get(r.param("InstanceID"));
            boolean applied = u != null && in != null && in.user == null;
            if (applied) {
                in.user = u.username;
            }
            reply(r, 200, "text/html; charset=utf-8", ("<html><body>" + (applied ? "Applied" : "Not available") + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        } else {
            // getimage / getattachment: the session and the attachment's own password
            AuditData.Attachment a = data.attachments.get(r.param("ID"));
            AuditData.User u = r.sessionUser == null ? null : data.users.get(r.sessionUser);
            if (u == null) {
                reply(r, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            } else if (a == null || a.deleted || !a.get("Password").equals(r.param("password")) || instance(u, a.get("SurveyInstanceID")) == null) {
                reply(r, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(r, 200, contentType(a.get("FilePath")), a.bytes);
            }
        }
    }

    /** The bytes of one of our own files (resource or logo) named by URL. */
    private void thumbnail(Request r) throws IOException {
        if (auth(r) == null) {
            return;
        }
        String path = r.param("URL").replaceFirst("^https?://[^/]+", "");
        byte[] bytes = lookup(path);
        if (bytes == null) {
            reply(r, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(r, 200, contentType(path), bytes);
        }
    }

    private byte[] lookup(String path) {
        for (AuditData.Resource res : data.resources.values()) {
            if (res.downloadPath != null && path.endsWith("/" + res.downloadPath.replaceFirst("^/", ""))) {
                return res.bytes;
            }
        }
        for (Map.Entry<String, byte[]> f : data.files.entrySet()) {
            if (path.endsWith(f.getKey())) {
                return f.getValue();
            }
        }
        return null;
    }

    /** The quota document, or only its version when the client already has it. */
    private void quotas(Request r) throws IOException {
        if (r.sessionUser == null) {
            reply(r, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject doc = data.quotas != null ? data.quotas : new JsonObject();
        JsonElement version = doc.get("version");
        if (version != null && version.getAsString().equals(r.param("t"))) {
            JsonObject current = new JsonObject();
            current.add("version", version);
            doc = current;
        }
        json(r, doc);
    }

    private void blackBox(Request r) throws IOException {
        AuditData.User u = auth(r);
        if (u == null) {
            return;
        }
        String key = u.username + "/" + r.param("deviceId");
        String previous = data.blackBox.get(key);
        data.blackBox.put(key, (previous == null ? "" : previous) + unescape(r.raw.get("data")));
        text(r, "ok");
    }

    private void register(Request r, boolean add) throws IOException {
        AuditData.User u = auth(r);
        if (u == null) {
            return;
        }
        if (add) {
            data.registrations.put(u.username + "/" + r.param("profile"), r.param("registration"));
        } else {
            data.registrations.keySet().removeIf(k -> k.startsWith(u.username + "/"));
        }
        text(r, "ok");
    }

    private void onboarding(Request r) throws IOException {
        AuditData.User u = auth(r);
        if (u == null) {
            return;
        }
        int version = r.param("versionInt") == null ? 0 : Integer.parseInt(r.param("versionInt"));
        json(r, version < data.minVersionInt ? status("versionError", "Please update the app to version " + data.minVersionInt)
                : status(u.onboarding, ""));
    }

    private void mspList(Request r) throws IOException {
        if (!"maj.aggregator.mobiaudit.msplist.get".equals(r.param("action"))) {
            reply(r, 404, "text/plain", "Unknown action".getBytes(StandardCharsets.UTF_8));
            return;
        }
        AuditData.User u = auth(r);
        if (u == null) {
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("alias", u.alias);
        o.add("records", u.msps);
        json(r, o);
    }

    private void acceptDecline(Request r, boolean accept) throws IOException {
        AuditData.User u = auth(r);
        if (u == null) {
            return;
        }
        AuditData.Instance in = instance(u, r.param("SurveyInstanceID"));
        if (in == null) {
            text(r, "{ \"status\": \"error\", \"message\": \"Unknown survey\" }");
        } else if (accept) {
            in.accepted = true;
            in.survey.addProperty("AcceptanceRequired", "0");
            text(r, "{ \"status\": \"accepted\", \"message\": \"\" }");
        } else {
            in.declined = true;
            in.declineReason = r.param("DeclineReason");
            text(r, "{ \"status\": \"ok\", \"message\": \"Survey Declined.\" }");
        }
    }

    private void submit(Request r) throws IOException {
        AuditData.User u = auth(r);
        if (u == null) {
            return;
        }
        AuditData.Instance in = instance(u, r.param("SurveyInstanceID"));
        if (in == null || in.submitted) {
            text(r, "<Response stat=\"error\"><Error>Unknown survey</Error></Response>");
            return;
        }
        in.submitted = true;
        in.confirmation = AuditData.newId().substring(0, 10);
        text(r, "<Response stat=\"ok\" confirmation=\"" + in.confirmation + "\"/>");
    }

    private void stored(Request r, String content) throws IOException {
        if (content == null) {
            reply(r, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(r, 200, "application/javascript; charset=utf-8", content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The locales that changed after the client's version ("yyyy-MM-dd HH:mm:ss", UTC). */
    private void globalization(Request r) throws IOException, ParseException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date since = r.param("version") == null ? new Date(0) : f.parse(r.param("version"));
        JsonObject locales = new JsonObject();
        for (Map.Entry<String, JsonObject> e : data.globalization.entrySet()) {
            if (data.globalizationChanged.get(e.getKey()).after(since)) {
                locales.add(e.getKey(), e.getValue());
            }
        }
        JsonObject o = new JsonObject();
        o.add("globalization", locales);
        json(r, o);
    }

    /** Resource downloads and logos. */
    private void file(Request r) throws IOException {
        byte[] bytes = lookup(path(r.ex));
        if (bytes != null) {
            reply(r, 200, contentType(r.route), bytes);
        } else {
            reply(r, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String contentType(String name) {
        String n = String.valueOf(name).toLowerCase(Locale.US);
        if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (n.endsWith(".3gp") || n.endsWith(".amr")) {
            return "audio/3gpp";
        } else if (n.endsWith(".mp4")) {
            return "video/mp4";
        } else if (n.endsWith(".asp") || n.endsWith(".html")) {
            return "text/html; charset=UTF-8";
        }
        return "application/octet-stream";
    }
}
