package cl.valparaiso.mirada;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorEvent;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The visitor app's own layer over the Registro: the gallery of scenes, the map of all of them, the
 * route screen, the import of the Registro's .vpa.zip, the portal update and the guided camera.
 * Visible texts use VisitorI18n's Spanish wording, which ZoomVisitorActivity translates.
 */
public class UserActivity extends MainActivity {
TextView navStatus, headline, hint; GuideHud hud;
/**
 * homeSorted tells whether the gallery was built with a fresh position; askedLocation keeps the
 * automatic permission request to one per activity.
 */
boolean homeSorted = false, askedLocation = false, busy = false;
/**
 * Guided search state. The latest match holds its offset as fractions of the frame and its time
 * in System.currentTimeMillis, the clock of the frame throttle. cameraGeneration drops results and
 * matchers that belong to an earlier camera screen. turned sums the yaw changes in degrees.
 */
FeatureSceneMatcher featureMatcher; byte[] guideReference; String manualTitle; final FrameLock lock = new FrameLock();
boolean matchReliable, matchCentered; double matchX, matchY, turned = 0, lastYaw = Double.NaN; long matchAt = -1; int cameraGeneration = 0;
// One daemon thread prepares, runs and closes the matchers in order, so close never races a match.
final ExecutorService worker = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "busqueda-guiada"); t.setDaemon(true); return t; });

boolean locationAllowed(){return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED||checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED;}
void askLocation(){requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},21);}
static boolean validCoordinates(double lat,double lng){return Double.isFinite(lat)&&Double.isFinite(lng)&&Math.abs(lat)<=90&&Math.abs(lng)<=180;}
/** Straight-line metres from the current position to a record's point; NaN without either. */
double distanceTo(JSONObject o){double lat=o.optDouble("lat",Double.NaN),lng=o.optDouble("lng",Double.NaN);if(position==null||!validCoordinates(lat,lng))return Double.NaN;float[] d=new float[1];Location.distanceBetween(position.getLatitude(),position.getLongitude(),lat,lng,d);return d[0];}
/**
 * Below 1000 the value is rounded to whole meters, so 999.6 shows "1000 m". From 1000 up it
 * shows one decimal in the device locale, so 1500 shows "1.5 km" or "1,5 km".
 */
String formatDistance(double meters) { return meters < 1000 ? Math.round(meters) + " m" : String.format(Locale.getDefault(), "%.1f km", meters / 1000.0); }
/**
 * With no app able to open the link, startActivity throws and the toast is shown instead.
 */
void openRoute(String url){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception e){Toast.makeText(this,"No se pudo abrir la ruta. Revisa si tienes instalada la aplicación.",Toast.LENGTH_LONG).show();}}
/** Sets a text only when its Spanish source changes, so the translation shown is not reset every tick. */
void say(TextView v,String s){if(!s.equals(v.getTag())){v.setTag(s);v.setText(s);}}

/**
 * The gallery: one card per record, nearest first with a fresh position. Location starts when
 * permitted; otherwise it is asked for once (request 21).
 */
