/*
 * Records the spot where an old photograph was taken and later guides a return visit by comparing
 * it with the live rear camera. Places are held as a JSON array in places.json. Each place's
 * photos are copied to files named by its id, and a 64x96 grey reference frame is kept beside
 * them. Every screen is built in code: home lists places, edit fills the shared item from form
 * fields, camera overlays the old photo on the preview and refreshes guidance every 500 ms, and
 * comparison shows a before/after slider. The fields item and id mark the place being worked on,
 * and persist() writes it back into records and then to disk.
 */
package cl.valparaiso.mirada;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity itself receives rotation-vector and location updates while the camera screen is
 * live. The three GPS samples taken from the edit screen use a separate anonymous listener held in
 * fixListener, so the two location flows never share readings.
 */
public class MainActivity extends Activity implements SensorEventListener, LocationListener {
final int NAVY = 0xff143d61, TEAL = 0xff075ea8;
/**
 * In-memory copy of places.json, with one object per place keyed by "id". Opening a place from
 * home makes item the very object stored here, so edits to item show in records even before
 * persist runs.
 */
JSONArray records = new JSONArray();
/**
 * screen is one of home, choose, edit, camera or comparison, and back navigation, state saving and
 * resuming all branch on it. pick is 1 for the old photo and 2 for the modern one while the image
 * picker is open. exportSingle limits writeExport to the current id.
 */
JSONObject item; String screen = "home", mode = "referencias", id; int pick = 0; boolean exportSingle = false;
LinearLayout page; EditText title, notes, latField, lngField, targetLatField, targetLonField;
ImageView overlay; SurfaceView surface; FrameLayout cameraBox; TextView guide, gps, vision; Button takePhotoButton;
/**
 * frame is the latest preview converted by Alignment.portraitLuma, refreshed at most every 400 ms.
 * reference is the luma it is compared against, loaded from the modern photo or the saved
 * reference file.
 */
Camera camera; byte[] frame, reference;
/**
 * position is the newest accepted reading on the camera screen. bestFix is the reading with the
 * smallest accuracy radius during one 15 second GPS sample.
 */
SensorManager sensors; Sensor rotationSensor; LocationManager locations; Location position, bestFix; LocationListener fixListener; ProgressDialog fixDialog;
/**
 * requestedFix holds the sample slot (0 to 2) across a permission request, so captureFix can
 * resume the right slot after the result arrives; -1 means no slot has been asked for yet.
 */
long fixStarted; Runnable fixTimeout; int requestedFix = -1;
/**
 * registering chooses between saving a framing and comparing against one. active is true only
 * while the camera screen is live, and it stops tick from rescheduling. capturing asks the next
 * preview frame to be kept as a photo.
 */
float yaw, pitch; long orientationAt = 0; boolean hasOrientation = false, registering = false, active = false, capturing = false;
/**
 * cameraRotation stays at 90 until startCamera reads the opened camera's mounting orientation.
 */
int compassAccuracy = 0, cameraRotation = 90; long lastFrame = 0;
/**
 * imageX and imageY are overlay offsets stored as fractions of the camera box, so a saved 0.1
 * shifts the overlay by a tenth of the box on any screen size. transform keeps imageScale between
 * 0.25 and 5. imageAngle is only read from the record and applied.
 */
float imageX = 0f, imageY = 0f, imageScale = 1f, imageAngle = 0f, startX, startY, lastSpan = 0f; boolean transforming = false;
/**
 * While active, tick refreshes the guide and re-posts itself every 500 ms. stopCamera removes it,
 * and if a run is already queued, active=false makes it return without scheduling another.
 */
Handler handler = new Handler(); final Runnable tick = new Runnable(){public void run(){if(!active)return;updateGuide();handler.postDelayed(this,500);}};
/**
 * persist sets this, and it is true only after the temporary file has been renamed over
 * places.json.
 */
boolean lastSaveOk = false;
/**
 * The window insets become padding on the content view, so code-built pages stay clear of the
 * system bars. Records load before any screen is built. A draft saved by onSaveInstanceState
 * reopens the edit screen with the unsaved item, whichever screen was showing before; a draft that
 * fails to parse falls back to home.
 */
@Override protected void onCreate(Bundle b){super.onCreate(b);getWindow().setStatusBarColor(NAVY);getWindow().setNavigationBarColor(NAVY);getWindow().getDecorView().setOnApplyWindowInsetsListener((v,in)->{View c=findViewById(android.R.id.content); if(c!=null)c.setPadding(in.getSystemWindowInsetLeft(),in.getSystemWindowInsetTop(),in.getSystemWindowInsetRight(),in.getSystemWindowInsetBottom()); return in;});sensors=(SensorManager)getSystemService(SENSOR_SERVICE);rotationSensor=sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);locations=(LocationManager)getSystemService(LOCATION_SERVICE);load();if(b!=null&&b.containsKey("draft")){try{item=new JSONObject(b.getString("draft"));id=item.optString("id");pick=b.getInt("pick",0);exportSingle=b.getBoolean("exportSingle",false);edit();return;}catch(Exception ignored){}}home();}
/**
 * dp converts density-independent units to whole pixels by rounding: 49 dp at density 2.75 is
 * 134.75, plus 0.5 gives 135.25, truncated to 135. button wraps a Runnable as its click action and
 * applies the shared tint.
 */
int dp(float x){return (int)(x*getResources().getDisplayMetrics().density+.5f);} TextView text(String s,int sp){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(NAVY);t.setPadding(0,dp(7),0,dp(7));return t;} Button button(String s,Runnable r){Button b=new Button(this);b.setText(s);b.setAllCaps(false);b.setTextColor(Color.WHITE);b.setBackgroundTintList(android.content.res.ColorStateList.valueOf(TEAL));b.setMinHeight(dp(49));b.setOnClickListener(v->r.run());return b;}
/**
 * Every screen is built through here, so stopCamera runs first and releases the camera, sensors,
 * tick and any pending GPS sample. The new vertical page sits in a scroll view that replaces the
 * whole content. The small heading is skipped when the kicker already begins with it.
 */
void base(String kicker){stopCamera();page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);page.setPadding(dp(19),dp(12),dp(19),dp(22));page.setBackgroundColor(0xfff0f7fa);ScrollView s=new ScrollView(this);s.setFillViewport(true);s.addView(page);setContentView(s);if(!kicker.startsWith("VISITANTE"))page.addView(text("VISITANTE · Portal Valparaíso", 14));page.addView(text(kicker,27));}
/**
 * Each place gets one button that opens the stored object itself. Array entries that are not
 * objects are skipped, and the label shows the title plus the mode's wording.
 */
