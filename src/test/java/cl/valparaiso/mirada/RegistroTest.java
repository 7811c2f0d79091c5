/*
 * Drives MainActivity, the Registro, under Robolectric the way a user would: it taps buttons by
 * label and feeds in picked files, preview frames, rotation-vector readings and GPS fixes. It then
 * checks places.json, stored photos, export zips and on-screen text. Before each test a back
 * camera mounted at 90° is registered. The private helpers produce the inputs and read results
 * back, and saved() finds the current place in places.json by its id. Most tests open with
 * place(), which leaves an edited place holding an old photo, and camera() must run before
 * frame(), because frame() needs the opened camera.
 */
package cl.valparaiso.mirada;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSurfaceView;

/** The Registro as a user drives it: a place, its photos, GPS samples, the framing, the comparison, export, deletion and the draft. */
@RunWith(RobolectricTestRunner.class)
public class RegistroTest {
    /**
     * Holds the generated JPEGs and export zips, and is deleted after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;

    @Before public void backCamera() {
        app = RuntimeEnvironment.getApplication();
        // The 90° mounting is what makes a 640×480 preview frame come out upright as 480×640.
        Camera.CameraInfo info = new Camera.CameraInfo(); info.facing = Camera.CameraInfo.CAMERA_FACING_BACK; info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test public void registeringSavesYawPitchAndReference() throws Exception {
        // The sensor is added before the activity starts. The framing test, which adds none, saves
        // no yaw.
        Sensor rotation = rotationSensor();
        MainActivity a = start(); place(a, "Muelle Prat");
        camera(a, "Registrar punto y encuadre"); frame(a);
        Screen.tap(a, "Tomar fotografía");
        // A capture taken before any reliable compass reading is refused with this toast, and
        // nothing is registered.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Espera una lectura fiable de brújula"));
        // Phone upright, rear camera at 30° east of north, 10° above the horizon.
        face(rotation, .739942f, -.198267f, -.166366f);
        Screen.tap(a, "Tomar fotografía"); confirm("Registrar encuadre");
        JSONObject s = saved(a);
        assertEquals(30, s.getDouble("yaw"), .5); assertEquals(10, s.getDouble("pitch"), .5); assertEquals(1, s.getInt("orientationVersion"));
        // The reference file is written under the place's id with exactly this byte size.
        assertEquals(6144, new File(a.getFilesDir(), a.id + "-reference.bin").length());
        // Without a modern photo, the comparison camera scores frames against the registered reference.
        Screen.tap(a, "Volver a la historia"); camera(a, "Abrir cámara y comparar");
        // The wait passes the preview's 400 ms frame interval so this frame is kept. The guide is
        // then refreshed by hand. The frame matches the registered one, hence 100%.
        Thread.sleep(400); frame(a); a.updateGuide();
        assertEquals("Semejanza de contornos con foto actual: 100% (orientativa, no valida el lugar).", a.vision.getText().toString());
    }

    @Test public void photographingShowsTheComparisonAndSavesItToTheGallery() throws Exception {
        MainActivity a = start(); place(a, "Ascensor Artillería");
        camera(a, "Abrir cámara y comparar");
        // Calling showComparison before anything was captured finds no capture, so it toasts and
        // stays on the camera screen.
        a.showComparison();
        assertEquals("La captura ya no está disponible. Vuelve a tomarla.", ShadowToast.getTextOfLatestToast()); assertEquals("camera", a.screen);
        // The capture is made from the preview frame that arrives after the tap, so the tap comes
        // first.
        Screen.tap(a, "Tomar fotografía"); frame(a);
        assertEquals("comparison", a.screen);
        // The 640×480 frame, bright in its top-left corner, is kept upright: 480×640, bright top right.
        Bitmap now = BitmapFactory.decodeFile(new File(a.getCacheDir(), "capture.jpg").getPath());
        assertEquals(480, now.getWidth()); assertEquals(640, now.getHeight());
        // Rotating clockwise sends (x, y) to (479 − y, x). The bright 100×100 corner lands at x
        // 380–479, y 0–99, so (470, 10) is bright and (10, 10) is in the dark texture. Masking
        // with 255 keeps the blue channel: about 250 against at most 60.
        assertTrue((now.getPixel(470, 10) & 255) > 200); assertTrue((now.getPixel(10, 10) & 255) < 100);
        assertEquals(1, Screen.find(a.getWindow().getDecorView(), ComparisonView.class).size());
        assertTrue(Screen.buttons(a).containsAll(List.of("Compartir comparación", "Guardar imagen", "Repetir fotografía", "Volver a las historias")));
        Screen.tap(a, "Guardar imagen");
        assertEquals("Imagen guardada en la galería.", ShadowToast.getTextOfLatestToast());
        Screen.tap(a, "Compartir comparación");
        // Sharing opens a chooser that wraps an ACTION_SEND intent, carrying a JPEG Uri as its
        // stream.
        Intent chooser = shadowOf(a).getNextStartedActivity(); assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction()); assertEquals("image/jpeg", send.getType());
        try (InputStream in = a.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))) {
            // FF D8 is the JPEG start-of-image marker, so the shared stream is a real JPEG.
            byte[] jpeg = in.readNBytes(2); assertTrue((jpeg[0] & 255) == 0xFF && (jpeg[1] & 255) == 0xD8);
        }
    }

    @Test public void draggingAndPinchingTheOldPhotoIsSavedWithTheFraming() throws Exception {
        MainActivity a = start(); place(a, "Cerro Alegre");
        camera(a, "Registrar punto y encuadre"); frame(a);
        // The box must be laid out, since the saved offsets are fractions of its size.
        int w = a.cameraBox.getWidth(), h = a.cameraBox.getHeight(); assertTrue(w > 0 && h > 0);
        Screen.touch(a.overlay, MotionEvent.ACTION_DOWN, 100, 100); Screen.touch(a.overlay, MotionEvent.ACTION_MOVE, 130, 160); Screen.touch(a.overlay, MotionEvent.ACTION_UP, 130, 160);
        // Dragging from (100, 100) to (130, 160) moves the photo by exactly (30, 60).
        assertEquals(30f, a.overlay.getTranslationX(), .01); assertEquals(60f, a.overlay.getTranslationY(), .01);
        // Fingers 100 px apart spread to 300 px: ×3; then to 1000 px: ×10 more, held at 5.
        Screen.touch(a.overlay, MotionEvent.ACTION_DOWN, 100, 300); Screen.touch(a.overlay, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 300, 200, 300);
        Screen.touch(a.overlay, MotionEvent.ACTION_MOVE, 100, 300, 400, 300); assertEquals(3f, a.overlay.getScaleX(), 1e-4);
        Screen.touch(a.overlay, MotionEvent.ACTION_MOVE, 0, 300, 1000, 300); Screen.touch(a.overlay, MotionEvent.ACTION_UP, 0, 300);
        assertEquals(5f, a.overlay.getScaleX(), 1e-4);
        Screen.tap(a, "Tomar fotografía"); confirm("Registrar encuadre");
        JSONObject s = saved(a);
        // Offsets are stored relative to the box: 30 px over width w, and 60 px over height h. The
        // scale is stored as is.
        assertEquals(30.0 / w, s.getDouble("imageX"), 1e-4); assertEquals(60.0 / h, s.getDouble("imageY"), 1e-4); assertEquals(5, s.getDouble("imageScale"), 1e-4);
        assertFalse(s.has("yaw")); // this phone has no orientation sensor
    }

    @Test public void hiddenTargetCoordinatesRoundTripAndBadOnesAreRefused() throws Exception {
        MainActivity a = start(); Screen.tap(a, "＋ Nueva comparación"); Screen.tap(a, "1 · Aún existen referencias");
        // The latitude uses a comma as its decimal mark and is still accepted as −33.0401.
        a.title.setText("Reloj Turri"); a.targetLatField.setText("-33,0401"); a.targetLonField.setText("-71.6279");
        Screen.tap(a, "Guardar comparación");
        assertEquals(-33.0401, saved(a).getDouble("targetLat"), 1e-9); assertEquals(-71.6279, saved(a).getDouble("targetLon"), 1e-9);
        // The two refused pairs are a latitude with an empty longitude, and a latitude of 95,
        // beyond the ±90 range. Both keep the stored −33.0401.
        for (String[] bad : new String[][]{{"-10", ""}, {"95", "-71.6279"}}) {
            a.targetLatField.setText(bad[0]); a.targetLonField.setText(bad[1]); Screen.tap(a, "Guardar comparación");
            assertEquals("Revisa ambas coordenadas: latitud −90 a 90; longitud −180 a 180.", ShadowToast.getTextOfLatestToast());
            assertEquals(-33.0401, saved(a).getDouble("targetLat"), 1e-9);
        }
        // A refused pair leaves the place as saved (it is what an export would carry).
        Screen.tap(a, "Volver a mis lugares"); Screen.tap(a, "Reloj Turri");
        // Reopening the place fills the fields from the saved record, showing the accepted pair in
        // dot notation.
        assertEquals("-33.0401", a.targetLatField.getText().toString()); assertEquals("-71.6279", a.targetLonField.getText().toString());
    }

    @Test public void anOldPhotoIsTurnedUprightByItsExifAndCanBeRemoved() throws Exception {
        MainActivity a = start(); Screen.tap(a, "＋ Nueva comparación"); Screen.tap(a, "1 · Aún existen referencias");
        File turned = photo(300, 200); ExifInterface exif = new ExifInterface(turned.getPath());
        // EXIF orientation 6 means turn 90° clockwise, so the 300×200 file must be stored as
        // 200×300.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6"); exif.saveAttributes();
        pick(a, "Cargar fotografía antigua", turned);
        File old = a.file("old"); Bitmap stored = BitmapFactory.decodeFile(old.getPath());
        assertEquals(200, stored.getWidth()); assertEquals(300, stored.getHeight());
        Screen.tap(a, "Eliminar fotografía antigua"); confirm("Eliminar fotografía");
        // Removal deletes both the file and the record's "old" key.
        assertFalse(old.exists()); assertFalse(saved(a).has("old"));
        assertTrue(Screen.buttons(a).contains("Cargar fotografía antigua"));
    }

    /**
     * Location permission and an enabled GPS provider are set before the activity exists.
     */
    @Test public void aGpsSampleTakenOver15SecondsCanBeChosen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity a = start(); Screen.tap(a, "＋ Nueva comparación"); Screen.tap(a, "1 · Aún existen referencias");
        Screen.tap(a, "Tomar ubicación 1");
        VisitorTest.fix(-33.0389, -71.6291);
        // Fifteen seconds of main-looper time close the sampling window, after which the samples
        // dialog appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        android.app.AlertDialog samples = ShadowAlertDialog.getLatestAlertDialog();
        // Each sample line shows the take number, its accuracy and six-decimal coordinates.
        assertTrue(shadowOf(samples).getItems()[0].toString().startsWith("Toma 1 · ±8 m\n-33.038900, -71.629100"));
        shadowOf(samples).clickOnItem(0); Screen.idle();
        assertEquals("Ubicación de la toma 1 seleccionada.", ShadowToast.getTextOfLatestToast());
        assertEquals("-33.0389", a.latField.getText().toString()); assertEquals("-71.6291", a.lngField.getText().toString());
        // selectedFix stores the index of the chosen sample, here 0.
        assertEquals(-33.0389, saved(a).getDouble("lat"), 1e-9); assertEquals(0, saved(a).getInt("selectedFix"));
    }

    @Test public void theCameraGuidesBackToTheRegisteredHeadingAndScoresTheModernPhoto() throws Exception {
        Sensor rotation = rotationSensor();
        // With a modern photo present, the comparison scores against it instead of the registered
        // reference.
        MainActivity a = start(); place(a, "Reloj Turri"); pick(a, "Añadir fotografía actual (opcional)", photo(300, 400));
        camera(a, "Registrar punto y encuadre"); frame(a); face(rotation, .739942f, -.198267f, -.166366f);   // 30°, 10° up
        Screen.tap(a, "Tomar fotografía"); confirm("Registrar encuadre"); Screen.tap(a, "Volver a la historia");
        camera(a, "Abrir cámara y comparar");
        face(rotation, .627507f, -.439385f, -.368688f);   // 70°, 10° up: 40° to the right of the framing
        Thread.sleep(400);   // the preview keeps one frame every 400 ms
        frame(a); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The framing was registered at 30°; facing 70° is 40° to the right, so the guide says to
        // turn left by 40°.
        assertEquals("Gira a la izquierda 40°", a.guide.getText().toString());
        // Only the wording is checked, since the percentage depends on how the photo and frame
        // compare.
        assertTrue(a.vision.getText().toString(), a.vision.getText().toString().matches("Semejanza de contornos con foto actual: \\d+% \\(orientativa, no valida el lugar\\)\\."));
    }

    @Test public void exportWritesOnePlaceOrAllWithTheirPhotosAndReference() throws Exception {
        // The first place is registered so it also has a reference file. The second has only its
        // old photo.
        MainActivity a = start(); place(a, "Muelle Prat"); String first = a.id; register(a);
        Screen.tap(a, "Volver a mis lugares"); place(a, "Cerro Alegre");
        // Exporting one place writes metadata with 1 place plus that place's old photo only.
        assertEquals(List.of("metadata.json", a.id + "-old.jpg"), export(a, "Exportar este lugar para usuarios", 1));
        Screen.tap(a, "Volver a mis lugares");
        // Exporting everything puts metadata first, then each place's files in place order: first
        // old and reference, then the second's old.
        assertEquals(List.of("metadata.json", first + "-old.jpg", first + "-reference.bin", a.id + "-old.jpg"), export(a, "Exportar lugares para la APK de usuario", 2));
    }

    @Test public void deletingAPlaceRemovesItsRecordAndFiles() throws Exception {
        MainActivity a = start(); place(a, "Muelle Prat"); register(a);
        // Both files are checked to exist first, so their absence afterwards shows the deletion
        // removed them.
        File old = a.file("old"), reference = new File(a.getFilesDir(), a.id + "-reference.bin"); assertTrue(old.isFile() && reference.isFile());
        Screen.tap(a, "Eliminar esta comparación"); confirm("Eliminar del teléfono");
        assertEquals(0, places(a).length()); assertFalse(old.exists() || reference.exists());
        assertEquals("home", a.screen); assertTrue(Screen.texts(a).contains("Mis lugares · 0"));
    }

    @Test public void theTypedFormSurvivesRecreationAndBackReturnsHome() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup(); MainActivity a = c.get();
        Screen.tap(a, "＋ Nueva comparación"); Screen.tap(a, "2 · Sin referencias visibles");
        a.title.setText("Casa Crucero"); a.notes.setText("Archivo Histórico, 1906");
        // Recreation rebuilds the activity. The same edit screen and typed text must come back.
        a = c.recreate().get(); Screen.idle();
        assertEquals("edit", a.screen); assertTrue(Screen.texts(a).contains("Punto investigado"));
        assertEquals("Casa Crucero", a.title.getText().toString()); assertEquals("Archivo Histórico, 1906", a.notes.getText().toString());
        // A full back key press, down then up, returns home. The count of 0 shows the unsaved form
        // was not stored.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); Screen.idle();
        assertEquals("home", a.screen); assertTrue(Screen.texts(a).contains("Mis lugares · 0"));
    }

    private MainActivity start() { MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get(); Screen.idle(); return a; }

    /** A new place with references, its title and an old photo of detailed pixels loaded through the document picker. */
    private void place(MainActivity a, String name) throws Exception {
        Screen.tap(a, "＋ Nueva comparación"); Screen.tap(a, "1 · Aún existen referencias"); a.title.setText(name);
        pick(a, "Cargar fotografía antigua", photo(300, 400));
        // The pick only counts if the current record now has its "old" key.
        assertTrue(a.item.has("old"));
    }

    /** A w×h JPEG of detailed pixels. */
    private File photo(int w, int h) throws Exception {
        int[] px = new int[w * h];
        // All three channels mix x and y so the JPEG has detail everywhere. At (1, 1): red (7 ^ 3)
        // = 4, green 1, blue 10.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) px[y * w + x] = 0xff000000 | ((x * 7 ^ y * 3) & 255) << 16 | ((x * y) & 255) << 8 | ((x + y) * 5 & 255);
        File jpeg = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(jpeg)) { Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return jpeg;
    }

    /** Taps the button and hands the document picker the file. */
    private void pick(MainActivity a, String button, File f) {
        Screen.tap(a, button);
        // The intent the tap started is taken and answered with the file's Uri, as the system
        // picker would.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The looper is idled so handling of the result finishes before the caller checks
        // anything.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f))); Screen.idle();
    }

    /** Registers the point and framing without orientation, then returns to the form. */
    private void register(MainActivity a) {
        camera(a, "Registrar punto y encuadre"); frame(a); Screen.tap(a, "Tomar fotografía"); confirm("Registrar encuadre"); Screen.tap(a, "Volver a la historia");
    }

    /** Taps the export button, hands it a new file and checks its toast and its count of places; returns the zip's entry names. */
    private List<String> export(MainActivity a, String button, int places) throws Exception {
        File zip = tmp.newFile(); Screen.tap(a, button);
        // Export first asks for an ACTION_CREATE_DOCUMENT target, answered with the temporary zip.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent; assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip))); Screen.idle();
        assertEquals("Archivo exportado. Ábrelo desde Importar lugares en la APK de usuario.", ShadowToast.getTextOfLatestToast());
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Each name is added only after its entry is handled, so the metadata check reads that
            // entry's bytes first. The list keeps the zip's order.
            for (ZipEntry e; (e = in.getNextEntry()) != null; names.add(e.getName()))
                if (e.getName().equals("metadata.json")) assertEquals(places, new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("places").length());
        }
        return names;
    }

    private Sensor rotationSensor() {
        // A rotation-vector sensor is registered with the shadow SensorManager so listeners can
        // receive events from it.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR); shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(rotation); return rotation;
    }

    /** A reliable rotation-vector reading, now. */
    private void face(Sensor rotation, float... vector) {
        // High accuracy and the current elapsed-realtime timestamp make the reading count as
        // reliable and current.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(vector)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** Grants the camera, taps the button and lets the preview surface appear. */
    private void camera(MainActivity a, String button) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Screen.tap(a, button); assertEquals("camera", a.screen);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(a.surface).getFakeSurfaceHolder();
        // The shadow surface is never created on its own. Calling surfaceCreated on every callback
        // lets the activity open its camera, which is asserted afterwards.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        Screen.idle(); assertNotNull(a.camera);
    }

    /** A 640×480 NV21 frame: textured luma (+bright top-left corner), neutral chroma. */
    private void frame(MainActivity a) {
        // NV21 holds 640×480 luma bytes followed by half as many interleaved chroma bytes: 460800
        // in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // The top-left 100×100 luma is 250. Elsewhere an 8×8-pixel checkerboard alternates 20 and
        // 60.
        for (int y = 0; y < 480; y++) for (int x = 0; x < 640; x++) nv21[y * 640 + x] = (byte) (x < 100 && y < 100 ? 250 : 20 + ((x / 8 + y / 8) % 2) * 40);
        // A chroma value of 128 is neutral, so the frame decodes as grey.
        java.util.Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        shadowOf(a.camera).invokePreviewCallback(nv21); Screen.idle();
    }

    /** Confirms the latest dialog, which has this title. */
    private void confirm(String title) {
        // The title is checked first so that a different dialog is never confirmed by mistake.
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); assertEquals(title, shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Screen.idle();
    }

    private JSONArray places(MainActivity a) throws Exception { return new JSONArray(new String(Files.readAllBytes(new File(a.getFilesDir(), "places.json").toPath()), "UTF-8")); }

    /** The place as places.json holds it. */
    private JSONObject saved(MainActivity a) throws Exception {
        JSONArray all = places(a);
        // The match is by the activity's current id. It returns null if that place is not in
        // places.json.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optString("id").equals(a.id)) return all.getJSONObject(i);
        return null;
    }
}