@Override void home(){screen="home";base("Fotos con Historia");page.addView(text("FOTOGRAFÍAS CON HISTORIA",15));page.addView(text("El Valparaíso de ayer, en los lugares de hoy",21));page.addView(text("Elige una fotografía antigua y descubre dónde se tomó.",16));
boolean allowed=locationAllowed();if(allowed)startLocation();else if(!askedLocation){askedLocation=true;askLocation();}homeSorted=freshLocation();page.addView(text(homeSorted?"📍 Toca una foto para ir al lugar · ordenadas por distancia":allowed?"Calculando distancias…":"📍 Activa tu ubicación para ver distancias",15));
ArrayList<JSONObject> scenes=new ArrayList<>();for(int i=0;i<records.length();i++)if(records.optJSONObject(i)!=null)scenes.add(records.optJSONObject(i));if(homeSorted)scenes.sort(Comparator.comparingDouble(this::distanceTo));
if(scenes.isEmpty())page.addView(text("Aún no hay fotografías publicadas. Pulsa «Actualizar fotografías».",17));for(JSONObject o:scenes){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(210));lp.setMargins(0,dp(7),0,dp(7));page.addView(card(o),lp);}
page.addView(button("🗺 Ver todas en el mapa",this::mapAll));page.addView(button("↻ Actualizar fotografías",this::syncPortal));page.addView(button("Importar lugares",this::importPlaces));}
/** Child 0 the old photo, child 1 a shade with a GradientDrawable, child 2 the title and distance. */
View card(JSONObject o){FrameLayout card=new FrameLayout(this);ImageView photo=new ImageView(this);photo.setScaleType(ImageView.ScaleType.CENTER_CROP);photo.setBackgroundColor(0xffc9dae6);Bitmap b=bitmap(new File(getFilesDir(),o.optString("old","missing")));if(b!=null)photo.setImageBitmap(b);card.addView(photo,new FrameLayout.LayoutParams(-1,-1));
View shade=new View(this);shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[]{0xcc13304b,0x0013304b}));card.addView(shade,new FrameLayout.LayoutParams(-1,-1));double m=distanceTo(o);
TextView label=text(o.optString("title","Lugar")+(homeSorted&&Double.isFinite(m)?"\n📍 "+formatDistance(m):""),19);label.setTextColor(Color.WHITE);label.setTypeface(null,Typeface.BOLD);label.setPadding(dp(14),dp(8),dp(14),dp(12));card.addView(label,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));card.setContentDescription(o.optString("title"));card.setOnClickListener(v->{item=o;id=o.optString("id");edit();});return card;}

/** Every record with a valid point as a marker; a tap reaches openScene through "Escenas". */
void mapAll(){screen="map";base("Mapa de fotografías históricas");page.addView(text("Cada punto marca desde dónde se tomó una fotografía. Tócalo para elegir la historia.",16));JSONArray points=new JSONArray();for(int i=0;i<records.length();i++){JSONObject o=records.optJSONObject(i);if(o==null||!validCoordinates(o.optDouble("lat",Double.NaN),o.optDouble("lng",Double.NaN)))continue;try{points.put(new JSONObject().put("id",o.optString("id")).put("title",o.optString("title")).put("lat",o.optDouble("lat")).put("lng",o.optDouble("lng")));}catch(Exception ignored){}}
WebView map=new WebView(this);map.setBackgroundColor(0xFFDCEBEF);map.getSettings().setJavaScriptEnabled(true);map.getSettings().setDomStorageEnabled(true);map.addJavascriptInterface(new Object(){@JavascriptInterface public void open(String scene){runOnUiThread(()->openScene(scene));}},"Escenas");
map.loadDataWithBaseURL("https://www.portal.example/","<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1,maximum-scale=1'><link rel='stylesheet' href='https://unpkg.com/leaflet@1.9.4/dist/leaflet.css'><style>html,body,#map{height:100%;margin:0;background:#dcebef}#map{border-radius:12px}</style></head><body><div id='map'></div><script src='https://unpkg.com/leaflet@1.9.4/dist/leaflet.js'></script><script>var scenes="+points+";var map=L.map('map',{scrollWheelZoom:false});L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',{attribution:'© OpenStreetMap contributors',maxZoom:19}).addTo(map);var bounds=scenes.map(function(s){L.marker([s.lat,s.lng],{title:s.title}).addTo(map).on('click',function(){Escenas.open(s.id);});return [s.lat,s.lng];});if(bounds.length)map.fitBounds(bounds,{padding:[30,30],maxZoom:16});else map.setView([-33.0458,-71.6197],13);</script></body></html>","text/html","UTF-8",null);
page.addView(map,new LinearLayout.LayoutParams(-1,dp(430)));page.addView(text("El mapa necesita conexión para cargar sus calles. Las fotografías ya descargadas pueden consultarse desde la galería sin conexión.",14));page.addView(button("Volver a la galería",this::home));}
void openScene(String scene){if(!"map".equals(screen))return;for(int i=0;i<records.length();i++){JSONObject o=records.optJSONObject(i);if(o!=null&&o.optString("id").equals(scene)){item=o;id=scene;edit();return;}}}