void home(){screen="home";base("Valparaíso\nAntes y Ahora");page.addView(text("Vuelve al lugar de una fotografía antigua y compara el pasado con la cámara actual.",17));page.addView(button("＋ Nueva comparación",this::chooseMode));page.addView(button("Exportar lugares para la APK de usuario",()->exportPlaces(false)));page.addView(text("Mis lugares · "+records.length(),21));if(records.length()==0)page.addView(text("Carga tu primera fotografía. Todo se guarda en este teléfono; funciona sin cuenta y sin subir tus imágenes.",16));for(int i=0;i<records.length();i++){JSONObject o=records.optJSONObject(i);if(o==null)continue;page.addView(button(o.optString("title","Lugar")+"\n"+(o.optString("mode").equals("investigado")?"Punto investigado":"Con referencias"),()->{item=o;id=o.optString("id");edit();}));}page.addView(text("Versión de registro 0.3 · La guía GPS, brújula y semejanza visual es aproximada. No certifica por sí sola el punto histórico.",14));}
/**
 * The two modes differ on the edit screen: "referencias" allows an optional modern photo, while
 * "investigado" shows instructions for registering the researched point.
 */
void chooseMode(){screen="choose";base("Nueva comparación");page.addView(button("1 · Aún existen referencias",()->create("referencias")));page.addView(text("Edificios, cerros o elementos visibles hoy. Puedes añadir una foto actual y usarla como referencia visual.",17));page.addView(button("2 · Sin referencias visibles",()->create("investigado")));page.addView(text("La investigación identificó el punto de toma, aunque el paisaje cambió. Registra allí la ubicación y la dirección de cámara que determinaste.",17));page.addView(button("Volver",this::home));}
/**
 * The new item gets a random id but is not yet in records; the first persist call appends it.
 */
void create(String m){mode=m;id=UUID.randomUUID().toString();item=new JSONObject();put("id",id);put("mode",mode);put("title","");edit();}
/**
 * put swallows JSONException, which JSONObject raises for NaN or infinite doubles, so such a value
 * is simply not stored. field's flag sets a single-line input for signed decimal numbers; false
 * gives free multi-line text.
 */
void put(String k,Object v){try{item.put(k,v);}catch(Exception ignored){}} EditText field(String label,String value,boolean one){page.addView(text(label,16));EditText e=new EditText(this);e.setText(value);e.setTextSize(17);e.setSingleLine(one);if(one)e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);page.addView(e);return e;}
/**
 * edit rebuilds the whole form from item every time, so typed values that saveForm has not copied
 * into item are lost on the rebuild. The mode is re-read from item and defaults to "referencias".
 */
void edit(){screen="edit";mode=item.optString("mode","referencias");base(mode.equals("investigado")?"Punto investigado":"Con referencias visibles");title=field("Nombre del lugar",item.optString("title"),false);
// The preview goes through bitmap(), so a large old photo is decoded subsampled to at most about
// 2000 px on its long side.
page.addView(button(item.has("old")?"Reemplazar fotografía antigua":"Cargar fotografía antigua",()->pickImage(1)));if(item.has("old")){ImageView iv=new ImageView(this);iv.setImageBitmap(bitmap(file("old")));iv.setAdjustViewBounds(true);iv.setMaxHeight(dp(210));iv.setScaleType(ImageView.ScaleType.FIT_CENTER);page.addView(iv,new LinearLayout.LayoutParams(-1,dp(210)));}
if(item.has("old"))page.addView(button("Eliminar fotografía antigua",()->removePhoto("old")));
// Only "referencias" places can carry a modern photo, and that photo becomes the visual reference
// on the camera screen.
if(mode.equals("referencias")){page.addView(button(item.has("modern")?"Reemplazar fotografía actual":"Añadir fotografía actual (opcional)",()->pickImage(2)));if(item.has("modern"))page.addView(button("Eliminar fotografía actual",()->removePhoto("modern")));page.addView(text("La comparación automática usa la foto actual, no interpreta como certeza las semejanzas entre una imagen histórica y el paisaje.",15));}else page.addView(text("Estando en el punto identificado por tu investigación, orienta el teléfono hacia el encuadre y pulsa Registrar punto y encuadre. También puedes escribir las coordenadas.",16));
// This button depends on the reference file existing on disk, not on any key in item.
if(new File(getFilesDir(),id+"-reference.bin").exists())page.addView(button("Eliminar referencia actual capturada",()->removePhoto("captured")));
notes=field(mode.equals("investigado")?"Fuente de investigación y descripción del encuadre":"Referencias que permanecen / observaciones",item.optString("notes"),false);
// Missing keys show as empty fields. An empty pair later tells saveForm to clear the stored
// coordinates.
latField=field("Latitud (opcional)",item.has("lat")?item.optString("lat"):"",true);lngField=field("Longitud (opcional)",item.has("lng")?item.optString("lng"):"",true);
targetLatField=field("Latitud hacia donde apunta la cámara (oculta)",item.has("targetLat")?item.optString("targetLat"):"",true);targetLonField=field("Longitud hacia donde apunta la cámara (oculta)",item.has("targetLon")?item.optString("targetLon"):"",true);
page.addView(text("Punto de observación · tres tomas de GPS",21));page.addView(text("Toma tres muestras desde el punto de la fotografía, compara el error estimado y elige una. No garantiza exactitud histórica.",15));
// gpsFixes has up to three slots. A filled slot shows its accuracy rounded to metres, such as "±12
// m", and tapping any slot takes a fresh sample into it.
JSONArray fixes=item.optJSONArray("gpsFixes");for(int i=0;i<3;i++){JSONObject f=fixes==null?null:fixes.optJSONObject(i);final int index=i;page.addView(button("Tomar ubicación "+(i+1)+(f==null?"":" · ±"+Math.round(f.optDouble("accuracy"))+" m"),()->requestFix(index)));}
page.addView(button("Comparar y elegir ubicación",this::chooseFix));
page.addView(text(item.has("yaw")?"✓ Encuadre registrado. Puedes volver a calibrarlo.":"Aún no hay orientación de cámara registrada.",15));
// Each action below first runs saveForm, which copies and checks the fields. Invalid coordinates
// show a toast and stop the action.
page.addView(button("Guardar comparación",()->{if(saveForm()){persist();Toast.makeText(this,"Comparación guardada en el teléfono",Toast.LENGTH_SHORT).show();}}));
// Registering does not persist here; registerPoint persists once the framing is confirmed.
page.addView(button("Registrar punto y encuadre",()->{if(saveForm()&&requirePhoto())openCamera(true);}));
page.addView(button("Abrir cámara y comparar",()->{if(saveForm()&&requirePhoto()){persist();openCamera(false);}}));
page.addView(button("Exportar este lugar para usuarios",()->{if(saveForm()){persist();exportPlaces(true);}}));
// The delete option appears only for a place already stored in records.
page.addView(button("Volver a mis lugares",this::home));if(recordsContain())page.addView(button("Eliminar esta comparación",()->new AlertDialog.Builder(this).setTitle("Eliminar del teléfono").setMessage("Se eliminarán esta comparación y sus copias locales de fotografías.").setNegativeButton("Conservar",null).setPositiveButton("Eliminar",(d,w)->delete()).show()));}
/**
 * Linear search of records for the current id.
 */
boolean recordsContain(){for(int i=0;i<records.length();i++)if(records.optJSONObject(i).optString("id").equals(id))return true;return false;}
/**
 * Title and notes are stored even if the coordinates then fail validation. Empty latitude and
 * longitude clear lat, lng and selectedFix. A comma is read as the decimal point, so "-33,04"
 * gives -33.04. One filled field and one empty fails parsing and rejects the form. Changing the
 * numbers away from the chosen sample drops selectedFix, which lets registerPoint replace them
 * with live GPS.
 */
