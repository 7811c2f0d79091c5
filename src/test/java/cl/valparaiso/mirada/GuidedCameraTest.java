/*
 * Drives the visitor app under Robolectric from gallery card to route screen to guided camera and
 * checks the texts and photo button after each step. setUp grants camera and fine location,
 * registers a rear camera mounted at 90°, adds a rotation-vector sensor and enables GPS. start
 * writes the records and their synthetic photos, then builds the activity; camera taps through to
 * the camera screen; send feeds one NV21 frame, waits for its result on the main looper and runs
 * updateGuide; guide asserts what is shown. Pictures come from a seeded Random, so the same seed
 * always draws the same scene.
 */
package cl.valparaiso.mirada;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/** The visitor's guided camera, from the gallery card through the route screen to the comparison. */
@RunWith(RobolectricTestRunner.class)
public class GuidedCameraTest {
    /**
     * The observation point of every record; fix moves only the latitude away from it.
     */
    static final String TITLE = "Plaza Sotomayor";
    static final double LAT = -33.0389, LNG = -71.6291;
    Application app; File dir; Sensor rotation; WalkVisitorActivity a;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication(); dir = app.getFilesDir();
        // Same preferences file as PortalSync.prefs; fixing the language to es keeps the asserted
        // texts in their Spanish source wording.
        app.getSharedPreferences("ayer_hoy", 0).edit().putString("language", "es").commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // The 90° mounting is why frame draws the scene turned, so the app's rotation brings it
        // back upright.
        Camera.CameraInfo info = new Camera.CameraInfo(); info.facing = Camera.CameraInfo.CAMERA_FACING_BACK; info.orientation = 90; ShadowCamera.addCameraInfo(0, info);
        rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR); shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(rotation);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A 480x720 scene of seeded grey rectangles drawn at scale s from (ox, oy) into a w x h luma canvas; bg outside the scene. */
    static int[] scene(long seed, int w, int h, double s, double ox, double oy) {
        // The canvas starts at mid grey 128, then one rectangle of base grey 40..209 covers the
        // whole scale-s scene before the 420 detail rectangles.
        int[] out = new int[w * h]; java.util.Arrays.fill(out, 128); Random r = new Random(seed);
        fill(out, w, h, ox, oy, ox + 480 * s, oy + 720 * s, 40 + r.nextInt(170));
        for (int i = 0; i < 420; i++) { double x = r.nextInt(470), y = r.nextInt(710), rw = 6 + r.nextInt(60), rh = 6 + r.nextInt(60);
            // Detail edges are clamped to the 480x720 scene, so x 460 with width 50 ends at 480,
            // not 510.
            fill(out, w, h, ox + x * s, oy + y * s, ox + Math.min(480, x + rw) * s, oy + Math.min(720, y + rh) * s, r.nextInt(256)); }
        return out;
    }
    static void fill(int[] out, int w, int h, double x0, double y0, double x1, double y1, int grey) {
        // Edges are rounded and clipped to the canvas, so any part of the scene shifted past w or
        // h is simply not drawn.
        for (int y = Math.max(0, (int) Math.round(y0)); y < Math.min(h, (int) Math.round(y1)); y++)
            for (int x = Math.max(0, (int) Math.round(x0)); x < Math.min(w, (int) Math.round(x1)); x++) out[y * w + x] = grey;
    }
    static void jpeg(int[] luma, int w, int h, File f) throws Exception {
        // Multiplying by 0x010101 copies the grey into red, green and blue, so 128 becomes opaque
        // 0x808080.
        int[] px = new int[luma.length]; for (int i = 0; i < px.length; i++) px[i] = 0xff000000 | luma[i] * 0x010101;
        try (FileOutputStream out = new FileOutputStream(f)) { Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out); }
    }
    /** NV21 640x480 whose 90° clockwise turn shows the scene filling the centred 2:3 crop (426x640 at x 27), moved right by shift px. */
    static byte[] frame(long seed, double shift) {
        // Scale 426/480 makes the scene 426 px wide and about 639 px tall in the 480x640 portrait
        // canvas; the 320 chroma rows stay at 128, which is neutral.
        int[] up = scene(seed, 480, 640, 426 / 480.0, 27 + shift, 0); byte[] nv = new byte[640 * 480 * 3 / 2]; java.util.Arrays.fill(nv, (byte) 128);
        // Landscape pixel (x, y) takes portrait row x, column 479 - y, the inverse of a 90°
        // clockwise turn.
        for (int y = 0; y < 480; y++) for (int x = 0; x < 640; x++) nv[y * 640 + x] = (byte) up[x * 480 + 479 - y];
        return nv;
    }
    /** Writes the records with their photos (modern: the scene of seed 1, or a flat grey photo), then builds the visitor app on its gallery. */
    void start(JSONObject... records) throws Exception {
        JSONArray all = new JSONArray(); for (JSONObject o : records) { all.put(o);
            // Scale .25 fits the 480x720 scene exactly into the 120x180 old photo.
            jpeg(scene(99, 120, 180, .25, 0, 0), 120, 180, new File(dir, o.getString("old")));
            // With flat the modern photo is an all-black image, which the last test expects the
            // matcher to reject.
            if (o.has("modern")) jpeg(o.optBoolean("flat") ? new int[480 * 720] : scene(1, 480, 720, 1, 0, 0), 480, 720, new File(dir, o.getString("modern"))); }
        Files.write(new File(dir, "places.json").toPath(), all.toString().getBytes("UTF-8"));
        a = Robolectric.buildActivity(WalkVisitorActivity.class).setup().get();
    }
    /** Gallery card → route screen → camera, with the surface created. */
    void camera(String title) {
        for (FrameLayout card : Screen.find(a.getWindow().getDecorView(), FrameLayout.class))
            if (card.getChildCount() > 2 && card.getChildAt(2) instanceof TextView && ((TextView) card.getChildAt(2)).getText().toString().startsWith(title)) { card.performClick(); break; }
        assertEquals("route", a.screen);
        Screen.tap(a, "Estoy en el lugar · abrir cámara");
        assertEquals("camera", a.screen);
        // The fake surface holder does not call its callbacks itself, so surfaceCreated is fired
        // by hand to open the camera.
        for (SurfaceHolder.Callback cb : shadowOf(a.surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(shadowOf(a.surface).getFakeSurfaceHolder());
        assertNotNull(a.camera);
    }
    void guided(JSONObject record) throws Exception {
        start(record); camera(record.getString("title"));
        // The matcher is built on the worker thread, so the test polls for it for up to 8 s.
        assertTrue("sin buscador", Screen.await(() -> a.featureMatcher != null || a.guideReference != null, 8000));
    }
    static JSONObject record(String id, String title, boolean modern) throws Exception {
        JSONObject o = new JSONObject().put("id", id).put("mode", "referencias").put("title", title).put("notes", "…").put("lat", LAT).put("lng", LNG).put("old", id + "-old.jpg");
        return modern ? o.put("modern", id + "-modern.jpg") : o;
    }
    /** Waits out the 400 ms throttle and delivers one NV21 frame. */
    void deliver(byte[] nv21) throws Exception { Thread.sleep(Math.max(0, a.lastFrame + 420 - System.currentTimeMillis())); shadowOf(a.camera).invokePreviewCallback(nv21); }
    /** Delivers a frame, waits for its match result on the main looper, then runs the guide. */
    void send(byte[] nv21) throws Exception {
        long before = a.matchAt; deliver(nv21);
        // Both conditions are needed: matchAt changes and busy clears in the same runOnUiThread
        // block, only after the worker finishes.
        assertTrue("sin resultado", Screen.await(() -> a.matchAt != before && !a.busy, 5000)); a.updateGuide();
    }
    void guide(String headline, String hint, boolean photo) {
        assertEquals(headline, a.headline.getText().toString()); assertEquals(hint, a.hint.getText().toString());
        assertEquals(photo, a.takePhotoButton.isEnabled());
        assertEquals(photo ? "📷 Tomar foto y descubrir el antes" : "Espera la señal de match", a.takePhotoButton.getText().toString());
    }
    void fix(double lat) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Accuracy 10 m and a current timestamp; 0.01° of latitude is about 1.1 km, 0.0001° about
        // 11 m.
        Location l = new Location(LocationManager.GPS_PROVIDER); l.setLatitude(lat); l.setLongitude(LNG); l.setAccuracy(10); l.setTime(System.currentTimeMillis()); l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l); Screen.idle(); a.updateGuide();
    }
    /** Phone upright, rear camera at compass heading deg (rotation vector x, y, z, w). */
    void heading(double deg) {
        // The quaternion is a yaw of -deg about the vertical axis combined with a 90° tilt about x
        // that stands the phone upright; h is both cos 45° and sin 45°.
        double c = Math.cos(Math.toRadians(-deg) / 2), s = Math.sin(Math.toRadians(-deg) / 2), h = Math.sqrt(.5);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(new float[]{(float) (c * h), (float) (s * h), (float) (s * h), (float) (c * h)}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }
    static final String SEARCH = "PASO 2 DE 3 · GIRA 360°", EXPLORE = "🟢 Explora todo el entorno · giro 360°";

    @Test public void framesOfTheModernPhotoLockThenThePhotoOpensTheComparison() throws Exception {
        guided(record("portal-12", TITLE, true)); a.updateGuide();
        guide(SEARCH, "Esperando imagen de la cámara…", false);
        // One reliable result is recent but not yet a confirmed lock, so it shows NEAR.
        send(frame(1, 0)); guide(SEARCH, "🟡 Estás cerca · comienza una pasada más lenta", false);
        // By the third reliable, centred frame the lock is confirmed and the photo button is
        // enabled.
        send(frame(1, 0)); send(frame(1, 0)); guide("PASO 3 DE 3 · CAPTURA Y COMPARA", "✓ ¡Match! Encuadre encontrado", true);
        // The comparison only appears after one more frame arrives following the shutter.
        a.takePhotoButton.performClick(); deliver(frame(1, 0)); Screen.idle();
        assertEquals("comparison", a.screen);
        assertEquals(1, Screen.find(a.getWindow().getDecorView(), ComparisonView.class).size());
    }

    @Test public void unrelatedFramesSearchTheTurnCountsAndTheGpsStopsOnlyAtThePoint() throws Exception {
        guided(record("portal-12", TITLE, true));
        // Seed 2 never matches and no fix has arrived yet, so the turn hint is shown while turned
        // is under 360.
        for (int i = 0; i < 3; i++) { send(frame(2, 0)); guide(SEARCH, EXPLORE, false); }
        // Eight headings 60° apart add seven steps, 420° in all, which falls between 360 and 720.
        for (int d = 0; d <= 420; d += 60) heading(d);
        a.updateGuide(); guide(SEARCH, "🟢 Giro completo · comienza una segunda pasada lenta", false);
        fix(LAT + .01); guide(SEARCH, "Primero llega al punto de observación", false);
        // At about 11 m the GPS state STOP is shown, yet the photo stays disabled because only
        // MATCH enables it.
        fix(LAT + .0001); guide(SEARCH, "✓ ¡Match! Lugar encontrado", false);
    }

    /** After a lock, an unreliable result must not keep it: the arrow would point at an unrelated scene. */
    @Test public void anOffCentreLockNamesTheTurnAndLosingTheSceneDropsIt() throws Exception {
        guided(record("portal-12", TITLE, true));
        // A shift of 75 px moves the scene right, so the larger offset is a positive x and the
        // arrow reads DERECHA.
        for (int i = 0; i < 3; i++) send(frame(1, 75));
        guide("DERECHA", "Escena detectada · mantén la cámara quieta", false);
        // The unrelated frame stores an unreliable result, and locked requires matchReliable, so
        // the lock is dropped at once.
        send(frame(2, 0)); guide(SEARCH, EXPLORE, false);
    }

    @Test public void theRegisteredReferenceGuidesWithoutAModernPhoto() throws Exception {
        // The reference is the portrait luma of the very frame sent later, stored under the
        // id-reference.bin name that cameraScreen looks for.
        byte[] shot = frame(1, 0); Files.write(new File(dir, "portal-7-reference.bin").toPath(), Alignment.portraitLuma(shot, 640, 480, 90));
        guided(record("portal-7", TITLE, false));
        for (int i = 0; i < 3; i++) send(shot);
        guide("PASO 3 DE 3 · CAPTURA Y COMPARA", "✓ ¡Match! Encuadre encontrado", true);
    }

    @Test public void withoutAUsableGuideThePhotoIsManual() throws Exception {
        // portal-1 has neither a modern photo nor a reference; portal-2 has only the featureless
        // black modern photo.
        start(record("portal-1", TITLE, false), record("portal-2", "Muelle Prat", true).put("flat", true));
        camera(TITLE);
        guide("Este lugar aún no tiene búsqueda guiada disponible", "falta la fotografía actual", true);
        // In manual mode no matcher or reference is set, so onPreview returns before matching and
        // the texts stay put.
        deliver(frame(1, 0)); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        guide("Este lugar aún no tiene búsqueda guiada disponible", "falta la fotografía actual", true);
        assertEquals(android.view.View.GONE, a.hud.getVisibility());
        // Leaving the camera raises cameraGeneration, so nothing from portal-1's screen reaches
        // portal-2's.
        Screen.tap(a, "Volver a la historia"); Screen.tap(a, "Volver a fotografías"); camera("Muelle Prat");
        assertTrue(Screen.await(() -> "No pudimos continuar la búsqueda".equals(a.headline.getText().toString()), 8000));
        guide("No pudimos continuar la búsqueda", "La foto actual tiene pocos detalles reconocibles", true);
    }
}