/** The route screen for item: how to reach the observation point before the camera. */
@Override void edit(){screen="route";base(item.optString("title","Lugar"));page.addView(text("PASO 1 · ENCUENTRA EL PUNTO DE OBSERVACIÓN\nEl mapa muestra el punto donde debes pararte. La distancia indicada es en línea recta; la ruta por calles puede ser más larga.",15));ancientPhoto();
TextView heading=text("LA HISTORIA DE ESTA FOTOGRAFÍA",15);heading.setTypeface(null,Typeface.BOLD);page.addView(heading);String notes=item.optString("notes","").trim();TextView story=text("",17);story.setText(notes.isEmpty()?"Descubre cómo ha cambiado este lugar al comparar el antes y el ahora.":Html.fromHtml(notes,Html.FROM_HTML_MODE_COMPACT));page.addView(story);
navStatus=text("",16);page.addView(navStatus);updateNavStatus();double lat=item.optDouble("lat",Double.NaN),lng=item.optDouble("lng",Double.NaN);if(validCoordinates(lat,lng)){page.addView(button("Ver ruta a pie",()->openRoute("https://www.google.com/maps/dir/?api=1&destination="+lat+","+lng+"&travelmode=walking")));page.addView(button("📍 Ver punto en el mapa",()->openRoute("geo:"+lat+","+lng+"?q="+lat+","+lng+"("+Uri.encode(item.optString("title"))+")")));}
page.addView(button("Actualizar ubicación GPS",()->{if(!locationAllowed()){askLocation();return;}try{locations.removeUpdates(this);}catch(Exception ignored){}startLocation();}));page.addView(button("Estoy en el lugar · abrir cámara",()->openCamera(false)));page.addView(button("Volver a fotografías",this::home));if(locationAllowed())startLocation();}
/** Adds the old photo when it can be read. */
void ancientPhoto(){Bitmap b=item.has("old")?bitmap(file("old")):null;if(b==null)return;ImageView photo=new ImageView(this);photo.setImageBitmap(b);photo.setAdjustViewBounds(true);photo.setScaleType(ImageView.ScaleType.FIT_CENTER);page.addView(photo,new LinearLayout.LayoutParams(-1,dp(260)));}
void updateNavStatus(){if(navStatus==null||item==null)return;double m=distanceTo(item);if(!freshLocation()||!Double.isFinite(m)){navStatus.setText("Buscando tu posición para mostrar la distancia…");return;}String x=formatDistance(m);navStatus.setText(BundleRules.nearby(m,position.getAccuracy(),SystemClock.elapsedRealtimeNanos()-position.getElapsedRealtimeNanos())?"📍 Estás a "+x+" en línea recta. Mira el punto en el mapa; si ya estás allí, abre la cámara.":"📍 A "+x+" en línea recta. Puedes ver el punto o pedir una ruta a pie por las calles.");}
/** The first fresh fix rebuilds an unsorted gallery so its cards sort by distance. */
@Override public void onLocationChanged(Location l){super.onLocationChanged(l);if("route".equals(screen))updateNavStatus();else if("home".equals(screen)&&!homeSorted&&freshLocation())home();}
/** MainActivity answers request 21 only on the camera screen; home and route start location here. */
@Override public void onRequestPermissionsResult(int code,String[] p,int[] r){super.onRequestPermissionsResult(code,p,r);if(code!=21||active||!locationAllowed())return;if("home".equals(screen))home();else if("route".equals(screen))startLocation();}