boolean saveForm(){put("title",title.getText().toString().trim());put("notes",notes.getText().toString());String la=latField.getText().toString().trim(),lo=lngField.getText().toString().trim();if(la.isEmpty()&&lo.isEmpty()){item.remove("lat");item.remove("lng");item.remove("selectedFix");}else try{double lat=Double.parseDouble(la.replace(',', '.')),lng=Double.parseDouble(lo.replace(',', '.'));if(!Double.isFinite(lat)||!Double.isFinite(lng)||Math.abs(lat)>90||Math.abs(lng)>180)throw new Exception();if(item.has("selectedFix")&&(item.optDouble("lat")!=lat||item.optDouble("lng")!=lng))item.remove("selectedFix");put("lat",lat);put("lng",lng);}catch(Exception bad){toast("Revisa ambas coordenadas: latitud −90 a 90; longitud −180 a 180.");return false;}
// Target coordinates follow the same both-or-neither rule through coordinate(). The method returns
// true only when both pairs pass.
String tla=targetLatField.getText().toString().trim(),tlo=targetLonField.getText().toString().trim();if(tla.isEmpty()&&tlo.isEmpty()){item.remove("targetLat");item.remove("targetLon");}else try{double lat=coordinate(tla,90),lng=coordinate(tlo,180);put("targetLat",lat);put("targetLon",lng);}catch(Exception bad){toast("Revisa ambas coordenadas: latitud −90 a 90; longitud −180 a 180.");return false;}return true;}
/**
 * Double.parseDouble also accepts "NaN" and "Infinity", so the finiteness check rejects those. A
 * value outside ±limit throws too: "181" with limit 180 fails.
 */
double coordinate(String s,double limit){double v=Double.parseDouble(s.replace(',', '.'));if(!Double.isFinite(v)||Math.abs(v)>limit)throw new NumberFormatException(s);return v;}
boolean requirePhoto(){if(!item.has("old")){toast("Primero carga la fotografía antigua.");return false;}return true;}
/**
 * A new or removed old photo no longer matches the saved overlay placement or registered
 * orientation, so those keys go. Location, samples and notes stay.
 */
void resetOldAlignment(){for(String k:new String[]{"imageX","imageY","imageScale","imageAngle","yaw","pitch","orientationAccuracy","orientationVersion","registeredAt"})item.remove(k);}
/**
 * The form is saved first so typed text survives the rebuild. "captured" deletes only the
 * reference file. "modern" also deletes that file. "old" clears the alignment keys. In every case
 * the result is persisted and the edit screen redrawn.
 */
void removePhoto(String slot){if(!saveForm())return;new AlertDialog.Builder(this).setTitle("Eliminar fotografía").setMessage("Se elimina solo la copia guardada en esta app, no el archivo original de tu galería. Se conservan el lugar, las notas y la ubicación."+(slot.equals("old")?" Tendrás que cargar la fotografía correcta y registrar de nuevo el encuadre.":"")).setNegativeButton("Conservar",null).setPositiveButton("Eliminar",(d,w)->{if(slot.equals("captured")){new File(getFilesDir(),id+"-reference.bin").delete();reference=null;}else{if(item.has(slot))file(slot).delete();item.remove(slot);if(slot.equals("old"))resetOldAlignment();else{new File(getFilesDir(),id+"-reference.bin").delete();reference=null;}}persist();edit();}).show();}
/**
 * Permission request code 22 is answered in onRequestPermissionsResult, which resumes captureFix
 * with requestedFix.
 */
void requestFix(int index){if(!saveForm())return;requestedFix=index;if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED&&checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},22);else captureFix(index);}
/**
 * The method returns unless the index is 0 to 2 and the edit screen is showing, so a late
 * permission result after leaving edit does nothing. For 15 seconds it listens to GPS and network,
 * keeping only readings under 5 s old that carry accuracy, and holds the one with the smallest
 * radius. On timeout it stores lat, lng, accuracy, time and provider in gpsFixes[slot].
 * JSONArray.put pads with nulls, so filling slot 2 first yields [null, null, fix]. It then
 * persists, redraws and offers the chooser.
 */
@SuppressLint("MissingPermission") void captureFix(int index){if(index<0||index>2||!screen.equals("edit"))return;cancelFix();requestedFix=index;bestFix=null;fixStarted=android.os.SystemClock.elapsedRealtimeNanos();fixDialog=new ProgressDialog(this);fixDialog.setTitle("Toma GPS "+(index+1)+" de 3");fixDialog.setMessage("Buscando una ubicación reciente durante 15 segundos…");fixDialog.setCancelable(true);fixDialog.setOnCancelListener(d->cancelFix());fixDialog.show();fixListener=new LocationListener(){public void onLocationChanged(Location l){long age=android.os.SystemClock.elapsedRealtimeNanos()-l.getElapsedRealtimeNanos();if(age<0||age>5_000_000_000L||!l.hasAccuracy())return;if(bestFix==null||l.getAccuracy()<bestFix.getAccuracy())bestFix=new Location(l);if(fixDialog!=null)fixDialog.setMessage("Mejor lectura: ±"+Math.round(bestFix.getAccuracy())+" m. Esperando hasta completar 15 segundos…");}public void onStatusChanged(String p,int s,Bundle e){}public void onProviderEnabled(String p){}public void onProviderDisabled(String p){}};try{boolean ok=false;if(locations.isProviderEnabled(LocationManager.GPS_PROVIDER)){locations.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,0,fixListener);ok=true;}if(locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,1000,0,fixListener);ok=true;}if(!ok){cancelFix();toast("Activa la ubicación del teléfono o escribe las coordenadas.");return;}}catch(Exception e){cancelFix();toast("No fue posible obtener ubicación. Revisa los permisos de la app.");return;}fixTimeout=()->{Location best=bestFix;int slot=requestedFix;cancelFix();if(best==null){toast("No hubo una lectura reciente. Puedes repetir esta toma.");return;}try{JSONArray all=item.optJSONArray("gpsFixes");if(all==null)all=new JSONArray();JSONObject f=new JSONObject();f.put("lat",best.getLatitude());f.put("lng",best.getLongitude());f.put("accuracy",best.getAccuracy());f.put("at",best.getTime());f.put("provider",best.getProvider());all.put(slot,f);put("gpsFixes",all);persist();edit();chooseFix();}catch(Exception e){toast("No se pudo guardar la toma.");}};handler.postDelayed(fixTimeout,15000);}
/**
 * Can be called repeatedly: it removes the pending timeout, unregisters the sample listener,
 * detaches the dialog's cancel listener and dismisses it, clearing each reference.
 */
void cancelFix(){if(fixTimeout!=null){handler.removeCallbacks(fixTimeout);fixTimeout=null;}if(fixListener!=null){try{locations.removeUpdates(fixListener);}catch(Exception ignored){}fixListener=null;}if(fixDialog!=null){fixDialog.setOnCancelListener(null);fixDialog.dismiss();fixDialog=null;}}
/**
 * Only filled slots are listed, and ids maps each row back to its slot: with slots 0 and 2 filled,
 * the second row selects slot 2. The choice copies coordinates and accuracy into item and the
 * fields, sets selectedFix and persists.
 */
