/*
 * Translates the app's Spanish interface strings into English, French, German or Portuguese,
 * choosing the language by a numeric index. A static table is filled once when the class loads and
 * maps each full Spanish string to its five-language row, and index() turns a language code into
 * the position used in those rows. translate() first looks for an exact match, then recognizes two
 * location sentences that carry a variable distance, and finally rewrites a few Spanish fragments
 * inside texts that begin with the pin emoji. Any text it cannot recognize comes back unchanged,
 * in Spanish.
 */
package cl.valparaiso.mirada;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members, and the static initializer fills the table, so it is complete before
 * any call to translate.
 */
final class VisitorI18n {
    /**
     * The position in this array is the language index used everywhere else: 0 is Spanish, the
     * source language, and 1 to 4 follow the same order as the columns of every row in WORDS and
     * every array built in translate.
     */
    static final String[] CODES = {"es", "en", "fr", "de", "pt"};
    /**
     * Display labels run parallel to CODES, so NAMES[i] is the label for CODES[i]; both arrays
     * must keep the same length and order.
     */
    static final String[] NAMES = {"Español", "English", "Français", "Deutsch", "Português"};

    /**
     * Keyed by the exact Spanish text as it appears in the interface, including emoji, punctuation
     * and line breaks, so a lookup only hits when the string matches character for character.
     */
    private static final Map<String, String[]> WORDS = new HashMap<>();
    static {
        // Each call adds one row, and its arguments must follow the CODES order: es, en, fr, de,
        // pt.
        add("La Historia de Valparaíso", "The History of Valparaíso", "L’Histoire de Valparaíso", "Die Geschichte von Valparaíso", "A História de Valparaíso");
        add("FOTOGRAFÍAS CON HISTORIA", "PHOTOGRAPHS WITH HISTORY", "PHOTOGRAPHIES CHARGÉES D’HISTOIRE", "FOTOGRAFIEN MIT GESCHICHTE", "FOTOGRAFIAS COM HISTÓRIA");
        add("Explora el presente · revela el pasado", "Explore the present · reveal the past", "Explorez le présent · révélez le passé", "Erkunde die Gegenwart · entdecke die Vergangenheit", "Explore o presente · revele o passado");
        add("El Valparaíso de ayer, en los lugares de hoy", "Yesterday’s Valparaíso, in today’s places", "Le Valparaíso d’hier, dans les lieux d’aujourd’hui", "Das Valparaíso von gestern an den Orten von heute", "A Valparaíso de ontem, nos lugares de hoje");
        add("📍 Ordenadas por distancia", "📍 Sorted by distance", "📍 Classées par distance", "📍 Nach Entfernung sortiert", "📍 Ordenadas por distância");
        add("LA HISTORIA DE ESTA FOTOGRAFÍA", "THE STORY BEHIND THIS PHOTOGRAPH", "L’HISTOIRE DE CETTE PHOTOGRAPHIE", "DIE GESCHICHTE DIESES FOTOS", "A HISTÓRIA DESTA FOTOGRAFIA");
        add("No se pudo cargar la traducción. Revisa la conexión y vuelve a abrir la historia.", "Could not load the translation. Check your connection and reopen the story.", "Impossible de charger la traduction. Vérifiez votre connexion et rouvrez l’histoire.", "Die Übersetzung konnte nicht geladen werden. Prüfe die Verbindung und öffne die Geschichte erneut.", "Não foi possível carregar a tradução. Verifique a conexão e abra a história novamente.");
        add("La traducción aún no está disponible en WordPress.", "The translation is not available in WordPress yet.", "La traduction n’est pas encore disponible dans WordPress.", "Die Übersetzung ist in WordPress noch nicht verfügbar.", "A tradução ainda não está disponível no WordPress.");
        add("Fotos con Historia", "Photos with History", "Photographies avec histoire", "Historische Fotografien", "Fotografias com História");
        add("Mapa de fotografías históricas", "Map of historical photographs", "Carte des photographies historiques", "Karte historischer Fotografien", "Mapa de fotografias históricas");
        add("Elige una fotografía antigua y descubre dónde se tomó.", "Choose an old photograph and discover where it was taken.", "Choisissez une photographie ancienne et découvrez où elle a été prise.", "Wähle ein altes Foto und entdecke seinen Aufnahmeort.", "Escolha uma fotografia antiga e descubra onde foi tirada.");
        add("📍 Activa tu ubicación para ver distancias", "📍 Enable location to see distances", "📍 Activez la localisation pour voir les distances", "📍 Standort aktivieren, um Entfernungen zu sehen", "📍 Ative a localização para ver distâncias");
        add("📍 Toca una foto para ir al lugar · ordenadas por distancia", "📍 Tap a photo to go there · sorted by distance", "📍 Touchez une photo pour vous y rendre · triées par distance", "📍 Foto antippen, um hinzugehen · nach Entfernung sortiert", "📍 Toque numa foto para ir ao local · ordenadas por distância");
        add("Aún no hay fotografías publicadas. Pulsa «Actualizar fotografías».", "No published photographs yet. Tap Refresh photographs.", "Aucune photographie publiée. Appuyez sur Actualiser.", "Noch keine veröffentlichten Fotos. Tippe auf Fotos aktualisieren.", "Ainda não há fotografias publicadas. Toque em Atualizar.");
        add("Calculando distancias…", "Calculating distances…", "Calcul des distances…", "Entfernungen werden berechnet…", "Calculando distâncias…");
        add("🗺 Ver todas en el mapa", "🗺 View all on the map", "🗺 Toutes sur la carte", "🗺 Alle auf der Karte", "🗺 Ver todas no mapa");
        add("↻ Actualizar fotografías", "↻ Refresh photographs", "↻ Actualiser les photographies", "↻ Fotos aktualisieren", "↻ Atualizar fotografias");
        add("Importar lugares", "Import places", "Importer des lieux", "Orte importieren", "Importar lugares");
        add("Cada punto marca desde dónde se tomó una fotografía. Tócalo para elegir la historia.", "Each marker shows where a photograph was taken. Tap it to choose a story.", "Chaque point indique le lieu de prise de vue. Touchez-le pour choisir l’histoire.", "Jeder Punkt zeigt den Aufnahmeort. Tippe darauf, um die Geschichte zu wählen.", "Cada ponto marca onde uma fotografia foi tirada. Toque para escolher a história.");
        add("Volver a la galería", "Back to gallery", "Retour à la galerie", "Zurück zur Galerie", "Voltar à galeria");
        add("El mapa necesita conexión para cargar sus calles. Las fotografías ya descargadas pueden consultarse desde la galería sin conexión.", "The map needs internet to load streets. Downloaded photographs remain available offline.", "La carte nécessite une connexion. Les photographies téléchargées restent accessibles hors ligne.", "Die Karte benötigt Internet. Heruntergeladene Fotos bleiben offline verfügbar.", "O mapa precisa de internet. Fotografias baixadas continuam disponíveis offline.");
        add("Descubre cómo ha cambiado este lugar al comparar el antes y el ahora.", "Discover how this place has changed by comparing then and now.", "Découvrez comment ce lieu a changé en comparant hier et aujourd’hui.", "Entdecke im Vergleich von damals und heute, wie sich dieser Ort verändert hat.", "Descubra como este lugar mudou ao comparar antes e agora.");
        add("PASO 1 · ENCUENTRA EL PUNTO DE OBSERVACIÓN\nEl mapa muestra el punto donde debes pararte. La distancia indicada es en línea recta; la ruta por calles puede ser más larga.", "STEP 1 · FIND THE OBSERVATION POINT\nThe map shows where to stand. The indicated distance is straight-line; the route along streets may be longer.", "ÉTAPE 1 · TROUVEZ LE POINT DE VUE\nLa carte indique où vous placer. La distance indiquée est à vol d’oiseau ; le trajet par les rues peut être plus long.", "SCHRITT 1 · FINDE DEN AUFNAHMEPUNKT\nDie Karte zeigt, wo du stehen sollst. Die Entfernung ist Luftlinie; der Weg über Straßen kann länger sein.", "PASSO 1 · ENCONTRE O PONTO DE OBSERVAÇÃO\nO mapa mostra onde você deve ficar. A distância indicada é em linha reta; o trajeto pelas ruas pode ser mais longo.");
        add("📍 Punto de observación · ubícate aquí", "📍 Observation point · stand here", "📍 Point de vue · placez-vous ici", "📍 Aufnahmepunkt · hier stehen", "📍 Ponto de observação · fique aqui");
        add("El mapa marca dónde debes pararte. La ruta por calles puede ser más larga que la distancia GPS.", "The map shows where to stand. The street route may be longer than the GPS distance.", "La carte indique où vous placer. Le trajet par les rues peut être plus long que la distance GPS.", "Die Karte zeigt, wo du stehen sollst. Der Weg über Straßen kann länger sein.", "O mapa mostra onde você deve ficar. A rota pelas ruas pode ser mais longa.");
        add("A pie · Google Maps", "Walk · Google Maps", "À pied · Google Maps", "Zu Fuß · Google Maps", "A pé · Google Maps");
        add("Abrir punto en Google Maps", "Open point in Google Maps", "Ouvrir le point dans Google Maps", "Punkt in Google Maps öffnen", "Abrir ponto no Google Maps");
        add("Actualizar ubicación GPS", "Refresh GPS location", "Actualiser la position GPS", "GPS-Standort aktualisieren", "Atualizar localização GPS");
        add("Estoy en el lugar · abrir cámara", "I'm here · open camera", "Je suis sur place · ouvrir la caméra", "Ich bin hier · Kamera öffnen", "Estou no local · abrir câmera");
        add("Volver a fotografías", "Back to photographs", "Retour aux photographies", "Zurück zu den Fotos", "Voltar às fotografias");
        add("Buscando tu posición para mostrar la distancia…", "Finding your location to show the distance…", "Recherche de votre position pour afficher la distance…", "Standort für die Entfernung wird gesucht…", "Buscando sua localização para mostrar a distância…");
        add("Tu antes y ahora", "Your then and now", "Votre avant et après", "Dein Damals und Heute", "Seu antes e agora");
        add("Mueve la barra: a la izquierda, el pasado; a la derecha, tu foto.", "Move the slider: the past on the left, your photo on the right.", "Déplacez la barre : le passé à gauche, votre photo à droite.", "Bewege den Regler: links die Vergangenheit, rechts dein Foto.", "Mova a barra: passado à esquerda, sua foto à direita.");
        add("ANTES · fotografía histórica", "THEN · historical photograph", "AVANT · photographie historique", "DAMALS · historisches Foto", "ANTES · fotografia histórica");
        add("↔ DESLIZA PARA COMPARAR", "↔ SLIDE TO COMPARE", "↔ GLISSEZ POUR COMPARER", "↔ ZUM VERGLEICH SCHIEBEN", "↔ DESLIZE PARA COMPARAR");
        add("Compartir comparación", "Share comparison", "Partager la comparaison", "Vergleich teilen", "Compartilhar comparação");
        add("Guardar imagen", "Save image", "Enregistrer l’image", "Bild speichern", "Salvar imagem");
        add("Repetir fotografía", "Retake photograph", "Reprendre la photographie", "Foto erneut aufnehmen", "Repetir fotografia");
        add("Volver a las historias", "Back to stories", "Retour aux histoires", "Zurück zu den Geschichten", "Voltar às histórias");
        add("La captura ya no está disponible. Vuelve a tomarla.", "The capture is no longer available. Take it again.", "La photo n’est plus disponible. Reprenez-la.", "Die Aufnahme ist nicht mehr verfügbar. Nimm sie erneut auf.", "A captura não está mais disponível. Tire outra foto.");
        add("No se pudo abrir la fotografía histórica. Actualiza las escenas publicadas y vuelve a intentar la comparación.", "Could not open the historical photograph. Refresh published scenes and try again.", "Impossible d’ouvrir la photo historique. Actualisez les scènes et réessayez.", "Das historische Foto konnte nicht geöffnet werden. Aktualisiere die Szenen.", "Não foi possível abrir a foto histórica. Atualize as cenas e tente novamente.");
        add("Actualizar fotografías", "Refresh photographs", "Actualiser les photographies", "Fotos aktualisieren", "Atualizar fotografias");
        add("PASO 2 DE 3 · GIRA 360°", "STEP 2 OF 3 · TURN 360°", "ÉTAPE 2 SUR 3 · TOURNEZ À 360°", "SCHRITT 2 VON 3 · 360° DREHEN", "PASSO 2 DE 3 · GIRE 360°");
        add("PASO 3 DE 3 · CAPTURA Y COMPARA", "STEP 3 OF 3 · CAPTURE AND COMPARE", "ÉTAPE 3 SUR 3 · PHOTO ET COMPARAISON", "SCHRITT 3 VON 3 · AUFNEHMEN UND VERGLEICHEN", "PASSO 3 DE 3 · FOTOGRAFE E COMPARE");
        add("Espera la señal de match", "Wait for the match signal", "Attendez le signal de reconnaissance", "Auf das Match-Signal warten", "Aguarde o sinal de match");
        add("📷 Tomar foto y descubrir el antes", "📷 Take a photo and discover the past", "📷 Photographier et découvrir le passé", "📷 Fotografieren und die Vergangenheit entdecken", "📷 Tire uma foto e descubra o passado");
        add("✓ ¡Match! Lugar encontrado", "✓ Match! Place found", "✓ Correspondance ! Lieu trouvé", "✓ Treffer! Ort gefunden", "✓ Match! Lugar encontrado");
        add("✓ ¡Match! Encuadre encontrado", "✓ Match! Framing found", "✓ Correspondance ! Cadrage trouvé", "✓ Treffer! Bildausschnitt gefunden", "✓ Match! Enquadramento encontrado");
        add("🟢 Explora todo el entorno · giro 360°", "🟢 Explore the surroundings · turn 360°", "🟢 Explorez les alentours · tournez à 360°", "🟢 Umgebung erkunden · 360° drehen", "🟢 Explore o entorno · gire 360°");
        add("🟡 Estás cerca · comienza una pasada más lenta", "🟡 You're close · scan more slowly", "🟡 Vous êtes proche · cherchez plus lentement", "🟡 Du bist nah · suche langsamer", "🟡 Você está perto · procure mais devagar");
        add("🟢 Giro completo · comienza una segunda pasada lenta", "🟢 Turn complete · begin a slower second scan", "🟢 Tour terminé · recommencez plus lentement", "🟢 Drehung fertig · zweiter langsamer Durchgang", "🟢 Giro completo · comece uma segunda busca lenta");
        add("🟢 Sigue buscando lentamente", "🟢 Keep searching slowly", "🟢 Continuez à chercher lentement", "🟢 Langsam weitersuchen", "🟢 Continue procurando lentamente");
        add("🟢 Sigue buscando", "🟢 Keep searching", "🟢 Continuez à chercher", "🟢 Weitersuchen", "🟢 Continue procurando");
        add("Primero llega al punto de observación", "First reach the observation point", "Rejoignez d’abord le point de vue", "Gehe zuerst zum Aufnahmepunkt", "Primeiro vá ao ponto de observação");
        add("Esperando imagen de la cámara…", "Waiting for camera image…", "Attente de l’image de la caméra…", "Warte auf Kamerabild…", "Aguardando imagem da câmera…");
        add("No pudimos continuar la búsqueda", "Could not continue searching", "Impossible de poursuivre la recherche", "Suche konnte nicht fortgesetzt werden", "Não foi possível continuar a busca");
        add("Este lugar aún no tiene búsqueda guiada disponible", "Guided search is not available for this place yet", "La recherche guidée n’est pas encore disponible ici", "Geführte Suche ist hier noch nicht verfügbar", "A busca guiada ainda não está disponível aqui");
        add("DERECHA", "RIGHT", "DROITE", "RECHTS", "DIREITA");
        add("IZQUIERDA", "LEFT", "GAUCHE", "LINKS", "ESQUERDA");
        add("ARRIBA", "UP", "EN HAUT", "OBEN", "ACIMA");
        add("ABAJO", "DOWN", "EN BAS", "UNTEN", "ABAIXO");
        add("Escena detectada · mantén la cámara quieta", "Scene detected · hold the camera still", "Scène détectée · gardez la caméra immobile", "Szene erkannt · Kamera ruhig halten", "Cena detectada · mantenha a câmera parada");
        add("Volver", "Back", "Retour", "Zurück", "Voltar");
        add("📍 Esperando tu ubicación. También puedes ver el punto en el mapa.", "📍 Waiting for your location. You can still view the point on the map.", "📍 Attente de votre position. Vous pouvez aussi voir le point sur la carte.", "📍 Warte auf deinen Standort. Du kannst den Punkt auf der Karte sehen.", "📍 Aguardando sua localização. Você também pode ver o ponto no mapa.");
        add("🗺 Ver punto en el mapa", "🗺 View point on map", "🗺 Voir le point sur la carte", "🗺 Punkt auf der Karte anzeigen", "🗺 Ver ponto no mapa");
    }