void importPlaces(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.setType("application/zip");i.addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(i,30);}
@Override protected void onActivityResult(int c,int r,Intent d){if(c!=30){super.onActivityResult(c,r,d);return;}if(r==RESULT_OK&&d!=null&&d.getData()!=null)importBundle(d.getData());}
/**
 * Reads a .vpa.zip from the Registro's writeExport. Entries are unpacked into cache/bundle first,
 * so a file that is no such bundle changes nothing. Names failing BundleRules.entryName are
 * skipped; a place without valid coordinates or old photo is left out and named in the toast.
 */
void importBundle(Uri u){File dir=new File(getCacheDir(),"bundle");File[] stale=dir.listFiles();if(stale!=null)for(File f:stale)f.delete();dir.mkdirs();try{try(ZipInputStream zip=new ZipInputStream(getContentResolver().openInputStream(u))){for(ZipEntry e;(e=zip.getNextEntry())!=null;)if(!e.isDirectory()&&BundleRules.entryName(e.getName()))Files.copy(zip,new File(dir,e.getName()).toPath(),StandardCopyOption.REPLACE_EXISTING);}
JSONObject meta=new JSONObject(new String(Files.readAllBytes(new File(dir,"metadata.json").toPath()),"UTF-8"));JSONArray places=meta.getJSONArray("places");if(!"valparaiso-antes-ahora".equals(meta.optString("format"))||meta.optInt("version")!=1)throw new IOException(meta.optString("format"));int added=0;ArrayList<String> left=new ArrayList<>();
for(int n=0;n<places.length();n++){JSONObject o=places.optJSONObject(n);if(o==null)continue;String old=o.optString("old","");String why=BundleRules.incomplete(o.optDouble("lat",Double.NaN),o.optDouble("lng",Double.NaN),BundleRules.entryName(old)&&new File(dir,old).isFile());if(!why.isEmpty()){left.add(BundleRules.recordLabel(o.optString("title"),n+1)+": "+why);continue;}
for(String name:new String[]{old,o.optString("modern",""),o.optString("id")+"-reference.bin"})if(BundleRules.entryName(name)&&new File(dir,name).isFile())Files.copy(new File(dir,name).toPath(),new File(getFilesDir(),name).toPath(),StandardCopyOption.REPLACE_EXISTING);if(o.has("modern")&&!new File(getFilesDir(),o.optString("modern")).isFile())o.remove("modern");item=o;id=o.optString("id");persist();added++;}
home();toast(added+" lugar(es) importado(s)."+(left.isEmpty()?"":" Quedaron fuera: "+String.join("; ",left)+"."));}catch(Exception e){toast("El archivo no es una exportación de lugares del Registro.");}}

/**
 * Reads every page of published scenes off the UI thread and downloads their photos; only then
 * are the scenes merged into records by id, so a failure leaves records untouched.
 */