void chooseFix(){if(!saveForm())return;JSONArray all=item.optJSONArray("gpsFixes");if(all==null){toast("Primero realiza al menos una toma GPS.");return;}ArrayList<Integer> ids=new ArrayList<>();ArrayList<String> labels=new ArrayList<>();for(int i=0;i<3;i++){JSONObject f=all.optJSONObject(i);if(f==null)continue;ids.add(i);labels.add("Toma "+(i+1)+" · ±"+Math.round(f.optDouble("accuracy"))+" m\n"+String.format(Locale.US,"%.6f, %.6f",f.optDouble("lat"),f.optDouble("lng"))+"\n"+android.text.format.DateFormat.format("dd/MM HH:mm",f.optLong("at")));}if(labels.isEmpty()){toast("No hay tomas guardadas.");return;}new AlertDialog.Builder(this).setTitle("Elige la ubicación · menor ± es mejor").setItems(labels.toArray(new String[0]),(d,w)->{JSONObject f=all.optJSONObject(ids.get(w));put("lat",f.optDouble("lat"));put("lng",f.optDouble("lng"));put("gpsAccuracy",f.optDouble("accuracy"));put("selectedFix",ids.get(w));latField.setText(String.valueOf(f.optDouble("lat")));lngField.setText(String.valueOf(f.optDouble("lng")));persist();toast("Ubicación de la toma "+(ids.get(w)+1)+" seleccionada.");}).setNegativeButton("Elegir después",null).show();}
/**
 * At least one stored place is required, even for a single export. The document picker returns
 * under code 40, and writeExport writes to the chosen Uri.
 */
void exportPlaces(boolean single){if(records.length()==0){toast("Primero guarda un lugar.");return;}exportSingle=single;Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.setType("application/zip");i.addCategory(Intent.CATEGORY_OPENABLE);i.putExtra(Intent.EXTRA_TITLE,"Valparaiso-lugares.vpa.zip");startActivityForResult(i,40);}
/**
 * The zip starts with metadata.json (format, version 1, places), then each selected place's old
 * and modern files and its id-reference.bin when present. Files missing on disk are skipped. The
 * added set prevents a repeated entry name, which ZipOutputStream would reject. Any failure ends
 * in a single toast.
 */
void writeExport(Uri u){try{JSONArray selected=new JSONArray();for(int i=0;i<records.length();i++){JSONObject o=records.optJSONObject(i);if(o!=null&&(!exportSingle||o.optString("id").equals(id)))selected.put(o);}JSONObject meta=new JSONObject();meta.put("format","valparaiso-antes-ahora");meta.put("version",1);meta.put("places",selected);try(ZipOutputStream zip=new ZipOutputStream(getContentResolver().openOutputStream(u))){zip.putNextEntry(new ZipEntry("metadata.json"));zip.write(meta.toString().getBytes("UTF-8"));zip.closeEntry();HashSet<String> added=new HashSet<>();for(int i=0;i<selected.length();i++){JSONObject lugar=selected.getJSONObject(i);ArrayList<String> names=new ArrayList<>();for(String k:new String[]{"old","modern"})if(lugar.has(k))names.add(lugar.getString(k));names.add(lugar.getString("id")+"-reference.bin");for(String name:names){File f=new File(getFilesDir(),name);if(!f.isFile()||!added.add(name))continue;zip.putNextEntry(new ZipEntry(name));try(InputStream in=new FileInputStream(f)){byte[] buffer=new byte[8192];for(int n;(n=in.read(buffer))!=-1;)zip.write(buffer,0,n);}zip.closeEntry();}}}toast("Archivo exportado. Ábrelo desde Importar lugares en la APK de usuario.");}catch(Exception e){toast("No se pudo completar la exportación. Vuelve a intentarlo.");}}
/**
 * The form is saved first because onActivityResult rebuilds the edit screen after import.
 */
void pickImage(int n){if(!saveForm())return;pick=n;Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.setType("image/*");i.addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(i,10);}
/**
 * The chosen image is copied to cache/import with an 80 MiB limit, decoded subsampled, and turned
 * upright from its EXIF orientation (transpose is a 90° turn then a mirror). It is re-encoded as
 * JPEG quality 90 into a .tmp file, which is renamed over the target, so a failed write leaves the
 * previous photo. A new modern photo drops the captured reference; a new old photo resets the
 * alignment.
 */
@Override protected void onActivityResult(int c,int r,Intent d){super.onActivityResult(c,r,d);if(c==40&&r==RESULT_OK&&d!=null){writeExport(d.getData());return;}if(c!=10||r!=RESULT_OK||d==null)return;try{Uri u=d.getData();File tmp=new File(getCacheDir(),"import");try(InputStream in=getContentResolver().openInputStream(u);FileOutputStream out=new FileOutputStream(tmp)){byte[]b=new byte[8192];int n;long total=0;while((n=in.read(b))!=-1){total+=n;if(total>80*1024*1024)throw new IOException("Imagen demasiado grande");out.write(b,0,n);}}Bitmap source=bitmap(tmp);if(source==null)throw new IOException("No se pudo leer la imagen");ExifInterface exif=new ExifInterface(tmp.getPath());int o=exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);Matrix m=new Matrix();if(o==ExifInterface.ORIENTATION_ROTATE_90)m.postRotate(90);if(o==ExifInterface.ORIENTATION_ROTATE_180)m.postRotate(180);if(o==ExifInterface.ORIENTATION_ROTATE_270)m.postRotate(270);if(o==ExifInterface.ORIENTATION_FLIP_HORIZONTAL)m.postScale(-1,1);if(o==ExifInterface.ORIENTATION_FLIP_VERTICAL)m.postScale(1,-1);if(o==ExifInterface.ORIENTATION_TRANSPOSE){m.postRotate(90);m.postScale(-1,1);}if(o==ExifInterface.ORIENTATION_TRANSVERSE){m.postRotate(270);m.postScale(-1,1);}source=Bitmap.createBitmap(source,0,0,source.getWidth(),source.getHeight(),m,true);String slot=(pick==1?"old":"modern");File target=new File(getFilesDir(),id+"-"+slot+".jpg");File next=new File(getFilesDir(),target.getName()+".tmp");try(FileOutputStream out=new FileOutputStream(next)){if(!source.compress(Bitmap.CompressFormat.JPEG,90,out))throw new IOException("No se pudo preparar la imagen");}if(!next.renameTo(target))throw new IOException("No se pudo reemplazar la imagen; se conserva la anterior");put(slot,target.getName());if(slot.equals("modern")){new File(getFilesDir(),id+"-reference.bin").delete();reference=null;}else resetOldAlignment();tmp.delete();persist();edit();}catch(Exception e){toast("No se pudo importar: "+e.getMessage());}}
/**
 * A first pass reads only the dimensions, then the sample size doubles while the long side divided
 * by it exceeds 2000. A 4500×3000 image tries 4500 and then 2250, and decodes at 1/4 as 1125×750.
 * Decode failures return null.
 */
