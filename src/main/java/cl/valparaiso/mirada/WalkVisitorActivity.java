/*
 * Adds several features on top of the inherited visitor activity. On first launch it picks a
 * default language, and on the home screen it counts new portal scenes and shows a download
 * banner. On the route screen it adds a Leaflet walking map that follows the device position and
 * draws a routed path, rails of nearby places built from portal feeds, and promotional sections.
 * Network work runs on plain threads or a shared pool, and results return through runOnUiThread.
 * Each result is dropped when the screen has moved on, which is checked through routeGeneration,
 * item identity or a view's parent. The "ayer_hoy" preferences hold the chosen language and the
 * last new-scene count.
 */
package cl.valparaiso.mirada;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkVisitorActivity extends ZoomVisitorActivity {
    /**
     * Static, so it is shared by every instance: at most three card images download at once and
     * the rest wait in the queue.
     */
    private static final ExecutorService cardImages = Executors.newFixedThreadPool(3);

    /**
     * One candidate place for the nearby rails. url and a non-empty image are already canonical
     * portal addresses, image is "" when no usable picture exists, and meters is the distance from
     * the current target, used for sorting and captions.
     */
    private static final class NearbyPlace {
        String name;
        String url;
        String image;
        String kind;
        double lat;
        double lon;
        double meters;

        NearbyPlace(String name, String url, String image, String kind, double lat, double lon, double meters) {
            this.name = name;
            this.url = url;
            this.image = image;
            this.kind = kind;
            this.lat = lat;
            this.lon = lon;
            this.meters = meters;
        }
    }

    /**
     * Stays null when the item has no valid coordinates or the page holds no WebView, and every
     * route step checks for that.
     */
    private WebView walkingMap;
    private TextView walkingStatus;
    /**
     * Coordinates of the current item, read in edit() and used by the map page, the routing
     * request and the nearby-place distances.
     */
    private double targetLat;
    private double targetLon;
    /**
     * Bumped on every edit(); background route results capture it and are discarded if it changed
     * before they arrive.
     */
    private int routeGeneration;
    /**
     * Together with lastRouteOrigin this throttles position-driven route requests; both are reset
     * in edit() so the first request for a new item is never skipped.
     */
    private long lastRouteAt;
    private Location lastRouteOrigin;

    /**
     * Main-looper handler, so the tick and the banner it refreshes run on the UI thread.
     */
    private final Handler updateHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every five minutes while the activity is resumed; checkNewScenes still
     * applies its own 30 s throttle.
     */
    private final Runnable updateTick = new Runnable() {
        @Override
        public void run() {
            checkNewScenes();
            updateHandler.postDelayed(this, 5 * 60 * 1000L);
        }
    };

    /**
     * The banner currently inserted in page, kept so a re-render can remove it first instead of
     * stacking copies.
     */
    private LinearLayout updateBanner;
    
    
   
    /**
     * Writes the language before super.onCreate so the preference already exists when the
     * inherited setup runs.
     */
    @Override protected void onCreate(Bundle b) {
    	
        // Si no hay preferencia, se asigna automáticamente según el idioma del sistema
        SharedPreferences prefs = getSharedPreferences("ayer_hoy", MODE_PRIVATE);
        if (!prefs.contains("language")) {
            // Se obtiene el idioma del teléfono (por ejemplo: es, en, fr, zh, pt, etc.)
            String deviceLang = Locale.getDefault().getLanguage();
            
            // Validamos que sea uno de los idiomas que tu app soporta. 
            // Si el teléfono está en un idioma no soportado (ej. japonés), se deja en español por defecto.
            String finalLang;
            // Example: a phone set to "fr" stores "fr", while one set to "ja" falls to the else
            // branch and stores "es".
            if (deviceLang.equals("en") || deviceLang.equals("fr") || deviceLang.equals("de") || deviceLang.equals("pt")) {
                finalLang = deviceLang;
            } else {
                finalLang = "es";
            }
            
            // Se guarda la elección para que sea permanente.
            prefs.edit().putString("language", finalLang).apply();
        }

        // Se llama al método original
        super.onCreate(b);
        
    }
    
    /**
     * Restores the count saved by the last check so the banner can appear before any network call.
     * removeCallbacks comes before postDelayed so repeated resumes never start two loops, and the
     * first check fires 900 ms later.
     */
    @Override protected void onResume() { super.onResume(); pendingScenes = getSharedPreferences("ayer_hoy", MODE_PRIVATE).getInt("new_scene_count", 0); updateHandler.removeCallbacks(updateTick); updateHandler.postDelayed(updateTick, 900); }

    /**
     * Stops the periodic check while the activity is not visible.
     */
    @Override protected void onPause() { updateHandler.removeCallbacks(updateTick); super.onPause(); }

    /**
     * Re-reads the saved count, keeping the in-memory value if none is stored, then restyles the
     * gallery, syncs the web language cookie, redraws the banner and starts a throttled check.
     */
    @Override void home() {
        super.home(); pendingScenes = getSharedPreferences("ayer_hoy", MODE_PRIVATE).getInt("new_scene_count", pendingScenes); softenHomePhotoOverlay(); syncWebLanguage(); renderUpdateBanner(); checkNewScenes();
    }

    /**
     * Sets a pv_lang cookie on the portal domain that lasts 31536000 s (365 days) and flushes it
     * to storage, so portal pages loaded in WebViews can read the app language. Any failure is
     * ignored.
     */
    private void syncWebLanguage() {
        try { CookieManager cookies = CookieManager.getInstance(); String value = "pv_lang=" + language() + "; Path=/; Domain=.portal.example; Secure; SameSite=Lax; Max-Age=31536000"; cookies.setCookie("https://www.portal.example/", value); cookies.flush(); } catch (Exception ignored) {}
    }

    /**
     * The one-element array lets every recursive call share and set the same stop flag.
     */
    private void softenHomePhotoOverlay() {
        if (page == null) { return; }
        boolean[] applied = new boolean[]{false};
        softenGalleryBeforeMapButton(page, applied);
    }

    /**
     * Depth-first walk over the page that stops at the first button whose label contains the "view
     * all on the map" text in any of the five languages. Only gallery cards met before that button
     * get the shorter 78 dp bottom gradient, and later cards keep their style.
     */
    private void softenGalleryBeforeMapButton(View view, boolean[] applied) {
        if (applied[0]) { return; }
        if (view instanceof Button) {
            String label = String.valueOf(((Button) view).getText());
            if (label.contains("Ver todas en el mapa") || label.contains("View all on the map") || label.contains("sur la carte") || label.contains("auf der Karte") || label.contains("no mapa")) {
                applied[0] = true; return;
            }
        }
        if (view instanceof FrameLayout && looksLikeGalleryCard(view)) {
            FrameLayout card = (FrameLayout) view;
            // Index 1 is the overlay layer, the child whose GradientDrawable background
            // looksLikeGalleryCard requires.
            View overlay = card.getChildAt(1);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(78), Gravity.BOTTOM);
            overlay.setLayoutParams(params);
            overlay.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xB013304B, 0x6413304B, 0x0013304B}));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount() && !applied[0]; i++) { softenGalleryBeforeMapButton(group.getChildAt(i), applied); }
        }
    }

    /**
     * Recognises a card by its structure: at least three children, an ImageView first and a
     * GradientDrawable background on the second child.
     */
    private boolean looksLikeGalleryCard(View view) {
        return view instanceof FrameLayout && ((FrameLayout) view).getChildCount() >= 3 && ((FrameLayout) view).getChildAt(0) instanceof ImageView && ((FrameLayout) view).getChildAt(1).getBackground() instanceof GradientDrawable;
    }

    /**
     * Set while a check thread is running so overlapping calls return early; it is cleared on
     * success and on failure.
     */
    private boolean updateCheckRunning;
    /**
     * Measured with elapsedRealtime, so clock changes cannot shorten or stretch the 30 s throttle.
     */
    private long lastUpdateCheck;
    /**
     * Number of portal scenes whose "portal-" id is absent from records, mirrored in the
     * "new_scene_count" preference.
     */
    private int pendingScenes;

    /**
     * The set of known ids is built on the UI thread before the worker starts, so the worker never
     * reads records. The throttle stamp is set before the request, so a failed check also waits 30
     * s before the next try.
     */
    private void checkNewScenes() {
        long now = SystemClock.elapsedRealtime();
        if (updateCheckRunning || now - lastUpdateCheck < 30_000L) { return; }
        updateCheckRunning = true; lastUpdateCheck = now; Set<String> known = new HashSet<>(); if (records != null) { for (int i = 0; i < records.length(); i++) { JSONObject record = records.optJSONObject(i); if (record != null) known.add(record.optString("id")); } }
        new Thread(() -> {
            // Pages through PortalSync.list up to 20 times and treats a page shorter than 100
            // entries as the last one. Example: a full first page with every id known, then 37
            // entries with 5 unknown, gives newest = 5 and stops.
            try { int newest = 0; for (int pageNumber = 1; pageNumber <= 20; pageNumber++) { JSONArray response = PortalSync.list(this, pageNumber); for (int i = 0; i < response.length(); i++) { JSONObject scene = response.optJSONObject(i); if (scene != null && !known.contains("portal-" + scene.optInt("id"))) newest++; } if (response.length() < 100) break; }
                // Copies newest into an effectively final local for the lambda, then saves the
                // count and redraws the banner on the UI thread. A failure only clears the running
                // flag, so the previous count stays.
                int count = newest; runOnUiThread(() -> { updateCheckRunning = false; pendingScenes = count; getSharedPreferences("ayer_hoy", MODE_PRIVATE).edit().putInt("new_scene_count", count).apply(); renderUpdateBanner(); });
            } catch (Exception e) { runOnUiThread(() -> updateCheckRunning = false); }
        }).start();
    }

    private void renderUpdateBanner() {
        // Runs only on the home screen. The old banner is always removed first, so a zero count
        // simply leaves no banner.
        if (page == null || !"home".equals(screen)) { return; }
        if (updateBanner != null && updateBanner.getParent() instanceof ViewGroup) ((ViewGroup) updateBanner.getParent()).removeView(updateBanner); updateBanner = null;
        if (pendingScenes < 1) return;
        LinearLayout banner = new LinearLayout(this); banner.setOrientation(LinearLayout.VERTICAL); banner.setPadding(dp(16), dp(12), dp(16), dp(12)); GradientDrawable bg = new GradientDrawable(); bg.setColor(0xffe2f3ed); bg.setCornerRadius(dp(13)); banner.setBackground(bg);
        TextView text = new TextView(this); text.setTextColor(0xff105b47); text.setTextSize(17); text.setGravity(Gravity.CENTER); text.setTypeface(null, Typeface.BOLD); text.setText(words("📷 Actualización disponible: " + pendingScenes + " fotografía(s) nueva(s)", "📷 Update available: " + pendingScenes + " new photograph(s)", "📷 Mise à jour disponible : " + pendingScenes + " nouvelle(s) photo(s)", "📷 Update verfügbar: " + pendingScenes + " neue Fotografie(n)", "📷 Atualização disponível: " + pendingScenes + " nova(s) fotografia(s)")); banner.addView(text);
        Button button = new Button(this); button.setAllCaps(false); button.setText(words("Descargar fotografías", "Download photographs", "Télécharger les photos", "Fotografien herunterladen", "Baixar fotografias")); button.setOnClickListener(v -> syncPortal()); banner.addView(button);
        // Inserts the banner at index 1, just after the first child, or at 0 when page is empty.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(dp(7), dp(8), dp(7), dp(8)); page.addView(banner, Math.min(1, page.getChildCount()), params); updateBanner = banner;
    }
    /**
     * Falls back to "es" when no language has been stored.
     */
    private String language() { return getSharedPreferences("ayer_hoy", MODE_PRIVATE).getString("language", "es"); }
    /**
     * Any code other than en, fr, de or pt returns the Spanish text.
     */
    private String words(String es, String en, String fr, String de, String pt) { switch (language()) { case "en": return en; case "fr": return fr; case "de": return de; case "pt": return pt; default: return es; } }

    @Override void edit() {
        // Invalidates in-flight route results and clears the map, status and throttle state before
        // any early return, so nothing from the previous item leaks into the new screen.
        super.edit(); routeGeneration++; walkingMap = null; walkingStatus = null; lastRouteAt = 0; lastRouteOrigin = null; if (page == null || item == null) return;
        targetLat = item.optDouble("lat", Double.NaN); targetLon = item.optDouble("lng", Double.NaN);
        // Only finite coordinates within ±90 and ±180 create a map. NaN, the default when the item
        // lacks a value, fails isFinite.
        if (Double.isFinite(targetLat) && Double.isFinite(targetLon) && Math.abs(targetLat) <= 90 && Math.abs(targetLon) <= 180) {
            walkingMap = findMap(page);
            if (walkingMap != null) {
                walkingStatus = new TextView(this); walkingStatus.setText(words("Calculando ruta a pie por las calles…", "Calculating walking route along streets…", "Calcul de l’itinéraire à pied par les rues…", "Fußweg über Straßen wird berechnet…", "Calculando a rota a pé pelas ruas…")); walkingStatus.setTextSize(15); walkingStatus.setTextColor(0xff36566a); walkingStatus.setPadding(dp(5),dp(4),dp(5),dp(4)); walkingStatus.setHeight(dp(64)); walkingStatus.setGravity(Gravity.CENTER_VERTICAL);
                // Places the status line directly under the map, and only when the map is a direct
                // child of page.
                int index = page.indexOfChild(walkingMap); if (index >= 0) page.addView(walkingStatus, index + 1);
                // The first route is requested only after the HTML finishes loading, so the page's
                // JavaScript functions exist. The v == walkingMap check ignores a late callback
                // from a map that has since been replaced.
                walkingMap.setWebViewClient(new WebViewClient() { @Override public void onPageFinished(WebView v, String url) { if (v == walkingMap) requestRoute(true); } }); walkingMap.loadDataWithBaseURL("https://www.portal.example/", mapHtml(), "text/html", "UTF-8", null);
            }
        }
        // Called whether or not a map was built; each step checks its own conditions.
        stabilizeLocation(); addNearby(); addExtras();
    }

    /**
     * Returns the first WebView found in depth-first order, or null.
     */
    private WebView findMap(View view) { if (view instanceof WebView) return (WebView) view; if (!(view instanceof ViewGroup)) return null; ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) { WebView found = findMap(group.getChildAt(i)); if (found != null) return found; } return null; }

    private String mapHtml() {
        // The target numbers are concatenated into the script. The page exposes updateHere(lat,
        // lon), which moves the blue user dot and fits user and target only until a route exists,
        // and drawWalkingRoute(points), which swaps GeoJSON [lon, lat] pairs to Leaflet's [lat,
        // lon] order and replaces any earlier line.
        return "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1'><link rel='stylesheet' href='https://unpkg.com/leaflet@1.9.4/dist/leaflet.css'><style>html,body,#map{height:100%;margin:0;background:#dcebef}#map{border-radius:12px}</style></head><body><div id='map'></div><script src='https://unpkg.com/leaflet@1.9.4/dist/leaflet.js'></script><script>var target=[" + targetLat + "," + targetLon + "];var map=L.map('map',{scrollWheelZoom:false}).setView(target,16);L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',{attribution:'© OpenStreetMap contributors',maxZoom:19}).addTo(map);L.marker(target).addTo(map);var user=null,route=null;window.updateHere=function(a,b){var point=[a,b];if(!user){user=L.circleMarker(point,{radius:9,color:'#fff',weight:3,fillColor:'#0878c6',fillOpacity:1}).addTo(map);}else{user.setLatLng(point);}if(!route)map.fitBounds([point,target],{padding:[24,24],maxZoom:16});};window.drawWalkingRoute=function(points){if(!Array.isArray(points)||points.length<2)return;var path=points.map(function(p){return [p[1],p[0]]});if(route)map.removeLayer(route);route=L.polyline(path,{color:'#0878c6',weight:5,opacity:.9}).addTo(map);map.fitBounds(route.getBounds(),{padding:[22,22],maxZoom:16});};</script></body></html>";
    }

    /**
     * Each new fix refreshes the straight-line text and may request a new route, subject to
     * throttling.
     */
    @Override public void onLocationChanged(Location location) { super.onLocationChanged(location); stabilizeLocation(); requestRoute(false); }

    /**
     * Acts only while the route screen's navStatus is attached. The fixed 100 dp height keeps the
     * layout from jumping as the text changes length.
     */
    private void stabilizeLocation() {
        if (page == null || item == null || !"route".equals(screen) || navStatus == null || navStatus.getParent() == null) return;
        navStatus.setHeight(dp(100)); navStatus.setGravity(Gravity.CENTER_VERTICAL);
        double lat = item.optDouble("lat", Double.NaN), lon = item.optDouble("lng", Double.NaN);
        if (position == null || !Double.isFinite(lat) || !Double.isFinite(lon)) { navStatus.setText(words("📍 Buscando tu ubicación…", "📍 Finding your location…", "📍 Recherche de votre position…", "📍 Standort wird gesucht…", "📍 Procurando sua localização…")); return; }
        // Straight-line distance from distanceBetween, in metres, formatted by the inherited
        // formatDistance.
        float[] distance = new float[1]; Location.distanceBetween(position.getLatitude(), position.getLongitude(), lat, lon, distance); String text = formatDistance(distance[0]);
        navStatus.setText(words("📍 " + text + " en línea recta. Ruta a pie en el mapa.", "📍 " + text + " straight-line. Walking route on the map.", "📍 " + text + " à vol d’oiseau. Itinéraire à pied sur la carte.", "📍 " + text + " Luftlinie. Fußweg auf der Karte.", "📍 " + text + " em linha reta. Rota a pé no mapa."));
    }

    private void requestRoute(boolean immediate) {
        // Copies the current position so later updates cannot change the origin used by the worker
        // thread.
        if (walkingMap == null || walkingMap.getParent() == null || position == null) return; Location origin = new Location(position);
        // Skips fixes older than 30 s (30_000_000_000 ns) and negative ages, which mean a
        // timestamp from the future.
        long age = SystemClock.elapsedRealtimeNanos() - origin.getElapsedRealtimeNanos(); if (age < 0 || age > 30_000_000_000L) return;
        // The guard in the script makes the call a no-op if the page has not defined updateHere
        // yet.
        walkingMap.evaluateJavascript("window.updateHere&&window.updateHere(" + origin.getLatitude() + "," + origin.getLongitude() + ");", null);
        // A position-driven request proceeds only when at least 30 s have passed and the user has
        // moved at least 40 m. Example: 45 s and 60 m sends a request, while 45 s and 20 m, or 10
        // s and 100 m, is skipped.
        if (!immediate && lastRouteOrigin != null && (SystemClock.elapsedRealtime() - lastRouteAt < 30_000 || origin.distanceTo(lastRouteOrigin) < 40f)) return;
        // Captures the generation and target so the worker uses values that a later edit() cannot
        // change.
        lastRouteAt = SystemClock.elapsedRealtime(); lastRouteOrigin = origin; int generation = routeGeneration; double tLat = targetLat, tLon = targetLon;
        new Thread(() -> {
            HttpsURLConnection connection = null;
            try {
                // The routing API takes longitude before latitude for each point, and asks for
                // full GeoJSON geometry without turn steps.
                String url = "https://routing.openstreetmap.de/routed-foot/route/v1/driving/" + origin.getLongitude() + "," + origin.getLatitude() + ";" + tLon + "," + tLat + "?overview=full&geometries=geojson&steps=false";
                connection = (HttpsURLConnection) new URL(url).openConnection(); connection.setRequestProperty("User-Agent", "Ayer-y-Hoy/5.3 (Portal Valparaiso; www.portal.example)"); connection.setConnectTimeout(12000); connection.setReadTimeout(20000);
                // Anything other than HTTP 200 fails the request, and the body is capped at 1.5 MB
                // while reading.
                if (connection.getResponseCode() != 200) throw new Exception("HTTP route"); ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; try (InputStream input = connection.getInputStream()) { int count; while ((count = input.read(buffer)) != -1) { output.write(buffer, 0, count); if (output.size() > 1_500_000) throw new Exception("Route too large"); } }
                // Requires code "Ok", uses only the first route, and needs at least two
                // coordinates to draw a line.
                JSONObject json = new JSONObject(output.toString("UTF-8")); if (!"Ok".equals(json.optString("code"))) throw new Exception("No route"); JSONObject route = json.getJSONArray("routes").getJSONObject(0); JSONArray coordinates = route.getJSONObject("geometry").getJSONArray("coordinates"); if (coordinates.length() < 2) throw new Exception("Empty route");
                // The coordinates array's JSON text is also a valid JavaScript literal, so it is
                // passed to drawWalkingRoute as is.
                String encoded = coordinates.toString(); double meters = route.optDouble("distance", 0);
                // Draws only if no new edit() has happened and the map is still attached; the
                // status then shows the street distance instead of the straight line.
                runOnUiThread(() -> { if (generation == routeGeneration && walkingMap != null && walkingMap.getParent() != null) { walkingMap.evaluateJavascript("window.drawWalkingRoute(" + encoded + ");", null); if (walkingStatus != null) walkingStatus.setText(words("Ruta a pie por calles: ", "Walking route by streets: ", "Itinéraire à pied par les rues : ", "Fußweg über Straßen: ", "Rota a pé pelas ruas: ") + formatDistance(meters)); } });
            } catch (Exception e) { runOnUiThread(() -> { if (generation == routeGeneration && walkingStatus != null) walkingStatus.setText(words("Ruta por calles no disponible. Usa «A pie · Google Maps».", "Street route unavailable. Use Walk · Google Maps.", "Itinéraire indisponible. Utilisez Google Maps à pied.", "Straßenroute nicht verfügbar. Nutze Google Maps zu Fuß.", "Rota pelas ruas indisponível. Use Google Maps a pé.")); }); }
            finally { if (connection != null) connection.disconnect(); }
        }).start();
    }

    /**
     * Rejects out-of-range or non-finite values and the exact point 0,0.
     */
    private boolean validPoint(double lat, double lon) { return Double.isFinite(lat) && Double.isFinite(lon) && Math.abs(lat) <= 90 && Math.abs(lon) <= 180 && (lat != 0 || lon != 0); }
    /**
     * Distance in metres from the current target to the given point.
     */
    private double metersTo(double lat, double lon) { float[] result = new float[1]; Location.distanceBetween(targetLat, targetLon, lat, lon, result); return result[0]; }
    private boolean portalUrl(String value) { try { URL url = new URL(value); String host = url.getHost().toLowerCase(Locale.ROOT); return "https".equals(url.getProtocol()) && (host.equals("portal.example") || host.equals("www.portal.example")); } catch (Exception ignored) { return false; } }
    private String canonical(String value) { try { URL url = new URL(value); return new URL("https", "www.portal.example", url.getFile()).toString(); } catch (Exception ignored) { return value; } }
    /**
     * Fetches one pvgps/v1 endpoint through the percent-encoded rest_route parameter. It throws on
     * non-200 or on a body over 3 MB and always disconnects.
     */
    private JSONArray feed(String path) throws Exception { HttpsURLConnection connection = (HttpsURLConnection) new URL("https://www.portal.example/turismo/?rest_route=%2Fpvgps%2Fv1%2F" + path).openConnection(); connection.setConnectTimeout(12000); connection.setReadTimeout(16000); connection.setRequestProperty("Accept", "application/json"); try { if (connection.getResponseCode() != 200) throw new Exception("Feed " + path); ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; try (InputStream input = connection.getInputStream()) { int count; while ((count = input.read(buffer)) != -1) { output.write(buffer, 0, count); if (output.size() > 3_000_000) throw new Exception("Large feed"); } } return new JSONArray(output.toString("UTF-8")); } finally { connection.disconnect(); } }

    private void addNearby() {
        // The box is added at once with a loading line, and current records which item started the
        // load.
        if (!validPoint(targetLat, targetLon)) return; JSONObject current = item; LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams boxLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); boxLp.setMargins(dp(7), dp(20), dp(7), dp(5)); page.addView(box, boxLp);
        TextView loading = new TextView(this); loading.setText(words("Buscando lugares cercanos…", "Finding nearby places…", "Recherche de lieux proches…", "Orte in der Nähe werden gesucht…", "Buscando lugares próximos…")); loading.setTextColor(0xff36566a); loading.setTextSize(16); box.addView(loading);
        new Thread(() -> {
            ArrayList<NearbyPlace> places = new ArrayList<>(); boolean hitos = false, alojamientos = false, gastronomia = false;
            try {
                // A layer counts as enabled when "enabled" is boolean true or the string "1", and
                // its slug switches on one category.
                JSONArray layers = feed("capas"); for (int i = 0; i < layers.length(); i++) { JSONObject layer = layers.optJSONObject(i); if (layer == null || !(layer.optBoolean("enabled") || "1".equals(layer.optString("enabled")))) continue; switch (layer.optString("slug")) { case "turismo": hitos = true; break; case "alojamientos": alojamientos = true; break; case "gastronomia": gastronomia = true; break; } }
                // Each feed is fetched inside its own try, so a failure in one still lets the
                // other category show.
                if (hitos) { try { JSONArray items = feed("hitos"); for (int i=0;i<items.length();i++){ JSONObject v=items.optJSONObject(i); if(v!=null)collect(places,v,"hitos","nombre","imagen"); } } catch(Exception ignored){} }
                // Providers are kept only when their categoria matches an enabled layer, and the
                // categoria becomes the place's kind.
                if (alojamientos || gastronomia) { try { JSONArray items = feed("prestadores"); for (int i=0;i<items.length();i++){ JSONObject v=items.optJSONObject(i); if(v==null)continue; String category=v.optString("categoria"); if((alojamientos&&"alojamientos".equals(category))||(gastronomia&&"gastronomia".equals(category))) collect(places,v,category,"nombre","imagen"); } } catch(Exception ignored){} }
            } catch (Exception ignored) {}
            // Nearest first, so each rail lists places by increasing distance.
            Collections.sort(places, java.util.Comparator.comparingDouble(v -> v.meters));
            // Final copies so the UI lambda can read the flags.
            boolean showHitos = hitos, showAlojamientos = alojamientos, showGastronomia = gastronomia;
            runOnUiThread(() -> {
                // Drops the result if the user left the route screen, moved to another item
                // (compared by identity) or the box was detached.
                if (page == null || !"route".equals(screen) || item != current || box.getParent() == null) return; box.removeAllViews();
                // order and titles are parallel arrays: lodging uses the generic "nearby places"
                // title, landmarks "what to explore" and food "where to eat".
                String[] order = {"alojamientos", "hitos", "gastronomia"}; String[] titles={words("Lugares cercanos","Nearby places","Lieux proches","Orte in der Nähe","Lugares próximos"),words("Qué conocer","What to explore","À découvrir","Sehenswertes","O que conhecer"),words("Dónde comer","Where to eat","Où manger","Essen gehen","Onde comer")};
                // Empty groups add no rail; if every group is empty the box ends up blank after
                // the loading text is removed.
                for(int i=0;i<order.length;i++){ String kind=order[i]; boolean show="hitos".equals(kind)?showHitos:"alojamientos".equals(kind)?showAlojamientos:showGastronomia; if(!show)continue; ArrayList<NearbyPlace> group=new ArrayList<>(); for(NearbyPlace place:places)if(kind.equals(place.kind))group.add(place); if(!group.isEmpty())addRail(box,titles[i],group); }
            });
        }).start();
    }
    /**
     * Keeps a place only if it has valid coordinates, a portal public_url, a name and lies at
     * least 12 m from the target. Duplicates are found by canonical URL, so the first entry wins.
     * The image falls back to imagen_historica, then to "" when neither is a portal URL.
     */
    private void collect(ArrayList<NearbyPlace> output, JSONObject value, String kind, String nameKey, String imageKey) { double lat=value.optDouble("lat",Double.NaN), lon=value.optDouble("lng",Double.NaN); if(!validPoint(lat,lon))return; String url=value.optString("public_url"), name=value.optString(nameKey); if(!portalUrl(url)||name.isEmpty()||metersTo(lat,lon)<12)return; String canonicalUrl=canonical(url); for(NearbyPlace place:output)if(place.url.equals(canonicalUrl))return; String image=value.optString(imageKey); if(!portalUrl(image))image=value.optString("imagen_historica"); if(!portalUrl(image))image=""; else image=canonical(image); output.add(new NearbyPlace(name, canonicalUrl, image, kind, lat, lon, metersTo(lat, lon))); }

    /**
     * Builds a title and a horizontally scrolling row of 190×204 dp cards. Each card opens its
     * page on tap and gets its picture later from the shared pool.
     */
    private void addRail(LinearLayout parent, String title, ArrayList<NearbyPlace> places) {
        TextView label=new TextView(this); label.setText(title); label.setTextSize(21); label.setTextColor(NAVY); label.setTypeface(null,Typeface.BOLD); label.setPadding(dp(4),dp(15),0,dp(10)); parent.addView(label);
        HorizontalScrollView scroller=new HorizontalScrollView(this); scroller.setHorizontalScrollBarEnabled(false); scroller.setFillViewport(false); LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(dp(2),0,dp(9),dp(8)); scroller.addView(row);
        for(NearbyPlace place:places){
            LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); GradientDrawable bg=new GradientDrawable(); bg.setColor(0xffe9f2f7); bg.setCornerRadius(dp(15)); card.setBackground(bg); card.setClipToOutline(true);
            ImageView image=new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackgroundColor(0xffc9dae6); card.addView(image,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(122)));
            TextView caption=new TextView(this); caption.setText(place.name+"\n📍 "+formatDistance(place.meters)); caption.setTextSize(15); caption.setTextColor(0xff153c59); caption.setTypeface(null,Typeface.BOLD); caption.setMaxLines(3); caption.setPadding(dp(10),dp(7),dp(8),dp(7)); card.addView(caption);
            LinearLayout.LayoutParams cardLp=new LinearLayout.LayoutParams(dp(190),dp(204)); cardLp.setMargins(0,0,dp(12),0); row.addView(card,cardLp); card.setContentDescription(place.name+" · "+formatDistance(place.meters));
            card.setOnClickListener(v -> openExternal(place.url));
            // The bitmap is set only if the card is still attached when the download finishes.
            if(!place.image.isEmpty()){ cardImages.execute(() -> { Bitmap b=loadCardImage(place.image); if(b!=null)runOnUiThread(()->{ if(card.getParent()!=null) image.setImageBitmap(b); }); }); }
        }
        parent.addView(scroller,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(212)));
    }
    /**
     * Rejects a declared length over 6 MB, or a body that grows past 6 MB while reading, then
     * decodes in two passes: bounds first, then pixels subsampled toward about 480×320. Example:
     * 1920×1080 gives max(4, 3) = 4, a 480×270 bitmap. Any error returns null.
     */
    private Bitmap loadCardImage(String value){HttpsURLConnection c=null;try{c=(HttpsURLConnection)new URL(value).openConnection();c.setConnectTimeout(10000);c.setReadTimeout(15000);c.setRequestProperty("User-Agent","Ayer-y-Hoy/5.9 (Portal Valparaiso)");if(c.getResponseCode()!=200||c.getContentLength()>6_000_000)return null;ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] buffer=new byte[8192];try(InputStream in=c.getInputStream()){int count;while((count=in.read(buffer))!=-1){out.write(buffer,0,count);if(out.size()>6_000_000)return null;}}byte[] data=out.toByteArray();BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(data,0,data.length,bounds);BitmapFactory.Options opts=new BitmapFactory.Options();opts.inSampleSize=Math.max(1,Math.max(bounds.outWidth/480,bounds.outHeight/320));return BitmapFactory.decodeByteArray(data,0,data.length,opts);}catch(Exception ignored){return null;}finally{if(c!=null)c.disconnect();}}

    /**
     * Appends in this order: the contribution card, two app banners, the provider card and the
     * provider invitation image.
     */
    private void addExtras() {
        section(words("APOYA NUESTRO PROYECTO","SUPPORT OUR PROJECT","SOUTENEZ NOTRE PROJET","UNTERSTÜTZE UNSER PROJEKT","APOIE NOSSO PROJETO"),words("Tu aporte ayuda a sostener la investigación histórica y estas experiencias gratuitas.","Your contribution supports historical research and these free experiences.","Votre don soutient la recherche historique et ces expériences gratuites.","Dein Beitrag unterstützt historische Forschung und diese kostenlosen Erlebnisse.","Sua contribuição apoia a pesquisa histórica e estas experiências gratuitas."),words("Aporte voluntario","Voluntary contribution","Don volontaire","Freiwilliger Beitrag","Contribuição voluntária"),"https://www.flow.cl/btn.php?token=YOUR_FLOW_BUTTON_TOKEN",0xffd5a521);
        banner("banner-valparaiso.jpg", "Valparaíso", "https://portal.example/apps/Valparaiso-1.5.apk");
        banner("banner-poliglota.jpg", "Políglota", "https://portal.example/apps/Poliglota-2.3.apk");
        section(words("¿TIENES UN ALOJAMIENTO O SERVICIO GASTRONÓMICO?","DO YOU OFFER LODGING OR FOOD SERVICES?","VOUS PROPOSEZ UN HÉBERGEMENT OU UN SERVICE DE RESTAURATION ?","BIETEST DU UNTERKUNFT ODER GASTRONOMIE AN?","VOCÊ OFERECE HOSPEDAGEM OU GASTRONOMIA?"),words("Incorpórate gratis al Portal Valparaíso. Premium es opcional.","Join Portal Valparaíso for free. Premium is optional.","Rejoignez gratuitement Portal Valparaíso. Premium est facultatif.","Mach kostenlos bei Portal Valparaíso mit. Premium ist optional.","Participe gratuitamente do Portal Valparaíso. Premium é opcional."),words("Quiero ser prestador","Become a provider","Devenir prestataire","Anbieter werden","Quero ser prestador"),"https://portal.example/turismo/registro-prestadores/",0xff07829e);
        providerInvitation();
    }

    /**
     * section builds a rounded card with a centred title, body text and a coloured button that
     * opens the URL. banner adds a tappable asset image and silently adds nothing when the asset
     * is missing or cannot be decoded.
     */
    private void section(String title,String body,String button,String url,int color){LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(dp(18),dp(20),dp(18),dp(18));GradientDrawable bg=new GradientDrawable();bg.setColor(0xffedf4f8);bg.setCornerRadius(dp(18));card.setBackground(bg);TextView t=new TextView(this);t.setText(title);t.setTextColor(NAVY);t.setTextSize(19);t.setGravity(Gravity.CENTER);t.setTypeface(null,Typeface.BOLD);card.addView(t);TextView b=new TextView(this);b.setText(body);b.setTextColor(0xff405a68);b.setTextSize(16);b.setGravity(Gravity.CENTER);b.setPadding(0,dp(10),0,dp(12));card.addView(b);Button action=new Button(this);action.setText(button);action.setAllCaps(false);action.setTextColor(0xffffffff);action.setTextSize(17);GradientDrawable actionBg=new GradientDrawable();actionBg.setColor(color);actionBg.setCornerRadius(dp(12));action.setBackground(actionBg);action.setOnClickListener(v->openExternal(url));card.addView(action);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);lp.setMargins(dp(7),dp(22),dp(7),dp(5));page.addView(card,lp);}    private void banner(String asset,String label,String url){try(InputStream in=getAssets().open(asset)){Bitmap bitmap=BitmapFactory.decodeStream(in);if(bitmap==null)return;ImageView image=new ImageView(this);image.setImageBitmap(bitmap);image.setAdjustViewBounds(true);image.setScaleType(ImageView.ScaleType.FIT_CENTER);image.setContentDescription(label+" · "+words("descargar aplicación","download app","télécharger l’application","App herunterladen","baixar aplicativo"));image.setOnClickListener(v->openExternal(url));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);lp.setMargins(dp(7),dp(16),dp(7),dp(2));page.addView(image,lp);}catch(Exception ignored){}}
    /**
     * Same pattern as banner, with a fixed asset and target page and a larger bottom margin.
     */
    private void providerInvitation(){
        try(InputStream in=getAssets().open("invitacion-prestadores-plaza-victoria.png")){
            Bitmap bitmap=BitmapFactory.decodeStream(in); if(bitmap==null)return; ImageView image=new ImageView(this); image.setImageBitmap(bitmap); image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription(words("Incorpora tu alojamiento al Portal Valparaíso","List your lodging on Portal Valparaíso","Ajoutez votre hébergement à Portal Valparaíso","Unterkunft bei Portal Valparaíso anmelden","Cadastre sua hospedagem no Portal Valparaíso"));
            image.setOnClickListener(v->openExternal("https://portal.example/turismo/registro-prestadores/"));
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(dp(7),dp(12),dp(7),dp(24)); page.addView(image,lp);
        }catch(Exception ignored){}
    }
    private void openExternal(String value) { try { Uri original = Uri.parse(value); Uri opened = portalUrl(value) && original.getPath() != null && (original.getPath().endsWith(".html") || original.getPath().contains("/turismo/")) ? original.buildUpon().appendQueryParameter("lang", language()).build() : original; startActivity(new Intent(Intent.ACTION_VIEW, opened)); } catch (Exception ignored) { Toast.makeText(this, words("No se pudo abrir el enlace.", "Could not open link.", "Impossible d’ouvrir le lien.", "Link konnte nicht geöffnet werden.", "Não foi possível abrir o link."), Toast.LENGTH_LONG).show(); } }
}