void syncPortal(){ProgressDialog wait=new ProgressDialog(this);wait.setMessage("Descargando fotografías publicadas…");wait.setCancelable(false);wait.show();new Thread(()->{try{ArrayList<JSONObject> scenes=new ArrayList<>();for(int n=1;;n++){JSONArray got=PortalSync.list(this,n);for(int i=0;i<got.length();i++)if(got.optJSONObject(i)!=null)scenes.add(scene(got.optJSONObject(i)));if(got.length()<100)break;}
runOnUiThread(()->{wait.dismiss();for(JSONObject o:scenes){item=o;id=o.optString("id");persist();}PortalSync.prefs(this).edit().putInt("new_scene_count",0).apply();home();toast(scenes.size()+" fotografía(s) publicada(s) en el teléfono.");});}catch(Exception e){runOnUiThread(()->{wait.dismiss();toast("No se pudo actualizar. Revisa la conexión y vuelve a intentarlo.");});}}).start();}
/** A portal scene as a record, its photos saved as portal-ID-old.jpg and portal-ID-modern.jpg. */
JSONObject scene(JSONObject s)throws Exception{String rid="portal-"+s.getInt("id");JSONObject o=new JSONObject().put("id",rid).put("mode","referencias").put("title",s.optString("title")).put("notes",s.optString("description")).put("lat",s.getDouble("lat")).put("lng",s.getDouble("lng"));download(s.getString("old_image"),rid+"-old.jpg");o.put("old",rid+"-old.jpg");if(!s.optString("modern_image").isEmpty()){download(s.getString("modern_image"),rid+"-modern.jpg");o.put("modern",rid+"-modern.jpg");}return o;}
void download(String address,String name)throws IOException{HttpURLConnection c=(HttpURLConnection)new URL(address).openConnection();c.setConnectTimeout(12000);c.setReadTimeout(30000);try{if(c.getResponseCode()!=200)throw new IOException("HTTP "+c.getResponseCode());File tmp=new File(getFilesDir(),name+".tmp");try(InputStream in=c.getInputStream()){Files.copy(in,tmp.toPath(),StandardCopyOption.REPLACE_EXISTING);}if(!tmp.renameTo(new File(getFilesDir(),name)))throw new IOException(name);}finally{c.disconnect();}}

/**
 * The guided search over MainActivity's camera: a GuideHud over the preview and a matcher built
 * off the UI thread, from the modern photo (FeatureSceneMatcher) or else from the registered
 * 64x96 reference (VisualMatch). Without either, or when building fails, the photo is manual.
 */
@Override void cameraScreen(){super.cameraScreen();manualTitle=null;turned=0;lastYaw=Double.NaN;if(locationAllowed())startLocation();hud=new GuideHud(this);cameraBox.addView(hud,2,new FrameLayout.LayoutParams(-1,-1));
LinearLayout panel=new LinearLayout(this);panel.setOrientation(LinearLayout.VERTICAL);panel.setBackgroundColor(0xcc123e59);panel.setPadding(dp(10),dp(4),dp(10),dp(4));headline=text("",17);headline.setTypeface(null,Typeface.BOLD);hint=text("",16);for(TextView t:new TextView[]{headline,hint}){t.setTextColor(Color.WHITE);panel.addView(t);}cameraBox.addView(panel,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));say(takePhotoButton,"Espera la señal de match");takePhotoButton.setEnabled(false);
File modern=item.has("modern")?file("modern"):null,saved=new File(getFilesDir(),id+"-reference.bin");boolean hasModern=modern!=null&&modern.isFile();String missing=BundleRules.incompleteCameraTest(item.has("old")&&file("old").isFile(),hasModern||saved.isFile());if(!missing.isEmpty()){manual("Este lugar aún no tiene búsqueda guiada disponible",missing);return;}
int generation=cameraGeneration;worker.execute(()->{try{FeatureSceneMatcher m=hasModern?new FeatureSceneMatcher(bitmap(modern)):null;byte[] r=hasModern?null:Files.readAllBytes(saved.toPath());runOnUiThread(()->{if(generation!=cameraGeneration){if(m!=null)worker.execute(m::close);return;}featureMatcher=m;guideReference=r;});}catch(Throwable e){runOnUiThread(()->{if(generation==cameraGeneration)manual("No pudimos continuar la búsqueda",e.getMessage()==null?"":e.getMessage());});}});}
void manual(String title,String reason){manualTitle=title;hud.setVisibility(View.GONE);say(headline,title);say(hint,reason);say(takePhotoButton,"📷 Tomar foto y descubrir el antes");takePhotoButton.setEnabled(true);}
/** One frame at a time: frames that arrive while one is being matched are dropped. */
@Override void onPreview(byte[] d,int w,int h){super.onPreview(d,w,h);FeatureSceneMatcher m=featureMatcher;byte[] saved=guideReference,luma=frame;if(busy||!active||m==null&&saved==null)return;busy=true;byte[] data=d.clone();int rotation=cameraRotation,generation=cameraGeneration;
worker.execute(()->{boolean ok=false,centered=false;double x=0,y=0;try{if(m!=null){FeatureGeometry.Result r=m.match(data,w,h,rotation);ok=r.reliable();centered=r.centered();x=r.dx;y=r.dy;}else{VisualMatch.Result r=VisualMatch.match(saved,luma);ok=r.reliable();centered=r.centered();x=r.dx/64.0;y=r.dy/96.0;}}catch(Throwable ignored){}
boolean reliable=ok,inCentre=centered;double dx=x,dy=y;long at=System.currentTimeMillis();runOnUiThread(()->{busy=false;if(generation!=cameraGeneration)return;matchReliable=reliable;matchCentered=inCentre;matchX=dx;matchY=dy;matchAt=at;lock.update(reliable,at,System.currentTimeMillis());});});}
@Override public void onSensorChanged(SensorEvent e){super.onSensorChanged(e);if(!hasOrientation)return;if(!Double.isNaN(lastYaw))turned+=Math.abs(Alignment.delta(yaw,lastYaw));lastYaw=yaw;}
/**
 * MainActivity's texts stay; then the HUD state and the guide lines. A confirmed lock that is
 * centred is a MATCH and enables the photo; off centre, the arrow names the larger offset.
 */
