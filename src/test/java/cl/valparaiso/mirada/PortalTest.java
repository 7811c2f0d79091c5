/*
 * Runs the visitor activity under Robolectric against the local portal process. It covers the
 * update banner and the download of three scenes, a download that fails part way, the REST-route
 * API form, a story shown in English, and the walking route with nearby-place rails. Each test
 * starts the process first, directly or through withBanner. withBanner returns an activity whose
 * update check has already shown the banner. Screen and VisitorTest supply tapping, waiting, text
 * reading, stored places and GPS fixes.
 */
package cl.valparaiso.mirada;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.time.Duration;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** PortalSync and the portal update, translated story, walking route and nearby rails, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    /**
     * The count 3 in this text is the same number stored as new_scene_count.
     */
    static final String BANNER = "📷 Actualización disponible: 3 fotografía(s) nueva(s)";
    static final String SOTOMAYOR = "<p>Durante el siglo XIX, la Plaza Sotomayor fue el centro cívico y portuario de Valparaíso.</p>";

    /** A phone up for a minute, so the update check runs; the banner with the stand-in's 3 scenes is awaited. */
    static WalkVisitorActivity withBanner() throws Exception {
        // The clock is advanced before the activity is built.
        Portal.start(); ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        WalkVisitorActivity a = VisitorTest.visitor();
        // Polls for up to 10 s. If it fails, the message lists every text on screen.
        assertTrue(Screen.texts(a).toString(), Screen.await(() -> Screen.texts(a).contains(BANNER), 10000));
        return a;
    }
    /**
     * Card labels in screen order, used to check which places are listed and in what sequence.
     */
    static List<String> titles(WalkVisitorActivity a) { return VisitorTest.cards(a).stream().map(VisitorTest::label).collect(Collectors.toList()); }

    @Test public void bannerCountsNewScenesAndItsButtonDownloadsThemWithTheirPhotos() throws Exception {
        WalkVisitorActivity a = withBanner();
        // A default of -1 tells a missing key apart from the stored 0 expected after the download.
        assertEquals(3, PortalSync.prefs(a).getInt("new_scene_count", -1));
        Screen.tap(a, "Descargar fotografías");
        assertTrue(Screen.await(() -> a.records.length() == 3, 15000));
        assertEquals("3 fotografía(s) publicada(s) en el teléfono.", ShadowToast.getTextOfLatestToast());
        JSONObject first = a.records.getJSONObject(0);
        assertEquals("portal-12", first.getString("id")); assertEquals("Plaza Sotomayor", first.getString("title")); assertEquals(-33.0389, first.getDouble("lat"), 1e-9);
        // portal-15 has no modern photo, so it has no "modern" key and, below, no
        // portal-15-modern.jpg file.
        assertEquals("portal-15", a.records.getJSONObject(1).getString("id")); assertFalse(a.records.getJSONObject(1).has("modern"));
        assertEquals("portal-17", a.records.getJSONObject(2).getString("id"));
        // Requiring over 1000 bytes for the old photo shows an image was written and not just an
        // empty file.
        assertTrue(VisitorTest.files("portal-12-old.jpg").length() > 1000 && VisitorTest.files("portal-12-modern.jpg").isFile() && VisitorTest.files("portal-17-old.jpg").isFile());
        assertFalse(VisitorTest.files("portal-15-modern.jpg").exists());
        assertEquals(Arrays.asList("Plaza Sotomayor", "Ascensor Concepción", "Paseo Gervasoni"), titles(a));
        assertFalse(Screen.texts(a).contains(BANNER));
        // After the download the banner is gone and the counter is back to 0.
        assertEquals(0, PortalSync.prefs(a).getInt("new_scene_count", -1));
    }

    @Test public void failedDownloadLeavesRecordsAndBannerAsTheyWere() throws Exception {
        Portal.start();
        // The local place "mio" exists beforehand so the test can show that exactly it survives
        // the failure.
        VisitorTest.places(VisitorTest.place("mio", "Mi lugar", -33.04, -71.63, ""));
        // The last photo can't be stored (a folder holds its name), after the others were fetched.
        assertTrue(VisitorTest.files("portal-17-modern.jpg").mkdirs());
        WalkVisitorActivity a = withBanner();
        // Earlier toasts are cleared so the wait below ends only on this download's outcome.
        ShadowToast.reset();
        Screen.tap(a, "Descargar fotografías");
        assertTrue(Screen.await(() -> ShadowToast.getTextOfLatestToast() != null, 15000));
        assertEquals("No se pudo actualizar. Revisa la conexión y vuelve a intentarlo.", ShadowToast.getTextOfLatestToast());
        // Whatever dialog the download showed last is no longer on screen after the failure.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, a.records.length()); assertEquals("mio", a.records.getJSONObject(0).getString("id"));
        // places.json on disk is checked as well as memory: it still holds one entry, so no
        // partial list was saved.
        assertEquals(1, new JSONArray(new String(java.nio.file.Files.readAllBytes(VisitorTest.files("places.json").toPath()), "UTF-8")).length());
        assertEquals(Arrays.asList("Mi lugar"), titles(a));
        // Banner and count stay as they were, so the download can be retried.
        assertTrue(Screen.texts(a).contains(BANNER)); assertEquals(3, PortalSync.prefs(a).getInt("new_scene_count", -1));
    }

    @Test public void withoutPrettyPermalinksTheRestRouteFormIsUsedAndStored() throws Exception {
        // The permalink switch lives in the shared process, so finally turns it back on for the
        // other tests in this JVM.
        Portal.start(); Portal.permalinks(false);
        try {
            WalkVisitorActivity a = withBanner();
            // apiMode 1 records the REST-route form. A default of 0 makes a missing key fail too.
            assertEquals(1, PortalSync.prefs(a).getInt("apiMode", 0));
        } finally { Portal.permalinks(true); }
    }

    @Test public void englishRouteScreenShowsTheStoryTranslatedOnThePortal() throws Exception {
        Portal.start();
        VisitorTest.places(VisitorTest.place("portal-12", "Plaza Sotomayor", -33.0389, -71.6291, SOTOMAYOR));
        // The language is stored before the activity is built, so it opens in English.
        VisitorTest.app().getSharedPreferences("ayer_hoy", 0).edit().putString("language", "en").commit();
        WalkVisitorActivity a = org.robolectric.Robolectric.buildActivity(WalkVisitorActivity.class).setup().get();
        VisitorTest.cards(a).get(0).performClick(); Screen.idle();
        // The stored story holds only the Spanish SOTOMAYOR text, so this English sentence can
        // only have come from the portal.
        assertTrue(Screen.await(() -> Screen.texts(a).stream().anyMatch(t -> t.startsWith("During the nineteenth century, Plaza Sotomayor was the civic and port centre of Valparaíso.")), 10000));
        assertTrue(Screen.texts(a).contains("Sotomayor Square"));
        // Neither the pending-translation notice nor the Spanish original is shown.
        assertFalse(Screen.texts(a).contains("Translation of this story is pending. The original Spanish text is shown."));
        assertFalse(Screen.texts(a).stream().anyMatch(t -> t.startsWith("Durante el siglo XIX")));
    }

    @Test public void portalSceneRouteGetsWalkingRouteAndNearbyRails() throws Exception {
        Portal.start();
        VisitorTest.places(VisitorTest.place("portal-12", "Plaza Sotomayor", -33.0389, -71.6291, SOTOMAYOR));
        WalkVisitorActivity a = VisitorTest.visitor();
        VisitorTest.cards(a).get(0).performClick(); Screen.idle();
        // The fix is about 122 m south and 84 m west of the scene (−33.0389, −71.6291), roughly
        // 148 m in a straight line.
        VisitorTest.fix(-33.0400, -71.6300);
        WebView map = Screen.find(a.getWindow().getDecorView(), WebView.class).get(0);
        // The map page's finish is signalled by hand so that code waiting on it goes ahead.
        map.getWebViewClient().onPageFinished(map, "https://www.portal.example/");
        assertTrue(Screen.await(() -> Screen.texts(a).stream().anyMatch(t -> t.startsWith("Ruta a pie por calles: ")), 10000));
        Matcher straight = Pattern.compile("📍 (\\d+) m en línea recta\\. Ruta a pie en el mapa\\.").matcher(a.navStatus.getText());
        Matcher street = Pattern.compile("Ruta a pie por calles: (\\d+) m").matcher(String.join("|", Screen.texts(a)));
        assertTrue(straight.matches() && street.find());
        // A route along streets is never shorter than the straight line, so the street figure must
        // exceed it.
        assertTrue(Integer.parseInt(street.group(1)) > Integer.parseInt(straight.group(1)));
        // The route reaches the map as a JavaScript call that is handed an array of coordinate
        // pairs.
        assertTrue(shadowOf(map).getLastEvaluatedJavascript().startsWith("window.drawWalkingRoute([["));
        assertTrue(Screen.await(() -> Screen.texts(a).contains("Dónde comer"), 10000));
        // Each "\n📍 N m" distance suffix is stripped so the rails compare as one string, whatever
        // the distances.
        String rails = String.join("|", Screen.texts(a)).replaceAll("\n📍 \\d+ m", "");
        // The order is checked: lodging under Lugares cercanos, sights under Qué conocer, food
        // under Dónde comer.
        assertTrue(rails, rails.contains("Lugares cercanos|Hotel Mirador Sotomayor|Hostal Cerro Concepción|Qué conocer|Monumento a los Héroes de Iquique|Reloj Turri|Palacio Baburizza|Iglesia Anglicana San Pablo|Dónde comer|Picada El Muelle|Café del Ascensor|"));
    }
}
