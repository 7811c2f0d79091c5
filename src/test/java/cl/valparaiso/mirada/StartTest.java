/*
 * Builds each launcher activity through its full Robolectric lifecycle, runs pending main-looper
 * work, then checks the opening screen's texts and button labels. The Config qualifiers set the
 * device locale, and with "fr" the visitor app is also expected to save "fr" under "language" in
 * the ayer_hoy preferences.
 */
package cl.valparaiso.mirada;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each app opens on its home screen, in the device's language on first start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void registroOpensOnItsHome() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get(); Screen.idle();
        assertEquals("home", a.screen);
        // Texts must match whole, newline included; containsAll on buttons allows further buttons
        // on the screen.
        assertTrue(Screen.texts(a).contains("Valparaíso\nAntes y Ahora"));
        assertTrue(Screen.buttons(a).containsAll(List.of("＋ Nueva comparación", "Exportar lugares para la APK de usuario")));
    }

    @Test @Config(qualifiers = "es") public void visitorOpensOnItsHomeInSpanish() {
        WalkVisitorActivity a = Robolectric.buildActivity(WalkVisitorActivity.class).setup().get(); Screen.idle();
        assertTrue(Screen.texts(a).contains("FOTOGRAFÍAS CON HISTORIA"));
        assertTrue(Screen.buttons(a).containsAll(List.of("🗺 Ver todas en el mapa", "↻ Actualizar fotografías", "Importar lugares")));
    }

    @Test @Config(qualifiers = "fr") public void visitorTakesTheDeviceLanguageOnFirstStart() {
        WalkVisitorActivity a = Robolectric.buildActivity(WalkVisitorActivity.class).setup().get(); Screen.idle();
        // No language is stored before this first start, so the saved "fr" can only come from the
        // device locale.
        assertEquals("fr", a.getSharedPreferences("ayer_hoy", 0).getString("language", null));
        assertTrue(Screen.texts(a).contains("PHOTOGRAPHIES CHARGÉES D’HISTOIRE"));
        assertTrue(Screen.buttons(a).containsAll(List.of("🗺 Toutes sur la carte", "↻ Actualiser les photographies")));
    }
}
