/*
 * Starts the portal script as a separate Java process at most once per JVM, waits for its ready
 * line, and then keeps draining its output. A system property records that it started.
 * permalinks() flips that process's permalink setting over HTTPS.
 */
package cl.valparaiso.mirada;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** Starts the portal stand-in (stubs/portal) once per JVM, as its own process on port 443. */
final class Portal {
    static synchronized void start() throws Exception {
        if (System.getProperty("portal.started") != null) return;
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/portal/PortalStandIn.java", System.getProperty("portal.keystore"), System.getProperty("portal.password")).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        StringBuilder said = new StringBuilder();
        // Merged output is read until the ready line, and earlier lines are kept. If the process
        // exits first, readLine returns null and the exception carries everything it printed.
        for (String line; (line = out.readLine()) == null || !line.startsWith("portal stand-in ready"); ) { if (line == null) throw new IOException("El portal no arrancó: " + said); said.append(line).append('\n'); }
        // The rest of the output is read on a daemon thread so the child never stalls on a full
        // pipe and JVM exit is not held up.
        Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (IOException ignored) { } }); drain.setDaemon(true); drain.start();
        // The flag is set only after the ready line, so a start that threw is attempted again by
        // the next call.
        System.setProperty("portal.started", "1");
    }

    /** The stand-in's switch for WordPress's pretty permalinks (the /wp-json path form). */
    static void permalinks(boolean on) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://www.portal.example/stand-in/permalinks?enabled=" + (on ? 1 : 0)).openConnection();
        try { if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode()); } finally { c.disconnect(); }
    }
}