Bitmap bitmap(File f){try{BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;BitmapFactory.decodeFile(f.getPath(),o);int s=1;while(Math.max(o.outWidth,o.outHeight)/s>2000)s*=2;o.inJustDecodeBounds=false;o.inSampleSize=s;return BitmapFactory.decodeFile(f.getPath(),o);}catch(Exception e){return null;}}
/**
 * file() resolves the name stored under a slot, or "missing" when the key is absent. load() keeps
 * the empty array if places.json is absent or unreadable. persist() replaces the entry with the
 * same id or appends, writes places.tmp, syncs it to disk and renames it over places.json.
 * delete() removes the entry and the place's files, rewrites the list and returns home.
 */
File file(String slot){return new File(getFilesDir(),item.optString(slot,"missing"));} void load(){try{File f=new File(getFilesDir(),"places.json");if(f.exists())records=new JSONArray(new String(Files.readAllBytes(f.toPath()),"UTF-8"));}catch(Exception e){toast("No se pudo abrir la lista guardada.");}} void persist(){lastSaveOk=false;boolean found=false;for(int i=0;i<records.length();i++)if(records.optJSONObject(i).optString("id").equals(id)){try{records.put(i,item);}catch(Exception ignored){}found=true;break;}if(!found)records.put(item);try{File place=new File(getFilesDir(),"places.json"),tmp=new File(getFilesDir(),"places.tmp");try(FileOutputStream out=new FileOutputStream(tmp)){out.write(records.toString().getBytes("UTF-8"));out.getFD().sync();}if(!tmp.renameTo(place))throw new IOException();lastSaveOk=true;}catch(Exception e){toast("No se pudo guardar la comparación.");}} void delete(){for(int i=0;i<records.length();i++)if(records.optJSONObject(i).optString("id").equals(id)){records.remove(i);break;}for(String k:new String[]{"old","modern"})if(item.has(k))file(k).delete();new File(getFilesDir(),id+"-reference.bin").delete();try{File f=new File(getFilesDir(),"places.json");try(FileOutputStream out=new FileOutputStream(f)){out.write(records.toString().getBytes("UTF-8"));}}catch(Exception e){toast("Error al guardar la lista.");}home();} void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
/**
 * Camera permission uses request code 20; registering records whether the camera opens to save a
 * framing or to compare.
 */
void openCamera(boolean reg){registering=reg;if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.CAMERA},20);else cameraScreen();}
/**
 * Code 20 opens the camera screen once granted. Code 21 starts location only if the camera screen
 * is still active. Code 22 re-checks both location permissions and resumes the pending GPS sample
 * when either is granted.
 */
@Override public void onRequestPermissionsResult(int code,String[] p,int[] r){super.onRequestPermissionsResult(code,p,r);if(code==20){if(r.length>0&&r[0]==PackageManager.PERMISSION_GRANTED)cameraScreen();else toast("Sin permiso de cámara puedes conservar y editar tus fotografías.");}if(code==21&&active)startLocation();if(code==22){if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED&&checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED)toast("Puedes escribir las coordenadas manualmente.");else captureFix(requestedFix);}}
/**
 * Clears the frame, reference and orientation state and loads the saved overlay placement. A
 * modern photo's luma is preferred as the reference over the registered reference file; if neither
 * loads, the reference stays null.
 */
void cameraScreen(){stopCamera();screen="camera";active=true;reference=null;frame=null;hasOrientation=false;imageX=(float)item.optDouble("imageX",0);imageY=(float)item.optDouble("imageY",0);imageScale=(float)item.optDouble("imageScale",1);imageAngle=(float)item.optDouble("imageAngle",0);try{File captured=new File(getFilesDir(),id+"-reference.bin");if(item.has("modern"))reference=bitmapLuma(bitmap(file("modern")));else if(captured.isFile())reference=Files.readAllBytes(captured.toPath());}catch(Exception ignored){}
// The camera box is measured as a 2:3 portrait area matching the 64x96 luma grid. Its width is the
// smaller of the available width and two thirds of the available height, and its height is
// width×3/2: 1080×1400 available gives min(1080, 933) = 933 wide and 1399 tall.
LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(0xffedf5f9);TextView header=text("VISITANTE · "+item.optString("title","Lugar"),18);header.setPadding(dp(14),dp(8),dp(14),dp(8));root.addView(header);cameraBox=new FrameLayout(this){@Override protected void onMeasure(int wm,int hm){int width=Math.min(MeasureSpec.getSize(wm),(int)(MeasureSpec.getSize(hm)*2f/3f));super.onMeasure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(width*3/2,MeasureSpec.EXACTLY));}};cameraBox.setBackgroundColor(0xff111111);LinearLayout.LayoutParams preview=new LinearLayout.LayoutParams(-1,0,1);preview.gravity=Gravity.CENTER_HORIZONTAL;root.addView(cameraBox,preview);
// The half-transparent old photo shows only while registering, and its touches drive drag and
// pinch through transform.
surface=new SurfaceView(this);cameraBox.addView(surface,new FrameLayout.LayoutParams(-1,-1));overlay=new ImageView(this);overlay.setImageBitmap(bitmap(file("old")));overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);overlay.setAlpha(.45f);overlay.setVisibility(registering?View.VISIBLE:View.INVISIBLE);cameraBox.addView(overlay,new FrameLayout.LayoutParams(-1,-1));overlay.setOnTouchListener((view,event)->transform(event));
ScrollView controls=new ScrollView(this);LinearLayout side=new LinearLayout(this);side.setOrientation(LinearLayout.VERTICAL);side.setPadding(dp(14),dp(4),dp(14),dp(10));controls.addView(side);root.addView(controls,new LinearLayout.LayoutParams(-1,dp(255)));
// The transparency slider and its label are added only while registering. applyTransform is posted
// so that it runs after the box has been laid out and has a size.
guide=text("Cámara iniciándose…",18);guide.setTextColor(Color.WHITE);guide.setBackgroundColor(0xdd123e59);guide.setPadding(dp(10),dp(8),dp(10),dp(8));guide.setMaxLines(4);cameraBox.addView(guide,new FrameLayout.LayoutParams(-1,-2,Gravity.TOP));gps=text("",14);vision=text("",14);side.addView(gps);side.addView(vision);if(registering)side.addView(text("Ajusta la transparencia de la fotografía antigua",14));SeekBar fade=new SeekBar(this);fade.setMax(100);fade.setProgress(45);fade.setContentDescription("Transparencia de la fotografía antigua");fade.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){overlay.setAlpha(p/100f);}public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){}});if(registering)side.addView(fade);takePhotoButton=button("Tomar fotografía",this::captureComparison);side.addView(takePhotoButton);side.addView(button("Volver a la historia",this::edit));setContentView(root);cameraBox.post(this::applyTransform);
// The surface lifecycle opens and releases the camera. Location is used only while registering: it
// starts if either permission is held, otherwise a dialog can request both under code 21. Finally,
// tick starts the periodic guide refresh.
surface.getHolder().addCallback(new SurfaceHolder.Callback(){public void surfaceCreated(SurfaceHolder h){startCamera(h);}public void surfaceChanged(SurfaceHolder h,int f,int w,int hh){resizePreview();}public void surfaceDestroyed(SurfaceHolder h){releaseCamera();}});if(rotationSensor!=null)sensors.registerListener(this,rotationSensor,SensorManager.SENSOR_DELAY_UI);if(registering&&(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED||checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED))startLocation();else if(registering)new AlertDialog.Builder(this).setTitle("Ubicación opcional").setMessage("Sirve para guardar el punto de toma y calcular cuánto falta para volver. Se conserva solo en este teléfono.").setNegativeButton("Usar sin GPS",null).setPositiveButton("Permitir",(d,w)->requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},21)).show();handler.post(tick);}
/**
 * While registering the button saves the framing. Otherwise the next preview frame becomes today's
 * photo: onPreview turns it upright by cameraRotation and writes it as cache/capture.jpg.
 */
