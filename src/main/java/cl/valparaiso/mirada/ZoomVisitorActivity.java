/*
 * Extends the base user screens with a visitor mode that translates on-screen text, shows language
 * flags, embeds a walking map to the observation point, fetches translated stories and opens old
 * photos full screen. While resumed, a 550 ms tick walks the whole view tree and rewrites each
 * TextView through VisitorI18n. The overrides of home(), edit(), ancientPhoto() and
 * showComparison() first let the superclass build the page, then insert, rename or remove views in
 * it. The chosen language index is stored as a code under "language" in the "ayer_hoy"
 * preferences, and every rebuild reads the in-memory index. Location updates reach the embedded
 * map by calling a JavaScript function that the map page defines.
 */
package cl.valparaiso.mirada;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Visitor layer: language flags, translated stories, route map and full-screen photo zoom. */
public class ZoomVisitorActivity extends UserActivity {
    /**
     * Index shared by VisitorI18n.NAMES, VisitorI18n.CODES and the flag row; loadTranslatedStory
     * treats 0 as the language that needs no story fetch.
     */
    private int chosenLanguage = 0;
    private WebView currentRouteMap;
    private final Handler languageHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let entries for views that have left the hierarchy be collected without manual
     * cleanup.
     */
    private final java.util.WeakHashMap<TextView, TextState> translated = new java.util.WeakHashMap<>();
    private boolean languageRunning = false;
    /**
     * The loop reschedules itself only while languageRunning is true, so clearing the flag ends it
     * even if a run was already queued.
     */
    private final Runnable languageTick = new Runnable() { public void run() {
        if (!languageRunning) return;
        translateTree(getWindow().getDecorView());
        languageHandler.postDelayed(this, 550);
    }};

    @Override protected void onCreate(Bundle saved) {
        // The saved code is read before super.onCreate, so the index is already set when the
        // superclass starts building the screen.
        chosenLanguage = VisitorI18n.index(getSharedPreferences("ayer_hoy",MODE_PRIVATE).getString("language","es"));
        super.onCreate(saved);
    }
    /**
     * Removing pending callbacks before posting keeps a single tick chain when onResume runs twice
     * without onPause in between.
     */
    @Override protected void onResume() { super.onResume(); languageRunning = true; languageHandler.removeCallbacks(languageTick); languageHandler.post(languageTick); }
    @Override protected void onPause() { languageRunning = false; languageHandler.removeCallbacks(languageTick); super.onPause(); }

    /**
     * original is the untranslated source text and last is what the view showed after the previous
     * pass, which lets a pass tell its own output from new text set by the app.
     */
    private static final class TextState {
        String original, last;
        TextState(String original, String last) { this.original = original; this.last = last; }
    }