@Override void updateGuide(){super.updateGuide();if(hud==null||headline==null||manualTitle!=null)return;long now=System.currentTimeMillis();boolean locked=matchAt>=0&&matchReliable&&lock.update(matchReliable,matchAt,now),recent=matchAt>=0&&now-matchAt<=6000;double meters=item==null?Double.NaN:distanceTo(item);boolean located=freshLocation()&&Double.isFinite(meters);long age=located?SystemClock.elapsedRealtimeNanos()-position.getElapsedRealtimeNanos():-1;
int state;String top="PASO 2 DE 3 · GIRA 360°",line,arrow="";if(frame==null){state=GuideHud.WAIT;line="Esperando imagen de la cámara…";}else if(locked&&matchCentered){state=GuideHud.MATCH;top="PASO 3 DE 3 · CAPTURA Y COMPARA";line="✓ ¡Match! Encuadre encontrado";}else if(locked){state=GuideHud.ADJUST;arrow=Math.abs(matchX)>=Math.abs(matchY)?(matchX>0?"DERECHA":"IZQUIERDA"):(matchY>0?"ABAJO":"ARRIBA");top=arrow;line="Escena detectada · mantén la cámara quieta";}
else if(recent&&matchReliable){state=GuideHud.NEAR;line="🟡 Estás cerca · comienza una pasada más lenta";}else if(located&&BundleRules.arrived(meters,position.getAccuracy(),age)){state=GuideHud.STOP;line="✓ ¡Match! Lugar encontrado";}else{state=GuideHud.SEARCH;line=located&&!BundleRules.nearby(meters,position.getAccuracy(),age)?"Primero llega al punto de observación":rotationSensor==null?"🟢 Sigue buscando":turned<360?"🟢 Explora todo el entorno · giro 360°":turned<720?"🟢 Giro completo · comienza una segunda pasada lenta":"🟢 Sigue buscando lentamente";}
hud.show(state,(int)Math.min(360,turned),arrow);say(headline,top);say(hint,line);boolean ready=state==GuideHud.MATCH;takePhotoButton.setEnabled(ready);say(takePhotoButton,ready?"📷 Tomar foto y descubrir el antes":"Espera la señal de match");}
/** The matcher is closed on the worker after any match in progress; pending results are dropped. */
@Override void stopCamera(){super.stopCamera();cameraGeneration++;FeatureSceneMatcher m=featureMatcher;featureMatcher=null;guideReference=null;if(m!=null)worker.execute(m::close);lock.reset();matchAt=-1;busy=false;}
}