void captureComparison(){if(registering){registerPoint();return;}if(camera==null){toast("Espera a que la cámara muestre imagen.");return;}capturing=true;}
/**
 * Called from the throttled preview callback. One capture request uses up the flag, so a single
 * button press keeps exactly one frame.
 */
void onPreview(byte[] d,int width,int height){if(capturing){capturing=false;keepCapture(d,width,height);}}
/**
 * NV21 to RGB (BT.601); a buffer without its chroma plane is kept as grey. Pixels are placed
 * upright by hand, as Alignment.portraitLuma maps them, then compressed as JPEG.
 */
void keepCapture(byte[] d,int w,int h){int r=cameraRotation,ow=r==90||r==270?h:w,oh=r==90||r==270?w:h;boolean color=d.length>=w*h*3/2;int[] px=new int[w*h];for(int y=0;y<h;y++)for(int x=0;x<w;x++){int c=w*h+(y>>1)*w+(x&~1),l=d[y*w+x]&255,v=color?(d[c]&255)-128:0,u=color?(d[c+1]&255)-128:0;int red=Math.max(0,Math.min(255,Math.round(l+1.402f*v))),green=Math.max(0,Math.min(255,Math.round(l-.344f*u-.714f*v))),blue=Math.max(0,Math.min(255,Math.round(l+1.772f*u)));int tx=r==90?h-1-y:r==180?w-1-x:r==270?y:x,ty=r==90?x:r==180?h-1-y:r==270?w-1-x:y;px[ty*ow+tx]=0xff000000|red<<16|green<<8|blue;}
// The upright pixels become a bitmap compressed to cache/capture.jpg. The comparison screen is
// posted to the handler and is not built inside the preview callback.
try(FileOutputStream out=new FileOutputStream(new File(getCacheDir(),"capture.jpg"))){if(!Bitmap.createBitmap(px,ow,oh,Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG,90,out))throw new IOException();handler.post(this::showComparison);}catch(Exception e){toast("No se pudo guardar la fotografía. Vuelve a intentarlo.");}}
/**
 * Before/after slider of the old photo and the latest capture, in VisitorI18n's wording so the
 * visitor app translates it. Sharing and saving both go through MediaStore.
 */
void showComparison(){File shot=new File(getCacheDir(),"capture.jpg");Bitmap now=shot.isFile()?bitmap(shot):null;if(now==null){toast("La captura ya no está disponible. Vuelve a tomarla.");return;}Bitmap old=item.has("old")?bitmap(file("old")):null;if(old==null){toast("No se pudo abrir la fotografía histórica. Actualiza las escenas publicadas y vuelve a intentar la comparación.");return;}
// base stops the camera before this page is built. The slider gets the old and new bitmaps plus
// four 0.5 arguments, and below it the old photo is shown on its own.
screen="comparison";base("Tu antes y ahora");page.addView(text("Mueve la barra: a la izquierda, el pasado; a la derecha, tu foto.",16));ComparisonView slider=new ComparisonView(this,old,now,.5f,.5f,.5f,.5f);page.addView(slider,new LinearLayout.LayoutParams(-1,dp(480)));page.addView(text("↔ DESLIZA PARA COMPARAR",14));page.addView(text("ANTES · fotografía histórica",16));ImageView before=new ImageView(this);before.setImageBitmap(old);before.setAdjustViewBounds(true);before.setScaleType(ImageView.ScaleType.FIT_CENTER);page.addView(before,new LinearLayout.LayoutParams(-1,dp(210)));
// Sharing and saving both call storeComparison, so sharing also adds a new image to the gallery
// before opening the chooser with read permission granted.
page.addView(button("Compartir comparación",()->{Uri u=storeComparison(slider);if(u!=null)startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM,u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),"Compartir comparación"));}));page.addView(button("Guardar imagen",()->{if(storeComparison(slider)!=null)toast("Imagen guardada en la galería.");}));page.addView(button("Repetir fotografía",()->openCamera(false)));page.addView(button("Volver a las historias",this::home));}
/**
 * Inserts a MediaStore image row named with the current time in milliseconds, then writes the
 * slider's export, labelled with the place title, as JPEG quality 92. Any failure returns null
 * after a toast.
 */
