package cl.valparaiso.mirada;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

/** The portal's published scenes (encuadre/v1) and the settings that the visitor layers keep. */
final class PortalSync {
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("ayer_hoy", Context.MODE_PRIVATE); }
    static String base(Context context) { return "https://www.portal.example/turismo"; }

    /**
     * One page of up to 100 scenes; past the last page the portal answers an empty array. apiMode
     * 0 uses the /wp-json path; a 404 there means plain permalinks, so apiMode 1 and the
     * rest_route query form are kept from then on. Any other failure throws.
     */
    static JSONArray list(Context context, int page) throws Exception {
        SharedPreferences settings = prefs(context);
        if (settings.getInt("apiMode", 0) == 0) {
            HttpsURLConnection c = open(base(context) + "/wp-json/encuadre/v1/escenas?per_page=100&page=" + page);
            try { if (c.getResponseCode() != 404) return new JSONArray(read(c)); } finally { c.disconnect(); }
            settings.edit().putInt("apiMode", 1).apply();
        }
        HttpsURLConnection c = open(base(context) + "/?rest_route=%2Fencuadre%2Fv1%2Fescenas&per_page=100&page=" + page);
        try { return new JSONArray(read(c)); } finally { c.disconnect(); }
    }

    private static HttpsURLConnection open(String address) throws IOException { HttpsURLConnection c = (HttpsURLConnection) new URL(address).openConnection(); c.setConnectTimeout(12000); c.setReadTimeout(20000); c.setRequestProperty("Accept", "application/json"); return c; }

    // Bodies over 3,000,000 bytes are refused, like the other portal feeds.
    private static String read(HttpsURLConnection c) throws IOException {
        if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
        try (InputStream in = c.getInputStream()) { for (int n; (n = in.read(buffer)) != -1; ) { out.write(buffer, 0, n); if (out.size() > 3_000_000) throw new IOException("Respuesta demasiado grande"); } }
        return out.toString("UTF-8");
    }
}
