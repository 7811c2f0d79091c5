package cl.valparaiso.mirada;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the portal stand-in and the visitor app under Robolectric, lets the first update check
 * run and prints the screen that opens: mvn test -Dtest=VisitorLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class VisitorLauncher {
    @Test public void start() throws Exception {
        Portal.start();
        // A phone has been up for a while; the first update check waits 30 s after boot.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        WalkVisitorActivity visitor = Robolectric.buildActivity(WalkVisitorActivity.class).setup().get();
        Screen.await(() -> Screen.texts(visitor).stream().anyMatch(t -> t.contains("Actualización disponible")), 8000);
        System.out.println("App de visitantes · pantalla " + visitor.screen + ":"); Screen.print(visitor);
    }
}