    /**
     * Stores the Spanish text itself at position 0 of the row, so the row can be indexed directly
     * with the language index. Because this is a plain map put, adding the same Spanish key twice
     * keeps only the later row. The method is package-visible, so other code in the package can
     * also add rows after loading.
     */
    static void add(String es, String en, String fr, String de, String pt) {
        WORDS.put(es, new String[]{es, en, fr, de, pt});
    }

    /**
     * Linear search over the five codes. An unknown code falls back to 0, and so does null,
     * because CODES[i].equals(null) is false; the interface then stays in Spanish instead of
     * failing. For example, "fr" gives 2 and "it" gives 0.
     */
    static int index(String code) {
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return i;
        return 0;
    }

    /**
     * lang is an index from index(); 0 or a negative value returns the text as is, and a null text
     * is also returned unchanged. Valid values above 0 are 1 to 4. A larger index throws
     * ArrayIndexOutOfBoundsException whenever a row or template matches.
     */
    static String translate(String text, int lang) {
        if (text == null || lang <= 0) return text;
        // Exact matches win over the pattern and fragment steps below, so a full sentence stored
        // in WORDS is never rewritten piece by piece.
        String[] exact = WORDS.get(text);
        if (exact != null) return exact[lang];
        // Distance messages embed a variable distance between fixed Spanish text.
        final String prefixEs = "📍 Estás a ";
        final String suffixEs = " en línea recta. Mira el punto en el mapa; si ya estás allí, abre la cámara.";
        // Both the fixed start and the fixed end must match; a text with only one of them falls
        // through to the fragment replacements instead.
        if (text.startsWith(prefixEs) && text.endsWith(suffixEs)) {
            // The distance is everything between the prefix and the first " en línea recta.", so
            // units and number formatting are kept as given. Example: "📍 Estás a 350 m en línea
            // recta. Mira el punto en el mapa; si ya estás allí, abre la cámara." yields "350 m",
            // and lang 1 returns "📍 You are 350 m away in a straight line. Check the point on the
            // map; if you are there, open the camera."
            String distance = text.substring(prefixEs.length(), text.indexOf(" en línea recta."));
            // Position 0 holds the untouched input, which keeps the array aligned with CODES even
            // though lang 0 never reaches this point.
            return new String[]{text,
                    "📍 You are " + distance + " away in a straight line. Check the point on the map; if you are there, open the camera.",
                    "📍 Vous êtes à " + distance + " à vol d’oiseau. Regardez le point sur la carte ; si vous êtes sur place, ouvrez la caméra.",
                    "📍 Du bist " + distance + " Luftlinie entfernt. Sieh dir den Punkt auf der Karte an; wenn du dort bist, öffne die Kamera.",
                    "📍 Você está a " + distance + " em linha reta. Confira o ponto no mapa; se já estiver lá, abra a câmera."
            }[lang];
        }
        // This shorter template begins with "📍 A ", which the longer "📍 Estás a " prefix does not,
        // so no text can match both patterns.
        final String prefixShort = "📍 A ";
        final String suffixShort = " en línea recta. Puedes ver el punto o pedir una ruta a pie por las calles.";
        if (text.startsWith(prefixShort) && text.endsWith(suffixShort)) {
            // Uses the same extraction as above. "📍 A 1,2 km en línea recta. Puedes ver el punto o
            // pedir una ruta a pie por las calles." gives "1,2 km", and lang 4 returns "📍 A 1,2 km
            // em linha reta. Veja o ponto ou peça uma rota a pé pelas ruas."
            String distance = text.substring(prefixShort.length(), text.indexOf(" en línea recta."));
            return new String[]{text,
                    "📍 " + distance + " away in a straight line. View the point or get walking directions along the streets.",
                    "📍 À " + distance + " à vol d’oiseau. Consultez le point ou demandez un itinéraire à pied par les rues.",
                    "📍 " + distance + " Luftlinie entfernt. Sieh dir den Punkt an oder rufe eine Fußgängerroute über die Straßen ab.",
                    "📍 A " + distance + " em linha reta. Veja o ponto ou peça uma rota a pé pelas ruas."
            }[lang];
        }
        // The fragment steps run in sequence, each on the output of the one before, and each acts
        // only on texts that begin with the pin emoji or equal the fragment. Example with lang 1:
        // "📍 A 1,2 km en línea recta." becomes "📍 A 1,2 km straight-line." here, then "📍 1,2 km
        // straight-line." at the "📍 A " step.
        text = replace(text, lang, "en línea recta", "straight-line", "à vol d’oiseau", "Luftlinie", "em linha reta");
        // Handles the long-form opening when the rest of the sentence differs from the full
        // template above, so that opening is still translated.
        text = replace(text, lang, "📍 Estás a ", "📍 You are ", "📍 Vous êtes à ", "📍 Du bist ", "📍 Você está a ");
        // For English and German the "A" is dropped entirely, leaving only the pin and a space
        // before the distance.
        text = replace(text, lang, "📍 A ", "📍 ", "📍 À ", "📍 ", "📍 A ");
        // When this message is the whole text, the exact lookup in WORDS has already returned its
        // row. This step only reaches it inside a longer text beginning with the pin, and here its
        // French, German and Portuguese wording differs from that row.
        text = replace(text, lang, "📍 Esperando tu ubicación. También puedes ver el punto en el mapa.",
                "📍 Waiting for your location. You can still view the point on the map.",
                "📍 Attente de votre position. La carte reste accessible.",
                "📍 Warte auf deinen Standort. Die Karte ist weiterhin verfügbar.",
                "📍 Aguardando sua localização. Você ainda pode ver o ponto no mapa.");
        // Text that matched nothing is returned in Spanish, so a string with no row shows the
        // source wording rather than an empty label.
        return text;
    }

    // Replaces a Spanish fragment only in location messages or when it is the whole text.
    private static String replace(String text, int lang, String es, String en, String fr, String de, String pt) {
        // Skips the text unless the fragment occurs in it and the text is either a location
        // message starting with the pin or exactly the fragment. Ordinary text that merely
        // contains "en línea recta" is therefore left alone.
        if (!text.contains(es) || !(text.startsWith("📍") || text.equals(es))) return text;
        // Uses the same column order as CODES; lang is above 0 here because translate returned
        // early otherwise.
        String[] values = new String[]{es, en, fr, de, pt};
        // String.replace swaps every occurrence, not only the first, and matches the fragment
        // literally rather than as a regular expression.
        return text.replace(es, values[lang]);
    }
}
