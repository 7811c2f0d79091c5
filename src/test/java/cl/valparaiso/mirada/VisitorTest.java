/*
 * Drives WalkVisitorActivity end to end under Robolectric, and MainActivity for the export the
 * import reads. The helpers write the app's storage directly: place writes a 48×32 JPEG named
 * id-old.jpg and returns its record, places saves records as places.json in the files dir, and
 * visitor() sets Spanish, grants fine location and enables GPS before building a fresh activity,
 * so tests call places before visitor. fix pushes a GPS fix through the shadow LocationManager.
 * cards, label and oldPhoto recognise gallery cards and the old photo by view structure and bitmap
 * width, and each test then taps and reads through Screen.
 */
package cl.valparaiso.mirada;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.*;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;
import java.util.zip.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** UserActivity's gallery, route screen, map and import, the language flags and the photo zoom, as WalkVisitorActivity shows them. */
@RunWith(RobolectricTestRunner.class)
public class VisitorTest {
    static Application app() { return RuntimeEnvironment.getApplication(); }
    static File files(String name) { return new File(app().getFilesDir(), name); }
    static void jpeg(String name, int color) throws IOException {
        // One flat colour at 48×32 px, JPEG quality 90; the 48 px width is what oldPhoto uses to
        // pick these photos out.
        int[] px = new int[48 * 32]; Arrays.fill(px, color);
        try (OutputStream o = new FileOutputStream(files(name))) { Bitmap.createBitmap(px, 48, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o); }
    }
    static JSONObject place(String id, String title, double lat, double lng, String notes) throws Exception {
        JSONObject o = new JSONObject().put("id", id).put("mode", "referencias").put("title", title).put("notes", notes).put("old", id + "-old.jpg");
        // A NaN latitude leaves out both lat and lng, which gives a record with no coordinates,
        // like p2 in the import test.
        if (!Double.isNaN(lat)) o.put("lat", lat).put("lng", lng);
        jpeg(id + "-old.jpg", 0xff806040); return o;
    }
    static void places(JSONObject... ps) throws IOException { Files.write(files("places.json").toPath(), new JSONArray(Arrays.asList(ps)).toString().getBytes("UTF-8")); }
    /** Spanish, location granted, GPS on: the visitor app as a Chilean phone starts it. */
    static WalkVisitorActivity visitor() {
        // commit writes synchronously, so the language is stored before onCreate runs in the build
        // below.
        app().getSharedPreferences("ayer_hoy", 0).edit().putString("language", "es").commit();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return Robolectric.buildActivity(WalkVisitorActivity.class).setup().get();
    }
    static void fix(double lat, double lng) {
        // Accuracy of 8 m, stamped with the current wall time and elapsed-realtime.
        Location l = new Location(LocationManager.GPS_PROVIDER); l.setLatitude(lat); l.setLongitude(lng); l.setAccuracy(8); l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // idle lets location callbacks posted to the main looper run before the caller asserts.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l); Screen.idle();
    }
    static List<FrameLayout> cards(Activity a) {
        // A card is recognised only by shape: a FrameLayout with exactly three children, namely an
        // image, a view with a GradientDrawable background and a TextView label; all other
        // FrameLayouts are left out.
        return Screen.find(a.getWindow().getDecorView(), FrameLayout.class).stream().filter(f -> f.getChildCount() == 3 && f.getChildAt(0) instanceof ImageView
                && f.getChildAt(1).getBackground() instanceof GradientDrawable && f.getChildAt(2) instanceof TextView).collect(Collectors.toList());
    }
    /** The first image showing one of place()'s 48 px wide old photos. */
    static Optional<ImageView> oldPhoto(Activity a) {
        return Screen.find(a.getWindow().getDecorView(), ImageView.class).stream().filter(i -> i.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) i.getDrawable()).getBitmap().getWidth() == 48).findFirst();
    }
    static String label(FrameLayout card) { return ((TextView) card.getChildAt(2)).getText().toString(); }
    /**
     * One thousandth of a degree of latitude is about 111 m, so places at LAT - 0.001 and LAT -
     * 0.002 come out at 111 m and 222 m from (LAT, LNG).
     */
    static final double LAT = -33.0400, LNG = -71.6300;
    /** Far (≈222 m), near (≈111 m) and one whose coordinates are out of range, in that saved order. */
    static void three() throws Exception {
        // A latitude of 133.04 is beyond ±90, so Cerro Alegre gets no distance and no map marker
        // in the tests below.
        places(place("far", "Muelle Prat", LAT - 0.002, LNG, ""), place("near", "Plaza Sotomayor", LAT - 0.001, LNG, "<p>Construida en <b>1883</b> junto al puerto.</p>"), place("badcoords", "Cerro Alegre", 133.04, LNG, ""));
    }

    @Test public void galleryShowsOneCardPerRecordThenSortsByDistanceAndOpensTheRoute() throws Exception {
        WalkVisitorActivity empty = visitor();
        // With no places.json written yet, the gallery shows the empty message and no cards.
        assertTrue(Screen.texts(empty).contains("Aún no hay fotografías publicadas. Pulsa «Actualizar fotografías»."));
        assertTrue(cards(empty).isEmpty());
        three();
        WalkVisitorActivity a = visitor();
        assertFalse(Screen.texts(a).contains("Aún no hay fotografías publicadas. Pulsa «Actualizar fotografías»."));
        assertTrue(Screen.texts(a).contains("Calculando distancias…"));
        // Before any fix the cards keep the saved order and their labels carry no distance line.
        assertEquals(Arrays.asList("Muelle Prat", "Plaza Sotomayor", "Cerro Alegre"), cards(a).stream().map(VisitorTest::label).collect(Collectors.toList()));
        assertTrue(((ImageView) cards(a).get(0).getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        fix(LAT, LNG);
        assertTrue(Screen.texts(a).contains("📍 Toca una foto para ir al lugar · ordenadas por distancia"));
        // After a fix at (LAT, LNG), near (111 m) comes before far (222 m), and the record with
        // bad coordinates goes last with no distance.
        assertEquals(Arrays.asList("Plaza Sotomayor\n📍 111 m", "Muelle Prat\n📍 222 m", "Cerro Alegre"), cards(a).stream().map(VisitorTest::label).collect(Collectors.toList()));
        // After sorting, index 1 is Muelle Prat, so the route opens on "far".
        cards(a).get(1).performClick(); Screen.idle();
        assertEquals("route", a.screen); assertEquals("far", a.item.optString("id"));
    }

    @Test public void routeScreenShowsStepPhotoStoryButtonsAndDistance() throws Exception {
        three();
        WalkVisitorActivity a = visitor();
        cards(a).stream().filter(c -> label(c).equals("Plaza Sotomayor")).findFirst().get().performClick(); Screen.idle();
        List<String> texts = Screen.texts(a);
        assertTrue(texts.toString(), texts.contains("PASO 1 · ENCUENTRA EL PUNTO DE OBSERVACIÓN\nEl mapa muestra el punto donde debes pararte. La distancia indicada es en línea recta; la ruta por calles puede ser más larga."));
        assertTrue(texts.contains("Plaza Sotomayor") && texts.contains("LA HISTORIA DE ESTA FOTOGRAFÍA"));
        // The notes' HTML is shown as plain text; trim allows for whitespace around the rendered
        // paragraph.
        assertTrue(texts.stream().anyMatch(t -> t.trim().equals("Construida en 1883 junto al puerto.")));
        assertTrue(oldPhoto(a).isPresent());
        List<String> buttons = Screen.buttons(a);
        assertTrue(buttons.toString(), buttons.containsAll(Arrays.asList("Waze", "Uber", "A pie · Google Maps", "Abrir punto en Google Maps", "Actualizar ubicación GPS", "Estoy en el lugar · abrir cámara", "Volver a fotografías")));
        // This is the status before any fix arrives; after the fix it reports the 111 m
        // straight-line distance.
        assertEquals("📍 Buscando tu ubicación…", a.navStatus.getText().toString());
        fix(LAT, LNG);
        assertEquals("📍 111 m en línea recta. Ruta a pie en el mapa.", a.navStatus.getText().toString());
        Screen.tap(a, "A pie · Google Maps");
        Intent go = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, go.getAction());
        // The destination is the record's lat and lng joined with Java's double-to-string, so LAT
        // - 0.001 appears exactly as Java prints it.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=" + (LAT - 0.001) + "," + LNG + "&travelmode=walking", go.getData().toString());
    }

    @Test public void mapHasOneMarkerPerPlacedRecordAndOpensItsRoute() throws Exception {
        three();
        WalkVisitorActivity a = visitor();
        Screen.tap(a, "🗺 Ver todas en el mapa");
        assertEquals("map", a.screen);
        WebView map = Screen.find(a.getWindow().getDecorView(), WebView.class).get(0);
        String html = shadowOf(map).getLastLoadDataWithBaseURL().data;
        // Cuts the JSON literal between "var scenes=" (11 characters) and ";var map=" out of the
        // HTML loaded into the WebView; only the two records with valid coordinates are present,
        // in saved order.
        JSONArray scenes = new JSONArray(html.substring(html.indexOf("var scenes=") + 11, html.indexOf(";var map=")));
        assertEquals(2, scenes.length());
        assertEquals("far", scenes.getJSONObject(0).getString("id")); assertEquals(LAT - 0.002, scenes.getJSONObject(0).getDouble("lat"), 1e-9);
        assertEquals("near", scenes.getJSONObject(1).getString("id")); assertEquals(LNG, scenes.getJSONObject(1).getDouble("lng"), 1e-9);
        Object escenas = shadowOf(map).getJavascriptInterface("Escenas");
        // The JavaScript interface is looked up by its name "Escenas" and open is called
        // reflectively; setAccessible lets the call through even if the object's class is not
        // public.
        Method open = escenas.getClass().getMethod("open", String.class); open.setAccessible(true);
        Screen.tap(a, "Volver a la galería");
        assertEquals("home", a.screen);
        open.invoke(escenas, "near"); Screen.idle();   // a stale map's marker no longer navigates
        assertEquals("home", a.screen);
        Screen.tap(a, "🗺 Ver todas en el mapa");
        // Reopening the map builds a new WebView, so the interface is fetched again; open on this
        // current one does navigate.
        map = Screen.find(a.getWindow().getDecorView(), WebView.class).get(0); escenas = shadowOf(map).getJavascriptInterface("Escenas");
        open.invoke(escenas, "near"); Screen.idle();
        assertEquals("route", a.screen); assertEquals("near", a.item.optString("id"));
    }

    @Test public void importTakesCompletePlacesFromTheRegistroExportAndRejectsOthers() throws Exception {
        // p1 is complete, with coordinates, an old photo and a modern photo; p2 has neither lat
        // nor lng.
        JSONObject complete = place("p1", "Ascensor Artillería", LAT, LNG, "Notas"); complete.put("modern", "p1-modern.jpg"); jpeg("p1-modern.jpg", 0xff204060);
        places(complete, place("p2", "Casa sin punto", Double.NaN, 0, ""));
        MainActivity registro = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the directory is created; the export file is left for MainActivity to write once
        // the test answers its document request.
        File dir = new File(app().getDataDir(), "descargas"), export = new File(dir, "export.vpa.zip"), zip = new File(dir, "lugares.vpa.zip"); assertTrue(dir.mkdirs());
        Screen.tap(registro, "Exportar lugares para la APK de usuario");
        // Answers the document request the export launched with a file Uri, as a picker would, so
        // MainActivity writes its zip to export.
        shadowOf(registro).receiveResult(shadowOf(registro).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(export)));
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(export)); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Copies every entry of the real export into a new zip, then adds two names the import
            // must not unpack: one stepping into a parent directory and one containing a space.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) { out.putNextEntry(new ZipEntry(e.getName())); in.transferTo(out); out.closeEntry(); }
            for (String bad : new String[]{"../evil.jpg", "a b.jpg"}) { out.putNextEntry(new ZipEntry(bad)); out.write(new byte[]{1, 2, 3}); out.closeEntry(); }
        }
        for (File f : app().getFilesDir().listFiles()) assertTrue(f.delete());   // the visitor's phone holds nothing yet

        WalkVisitorActivity a = visitor();
        importFile(a, zip);
        // The toast reports the count imported and lists each skipped place with its reason.
        assertEquals("1 lugar(es) importado(s). Quedaron fuera: Casa sin punto: faltan coordenadas válidas.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, a.records.length());
        JSONObject got = a.records.getJSONObject(0);
        assertEquals("p1", got.getString("id")); assertEquals(LAT, got.getDouble("lat"), 1e-9);
        // Both of p1's photos are copied into the files dir; nothing of p2 is.
        assertTrue(files("p1-old.jpg").isFile() && files("p1-modern.jpg").isFile() && !files("p2-old.jpg").exists());
        assertEquals(1, new JSONArray(new String(Files.readAllBytes(files("places.json").toPath()), "UTF-8")).length());
        assertEquals(Arrays.asList("Ascensor Artillería"), cards(a).stream().map(VisitorTest::label).collect(Collectors.toList()));
        assertFalse(new File(app().getCacheDir(), "evil.jpg").exists() || new File(app().getFilesDir().getParentFile(), "evil.jpg").exists() || files("evil.jpg").exists());
        assertFalse(new File(app().getCacheDir(), "bundle/a b.jpg").exists() || files("a b.jpg").exists());

        // A zip that is no bundle, right after a good import: nothing from the earlier bundle is taken again.
        File noMeta = new File(dir, "fotos.zip");
        // The entry holds a readable JPEG copied from p1's photo under another id, so the
        // rejection depends on what the archive lacks, not on the image.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(noMeta))) { out.putNextEntry(new ZipEntry("p9-old.jpg")); out.write(Files.readAllBytes(files("p1-old.jpg").toPath())); out.closeEntry(); }
        importFile(a, noMeta);
        assertEquals("El archivo no es una exportación de lugares del Registro.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, a.records.length());
        assertFalse(files("p9-old.jpg").exists());
    }

    @Test public void flagsTranslateHomeAndTheRouteScreenAndSetTheWebCookie() throws Exception {
        three();
        WalkVisitorActivity a = visitor();
        flag(a, "🇩🇪");
        assertTrue(Screen.buttons(a).toString(), Screen.buttons(a).containsAll(Arrays.asList("🗺 Alle auf der Karte", "Orte importieren")));
        // The flag also sets a pv_lang cookie for the portal's web origin.
        assertTrue(CookieManager.getInstance().getCookie("https://www.portal.example/").contains("pv_lang=de"));
        cards(a).get(0).performClick(); Screen.idle();
        flag(a, "🇬🇧");
        // Changing language on the route screen keeps the screen and the open item and redraws the
        // texts in English.
        assertEquals("route", a.screen); assertEquals("far", a.item.optString("id"));
        assertTrue(Screen.texts(a).stream().anyMatch(t -> t.startsWith("STEP 1 · FIND THE OBSERVATION POINT")));
    }

    @Test public void theOldPhotoOpensFullScreenAndZoomsWithTwoFingers() throws Exception {
        three();
        WalkVisitorActivity a = visitor();
        cards(a).get(0).performClick(); Screen.idle();
        oldPhoto(a).get().performClick(); Screen.idle();
        // Tapping the old photo opens a dialog; its decor view is searched for the close button
        // and the zoom view.
        View zoom = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("✕  Cerrar · Fotografía antigua", Screen.find(zoom, Button.class).get(0).getText().toString());
        ZoomPhotoView photo = Screen.find(zoom, ZoomPhotoView.class).get(0);
        // POINTER_DOWN carries pointer index 1 in its high bits: a second finger joins at (400,
        // 400), 200 px from the first. The moves spread them to 500 px and then 900 px apart, so
        // the scale must rise above 1.
        Screen.touch(photo, MotionEvent.ACTION_DOWN, 200, 400); Screen.touch(photo, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 400, 400, 400);
        Screen.touch(photo, MotionEvent.ACTION_MOVE, 100, 400, 600, 400); Screen.touch(photo, MotionEvent.ACTION_MOVE, 0, 400, 900, 400);
        assertTrue(String.valueOf(photo.getScaleX()), photo.getScaleX() > 1);
        // Zoomed in, one finger drags the photo as far as the finger moves on the screen.
        Screen.touch(photo, MotionEvent.ACTION_UP, 0, 400); Thread.sleep(300);
        View frame = (View) photo.getParent(); float x = photo.getLeft() + photo.getWidth() / 2f, y = photo.getTop() + photo.getHeight() / 2f;
        // The drag goes to the photo's parent frame at the photo's centre; moves of (20, 15) and
        // then (40, 30) from the down point are expected to leave the photo translated by (40,
        // 30).
        Screen.touch(frame, MotionEvent.ACTION_DOWN, x, y); Screen.touch(frame, MotionEvent.ACTION_MOVE, x + 20, y + 15); Screen.touch(frame, MotionEvent.ACTION_MOVE, x + 40, y + 30);
        assertEquals(40f, photo.getTranslationX(), .01); assertEquals(30f, photo.getTranslationY(), .01);
    }

    static void flag(Activity a, String flag) {
        // contentEquals needs the TextView's text to be exactly the flag emoji, and get() throws
        // if no such view exists.
        Screen.find(a.getWindow().getDecorView(), TextView.class).stream().filter(t -> flag.contentEquals(t.getText())).findFirst().get().performClick(); Screen.idle();
    }

    static void importFile(Activity a, File f) {
        Screen.tap(a, "Importar lugares");
        // The import is expected to open ACTION_OPEN_DOCUMENT; the result is answered with a file
        // Uri, and idle lets the import finish on the main looper.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f))); Screen.idle();
    }
}
