// Stand-in for the Portal Valparaíso WordPress API (encuadre/v1, pvgps/v1, uploads) and the routed-foot
// walking-route service, which can't be reached here. Test and demo use only.
// Run from the repo root: java stubs/portal/PortalStandIn.java KEYSTORE.p12 PASSWORD [PORT]   (data dir: -Dportal.data=DIR)
// Control: GET /stand-in/permalinks?enabled=0|1 turns the /turismo/wp-json/... path forms off/on (rest_route always works).
import com.sun.net.httpserver.*;
import javax.imageio.*;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.*;

public class PortalStandIn {
  static final Map<String, String> FILES = new HashMap<>();     // pvgps data, served as-is
  static final List<String> SCENES = new ArrayList<>();         // raw JSON text of each scene, in file order
  static final Map<Integer, String> BY_ID = new HashMap<>();
  static final Map<String, byte[]> PHOTOS = new HashMap<>();    // file name -> JPEG bytes
  static volatile boolean permalinks = true;
  static final Pattern ONE = Pattern.compile("/encuadre/v1/escenas/(\\d{1,9})"), PV = Pattern.compile("/pvgps/v1/(capas|hitos|prestadores)"),
      UP = Pattern.compile("/wp-content/uploads/([\\w.-]+\\.jpe?g)\""), ESC = Pattern.compile("escena-(\\d+)-(old|modern)\\.jpe?g");
  record R(int code, String type, byte[] body, String[] hdr) {}

