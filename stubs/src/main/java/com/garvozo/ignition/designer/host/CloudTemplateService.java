// Stand-in for the vendor's cloud template web service and its account (sign-in) service, for the
// example designer: a plain HTTP server on localhost (the JDK's com.sun.net.httpserver) that keeps
// its categories and templates in a folder and checks sign-ins against the users it is given.
//   folder/categories.properties      id=group,name        (group Public or Private)
//   folder/templates/{id}/details.properties   name, description, author, categories (ids), public,
//                                              lastEdited (yyyy-MM-dd HH:mm:ss)
//   folder/templates/{id}/template.xml  the template as a project export; screenshot.png
// Web service: POST {address}/ws/resourcesharing/{function} (JSON in and out): listcategories,
// listtemplates, authenticate, upload, delete; GET {address}/files/{id}.xml gives a template.
// Account service: GET {address}/rest/status, POST {address}/rest/login (form: username, password).
package com.garvozo.ignition.designer.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudTemplateService implements AutoCloseable {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final HttpServer server;
    private final Path folder;
    /** Users by name with their passwords; a user's id is its place in name order, from 1. */
    private final TreeMap<String, String> users;
    private final Map<String, String> tickets = new ConcurrentHashMap<>();

    private CloudTemplateService(HttpServer server, Path folder, Map<String, String> users) {
        this.server = server;
        this.folder = folder;
        this.users = new TreeMap<>(users);
    }

    /** Serves the folder on localhost at the port (0: any free one). */
    public static CloudTemplateService start(int port, Path folder, Map<String, String> users) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CloudTemplateService service = new CloudTemplateService(server, folder, users);
        server.createContext("/ws/resourcesharing/", service::webService);
        server.createContext("/files/", service::file);
        server.createContext("/rest/status", ex -> reply(ex, 200, "text/xml", "<status><active>true</active></status>"));
        server.createContext("/rest/login", service::login);
        server.start();
        return service;
    }

    /**
     * Starts the service the settings describe (cloudTemplates.folder, cloudTemplates.port and the
     * users' cloudTemplates.user.{name}={password} lines) and points the designer's template
     * browser and upload at it (system properties); null when the settings name no folder.
     */
    public static CloudTemplateService startFromSettings(Properties settings) throws IOException {
        String folder = settings.getProperty("cloudTemplates.folder");
        if (folder == null) {
            return null;
        }
        Map<String, String> users = new HashMap<>();
        settings.stringPropertyNames().stream().filter(k -> k.startsWith("cloudTemplates.user."))
            .forEach(k -> users.put(k.substring("cloudTemplates.user.".length()), settings.getProperty(k)));
        CloudTemplateService service = start(Integer.parseInt(settings.getProperty("cloudTemplates.port", "0")), Path.of(folder), users);
        System.setProperty("vision.cloudTemplates.webService", service.getAddress() + "/ws/resourcesharing/");
        System.setProperty("vision.cloudTemplates.statusUrl", service.getAddress() + "/rest/status");
        System.setProperty("vision.cloudTemplates.loginUrl", service.getAddress() + "/rest/login");
        return service;
    }

    /** http://localhost:{port} */
    public String getAddress() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String user = form.get("username");
        String body;
        if (signsIn(user, form.get("password"))) {
            String ticket = UUID.randomUUID().toString();
            tickets.put(ticket, user);
            body = "<response><status>SUCCESS</status><ticket>" + ticket + "</ticket></response>";
        } else {
            body = "<response><status>FAILURE</status><description>Wrong username or password.</description></response>";
        }
        reply(ex, 200, "text/xml", body);
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        Path file = templates().resolve(name.replace(".xml", "")).resolve("template.xml");
        if (!name.matches("\\d+\\.xml") || !Files.isRegularFile(file)) {
            reply(ex, 404, "text/plain", "No template " + name);
            return;
        }
        reply(ex, 200, "text/xml", Files.readString(file));
    }

    private synchronized void webService(HttpExchange ex) throws IOException {
        String function = ex.getRequestURI().getPath().substring("/ws/resourcesharing/".length());
        String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject req = in.isBlank() ? new JSONObject() : new JSONObject(in);
        JSONObject out = new JSONObject().put("status", "success");
        try {
            String user = user(req, out);
            switch (function) {
                case "listcategories" -> listCategories(user, out);
                case "listtemplates" -> listTemplates(req, user, out);
                case "authenticate" -> {
                    String name = req.optString("username");
                    if (!signsIn(name, req.optString("password"))) {
                        throw new IllegalArgumentException("Wrong username or password.");
                    }
                    out.put("forumUserId", idOf(name));
                }
                case "upload" -> upload(req, user, out);
                case "delete" -> {
                    Path dir = templates().resolve(String.valueOf(req.getLong("resourceId")));
                    Properties d = details(dir);
                    if (user == null || !user.equals(d.getProperty("author"))) {
                        throw new IllegalArgumentException("Only the author may delete a template.");
                    }
                    try (Stream<Path> files = Files.list(dir)) {
                        for (Path f : files.toList()) {
                            Files.delete(f);
                        }
                    }
                    Files.delete(dir);
                }
                default -> throw new IllegalArgumentException("No function " + function);
            }
        } catch (Exception e) {
            out = new JSONObject().put("status", "failure").put("statuscode", "Request").put("errormessage", e.getMessage());
        }
        reply(ex, 200, "application/json", out.toString());
    }

    /** The user the request's ticket (or forum id) names, null for none; the ticket's state goes into the reply. */
    private String user(JSONObject req, JSONObject out) {
        String user = null;
        if (req.has("ticketId")) {
            user = tickets.get(req.getString("ticketId"));
        } else if (req.optLong("forumId") > 0) {
            user = users.keySet().stream().filter(u -> idOf(u) == req.optLong("forumId")).findFirst().orElse(null);
        }
        if (user != null && req.has("ticketId")) {
            out.put("ticket_status", "valid").put("forumId", String.valueOf(idOf(user))).put("user", user);
        } else {
            out.put("ticket_status", "expired");
        }
        return user;
    }

    /** Whether the user is one of the service's and the password is its own. */
    private boolean signsIn(String user, String password) {
        return user != null && users.containsKey(user) && users.get(user).equals(password);
    }

    private long idOf(String user) {
        return users.headMap(user).size() + 1;
    }

    private Map<Long, String[]> categories() throws IOException {
        Properties p = load(folder.resolve("categories.properties"));
        Map<Long, String[]> cats = new TreeMap<>();
        p.stringPropertyNames().forEach(id -> cats.put(Long.parseLong(id.trim()), p.getProperty(id).split(",", 2)));
        return cats;
    }

    private void listCategories(String user, JSONObject out) throws IOException {
        JSONArray array = new JSONArray();
        categories().forEach((id, c) -> {
            if (user != null || !"Private".equals(c[0].trim())) {
                array.put(new JSONObject().put("id", id).put("group", c[0].trim()).put("name", c[1].trim()));
            }
        });
        out.put("categories", array);
    }

    private void listTemplates(JSONObject req, String user, JSONObject out) throws IOException {
        String category = req.has("categoryId") ? String.valueOf(req.getLong("categoryId")) : null;
        String filter = req.optString("filter", "").toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (Path dir : templateDirs()) {
            Properties d = details(dir);
            boolean visible = Boolean.parseBoolean(d.getProperty("public", "true")) || d.getProperty("author", "").equals(user);
            boolean inCategory = category == null || List.of(d.getProperty("categories", "").split("\\s*,\\s*")).contains(category);
            boolean matches = (d.getProperty("name", "") + " " + d.getProperty("description", "")).toLowerCase().contains(filter);
            if (visible && inCategory && matches) {
                Path shot = dir.resolve("screenshot.png");
                found.add(new JSONObject().put("id", Long.parseLong(dir.getFileName().toString()))
                    .put("name", d.getProperty("name", "")).put("description", d.getProperty("description", ""))
                    .put("author", d.getProperty("author", "")).put("size", Files.size(dir.resolve("template.xml")))
                    .put("lastEdited", d.getProperty("lastEdited", new SimpleDateFormat(DATE_FORMAT).format(new Date())))
                    .put("screenshot", Files.exists(shot) ? Base64.getEncoder().encodeToString(Files.readAllBytes(shot)) : "")
                    .put("fileURL", getAddress() + "/files/" + dir.getFileName() + ".xml"));
            }
        }
        int limit = req.optInt("limit", 25);
        int offset = req.optInt("offset", 0);
        out.put("count", found.size()).put("limit", limit).put("offset", offset)
            .put("templates", new JSONArray(found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))));
    }

    /** With "check": whether the user has a template of the name; else stores the template (replacing that one). */
    private void upload(JSONObject req, String user, JSONObject out) throws IOException {
        if (user == null) {
            throw new IllegalArgumentException("Sign in to upload templates.");
        }
        String name = req.getString("name");
        Path existing = null;
        long next = 1;
        for (Path dir : templateDirs()) {
            Properties d = details(dir);
            if (name.equals(d.getProperty("name")) && user.equals(d.getProperty("author"))) {
                existing = dir;
            }
            next = Math.max(next, Long.parseLong(dir.getFileName().toString()) + 1);
        }
        if (req.optBoolean("check")) {
            out.put("exists", existing != null);
            return;
        }
        List<String> ids = new ArrayList<>();
        Map<Long, String[]> cats = categories();
        for (String c : req.getString("categories").split(",")) {
            if (!c.isBlank()) {
                ids.add(cats.entrySet().stream().filter(e -> e.getValue()[1].trim().equalsIgnoreCase(c.trim()))
                    .map(e -> String.valueOf(e.getKey())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No category " + c.trim() + ".")));
            }
        }
        String xml = req.getString("templateXML");
        if (xml.isBlank()) {
            throw new IllegalArgumentException("The template is empty.");
        }
        Path dir = existing != null ? existing : templates().resolve(String.valueOf(next));
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("template.xml"), xml);
        Files.write(dir.resolve("screenshot.png"), Base64.getMimeDecoder().decode(req.getString("imageBytes")));
        Properties d = new Properties();
        d.setProperty("name", name);
        d.setProperty("description", req.getString("description"));
        d.setProperty("author", user);
        d.setProperty("categories", String.join(",", ids));
        d.setProperty("public", String.valueOf(req.optBoolean("public", true)));
        d.setProperty("lastEdited", new SimpleDateFormat(DATE_FORMAT).format(new Date()));
        try (Writer w = Files.newBufferedWriter(dir.resolve("details.properties"))) {
            d.store(w, "template " + dir.getFileName() + " of the cloud template service");
        }
    }

    private Path templates() {
        return folder.resolve("templates");
    }

    private List<Path> templateDirs() throws IOException {
        if (!Files.isDirectory(templates())) {
            return List.of();
        }
        try (Stream<Path> dirs = Files.list(templates())) {
            return dirs.filter(d -> d.getFileName().toString().matches("\\d+") && Files.exists(d.resolve("template.xml")))
                .sorted((a, b) -> Long.compare(Long.parseLong(a.getFileName().toString()), Long.parseLong(b.getFileName().toString())))
                .toList();
        }
    }

    private static Properties details(Path dir) throws IOException {
        return load(dir.resolve("details.properties"));
    }

    private static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody(); InputStream ignored = ex.getRequestBody()) {
            out.write(bytes);
        }
    }
}