Uri storeComparison(ComparisonView slider){try{ContentValues v=new ContentValues();v.put(MediaStore.Images.Media.DISPLAY_NAME,"antes-y-ahora-"+System.currentTimeMillis()+".jpg");v.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg");Uri u=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,v);try(OutputStream out=getContentResolver().openOutputStream(u)){if(!slider.export(item.optString("title","Valparaíso")).compress(Bitmap.CompressFormat.JPEG,92,out))throw new IOException();}return u;}catch(Exception e){toast("No se pudo guardar la imagen.");return null;}}
/**
 * Runs only while active with no camera open, and picks the first back-facing camera. Preview
 * sizes wider than 1280 are skipped; a size replaces the current best when it is closer to 4:3, or
 * wider and within 0.02 of 4:3. So after 640×480, 1280×960 wins, while 1280×720 loses. Preview
 * callbacks are throttled to one every 400 ms, and frame is updated before onPreview sees the
 * data.
 */
void startCamera(SurfaceHolder h){if(!active||camera!=null)return;try{int cameraId=-1;Camera.CameraInfo info=new Camera.CameraInfo();for(int i=0;i<Camera.getNumberOfCameras();i++){Camera.getCameraInfo(i,info);if(info.facing==Camera.CameraInfo.CAMERA_FACING_BACK){cameraId=i;break;}}if(cameraId<0)throw new IOException("No hay cámara trasera");camera=Camera.open(cameraId);Camera.getCameraInfo(cameraId,info);cameraRotation=info.orientation;Camera.Parameters p=camera.getParameters();Camera.Size best=null;for(Camera.Size s:p.getSupportedPreviewSizes()){if(s.width>1280)continue;if(best==null||Math.abs((double)s.width/s.height-4.0/3)<Math.abs((double)best.width/best.height-4.0/3)||s.width>best.width&&Math.abs((double)s.width/s.height-4.0/3)<.02)best=s;}if(best!=null)p.setPreviewSize(best.width,best.height);if(p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);p.setPreviewFormat(android.graphics.ImageFormat.NV21);camera.setParameters(p);camera.setDisplayOrientation(cameraRotation);camera.setPreviewDisplay(h);camera.setPreviewCallback((data,cam)->{long now=System.currentTimeMillis();if(now-lastFrame<400||data==null)return;lastFrame=now;Camera.Size s=cam.getParameters().getPreviewSize();frame=Alignment.portraitLuma(data,s.width,s.height,cameraRotation);onPreview(data,s.width,s.height);});camera.startPreview();resizePreview();}catch(Exception e){releaseCamera();guide.setText("No se pudo abrir la cámara. Cierra otras apps de cámara y vuelve a intentar.");}}
/**
 * Width and height are swapped for 90° or 270° mounting so the preview is portrait. The larger
 * scale factor is used, so the preview fills the box and overflows one side. 640×480 becomes
 * 480×640, and in a 933×1399 box the zoom is max(1.94, 2.19), giving 1049×1399 centred.
 */
void resizePreview(){if(camera==null||cameraBox==null)return;Camera.Size s=camera.getParameters().getPreviewSize();float width=cameraRotation==90||cameraRotation==270?s.height:s.width,height=cameraRotation==90||cameraRotation==270?s.width:s.height,zoom=Math.max(cameraBox.getWidth()/width,cameraBox.getHeight()/height);FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Math.round(width*zoom),Math.round(height*zoom),Gravity.CENTER);surface.setLayoutParams(lp);}
// 64x96 grayscale sample of the centred 2:3 crop, compared against camera frames
byte[] bitmapLuma(Bitmap b){if(b==null)return null;int w=b.getWidth(),h=b.getHeight();float scale=Math.min(w/64f,h/96f);Bitmap crop=Bitmap.createBitmap(b,(w-(int)(64*scale))/2,(h-(int)(96*scale))/2,(int)(64*scale),(int)(96*scale));b=Bitmap.createScaledBitmap(crop,64,96,true);byte[]out=new byte[64*96];for(int y=0;y<96;y++)for(int x=0;x<64;x++){int c=b.getPixel(x,y);out[y*64+x]=(byte)((77*Color.red(c)+150*Color.green(c)+29*Color.blue(c))>>8);}return out;}
/**
 * The preview callback is removed before stopping so no frame arrives after release. Errors are
 * ignored and camera is always cleared.
 */
void releaseCamera(){if(camera!=null){try{camera.setPreviewCallback(null);camera.stopPreview();camera.release();}catch(Exception ignored){}camera=null;}}
/**
 * Called on every screen change and on pause and destroy. It cancels a GPS sample, stops tick,
 * releases the camera and unregisters this activity from sensors and location.
 */
void stopCamera(){cancelFix();active=false;capturing=false;handler.removeCallbacks(tick);releaseCamera();if(sensors!=null)sensors.unregisterListener(this);if(locations!=null)try{locations.removeUpdates(this);}catch(Exception ignored){}}
/**
 * GPS updates every second and network every two seconds, each only if enabled. A missing
 * permission ends silently through the SecurityException catch.
 */
@SuppressLint("MissingPermission") void startLocation(){try{if(locations.isProviderEnabled(LocationManager.GPS_PROVIDER))locations.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,0,this);if(locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER))locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,2000,0,this);}catch(SecurityException ignored){}catch(Exception e){toast("GPS no disponible. Puedes introducir las coordenadas manualmente.");}}
/**
 * Readings dated ahead of the clock, older than 10 s, or without a valid accuracy are dropped. A
 * reading replaces position only if it is at least as new as the one held, so late deliveries from
 * the slower provider cannot overwrite a newer fix.
 */
public void onLocationChanged(Location l){long age=android.os.SystemClock.elapsedRealtimeNanos()-l.getElapsedRealtimeNanos();if(age<0||age>10_000_000_000L||!l.hasAccuracy()||l.getAccuracy()<0)return;long heldAt=position==null?Long.MIN_VALUE:position.getElapsedRealtimeNanos();if(position==null||l.getElapsedRealtimeNanos()>=heldAt)position=new Location(l);}public void onStatusChanged(String p,int s,Bundle e){}public void onProviderEnabled(String p){}public void onProviderDisabled(String p){}
/**
 * CameraPose.rear turns the rotation matrix into the rear camera's heading and tilt.
 * hasOrientation is true only when both values are finite, and orientationAt timestamps the
 * reading for the freshness check.
 */
public void onSensorChanged(SensorEvent e){float[] rotation=new float[9];SensorManager.getRotationMatrixFromVector(rotation,e.values);double[]pose=CameraPose.rear(rotation);yaw=(float)pose[0];pitch=(float)pose[1];orientationAt=android.os.SystemClock.elapsedRealtime();hasOrientation=Double.isFinite(pose[0])&&Double.isFinite(pose[1]);compassAccuracy=e.accuracy;}
/**
 * Readiness is decided by CameraPose.usable from the availability flag, the age in milliseconds
 * and the compass accuracy. onAccuracyChanged updates that accuracy between sensor events.
 */
boolean orientationReady(){return CameraPose.usable(hasOrientation,android.os.SystemClock.elapsedRealtime()-orientationAt,compassAccuracy);}public void onAccuracyChanged(Sensor s,int a){compassAccuracy=a;}
/**
 * A position counts as fresh only when it is under 30 s old and its accuracy radius is at most 30
 * m.
 */
boolean freshLocation(){return position!=null&&android.os.SystemClock.elapsedRealtimeNanos()-position.getElapsedRealtimeNanos()<30_000_000_000L&&position.hasAccuracy()&&position.getAccuracy()<=30;}
/**
 * Registering shows the live heading and tilt. Comparing checks in order: a framing with an
 * orientationVersion other than 1 must be re-registered, an unready compass warns, and then
 * heading is corrected before tilt, each with an 8° tolerance. A saved pitch of 5 against a
 * current -6 differs by 11, so the guide says raise the phone 11°. A distance warning appears
 * beyond max(25 m, accuracy).
 */