  public static void main(String[] a) throws Exception {
    if (a.length < 2) { System.err.println("usage: java PortalStandIn.java KEYSTORE.p12 PASSWORD [PORT]"); System.exit(2); }
    System.setProperty("java.awt.headless", "true");
    int port = a.length > 2 ? Integer.parseInt(a[2]) : 443;
    Path dir = Path.of(System.getProperty("portal.data", "stubs/portal/data"));
    if (!Files.isDirectory(dir)) // fall back to data/ beside the .java file named on the command line
      for (String t : System.getProperty("sun.java.command", "").split(" ")) if (t.endsWith(".java")) dir = Path.of(t).toAbsolutePath().getParent().resolve("data");
    StringBuilder all = new StringBuilder();
    for (String n : List.of("capas", "hitos", "prestadores")) { String s = Files.readString(dir.resolve(n + ".json")); FILES.put(n, s); all.append(s); }
    String esc = Files.readString(dir.resolve("escenas.json")); all.append(esc);
    for (String s : objects(esc)) {
      Matcher m = Pattern.compile("\"id\"\\s*:\\s*(\\d+)").matcher(s);
      if (m.find()) { SCENES.add(s); BY_ID.put(Integer.valueOf(m.group(1)), s); }
    }
    Matcher m = UP.matcher(all);
    while (m.find()) PHOTOS.computeIfAbsent(m.group(1), PortalStandIn::photo);
    char[] pw = a[1].toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Path.of(a[0]))) { ks.load(in, pw); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pw);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    HttpsServer srv = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 64);
    srv.setHttpsConfigurator(new HttpsConfigurator(ctx));
    srv.setExecutor(Executors.newFixedThreadPool(8));
    srv.createContext("/", PortalStandIn::handle);
    srv.start();
    System.out.println("portal stand-in ready on " + port);
    System.out.flush();
  }

  /** Top-level objects/arrays of a JSON array, as raw text (strings and escapes respected). */
  static List<String> objects(String j) {
    List<String> out = new ArrayList<>(); int d = 0, st = 0; boolean q = false;
    for (int i = 0; i < j.length(); i++) {
      char c = j.charAt(i);
      if (q) { if (c == '\\') i++; else if (c == '"') q = false; }
      else if (c == '"') q = true;
      else if (c == '{' || c == '[') { if (d++ == 1) st = i; }
      else if (c == '}' || c == ']') { if (--d == 1) out.add(j.substring(st, i + 1)); }
    }
    return out;
  }

  static void handle(HttpExchange x) {
    try {
      String meth = x.getRequestMethod(); boolean head = meth.equals("HEAD");
      R r;
      try {
        // Any method other than GET or HEAD gets a 405 here, whereas WordPress routes also accept
        // other methods, for example POST on the posts endpoints.
        r = head || meth.equals("GET") ? route(x.getRequestURI().getPath(), query(x.getRequestURI().getRawQuery()))
            : json(405, "{\"code\":\"rest_no_route\",\"message\":\"Only GET is supported by the stand-in.\",\"data\":{\"status\":405}}");
      } catch (Exception e) { r = json(500, "{\"code\":\"internal_error\",\"message\":" + str(String.valueOf(e)) + "}"); }
      Headers h = x.getResponseHeaders();
      h.set("Content-Type", r.type);
      for (int i = 0; r.hdr != null && i < r.hdr.length; i += 2) h.set(r.hdr[i], r.hdr[i + 1]);
      boolean empty = head || r.body.length == 0;
      x.sendResponseHeaders(r.code, empty ? -1 : r.body.length);
      if (!empty) try (OutputStream o = x.getResponseBody()) { o.write(r.body); }
    } catch (IOException e) { System.err.println("stand-in: " + e); }
    finally { x.close(); }
  }

  static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw != null) for (String kv : raw.split("&")) {
      int e = kv.indexOf('=');
      try { q.putIfAbsent(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8)); }
      catch (IllegalArgumentException ignored) {}
    }
    return q;
  }

  static R route(String p, Map<String, String> q) {
    if (p.equals("/stand-in/permalinks")) {
      String e = q.get("enabled");
      if (e != null) permalinks = e.equals("1") || e.equalsIgnoreCase("true");
      return json(200, "{\"permalinks\":" + permalinks + "}");
    }
    if (p.startsWith("/routed-foot/route/v1/")) return osrm(p.substring(22));
    int u = p.indexOf("/wp-content/uploads/");
    if (u >= 0) {
      byte[] b = PHOTOS.get(p.substring(u + 20));
      // Only photos whose names appear in the loaded JSON exist, drawn once at startup; any other
      // upload path gives 404.
      return b != null ? new R(200, "image/jpeg", b, new String[]{"Cache-Control", "max-age=3600"}) : notFound();
    }
    if (p.startsWith("/turismo/wp-json/")) return permalinks ? rest(p.substring(16), q) : noRoute();
    if ((p.equals("/turismo/") || p.equals("/turismo") || p.equals("/turismo/index.php")) && q.containsKey("rest_route")) return rest(q.get("rest_route"), q);
    return notFound();
  }

  static R rest(String r, Map<String, String> q) {
    if (r.length() > 1 && r.endsWith("/")) r = r.substring(0, r.length() - 1);
    Matcher m;
    if (r.equals("/encuadre/v1/escenas")) {
      // The WordPress REST API answers a per_page outside 1–100 or a page past the last one with a
      // 400 error; this stub clamps per_page into 1–100, falls back to 10 or 1 on non-numeric
      // values, and returns an empty array for a late page.
      int n = SCENES.size(), per = Math.max(1, Math.min(100, num(q.get("per_page"), 10))), page = Math.max(1, num(q.get("page"), 1));
      long from = (long) (page - 1) * per;
      List<String> sub = from >= n ? List.of() : SCENES.subList((int) from, (int) Math.min(n, from + per));
      return new R(200, JSON, ("[" + String.join(",", sub) + "]").getBytes(StandardCharsets.UTF_8),
          new String[]{"X-WP-Total", "" + n, "X-WP-TotalPages", "" + (n + per - 1) / per});
    }
    if ((m = ONE.matcher(r)).matches()) {
      String s = BY_ID.get(Integer.valueOf(m.group(1)));
      return s != null ? json(200, s) : json(404, "{\"code\":\"rest_post_invalid_id\",\"message\":\"Invalid post ID.\",\"data\":{\"status\":404}}");
    }
    if ((m = PV.matcher(r)).matches()) return json(200, FILES.get(m.group(1)));
    return noRoute();
  }

  /** OSRM-style route: an L-shaped walk (lon1,lat1)->(lon1,lat2)->(lon2,lat2) per leg, length by haversine. */
  static R osrm(String rest) {
    // Unlike OSRM, which follows its road network, this ignores the profile segment before the
    // first '/' and every query option. Each leg becomes an L-shaped path that first changes
    // latitude and then longitude, and its length is the haversine sum of both parts. For example,
    // two points 0.001° apart in latitude only give about 111.2 m.
    String[] pts = rest.substring(rest.indexOf('/') + 1).split(";");
    if (rest.indexOf('/') < 0 || pts.length < 2) return badQuery("at least two coordinates 'lon,lat;lon,lat' are required");
    double[][] c = new double[pts.length][];
    for (int i = 0; i < pts.length; i++) {
      String[] ll = pts[i].split(",");
      try {
        if (ll.length != 2) throw new NumberFormatException();
        double lo = Double.parseDouble(ll[0]), la = Double.parseDouble(ll[1]);
        if (!(Math.abs(lo) <= 180 && Math.abs(la) <= 90)) throw new NumberFormatException();
        c[i] = new double[]{lo, la};
      } catch (NumberFormatException e) { return badQuery("Query string malformed close to coordinate " + (i + 1) + ": '" + pts[i] + "'"); }
    }
    StringBuilder g = new StringBuilder("[" + pt(c[0])), wp = new StringBuilder();
    double d = 0;
    for (double[] p : c) wp.append(wp.length() > 0 ? "," : "").append("{\"name\":\"\",\"location\":").append(pt(p)).append('}');
    for (int i = 1; i < c.length; i++) {
      double[] k = {c[i - 1][0], c[i][1]};
      d += hav(c[i - 1], k) + hav(k, c[i]);
      g.append(',').append(pt(k)).append(',').append(pt(c[i]));
    }
    // OSRM returns an encoded polyline unless geometries=geojson is asked for; this stub always
    // returns GeoJSON and has no legs array. Duration and weight are distance / 1.3, a fixed 1.3
    // m/s, so 111.2 m gives about 85.5 s.
    return json(200, String.format(Locale.ROOT, "{\"code\":\"Ok\",\"routes\":[{\"distance\":%.1f,\"duration\":%.1f,\"weight\":%.1f,\"weight_name\":\"duration\","
        + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":%s]}}],\"waypoints\":[%s]}", d, d / 1.3, d / 1.3, g, wp));
  }

  static String pt(double[] p) { return "[" + p[0] + "," + p[1] + "]"; }
  static double hav(double[] a, double[] b) {
    double f1 = Math.toRadians(a[1]), f2 = Math.toRadians(b[1]), df = f2 - f1, dl = Math.toRadians(b[0] - a[0]);
    double h = Math.pow(Math.sin(df / 2), 2) + Math.cos(f1) * Math.cos(f2) * Math.pow(Math.sin(dl / 2), 2);
    return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
  }

  static final String JSON = "application/json; charset=utf-8";
  static R json(int code, String s) { return new R(code, JSON, s.getBytes(StandardCharsets.UTF_8), null); }
  static R badQuery(String msg) { return json(400, "{\"code\":\"InvalidQuery\",\"message\":" + str(msg) + "}"); }
  static R noRoute() { return json(404, "{\"code\":\"rest_no_route\",\"message\":\"No route was found matching the URL and request method.\",\"data\":{\"status\":404}}"); }
  static R notFound() { return json(404, "{\"code\":\"not_found\",\"message\":\"Not found.\",\"data\":{\"status\":404}}"); }
  static int num(String s, int def) { try { return s == null ? def : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; } }
  static String str(String s) {
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toCharArray()) if (c == '"' || c == '\\') b.append('\\').append(c); else if (c < 32) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
    return b.append('"').toString();
  }

  // ---------- photos ----------
  static final int W = 600, H = 900;
  static final String GLYPHS = "ABCDEFGHKLMNPRSTVWXYZ0123456789ÁÉÑ&#%";

  static byte[] photo(String name) {
    Matcher m = ESC.matcher(name);
    return jpeg(m.matches() ? scene(Integer.parseInt(m.group(1)), m.group(2).equals("modern")) : simple(name));
  }

  /** A dense, asymmetric street scene seeded by the scene id; the old version drops "newer" elements and is sepia. */
  static BufferedImage scene(int id, boolean modern) {
    BufferedImage im = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB), junk = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
    Graphics2D main = im.createGraphics(), none = junk.createGraphics(), g;
    Random r = new Random(id * 7919L + 104729);   // same sequence for both versions: same layout
    main.setColor(col(r, 140, 250)); main.fillRect(0, 0, W, H);
    for (int i = 0; i < 6; i++) { main.setColor(col(r, 120, 230)); main.fillOval(r.nextInt(W) - 100, 20 + r.nextInt(120), 120 + r.nextInt(260), 30 + r.nextInt(50)); } // clouds
    for (int i = 0; i < 3; i++) {                                                  // hills
      main.setColor(col(r, 40, 160));
      Polygon hl = new Polygon(); hl.addPoint(0, H);
      for (int x = 0; x <= W; x += 20 + r.nextInt(60)) hl.addPoint(x, 180 + i * 60 + r.nextInt(90));
      hl.addPoint(W, 200 + r.nextInt(100)); hl.addPoint(W, H); main.fillPolygon(hl);
    }
    for (int i = 0; i < 180; i++) { main.setColor(col(r, 0, 255)); main.fillRect(r.nextInt(W), 170 + r.nextInt(280), 6 + r.nextInt(26), 6 + r.nextInt(22)); } // hillside houses
    int nb = 16 + r.nextInt(6);
    for (int b = 0; b < nb; b++) {                                                 // buildings
      g = newer(r) && !modern ? none : main;
      int w = 50 + r.nextInt(150), h = 160 + r.nextInt(400), x = r.nextInt(W + 80) - 60, base = 690 + r.nextInt(50), y = base - h;
      g.setColor(col(r, 20, 240)); g.fillRect(x, y, w, h);
      g.setColor(col(r, 0, 90)); g.setStroke(new BasicStroke(2 + r.nextInt(4))); g.drawRect(x, y, w, h);
      if (r.nextBoolean()) { g.setColor(col(r, 0, 200)); g.fillPolygon(new int[]{x - 6, x + r.nextInt(w), x + w + 6}, new int[]{y, y - 20 - r.nextInt(70), y}, 3); }
      else { g.setColor(col(r, 0, 200)); g.fillRect(x - 4, y - 12, w + 8, 12 + r.nextInt(10)); }
      for (int wy = y + 12 + r.nextInt(12); wy < base - 40; wy += 26 + r.nextInt(30)) {       // windows of irregular size
        for (int wx = x + 6 + r.nextInt(8); wx < x + w - 16; wx += 16 + r.nextInt(26)) {
          int ww = 6 + r.nextInt(16), wh = 10 + r.nextInt(22);
          if (r.nextInt(7) == 0) continue;
          g.setColor(r.nextInt(3) == 0 ? col(r, 200, 255) : col(r, 0, 70)); g.fillRect(wx, wy, ww, wh);
          if (r.nextInt(3) == 0) { g.setColor(col(r, 150, 255)); g.setStroke(new BasicStroke(1 + r.nextInt(2))); g.drawLine(wx + ww / 2, wy, wx + ww / 2, wy + wh); g.drawLine(wx, wy + wh / 3, wx + ww, wy + wh / 3); }
        }
      }
      if (r.nextInt(3) == 0) { g.setColor(col(r, 0, 255)); g.fillOval(x + r.nextInt(Math.max(1, w - 30)), y + 10 + r.nextInt(40), 18 + r.nextInt(30), 18 + r.nextInt(30)); } // clock/rosette
      if (r.nextInt(2) == 0) sign(g, r, x + r.nextInt(Math.max(1, w)), y + 30 + r.nextInt(Math.max(1, h - 60)));
    }
    for (int i = 0; i < 14; i++) {                                                 // cables, poles, antennas
      g = newer(r) && !modern ? none : main;
      g.setColor(col(r, 0, 60)); g.setStroke(new BasicStroke(1 + r.nextInt(3)));
      int x1 = r.nextInt(W), y1 = 200 + r.nextInt(500);
      g.drawLine(x1, y1, x1 + r.nextInt(500) - 250, y1 + r.nextInt(200) - 100);
    }
    main.setColor(col(r, 60, 140)); main.fillRect(0, 720, W, H - 720);               // street, cobbles
    for (int i = 0; i < 260; i++) {
      main.setColor(col(r, 30, 220)); int cx = r.nextInt(W), cy = 725 + r.nextInt(175), s = 6 + r.nextInt(22);
      main.fillPolygon(new int[]{cx, cx + s + r.nextInt(8), cx + s - r.nextInt(6), cx - r.nextInt(8)}, new int[]{cy, cy + r.nextInt(6), cy + s, cy + s - r.nextInt(6)}, 4);
    }
    for (int i = 0; i < 9; i++) {                                                  // vehicles, trees, kiosks
      g = newer(r) && !modern ? none : main;
      int x = r.nextInt(W - 60), y = 690 + r.nextInt(160), w = 40 + r.nextInt(120), h = 25 + r.nextInt(60);
      g.setColor(col(r, 0, 255)); g.fillRect(x, y, w, h);
      g.setColor(col(r, 0, 80)); g.fillOval(x + 5, y + h - 10, 20, 20); g.fillOval(x + w - 25, y + h - 10, 20, 20);
      g.setColor(col(r, 150, 255)); g.fillRect(x + 6, y + 5, w / 3, h / 3);
      if (r.nextBoolean()) sign(g, r, x, y - 5);
    }
    for (int i = 0; i < 5; i++) sign(main, r, r.nextInt(W - 80), 120 + r.nextInt(700));  // large glyphs
    main.dispose(); none.dispose();
    if (!modern) sepia(im, r);
    return im;
  }

  static boolean newer(Random r) { return r.nextInt(5) == 0; }

  static void sign(Graphics2D g, Random r, int x, int y) {
    StringBuilder s = new StringBuilder();
    for (int i = 1 + r.nextInt(4); i > 0; i--) s.append(GLYPHS.charAt(r.nextInt(GLYPHS.length())));
    Font f = new Font(r.nextBoolean() ? Font.SANS_SERIF : Font.SERIF, Font.BOLD, 28 + r.nextInt(60));
    g.setFont(f);
    FontMetrics fm = g.getFontMetrics();
    g.setColor(col(r, 0, 255)); g.fillRect(x - 4, y - fm.getAscent(), fm.stringWidth(s.toString()) + 8, fm.getAscent() + 6);
    g.setColor(col(r, 0, 255)); g.drawString(s.toString(), x, y);
  }

  /** Random colour whose luminance lies roughly in [lo, hi] (wide spread keeps contrast after sepia). */
  static Color col(Random r, int lo, int hi) {
    int l = lo + r.nextInt(hi - lo + 1), rr = l + r.nextInt(121) - 60, gg = l + r.nextInt(121) - 60, bb = l + r.nextInt(121) - 60;
    return new Color(Math.max(0, Math.min(255, rr)), Math.max(0, Math.min(255, gg)), Math.max(0, Math.min(255, bb)));
  }

  static void sepia(BufferedImage im, Random r) {
    for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
      int p = im.getRGB(x, y), v = (int) (0.3 * (p >> 16 & 255) + 0.59 * (p >> 8 & 255) + 0.11 * (p & 255));
      v = Math.max(0, Math.min(255, (v - 120) * 13 / 10 + 120 + r.nextInt(9) - 4));  // contrast stretch + light grain
      im.setRGB(x, y, Math.min(255, (int) (v * 1.05 + 18)) << 16 | Math.min(255, (int) (v * 0.92 + 12)) << 8 | (int) (v * 0.72));
    }
  }

  /** Simple picture for hitos/prestadores: coloured background, a few shapes, the file name. */
  static BufferedImage simple(String name) {
    BufferedImage im = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = im.createGraphics();
    Random r = new Random(name.hashCode());
    g.setColor(col(r, 60, 200)); g.fillRect(0, 0, W, H);
    for (int i = 0; i < 12; i++) {
      g.setColor(col(r, 0, 255)); int x = r.nextInt(W), y = r.nextInt(H), s = 40 + r.nextInt(200);
      if (r.nextBoolean()) g.fillOval(x - s / 2, y - s / 2, s, s); else g.fillRect(x - s / 2, y - s / 3, s, s * 2 / 3);
    }
    g.setColor(Color.WHITE); g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
    g.drawString(name.replaceAll("\\.jpe?g$", "").toUpperCase(Locale.ROOT), 40, H - 60);
    g.dispose();
    return im;
  }

  static byte[] jpeg(BufferedImage im) {
    try {
      ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
      ImageWriteParam p = w.getDefaultWriteParam();
      p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT); p.setCompressionQuality(0.9f);
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      try (ImageOutputStream o = ImageIO.createImageOutputStream(bo)) { w.setOutput(o); w.write(null, new IIOImage(im, null, null), p); }
      w.dispose();
      return bo.toByteArray();
    } catch (IOException e) { throw new UncheckedIOException(e); }
  }
}
