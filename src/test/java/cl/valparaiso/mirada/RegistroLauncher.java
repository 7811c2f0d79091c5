package cl.valparaiso.mirada;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the Registro under Robolectric and prints its first screen: mvn test -Dtest=RegistroLauncher */
@RunWith(RobolectricTestRunner.class)
public class RegistroLauncher {
    @Test public void start() {
        MainActivity registro = Robolectric.buildActivity(MainActivity.class).setup().get(); Screen.idle();
        System.out.println("Registro · pantalla " + registro.screen + ":"); Screen.print(registro);
    }
}