void updateGuide(){String direction=registering?(!orientationReady()?"Esperando orientación fiable de la cámara. Aléjate de metal e imanes; evita apuntar verticalmente al suelo o al cielo.":"Cámara trasera: rumbo "+Math.round(yaw)+"° · inclinación "+Math.round(pitch)+"°. Apunta al encuadre correcto y guárdalo."):(item.has("yaw")&&item.optInt("orientationVersion",0)!=1?"Este encuadre antiguo debe volver a registrarse en la app Registro para activar la guía. Se conservan las fotos y coordenadas.":(item.has("yaw")&&!orientationReady()?"Brújula sin lectura reciente y fiable. No sigas indicaciones de giro; aléjate de metal e imanes.":(item.has("yaw")&&orientationReady()?(Math.abs(Alignment.delta(item.optDouble("yaw"),yaw))>8?(Alignment.delta(item.optDouble("yaw"),yaw)>0?"Gira a la derecha ":"Gira a la izquierda ")+Math.round(Math.abs(Alignment.delta(item.optDouble("yaw"),yaw)))+"°":(Math.abs(item.optDouble("pitch")-pitch)>8?(item.optDouble("pitch")-pitch>0?"Sube el teléfono ":"Baja el teléfono ")+Math.round(Math.abs(item.optDouble("pitch")-pitch))+"°":"Orientación próxima al encuadre registrado. Confirma visualmente.")):"Comparación manual · Registra un encuadre para recibir indicaciones.")));if(rotationSensor==null)direction+="\nEste teléfono no ofrece sensor de orientación compatible.";else if(compassAccuracy<=1)direction+="\nBrújula de baja precisión: aléjate de metal e imanes.";guide.setText(direction);String gpsText=freshLocation()?"GPS: precisión aproximada ±"+Math.round(position.getAccuracy())+" m":"Sin GPS reciente y preciso. No se confirma la posición.";if(item.has("lat")&&item.has("lng")&&freshLocation()){float[]distance=new float[1];Location.distanceBetween(position.getLatitude(),position.getLongitude(),item.optDouble("lat"),item.optDouble("lng"),distance);gpsText="Al punto guardado: "+Math.round(distance[0])+" m · GPS ±"+Math.round(position.getAccuracy())+" m";if(distance[0]>Math.max(25,position.getAccuracy()))gpsText+="\nAcércate al punto antes de comparar el encuadre.";}gps.setText(gpsText);
// A negative similarity means the reference or frame lacks detail or is not yet available;
// otherwise it is shown as a rounded percentage.
double similarity=Alignment.edgeSimilarity(reference,frame,64,96);vision.setText(reference==null?"Sin referencia visual actual: usa orientación guardada y superposición manual.":similarity<0?"La referencia visual no tiene detalle suficiente o la cámara aún no está lista.":"Semejanza de contornos con foto actual: "+Math.round(similarity*100)+"% (orientativa, no valida el lugar).");}
/**
 * A preview frame is required, and a reliable compass is required only on phones that have the
 * sensor. Saving stores orientation with version 1, or removes it if there is none. Live GPS
 * overwrites coordinates only when no sample was chosen and the fix is fresh. The current frame is
 * copied as the reference and written to disk, the transform is saved and the place persisted, and
 * the screen then switches to comparison guidance.
 */
void registerPoint(){if(frame==null){toast("Espera a que la cámara muestre imagen.");return;}if(rotationSensor!=null&&!orientationReady()){toast("Espera una lectura fiable de brújula antes de guardar el encuadre. Aléjate de metal e imanes y no apuntes verticalmente.");return;}String message=(hasOrientation?"Se guardará la dirección de cámara y una referencia visual actual.":"No hay orientación disponible: solo se guardará la referencia visual y los ajustes manuales.")+(item.has("selectedFix")?"\nSe conservará la ubicación que elegiste entre las tomas.":(freshLocation()?"\nTambién se guardará el GPS actual con su precisión.":"\nNo hay GPS preciso. Se conservarán las coordenadas escritas, si existen."));if(mode.equals("investigado"))message+="\nConfirma que este es el punto y la dirección establecidos por tu investigación.";new AlertDialog.Builder(this).setTitle("Registrar encuadre").setMessage(message).setNegativeButton("Seguir ajustando",null).setPositiveButton("Guardar",(d,w)->{if(hasOrientation){put("yaw",yaw);put("pitch",pitch);put("orientationAccuracy",compassAccuracy);put("orientationVersion",1);}else{item.remove("yaw");item.remove("pitch");item.remove("orientationVersion");}if(!item.has("selectedFix")&&freshLocation()){put("lat",position.getLatitude());put("lng",position.getLongitude());put("gpsAccuracy",position.getAccuracy());}put("registeredAt",System.currentTimeMillis());reference=frame.clone();try(FileOutputStream out=new FileOutputStream(new File(getFilesDir(),id+"-reference.bin"))){out.write(reference);}catch(Exception e){toast("No se pudo guardar la referencia visual.");}saveTransform();persist();registering=false;toast("Encuadre registrado. Vuelve y abre Comparar para probarlo.");}).show();}
/**
 * With two fingers, scale follows the change in finger distance, clamped to 0.25–5: a span growing
 * from 200 to 300 px turns 1.0 into 1.5. With one finger, movement is added as a fraction of the
 * box size. After a pinch, dragging stays off until the finger lifts, so lifting one finger does
 * not make the overlay jump.
 */
boolean transform(MotionEvent e){if(e.getPointerCount()>=2){float span=(float)Math.hypot(e.getX(0)-e.getX(1),e.getY(0)-e.getY(1));if(e.getActionMasked()==MotionEvent.ACTION_MOVE&&lastSpan>0){imageScale=Math.max(.25f,Math.min(5,imageScale*span/lastSpan));applyTransform();}lastSpan=span;transforming=true;return true;}if(e.getActionMasked()==MotionEvent.ACTION_DOWN){startX=e.getRawX();startY=e.getRawY();transforming=false;lastSpan=0;}else if(e.getActionMasked()==MotionEvent.ACTION_MOVE&&!transforming){imageX+=(e.getRawX()-startX)/Math.max(1,cameraBox.getWidth());imageY+=(e.getRawY()-startY)/Math.max(1,cameraBox.getHeight());startX=e.getRawX();startY=e.getRawY();applyTransform();}else if(e.getActionMasked()==MotionEvent.ACTION_UP){lastSpan=0;transforming=false;}return true;}
/**
 * The fractional offsets become pixels using the current box size; the method does nothing before
 * the overlay and box exist.
 */
void applyTransform(){if(overlay==null||cameraBox==null)return;overlay.setScaleX(imageScale);overlay.setScaleY(imageScale);overlay.setTranslationX(imageX*cameraBox.getWidth());overlay.setTranslationY(imageY*cameraBox.getHeight());overlay.setRotation(imageAngle);}
/**
 * This only updates item; persist or a saved draft is what keeps the values.
 */
void saveTransform(){put("imageX",imageX);put("imageY",imageY);put("imageScale",imageScale);put("imageAngle",imageAngle);}
/**
 * Home and choose save no draft. On edit, only title and notes are copied from the fields, so
 * typed coordinates are not in the draft. Back goes from camera to edit, from home it leaves the
 * activity, and from any other screen it goes home.
 */
@Override protected void onSaveInstanceState(Bundle b){if(item!=null&&!screen.equals("home")&&!screen.equals("choose")){if(screen.equals("edit")&&title!=null){put("title",title.getText().toString());put("notes",notes.getText().toString());}b.putString("draft",item.toString());b.putInt("pick",pick);b.putBoolean("exportSingle",exportSingle);}super.onSaveInstanceState(b);} @Override public void onBackPressed(){if(screen.equals("camera"))edit();else if(screen.equals("home"))super.onBackPressed();else home();}
/**
 * Pausing the camera screen keeps the overlay placement in item and releases everything. Resuming
 * rebuilds the camera screen if it was showing and is no longer active.
 */
@Override protected void onDestroy(){stopCamera();super.onDestroy();} @Override protected void onPause(){super.onPause();if(screen.equals("camera"))saveTransform();stopCamera();} @Override protected void onResume(){super.onResume();if(screen.equals("camera")&&!active)cameraScreen();}
}
