/*
 * Stub server for local runs and tests: a stand-in for the app's API server, the crash report
 * server and the store page. HTTP on 127.0.0.1:8080 (API, images, /api/bugreport), HTTPS on
 * 127.0.0.1:443 (store page, key made at start). Answers are computed from stubs/server/data.json
 * (or -Dstubserver.data) and what clients sent since the last reset(). Crash reports are also
 * appended to target/stub-server/bugreports.log.
 */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {
  static final int PORT = 8080, HTTPS_PORT = 443;
  static final Path OUT = Paths.get("target", "stub-server");
  static final String RUNNING = "stubserver.running"; // JVM-wide: copies in other class loaders forward to the running one
  static final List<String> SERVER_ONLY = Arrays.asList("created", "changed", "info_id", "long_desc", "likes", "dislikes", "images", "currencies");
  static final Gson GSON = new Gson();
  static HttpServer http;
  static boolean remote;
  static JsonObject data;
  static final Map<Integer, JsonObject> terminals = new LinkedHashMap<>();
  static final TreeMap<Integer, JsonObject> comments = new TreeMap<>();
  static final Map<String, int[]> counts = new HashMap<>();             // "atm:1", "comment:2" -> {likes, dislikes}
  static final Map<String, Map<String, String>> votes = new HashMap<>(); // "facebook:ID" -> target -> like|dislike
  static final List<String> reports = new ArrayList<>();

  /** Starts the servers once per JVM (idempotent). */
  public static synchronized void start() {
    // A copy in another class loader finds RUNNING set and only marks itself remote, so its
    // reset() and bugReports() reach the running server over HTTP instead of binding the port
    // twice.
    if (http != null || remote) return;
    if (System.getProperty(RUNNING) != null) { remote = true; return; }
    try {
      System.setProperty("java.awt.headless", "true");
      Files.createDirectories(OUT);
      load();
      http = HttpServer.create(new InetSocketAddress(local(), PORT), 0);
      // Every API request runs under the class lock that start(), reset() and bugReports() also
      // hold, so the shared maps are never read and changed at once.
      http.createContext("/", x -> { synchronized (StubServer.class) { api(x); } });
      daemonStart(http);
    } catch (IOException e) {
      throw new UncheckedIOException("stub server: cannot start on port " + PORT, e);
    }
    startHttps();
    System.setProperty(RUNNING, "http://127.0.0.1:" + PORT);
  }

  /** Starts and keeps running (run from the project root). */
  public static void main(String[] args) throws InterruptedException {
    start();
    System.out.println("stub server on http://127.0.0.1:" + PORT + " and https://127.0.0.1:" + HTTPS_PORT);
    Thread.currentThread().join();
  }

  /** Reloads the data file and forgets what clients sent (votes, comments, crash reports). */
  public static synchronized void reset() {
    if (remote) call("POST", "/stub/reset");
    else try { load(); } catch (IOException e) { throw new UncheckedIOException(e); }
  }

  /** Crash report bodies received since start or the last reset(), oldest first. */
  public static synchronized List<String> bugReports() {
    return remote ? Arrays.asList(GSON.fromJson(call("GET", "/stub/bugreports"), String[].class)) : new ArrayList<>(reports);
  }

  /** Version on the store page: system property store.version, read per request; null = default "1.0". */
  public static void setStoreVersion(String v) {
    if (v == null) System.clearProperty("store.version"); else System.setProperty("store.version", v);
  }

  static void load() throws IOException {
    data = GSON.fromJson(new String(Files.readAllBytes(Paths.get(System.getProperty("stubserver.data", "stubs/server/data.json"))), UTF_8), JsonObject.class);
    terminals.clear(); comments.clear(); counts.clear(); votes.clear(); reports.clear();
    for (String kind : new String[] {"terminals", "comments"})
      for (JsonElement e : data.getAsJsonArray(kind)) {
        JsonObject o = e.getAsJsonObject();
        (kind.equals("terminals") ? terminals : comments).put(num(o, "id"), o);
        counts.put((kind.equals("terminals") ? "atm:" : "comment:") + num(o, "id"), new int[] {num(o, "likes"), num(o, "dislikes")});
      }
    // Seeded votes are replayed through vote(), so they add to the seeded counts: a terminal with
    // likes 3 and one seeded like serves likes 4.
    for (JsonElement e : data.getAsJsonArray("votes")) {
      JsonObject v = e.getAsJsonObject();
      vote(v.get("user").getAsString(), v.get("target").getAsString(), v.get("action").getAsString());
    }
  }

  static int num(JsonObject o, String key) { return o.has(key) ? o.get(key).getAsInt() : 0; }

  /** like/dislike/unlike/undislike of target by user; like replaces a dislike and back. False: unknown target. */
  static boolean vote(String user, String target, String action) {
    int[] c = counts.get(target);
    if (c == null) return false;
    Map<String, String> mine = votes.computeIfAbsent(user, k -> new LinkedHashMap<>());
    // For example, a user who disliked a comment and now likes it lowers dislikes by one and
    // raises likes by one, and the stored action becomes like; unlike without a stored like
    // changes nothing but still returns true.
    String had = mine.get(target), what = action.replaceFirst("^un", "");
    if (action.startsWith("un")) {
      if (what.equals(had)) { mine.remove(target); c[what.equals("like") ? 0 : 1]--; }
    } else if (!what.equals(had)) {
      if (had != null) c[had.equals("like") ? 0 : 1]--;
      mine.put(target, what);
      c[what.equals("like") ? 0 : 1]++;
    }
    return true;
  }

  static int newest() {
    int v = 0;
    for (JsonObject t : terminals.values()) v = Math.max(v, Math.max(num(t, "created"), num(t, "changed")));
    for (JsonElement d : data.getAsJsonArray("deleted")) v = Math.max(v, num(d.getAsJsonObject(), "version"));
    return v;
  }

  /** A text given as {en,de,es,...} becomes the one for lang, else en. */
  static JsonElement text(JsonElement v, String lang) {
    if (v == null || !v.isJsonObject()) return v;
    return v.getAsJsonObject().has(lang) ? v.getAsJsonObject().get(lang) : v.getAsJsonObject().get("en");
  }

  static JsonObject terminal(JsonObject t, String lang) {
    JsonObject o = new JsonObject();
    for (Map.Entry<String, JsonElement> e : t.entrySet())
      if (!SERVER_ONLY.contains(e.getKey())) o.add(e.getKey(), text(e.getValue(), lang));
    withCounts(o, "atm:" + num(t, "id"));
    o.addProperty("version", Math.max(num(t, "created"), num(t, "changed")));
    JsonArray images = new JsonArray(), currencies = new JsonArray();
    String base = data.get("image_base").getAsString();
    for (JsonElement n : t.getAsJsonArray("images"))
      images.add(tree(Map.of("image", base + n.getAsString() + ".png", "thumbnail", base + n.getAsString() + "_t.png", "terminalid", num(t, "id"))));
    o.add("images", images);
    for (JsonElement c : data.getAsJsonArray("currencies"))
      if (t.getAsJsonArray("currencies").contains(c.getAsJsonObject().get("id"))) currencies.add(c);
    o.add("currencies", currencies);
    return o;
  }

  static JsonObject info(JsonObject t, String lang) {
    JsonArray list = new JsonArray();
    for (JsonObject c : comments.values())
      if (num(c, "infoid") == num(t, "info_id")) list.add(withCounts(c.deepCopy(), "comment:" + num(c, "id")));
    JsonObject o = withCounts(tree(Map.of("id", num(t, "info_id"), "comments", list)), "atm:" + num(t, "id"));
    o.add("long_desc", text(t.get("long_desc"), lang));
    return o;
  }

  static JsonObject withCounts(JsonObject o, String target) {
    o.addProperty("likes", counts.get(target)[0]);
    o.addProperty("dislikes", counts.get(target)[1]);
    return o;
  }

  static JsonObject tree(Object o) { return GSON.toJsonTree(o).getAsJsonObject(); }

  /** Reply body {success, error:{code, message}} (+ result); code 0 = ok. */
  static JsonObject reply(int code, String message) {
    return tree(Map.of("success", code == 0 ? 1 : 0, "error", Map.of("code", code, "message", message)));
  }

  static void api(HttpExchange x) throws IOException {
    String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
    byte[] body = x.getRequestBody().readAllBytes();
    Map<String, String> q = query(x.getRequestURI().getRawQuery());
    // Votes and comments are keyed by provider:authorid, with facebook when no provider is given;
    // a missing authorid leaves user null, and those requests then answer code 3 or status 400.
    String id = q.getOrDefault("authorid", ""), user = id.isEmpty() ? null : q.getOrDefault("authprovider", "facebook") + ":" + id;
    Matcher m;
    // system property stubserver.down (JVM-wide, read per request): the server is down for all but /stub/
    if (Boolean.getBoolean("stubserver.down") && !path.startsWith("/stub/")) { send(x, 503, "down"); return; }
    if ((m = match("/(?:([a-z]{2})/)?bitmap/(.+)", path)) != null && method.equals("GET")) {
      String lang = m.group(1) == null ? "en" : m.group(1), rest = m.group(2);
      if (rest.equals("atm/listchanges")) {
        int since;
        try { since = Integer.parseInt(q.getOrDefault("version", "0")); } catch (NumberFormatException e) { send(x, 400, "bad version"); return; }
        JsonArray creates = new JsonArray(), updates = new JsonArray(), deletes = new JsonArray();
        for (JsonObject t : terminals.values())
          if (since <= 0 || num(t, "created") > since) creates.add(terminal(t, lang));
          else if (num(t, "changed") > since) updates.add(terminal(t, lang));
        for (JsonElement d : data.getAsJsonArray("deleted"))
          if (since > 0 && num(d.getAsJsonObject(), "version") > since) deletes.add(d.getAsJsonObject().get("id"));
        json(x, tree(Map.of("creates", creates, "updates", updates, "deletes", deletes, "version", newest())));
      } else if (rest.equals("atm/currencies")) {
        json(x, data.get("currencies"));
      } else if (rest.equals("atm/dlist")) {
        JsonArray a = new JsonArray();
        for (int t : terminals.keySet()) a.add(withCounts(tree(Map.of("id", t)), "atm:" + t));
        json(x, a);
      } else if (rest.equals("userhistory")) {
        if (user == null) { send(x, 400, "authorid required"); return; }
        JsonArray a = new JsonArray();
        for (Map.Entry<String, String> v : votes.getOrDefault(user, Map.of()).entrySet()) {
          String[] target = v.getKey().split(":");
          a.add(tree(Map.of("action", v.getValue(), target[0].equals("atm") ? "atm_id" : "comment_id", target[1])));
        }
        json(x, a);
      } else if ((m = match("atm/(\\d+)/info", rest)) != null) {
        JsonObject t = terminals.get(Integer.valueOf(m.group(1)));
        if (t == null) send(x, 404, "no terminal " + m.group(1)); else json(x, info(t, lang));
      } else if ((m = match("(atm|comment)/(\\d+)/((un)?(dis)?like)", rest)) != null) {
        JsonObject o = user == null ? reply(3, "authorid required")
            : vote(user, m.group(1) + ":" + m.group(2), m.group(3)) ? reply(0, "") : reply(1, "unknown " + m.group(1) + " " + m.group(2));
        o.addProperty("result", num(o, "success") == 1 ? "ok" : "error");
        json(x, o);
      } else send(x, 404, "not found");
    } else if ((m = match("/service/atm/(\\d+)/add_comment", path)) != null && method.equals("POST")) {
      int infoId = Integer.parseInt(m.group(1));
      String text = q.getOrDefault("text", "").trim();
      JsonObject o;
      if (terminals.values().stream().noneMatch(t -> num(t, "info_id") == infoId)) o = reply(1, "unknown info " + infoId);
      else if (text.isEmpty()) o = reply(2, "empty text");
      else if (user == null) o = reply(3, "authorid required");
      else {
        // New ids follow the highest existing one, so seeded comment ids are never reused.
        int cid = comments.isEmpty() ? 1 : comments.lastKey() + 1;
        comments.put(cid, tree(Map.of("id", cid, "infoid", infoId, "text", text, "author", q.getOrDefault("author", ""), "email", q.getOrDefault("email", ""),
            "time", new SimpleDateFormat("dd.MM.yyyy hh:mm aaa", Locale.US).format(new Date()))));
        counts.put("comment:" + cid, new int[2]);
        o = reply(0, "");
        o.add("result", tree(Map.of("id", cid)));
      }
      json(x, o);
    } else if ((m = match("/images/([\\w-]+?)(_t)?\\.png", path)) != null && method.equals("GET")) {
      String name = m.group(1);
      if (terminals.values().stream().noneMatch(t -> t.getAsJsonArray("images").contains(new JsonPrimitive(name)))) { send(x, 404, "no image"); return; }
      // Thumbnails (_t) are 48 by 36 pixels, full images 160 by 120.
      int w = m.group(2) != null ? 48 : 160, h = w * 3 / 4;
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for (int i = 0; i < w * h; i++) img.setRGB(i % w, i / w, name.hashCode() & 0xFFFFFF); // solid colour from the name
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(img, "png", png);
      send(x, 200, "image/png", png.toByteArray());
    } else if (path.equals("/api/bugreport") && method.equals("POST")) {
      reports.add(new String(body, UTF_8));
      Files.write(OUT.resolve("bugreports.log"), ("----- " + new Date() + "\n" + new String(body, UTF_8) + "\n").getBytes(UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      send(x, 200, "ok");
    } else if (path.equals("/stub/reset") && method.equals("POST")) {
      load();
      send(x, 200, "ok");
    } else if (path.equals("/stub/bugreports")) {
      json(x, GSON.toJsonTree(reports));
    } else send(x, 404, "not found");
  }

  /** HTTPS store page with a fresh key for play.google.com, trusted JVM-wide (trustStore properties and default SSLContext). */
  static void startHttps() {
    try {
      Path ks = OUT.resolve("store-key.p12"), ts = OUT.resolve("store-trust.p12");
      char[] pw = "stubpass".toCharArray();
      // The key is made anew at each start, and the trustStore properties and default SSLContext
      // are pointed at it, so HTTPS clients in this JVM accept it.
      Files.deleteIfExists(ks);
      Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
          "-alias", "store", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=play.google.com",
          "-ext", "SAN=dns:play.google.com", "-keystore", ks.toString(), "-storetype", "PKCS12",
          "-storepass", new String(pw), "-keypass", new String(pw)).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes(), UTF_8);
      if (p.waitFor() != 0) throw new IOException("keytool: " + out);
      KeyStore key = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(ks)) { key.load(in, pw); }
      trust.load(null, null);
      trust.setCertificateEntry("store", key.getCertificate("store"));
      try (OutputStream o = Files.newOutputStream(ts)) { trust.store(o, pw); }
      System.setProperty("javax.net.ssl.trustStore", ts.toAbsolutePath().toString());
      System.setProperty("javax.net.ssl.trustStorePassword", new String(pw));
      System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(key, pw);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trust);
      SSLContext server = SSLContext.getInstance("TLS", "SunJSSE"), client = SSLContext.getInstance("TLS", "SunJSSE");
      server.init(kmf.getKeyManagers(), null, null);
      client.init(null, tmf.getTrustManagers(), null);
      SSLContext.setDefault(client); // in case the default was set up before start()
      HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
      HttpsServer https = HttpsServer.create(new InetSocketAddress(local(), HTTPS_PORT), 0);
      https.setHttpsConfigurator(new HttpsConfigurator(server));
      https.createContext("/", StubServer::store);
      daemonStart(https);
    } catch (Exception e) {
      System.err.println("stub server: no HTTPS store page on port " + HTTPS_PORT + ": " + e);
    }
  }

  static void store(HttpExchange x) throws IOException {
    String app = query(x.getRequestURI().getRawQuery()).get("id");
    if (!x.getRequestURI().getPath().equals("/store/apps/details") || !data.get("store_app_id").getAsString().equals(app)) { send(x, 404, "not found"); return; }
    String v = System.getProperty("store.version", "1.0").replace("&", "&amp;").replace("<", "&lt;");
    send(x, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>" + app + "</title></head><body><h1>" + app
        + "</h1><div>Current version<div itemprop=\"softwareVersion\"> " + v + " </div></div></body></html>").getBytes(UTF_8));
  }

  static InetAddress local() throws IOException { return InetAddress.getByAddress(new byte[] {127, 0, 0, 1}); }

  /** Starts from a daemon thread so the server's own threads are daemons and don't keep the JVM alive. */
  static void daemonStart(HttpServer s) {
    s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
    Thread t = new Thread(s::start);
    t.setDaemon(true);
    t.start();
    try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

  static Matcher match(String regex, String s) {
    Matcher m = Pattern.compile(regex).matcher(s);
    return m.matches() ? m : null;
  }

  static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    for (String part : raw == null ? new String[0] : raw.split("&"))
      try {
        int eq = part.indexOf('=');
        // Pairs with no name or no '=' are dropped, and a repeated name keeps its last value.
        if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
      } catch (IllegalArgumentException | IOException e) { /* skip malformed pairs */ }
    return q;
  }

  static void json(HttpExchange x, JsonElement body) throws IOException {
    send(x, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8));
  }

  static void send(HttpExchange x, int status, String text) throws IOException { send(x, status, "text/plain", text.getBytes(UTF_8)); }

  static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, body.length);
    try (OutputStream o = x.getResponseBody()) { o.write(body); }
  }

  /** Request to the server that another class loader's copy of this class runs. */
  static String call(String method, String path) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty(RUNNING) + path).openConnection();
      c.setRequestMethod(method);
      if (c.getResponseCode() != 200) throw new IOException(method + " " + path + " -> " + c.getResponseCode());
      return new String(c.getInputStream().readAllBytes(), UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
