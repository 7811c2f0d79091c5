package cl.valparaiso.mirada;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSurfaceView;

/** The Registro as a user drives it: a place, its old photo, the framing, the comparison and the hidden target. */
@RunWith(RobolectricTestRunner.class)
public class RegistroTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;

    @Before public void backCamera() {
        app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo info = new Camera.CameraInfo(); info.facing = Camera.CameraInfo.CAMERA_FACING_BACK; info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test public void registeringSavesYawPitchAndReference() throws Exception {
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        SensorManager sensors = (SensorManager) app.getSystemService(Activity.SENSOR_SERVICE); shadowOf(sensors).addSensor(rotation);
        MainActivity a = start(); place(a, "Muelle Prat");
        camera(a, "Registrar punto y encuadre"); frame(a);
        Screen.tap(a, "Tomar fotografía");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Espera una lectura fiable de brújula"));
        // Phone upright, rear camera at 30° east of north, 10° above the horizon.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[]{.739942f, -.198267f, -.166366f})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        Screen.tap(a, "Tomar fotografía"); save();
        JSONObject s = saved(a);
        assertEquals(30, s.getDouble("yaw"), .5); assertEquals(10, s.getDouble("pitch"), .5); assertEquals(1, s.getInt("orientationVersion"));
        assertEquals(6144, new File(a.getFilesDir(), a.id + "-reference.bin").length());
    }

    @Test public void photographingShowsTheComparisonAndSavesItToTheGallery() throws Exception {
        MainActivity a = start(); place(a, "Ascensor Artillería");
        camera(a, "Abrir cámara y comparar");
        a.showComparison();
        assertEquals("La captura ya no está disponible. Vuelve a tomarla.", ShadowToast.getTextOfLatestToast()); assertEquals("camera", a.screen);
        Screen.tap(a, "Tomar fotografía"); frame(a);
        assertEquals("comparison", a.screen);
        // The 640×480 frame, bright in its top-left corner, is kept upright: 480×640, bright top right.
        Bitmap now = BitmapFactory.decodeFile(new File(a.getCacheDir(), "capture.jpg").getPath());
        assertEquals(480, now.getWidth()); assertEquals(640, now.getHeight());
        assertTrue((now.getPixel(470, 10) & 255) > 200); assertTrue((now.getPixel(10, 10) & 255) < 100);
        assertEquals(1, Screen.find(a.getWindow().getDecorView(), ComparisonView.class).size());
        assertTrue(Screen.buttons(a).containsAll(List.of("Compartir comparación", "Guardar imagen", "Repetir fotografía", "Volver a las historias")));
        // Robolectric 4.18's FakeMediaProvider numbers the first image 1; the stream it would open can't be
        // closed on JDK 17 without --add-opens java.base/java.io, so the test supplies the stream.
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery);
        Screen.tap(a, "Guardar imagen");
        byte[] jpeg = gallery.toByteArray();
        assertTrue(jpeg.length > 2 && (jpeg[0] & 255) == 0xFF && (jpeg[1] & 255) == 0xD8);
        assertEquals("Imagen guardada en la galería.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void draggingAndPinchingTheOldPhotoIsSavedWithTheFraming() throws Exception {
        MainActivity a = start(); place(a, "Cerro Alegre");
        camera(a, "Registrar punto y encuadre"); frame(a);
        int w = a.cameraBox.getWidth(), h = a.cameraBox.getHeight(); assertTrue(w > 0 && h > 0);
        touch(a, MotionEvent.ACTION_DOWN, 100, 100); touch(a, MotionEvent.ACTION_MOVE, 130, 160); touch(a, MotionEvent.ACTION_UP, 130, 160);
        assertEquals(30f, a.overlay.getTranslationX(), .01); assertEquals(60f, a.overlay.getTranslationY(), .01);
        // Fingers 100 px apart spread to 300 px: ×3; then to 1000 px: ×10 more, held at 5.
        touch(a, MotionEvent.ACTION_DOWN, 100, 300); touch(a, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 300, 200, 300);
        touch(a, MotionEvent.ACTION_MOVE, 100, 300, 400, 300); assertEquals(3f, a.overlay.getScaleX(), 1e-4);
        touch(a, MotionEvent.ACTION_MOVE, 0, 300, 1000, 300); touch(a, MotionEvent.ACTION_UP, 0, 300);
        assertEquals(5f, a.overlay.getScaleX(), 1e-4);
        Screen.tap(a, "Tomar fotografía"); save();
        JSONObject s = saved(a);
        assertEquals(30.0 / w, s.getDouble("imageX"), 1e-4); assertEquals(60.0 / h, s.getDouble("imageY"), 1e-4); assertEquals(5, s.getDouble("imageScale"), 1e-4);
        assertFalse(s.has("yaw")); // this phone has no orientation sensor
    }

    @Test public void hiddenTargetCoordinatesRoundTripAndBadOnesAreRefused() throws Exception {
        MainActivity a = start(); Screen.tap(a, "＋ Nueva comparación"); Screen.tap(a, "1 · Aún existen referencias");
        a.title.setText("Reloj Turri"); a.targetLatField.setText("-33,0401"); a.targetLonField.setText("-71.6279");
        Screen.tap(a, "Guardar comparación");
        assertEquals(-33.0401, saved(a).getDouble("targetLat"), 1e-9); assertEquals(-71.6279, saved(a).getDouble("targetLon"), 1e-9);
        for (String[] bad : new String[][]{{"-10", ""}, {"95", "-71.6279"}}) {
            a.targetLatField.setText(bad[0]); a.targetLonField.setText(bad[1]); Screen.tap(a, "Guardar comparación");
            assertEquals("Revisa ambas coordenadas: latitud −90 a 90; longitud −180 a 180.", ShadowToast.getTextOfLatestToast());
            assertEquals(-33.0401, saved(a).getDouble("targetLat"), 1e-9);
        }
        // A refused pair leaves the place as saved (it is what an export would carry).
        Screen.tap(a, "Volver a mis lugares"); Screen.tap(a, "Reloj Turri");
        assertEquals("-33.0401", a.targetLatField.getText().toString()); assertEquals("-71.6279", a.targetLonField.getText().toString());
    }

    private MainActivity start() { MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get(); Screen.idle(); return a; }

    /** A new place with references, its title and an old photo of detailed pixels loaded through the document picker. */
    private void place(MainActivity a, String name) throws Exception {
        Screen.tap(a, "＋ Nueva comparación"); Screen.tap(a, "1 · Aún existen referencias"); a.title.setText(name);
        int w = 300, h = 400; int[] px = new int[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) px[y * w + x] = 0xff000000 | ((x * 7 ^ y * 3) & 255) << 16 | ((x * y) & 255) << 8 | ((x + y) * 5 & 255);
        File jpeg = tmp.newFile("antigua.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) { Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); }
        Screen.tap(a, "Cargar fotografía antigua");
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg))); Screen.idle();
        assertTrue(a.item.has("old"));
    }

    /** Grants the camera, taps the button and lets the preview surface appear. */
    private void camera(MainActivity a, String button) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Screen.tap(a, button); assertEquals("camera", a.screen);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(a.surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        Screen.idle(); assertNotNull(a.camera);
    }

    /** A 640×480 NV21 frame: textured luma (+bright top-left corner), neutral chroma. */
    private void frame(MainActivity a) {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) for (int x = 0; x < 640; x++) nv21[y * 640 + x] = (byte) (x < 100 && y < 100 ? 250 : 20 + ((x / 8 + y / 8) % 2) * 40);
        java.util.Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        shadowOf(a.camera).invokePreviewCallback(nv21); Screen.idle();
    }

    private void save() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); assertEquals("Registrar encuadre", shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Screen.idle();
    }

    private void touch(MainActivity a, int action, float... xy) {
        int n = xy.length / 2; MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n]; MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) { p[i] = new MotionEvent.PointerProperties(); p[i].id = i; c[i] = new MotionEvent.PointerCoords(); c[i].x = xy[2 * i]; c[i].y = xy[2 * i + 1]; }
        MotionEvent e = MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
        a.overlay.dispatchTouchEvent(e); e.recycle();
    }

    /** The place as places.json holds it. */
    private JSONObject saved(MainActivity a) throws Exception {
        JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(a.getFilesDir(), "places.json").toPath()), "UTF-8"));
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optString("id").equals(a.id)) return all.getJSONObject(i);
        return null;
    }
}