    /**
     * Example: a view shows "Hola", so the state becomes (Hola, Hola) and the view is set to the
     * translation with last updated; on the next tick the text equals last, so it is translated
     * again from "Hola" rather than from its own output. If the app later sets new text, it no
     * longer matches last and becomes the new source. WebViews are skipped, together with their
     * children.
     */
    private void translateTree(View view) {
        if (view instanceof WebView) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence current = textView.getText();
            if (current != null) {
                String text = current.toString();
                TextState state = translated.get(textView);
                if (state == null || !text.equals(state.last)) { state = new TextState(text, text); translated.put(textView, state); }
                String output = VisitorI18n.translate(state.original, chosenLanguage);
                // Because translation always starts from the stored source, switching language
                // converts from the base text and never from a previous translation.
                if (!text.equals(output)) { textView.setText(output); state.last = output; }
            }
        }
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i=0;i<group.getChildCount();i++) translateTree(group.getChildAt(i)); }
    }

    /**
     * The choice is saved, the dialog is closed and the home page is rebuilt, then translated at
     * once instead of waiting for the next tick.
     */
    private void chooseLanguage() {
        new AlertDialog.Builder(this).setTitle("Idioma · Language · Langue · Sprache")
          .setSingleChoiceItems(VisitorI18n.NAMES,chosenLanguage,(d,w)->{ chosenLanguage=w; getSharedPreferences("ayer_hoy",MODE_PRIVATE).edit().putString("language",VisitorI18n.CODES[w]).apply(); d.dismiss(); home(); translateTree(getWindow().getDecorView()); })
          .setNegativeButton("Cerrar",null).show();
    }

    @Override void home() {
        super.home();
        if (page == null) return; addLanguageFlags();
        // The loop runs backwards so removing a child does not shift the children that are still
        // to be checked.
        for (int i=page.getChildCount()-1;i>=0;i--) { View v=page.getChildAt(i); if (v instanceof Button && "Opciones".contentEquals(((Button)v).getText())) page.removeViewAt(i); }
        translateTree(getWindow().getDecorView());
    }

    /**
     * Flag i stands for language index i, and the row is inserted at position 0 so it sits above
     * everything the superclass added. The selected flag gets the filled colour, a thicker stroke
     * and a spoken "seleccionado" suffix.
     */
    private void addLanguageFlags() {
        if (page == null) return; LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER); row.setPadding(dp(6),dp(8),dp(6),dp(10));
        String[] f={"🇨🇱","🇬🇧","🇫🇷","🇩🇪","🇵🇹"};
        for(int i=0;i<5;i++){ TextView b=new TextView(this); b.setText(f[i]); b.setTextSize(26); b.setGravity(Gravity.CENTER); b.setContentDescription(VisitorI18n.NAMES[i]+(i==chosenLanguage?" · seleccionado":""));
          GradientDrawable d=new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(i==chosenLanguage?0xFF0B5B83:0xFFEAF2F5); d.setStroke(i==chosenLanguage?dp(3):dp(1),i==chosenLanguage?0xFFE5BB38:0xFFCADCE3); b.setBackground(d);
          LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(52),1); p.setMargins(dp(4),0,dp(4),0); row.addView(b,p); final int val=i;
          // Tapping the current flag does nothing; otherwise the code is saved and the current
          // screen is rebuilt, edit() on the route screen and home() elsewhere, so the flags and
          // fetched story follow the new language.
          b.setOnClickListener(v->{ if(chosenLanguage==val) return; chosenLanguage=val; getSharedPreferences("ayer_hoy",MODE_PRIVATE).edit().putString("language",VisitorI18n.CODES[val]).apply(); if("route".equals(screen)) edit(); else home(); translateTree(getWindow().getDecorView()); }); }
        page.addView(row,0);
    }

    @Override void edit() {
        super.edit();
        // The map reference is cleared first so page-load and location callbacks ignore a map from
        // an earlier item, and it stays null when this item has no valid coordinates.
        currentRouteMap=null; if(page==null||item==null) return;
        hideVisitorLabel(getWindow().getDecorView()); addLanguageFlags(); loadTranslatedStory();
        final double lat=item.optDouble("lat",Double.NaN), lng=item.optDouble("lng",Double.NaN);
        // Missing coordinates become NaN and fail the finite check, and values outside ±90
        // latitude or ±180 longitude also stop here, leaving the page without a map.
        if(!Double.isFinite(lat)||!Double.isFinite(lng)||Math.abs(lat)>90||Math.abs(lng)>180) return;

        for(int i=0;i<page.getChildCount();i++){ View v=page.getChildAt(i); if(v instanceof Button){ Button b=(Button)v; String t=String.valueOf(b.getText()); if(t.startsWith("Ver ruta a pie")) b.setText("A pie · Google Maps"); if(t.startsWith("📍 Ver punto en el mapa")) b.setText("Abrir punto en Google Maps"); } }
        // New views are inserted before the first Button, or at the end if there is none, and
        // index++ after each insert keeps the label, map, note and buttons in that order.
        int index=page.getChildCount(); for(int i=0;i<page.getChildCount();i++) if(page.getChildAt(i) instanceof Button){ index=i; break; }
        TextView mapLabel=new TextView(this); mapLabel.setText("📍 Punto de observación · ubícate aquí"); mapLabel.setTextColor(0xFF123C5C); mapLabel.setTextSize(19); mapLabel.setTypeface(null, Typeface.BOLD); mapLabel.setPadding(dp(4),dp(16),dp(4),dp(8)); page.addView(mapLabel,index++);

        WebView map=new WebView(this); map.setBackgroundColor(0xFFDCEBEF); WebSettings s=map.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        // For lat -33.04 and lng -71.62 this gives "[-33.04,-71.62]", which the script uses as the
        // Leaflet point.
        String pointJson="[" + lat + "," + lng + "]";
        // The map opens centred on the point at zoom 16 using OpenStreetMap tiles. The first call
        // to updateHere creates the user marker and a dashed straight line to the point; later
        // calls move both and fit the view around the two points.
        String html="<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1'><link rel='stylesheet' href='https://unpkg.com/leaflet@1.9.4/dist/leaflet.css'><style>html,body,#map{height:100%;margin:0;background:#dcebef}#map{border-radius:12px}</style></head><body><div id='map'></div><script src='https://unpkg.com/leaflet@1.9.4/dist/leaflet.js'></script><script>var p="+pointJson+";var m=L.map('map',{scrollWheelZoom:false}).setView(p,16);L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',{attribution:'© OpenStreetMap contributors',maxZoom:19}).addTo(m);L.marker(p).addTo(m);var userMarker=null,straightLine=null;window.updateHere=function(a,b){var h=[a,b];if(!userMarker){userMarker=L.circleMarker(h,{radius:8,color:'#fff',weight:3,fillColor:'#0878c6',fillOpacity:1}).addTo(m);straightLine=L.polyline([h,p],{color:'#0878c6',weight:4,dashArray:'8 7'}).addTo(m);}else{userMarker.setLatLng(h);straightLine.setLatLngs([h,p]);}m.fitBounds([h,p],{padding:[25,25],maxZoom:16});};</script></body></html>";
        // onPageFinished acts only for the current map, and it pushes any recent fix right away so
        // a position known before loading finished still appears.
        currentRouteMap=map; map.setWebViewClient(new WebViewClient(){public void onPageFinished(WebView view,String url){if(view==currentRouteMap)updateRouteLine();}}); map.loadDataWithBaseURL("https://www.valparaiso.cl/",html,"text/html","UTF-8",null);
        LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(-1,dp(290)); mp.setMargins(0,0,0,dp(8)); page.addView(map,index++,mp);
        TextView note=new TextView(this); note.setText("El mapa marca dónde debes pararte. La ruta por calles puede ser más larga que la distancia GPS."); note.setTextColor(0xFF456273); note.setTextSize(14); note.setPadding(dp(4),0,dp(4),dp(10)); page.addView(note,index++);
        // Each button passes the destination coordinates to openRoute inside a deep link.
        LinearLayout nav=new LinearLayout(this); nav.setOrientation(LinearLayout.HORIZONTAL); Button waze=routeButton("Waze"); waze.setOnClickListener(v->openRoute("https://waze.com/ul?ll="+lat+","+lng+"&navigate=yes")); nav.addView(waze,new LinearLayout.LayoutParams(0,dp(54),1)); Button uber=routeButton("Uber"); uber.setOnClickListener(v->openRoute("https://m.uber.com/ul/?action=setPickup&pickup=my_location&dropoff%5Blatitude%5D="+lat+"&dropoff%5Blongitude%5D="+lng)); nav.addView(uber,new LinearLayout.LayoutParams(0,dp(54),1)); page.addView(nav,index++);
        translateTree(getWindow().getDecorView());
    }

    /**
     * Hides, depth first, every TextView whose text starts with "VISITANTE ·"; the rest of the
     * layout is left as it is.
     */
    private void hideVisitorLabel(View view) { if(view instanceof TextView && ((TextView)view).getText().toString().startsWith("VISITANTE ·")) view.setVisibility(View.GONE); if(view instanceof ViewGroup){ViewGroup g=(ViewGroup)view; for(int i=0;i<g.getChildCount();i++)hideVisitorLabel(g.getChildAt(i));} }

    /**
     * Updates are sent only while a map exists and is still attached to a parent.
     */
    @Override public void onLocationChanged(Location loc) { super.onLocationChanged(loc); if(currentRouteMap!=null&&page!=null&&currentRouteMap.getParent()!=null)updateRouteLine(); }

    private void updateRouteLine() {
        // Fixes older than 30 seconds (30,000,000,000 ns), or stamped later than the current
        // clock, are not drawn. The window.updateHere&& guard makes the call harmless before the
        // page script has defined the function.
        if(currentRouteMap==null||position==null)return; long age=SystemClock.elapsedRealtimeNanos()-position.getElapsedRealtimeNanos(); if(age<0||age>30_000_000_000L)return; currentRouteMap.evaluateJavascript("window.updateHere&&window.updateHere("+position.getLatitude()+","+position.getLongitude()+");",null);
    }

    private void loadTranslatedStory() {
        // A fetch needs a non-base language, an id starting with "portal-" and non-empty notes,
        // whose plain text is used to find the story view.
        if(chosenLanguage==0||item==null||page==null)return; final String id=item.optString("id",""); if(!id.startsWith("portal-"))return; String base=item.optString("notes","").trim(); if(base.isEmpty())return;
        // The notes are converted from HTML to plain text for matching; if nothing matches, the
        // longest long text view is used instead.
        TextView story=findStoryView(page, Html.fromHtml(base, Html.FROM_HTML_MODE_COMPACT).toString().trim()); if(story==null)story=findLongestStoryView(page); if(story==null)return;
        // The notice is picked by language index and placed right after the story view; index 0
        // holds an empty string because the base language never gets here.
        final TextView original=story; final TextView pending=new TextView(this); pending.setText((new String[]{"", "Translation of this story is pending. The original Spanish text is shown.", "La traduction de cette histoire est en attente. Le texte espagnol original est affiché.", "Die Übersetzung dieser Geschichte steht noch aus. Der spanische Originaltext wird angezeigt.", "A tradução desta história está pendente. O texto original em espanhol é exibido."})[chosenLanguage]); pending.setTextColor(0xFF5B6874); pending.setTextSize(13); pending.setPadding(dp(4),dp(4),dp(4),dp(8));
        ViewGroup parent=(ViewGroup)original.getParent(); if(parent==null)return; int oi=parent.indexOfChild(original); if(oi>=0)parent.addView(pending,oi+1);
        // For id "portal-42" and code c the key is "story_portal-42_c", and the same key with
        // "_title" and "_at" suffixes stores the title and the save time.
        final JSONObject sourceItem=item; final String code=VisitorI18n.CODES[chosenLanguage]; final String cacheKey="story_"+id+"_"+code;
        // A cached translation and its title are shown at once, even when stale.
        String cached=getSharedPreferences("ayer_hoy",MODE_PRIVATE).getString(cacheKey,""); if(!cached.isEmpty()){ original.setText(Html.fromHtml(cached, Html.FROM_HTML_MODE_COMPACT)); pending.setVisibility(View.GONE); showTranslatedTitle(item.optString("title",""),getSharedPreferences("ayer_hoy",MODE_PRIVATE).getString(cacheKey+"_title","")); }
        // A cached story younger than six hours (21,600,000 ms) skips the network. A missing
        // timestamp reads as 0 and a negative age means the clock moved back, so both lead to a
        // refetch.
        long cacheAge=System.currentTimeMillis()-getSharedPreferences("ayer_hoy",MODE_PRIVATE).getLong(cacheKey+"_at",0); if(!cached.isEmpty()&&cacheAge>=0&&cacheAge<6L*60*60*1000)return;
        // The numeric part after the prefix is the scene id, e.g. "42"; any non-digit stops the
        // fetch.
        final String slug=id.substring("portal-".length()); if(!slug.matches("[0-9]+"))return;
        // Three addresses are tried in order: the configured portal, in path or rest_route form
        // depending on apiMode, then two fixed fallbacks. Errors on one address are swallowed so
        // the next is tried, and the first non-null scene wins.
        new Thread(()->{ try{ String portal=PortalSync.base(this); String[] urls={ (PortalSync.prefs(this).getInt("apiMode", 0)==0? portal+"/wp-json/encuadre/v1/escenas/"+slug : portal+"/?rest_route=%2Fencuadre%2Fv1%2Fescenas%2F"+slug), "https://valparaiso.cl/turismo/wp-json/encuadre/v1/escenas/"+slug, "https://valparaiso.cl/turismo/?rest_route=%2Fencuadre%2Fv1%2Fescenas%2F"+slug }; JSONObject scene=null; for(String url:urls){ try{ scene=readScene(url); if(scene!=null)break; }catch(Exception ignored){} }
              if(scene==null){runOnUiThread(()->pending.setText(VisitorI18n.translate("No se pudo cargar la traducción. Revisa la conexión y vuelve a abrir la historia.",chosenLanguage))); return;}
              // An empty or missing translation for this language leaves the Spanish text and
              // replaces the notice with a translated status message.
              JSONObject dt=scene.optJSONObject("description_translations"); String translation=dt==null?"":dt.optString(code,"").trim(); if(translation.isEmpty()){runOnUiThread(()->pending.setText(VisitorI18n.translate("La traducción aún no está disponible en WordPress.",chosenLanguage))); return;}
              JSONObject titles=scene.optJSONObject("title_translations"); String translatedTitle=titles==null?"":titles.optString(code,"").trim();
              // The translation, its title and the save time are written even if the screen has
              // changed meanwhile, so reopening the story uses the cache.
              getSharedPreferences("ayer_hoy",MODE_PRIVATE).edit().putString(cacheKey,translation).putString(cacheKey+"_title",translatedTitle).putLong(cacheKey+"_at", System.currentTimeMillis()).apply();
              // Apply only if the same item is open, the story view is still attached and the
              // language has not changed since the request.
              runOnUiThread(()->{ if(item!=sourceItem||original.getParent()==null||!VisitorI18n.CODES[chosenLanguage].equals(code))return; original.setText(Html.fromHtml(translation, Html.FROM_HTML_MODE_COMPACT)); pending.setVisibility(View.GONE); showTranslatedTitle(sourceItem.optString("title",""),translatedTitle); });
        }catch(Exception unavailable){ runOnUiThread(()->pending.setText(VisitorI18n.translate("No se pudo cargar la traducción. Revisa la conexión y vuelve a abrir la historia.",chosenLanguage))); } }).start();
    }

    // The title is replaced only where a view still shows the exact source title.
    private void showTranslatedTitle(String sourceTitle,String translatedTitle){ if(!translatedTitle.isEmpty()&&!sourceTitle.isEmpty()){TextView tv=findStoryView(page,sourceTitle); if(tv!=null&&sourceTitle.equals(tv.getText().toString()))tv.setText(translatedTitle);} }

    // Responses larger than 1 MiB are rejected.
    private JSONObject readScene(String address) throws Exception { HttpsURLConnection c=(HttpsURLConnection)new URL(address).openConnection(); try{ c.setConnectTimeout(10000); c.setReadTimeout(15000); if(c.getResponseCode()!=200)return null; ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] b=new byte[4096]; try(InputStream in=c.getInputStream()){int n; while((n=in.read(b))!=-1){out.write(b,0,n); if(out.size()>1048576)return null;}} return new JSONObject(out.toString("UTF-8")); } finally{ c.disconnect(); } }

    /**
     * Whitespace runs are collapsed before comparing. A view matches on equality, if it contains
     * the wanted text, if it is a fragment of the wanted text longer than 80 characters, or if it
     * contains the first 50 characters of a wanted text longer than 50. The first match in
     * depth-first order is returned.
     */
    private TextView findStoryView(View view,String text){ if(view instanceof TextView){TextView tv=(TextView)view; String got=tv.getText().toString().trim(); String want=text.replaceAll("\\s+"," ").trim(); String current=got.replaceAll("\\s+"," ").trim(); if(!want.isEmpty()&&(current.equals(want)||current.contains(want)||(want.contains(current)&&current.length()>80)||(want.length()>50&&current.contains(want.substring(0,50)))))return tv;} if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view; for(int i=0;i<group.getChildCount();i++){TextView found=findStoryView(group.getChildAt(i),text); if(found!=null)return found;}} return null; }
    /**
     * Returns the longest non-button TextView over 250 characters, ignoring WebViews; ties keep
     * the view found first.
     */
    private TextView findLongestStoryView(View view){ if(view instanceof WebView)return null; TextView best=null; if(view instanceof TextView && !(view instanceof Button)){TextView tv=(TextView)view; if(tv.length()>250)best=tv;} if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view; for(int i=0;i<group.getChildCount();i++){TextView child=findLongestStoryView(group.getChildAt(i)); if(child!=null&&(best==null||child.length()>best.length()))best=child;}} return best; }

    /**
     * The label compared in the code gets the green background and every other label the blue one.
     */
    private Button routeButton(String text){Button b=new Button(this);b.setText(text);b.setAllCaps(false);b.setTextColor(Color.WHITE);b.setTextSize(17);GradientDrawable d=new GradientDrawable();d.setColor(text.equals("Uber")?0xFF138156:0xFF096AA5);d.setCornerRadius(dp(11));b.setBackground(d);return b;}

    /**
     * The child count from before super.ancientPhoto() limits the scan to the newly added views
     * and stops after the first image. If the page started empty, start is 0 and every image is
     * wired.
     */
    @Override void ancientPhoto() { int before=page==null?0:page.getChildCount(); super.ancientPhoto(); attachZoom(before,"Fotografía antigua"); }
    @Override void showComparison() { super.showComparison(); attachZoom(0,"Fotografía antigua"); }

    private void attachZoom(int start,final String title) {
        // The bitmap is captured when the listener is attached, so the zoom shows that image even
        // if the ImageView changes later. With start 0, as in showComparison, every BitmapDrawable
        // image gets a listener.
        if(page==null)return; for(int i=start;i<page.getChildCount();i++){View v=page.getChildAt(i); if(v instanceof ImageView){ImageView iv=(ImageView)v; if(iv.getDrawable() instanceof BitmapDrawable){final Bitmap bmp=((BitmapDrawable)iv.getDrawable()).getBitmap(); v.setContentDescription("Ampliar "+title); v.setOnClickListener(x->showZoom(bmp,title)); if(start>0)break;}}}
    }

    private void showZoom(final Bitmap bmp,final String title) {
        // A recycled bitmap cannot be drawn, so the tap is ignored instead of opening an empty
        // dialog.
        if(bmp==null||bmp.isRecycled())return;
        final Dialog dialog=new Dialog(this,android.R.style.Theme_Material_NoActionBar_Fullscreen);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF101820);
        Button close=new Button(this); close.setText("✕  Cerrar · "+title); close.setAllCaps(false); close.setTextColor(Color.WHITE); close.setOnClickListener(v->dialog.dismiss()); root.addView(close,new LinearLayout.LayoutParams(-1,dp(56)));
        // Zero height with weight 1 gives the photo all the space between the close bar and the
        // instructions.
        ZoomPhotoView photo=new ZoomPhotoView(this,bmp); root.addView(photo,new LinearLayout.LayoutParams(-1,0,1));
        TextView instructions=new TextView(this); instructions.setText("Amplía con dos dedos · arrastra para explorar · doble toque para volver"); instructions.setTextColor(Color.WHITE); instructions.setTextSize(14); instructions.setGravity(Gravity.CENTER); instructions.setPadding(dp(10),dp(12),dp(10),dp(12)); root.addView(instructions);
        // The layout is set after show() so the dialog window really fills the screen.
        dialog.setContentView(root); dialog.show(); dialog.getWindow().setLayout(-1,-1);
    }
}
