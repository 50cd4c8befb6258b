/*
 * Drives the map screen under Robolectric. It checks where the map is centred (from intent extras,
 * from GPS or at a default point), which markers it draws from the local base, and where each
 * button and dialog leads. Every test first stores a connected user through BaseDeTest. Started
 * screens are read with suivante and classeSuivante, which take the next intent off the queue. The
 * main looper is idled for set times whenever GPS updates, dialogs or tutorial steps have to show
 * before a check.
 */
package com.renvedor.nearbest;

import static com.renvedor.nearbest.BaseDeTest.attendre;
import static com.renvedor.nearbest.BaseDeTest.classeSuivante;
import static com.renvedor.nearbest.BaseDeTest.suivante;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CarteTest {

    /**
     * Builds and starts the map screen. With no permissions granted it asks for them first, so the
     * first started intent is the permission request. Reading it here also removes it from the
     * queue before the test looks at its own next screen.
     */
    private static Carte ouvrirCarte(Intent intent) {
        Carte carte = Robolectric.buildActivity(Carte.class, intent).setup().get();
        // les permissions manquantes sont demandées à l'ouverture
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", suivante(carte).getAction());
        return carte;
    }

    /**
     * Lays the map out on a 480 by 800 area before reading its centre, so the centre and pixel
     * conversions are computed on a sized view.
     */
    private static GeoPoint centre(Carte carte) {
        MapView map = carte.findViewById(R.id.map);
        map.layout(0, 0, 480, 800);
        return (GeoPoint) map.getMapCenter();
    }

    /**
     * A finger-lift event at the given pixel, passed to the overlays as a confirmed single tap.
     */
    private static MotionEvent toucher(float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0);
    }

    @Test
    public void carteAfficheGeotagsEtSesBoutons() {
        BaseDonnees base = BaseDeTest.connecter(0);
        base.ajouterLocalisation(new Localisation(2.35, 48.85));
        base.ajouterGeotag(new Geotag("Chez Jean", "Bonne pizza", " ", 24, 500, 2.35, 48.85, "7"));
        // The longitude and latitude extras set the initial map centre, and the stored geotag sits
        // exactly there.
        Intent intent = new Intent().putExtra("longitude", 2.35).putExtra("latitude", 48.85);
        Carte carte = ouvrirCarte(intent);

        assertEquals(48.85, centre(carte).getLatitude(), 1e-6);
        // Looks for the marker layer among the map's overlays; if several match, the last one is
        // kept.
        ItemizedOverlayWithFocus<OverlayItem> marqueurs = null;
        for (Overlay overlay : ((MapView) carte.findViewById(R.id.map)).getOverlays()) {
            if (overlay instanceof ItemizedOverlayWithFocus) {
                marqueurs = (ItemizedOverlayWithFocus<OverlayItem>) overlay;
            }
        }
        // One stored geotag yields one marker, with the geotag name as title and its description
        // as snippet.
        assertEquals(1, marqueurs.size());
        assertEquals("Chez Jean", marqueurs.getItem(0).getTitle());
        assertEquals("Bonne pizza", marqueurs.getItem(0).getSnippet());
        assertEquals(2.35, marqueurs.getItem(0).getPoint().getLongitude(), 1e-9);
        MapView map = carte.findViewById(R.id.map);
        Point pixel = map.getProjection().toPixels(marqueurs.getItem(0).getPoint(), null);
        // A tap 10 pixels above the marker's anchor point is expected to focus that marker and
        // start no screen.
        map.getOverlayManager().onSingleTapConfirmed(toucher(pixel.x, pixel.y - 10), map);
        assertEquals(marqueurs.getItem(0), marqueurs.getFocusedItem());
        assertNull(suivante(carte));

        // la barre de recherche et sa loupe
        View barre = carte.findViewById(R.id.Toolbar_recherche);
        // The search bar stays hidden until the magnifier button toggles it on.
        assertEquals(View.INVISIBLE, barre.getVisibility());
        carte.findViewById(R.id.button_recherche).performClick();
        assertEquals(View.VISIBLE, barre.getVisibility());
        ((EditText) carte.findViewById(R.id.EditText_barreRecherche)).setText("pizza rome");
        carte.findViewById(R.id.Button_lancerRecherche).performClick();
        Intent recherche = suivante(carte);
        assertEquals(RechercheActivity.class.getName(), recherche.getComponent().getClassName());
        // The typed text reaches the search screen unchanged under the key Carte.SEARCH.
        assertEquals("pizza rome", recherche.getStringExtra(Carte.SEARCH));

        // A fresh screen starts with the bar hidden, and two taps on the magnifier show it and
        // then hide it again.
        carte = ouvrirCarte(intent);
        carte.findViewById(R.id.button_recherche).performClick();
        carte.findViewById(R.id.button_recherche).performClick();
        assertEquals(View.INVISIBLE, carte.findViewById(R.id.Toolbar_recherche).getVisibility());

        carte.findViewById(R.id.button_parametre).performClick();
        assertEquals(ParametresActivity.class.getName(), classeSuivante(carte));
    }

    @Test
    public void carteSansPositionCentreSurParis() {
        BaseDeTest.connecter(0);
        Carte carte = ouvrirCarte(new Intent());
        // With no extras and a user who is not localised, the map falls back to a fixed default
        // centre, compared within 1e-5.
        assertEquals(48.855807, centre(carte).getLatitude(), 1e-5);
        assertEquals(2.331569, centre(carte).getLongitude(), 1e-5);
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void utilisateurLocaliseSuitSaPositionGps() {
        // Flag 1 makes the screen follow GPS. Permissions are granted up front, so no request is
        // started and the screen is built directly instead of through ouvrirCarte.
        BaseDeTest.connecter(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.75);
        fix.setLongitude(4.85);
        fix.setTime(System.currentTimeMillis());
        // The fix is sent before the screen exists, so it can be read as the last known position,
        // and again after, as a live update. Idling one second lets the update reach the map.
        shadowOf(gps).simulateLocation(fix);
        Carte carte = Robolectric.buildActivity(Carte.class, new Intent()).setup().get();
        shadowOf(gps).simulateLocation(fix);
        attendre(1000);
        assertEquals(45.75, centre(carte).getLatitude(), 1e-5);
        assertEquals(4.85, centre(carte).getLongitude(), 1e-5);

        MapView map = carte.findViewById(R.id.map);
        // The centre button adds a my-location layer as the last overlay, and that layer then
        // receives the next fix.
        carte.findViewById(R.id.bouton_centrer).performClick();
        int derniere = map.getOverlays().size() - 1;
        assertTrue(map.getOverlays().get(derniere) instanceof MyLocationNewOverlay);
        shadowOf(gps).simulateLocation(fix);
        attendre(1000);
        assertEquals(45.75, ((MyLocationNewOverlay) map.getOverlays().get(derniere)).getMyLocation().getLatitude(), 1e-5);

        // la recherche part de la dernière position GPS
        carte.findViewById(R.id.button_recherche).performClick();
        carte.findViewById(R.id.Button_lancerRecherche).performClick();
        Intent recherche = suivante(carte);
        // The search intent carries latitude and longitude extras equal to the GPS fix.
        assertEquals(45.75, recherche.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(4.85, recherche.getDoubleExtra("longitude", 0), 1e-9);
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void utilisateurLocaliseSansPointGpsResteSurParis() {
        BaseDeTest.connecter(1);
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider switched off there is no fix, so both opening the screen and
        // pressing the centre button keep the default centre.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Carte carte = ouvrirCarte(new Intent());
        assertEquals(48.855807, centre(carte).getLatitude(), 1e-5);
        assertEquals(2.331569, centre(carte).getLongitude(), 1e-5);

        carte.findViewById(R.id.bouton_centrer).performClick();
        assertEquals(48.855807, centre(carte).getLatitude(), 1e-5);
        assertEquals(2.331569, centre(carte).getLongitude(), 1e-5);
    }

    @Test
    public void boutonPlusArmeLaCreationAuToucher() {
        BaseDeTest.connecter(0);
        Carte carte = ouvrirCarte(new Intent());
        // The add button's background drawable shows whether a map tap will create a geotag.
        Button plus = carte.findViewById(R.id.plus_geotag_non_selectionne);

        MapView map = carte.findViewById(R.id.map);
        map.layout(0, 0, 480, 800);
        // Before the button is armed, a tap on the map starts nothing.
        map.getOverlayManager().onSingleTapConfirmed(toucher(100, 200), map);
        assertNull(suivante(carte));

        plus.performClick();
        // Each click switches the background between the selected and unselected drawables. After
        // two clicks the button is disarmed again, and a tap still starts nothing.
        assertEquals(R.drawable.plus_geotag_selectionne, shadowOf(plus.getBackground()).getCreatedFromResId());
        plus.performClick();
        assertEquals(R.drawable.plus_geotag_non_selectionne, shadowOf(plus.getBackground()).getCreatedFromResId());
        map.getOverlayManager().onSingleTapConfirmed(toucher(100, 200), map);
        assertNull(suivante(carte));

        plus.performClick();
        map.getOverlayManager().onSingleTapConfirmed(toucher(100, 200), map);
        // Armed once more, a tap opens the creation screen with the tapped point's coordinates and
        // disarms the button. The expected values are taken back through the map projection from
        // the same pixel.
        Intent creation = suivante(carte);
        assertEquals(CreationGeotag.class.getName(), creation.getComponent().getClassName());
        IGeoPoint touche = map.getProjection().fromPixels(100, 200);
        assertEquals(touche.getLatitude(), creation.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(touche.getLongitude(), creation.getDoubleExtra("longitude", 0), 1e-9);
        assertFalse(plus.isSelected());
    }

    @Test
    public void decocherConnexionDemandeAvantDeDeconnecter() {
        BaseDonnees base = BaseDeTest.connecter(0);
        Carte carte = ouvrirCarte(new Intent());
        Switch connexion = carte.findViewById(R.id.Switch_connexion);

        // Unchecking the switch opens a confirmation dialog. The negative button puts the switch
        // back and keeps user 7 connected.
        connexion.setChecked(false);
        AlertDialog dialogue = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogue.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets any work posted by the dialog button run before the state is checked.
        attendre(0);
        assertTrue(connexion.isChecked());
        assertEquals("7", base.getUtilisateurConnecte());

        connexion.setChecked(false);
        dialogue = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming clears the connected-user slot back to " " and returns to the home screen.
        dialogue.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        attendre(0);
        assertEquals(" ", base.getUtilisateurConnecte());
        assertEquals(MainActivity.class.getName(), classeSuivante(carte));
    }

    /**
     * Searches the view tree depth-first for the first TextView whose text equals the given
     * string. Returns null when there is none, which the tests use to assert absence.
     */
    private static TextView texteAffiche(ViewGroup racine, String texte) {
        for (int i = 0; i < racine.getChildCount(); i++) {
            View vue = racine.getChildAt(i);
            if (vue instanceof TextView && texte.contentEquals(((TextView) vue).getText())) {
                return (TextView) vue;
            }
            if (vue instanceof ViewGroup) {
                TextView trouve = texteAffiche((ViewGroup) vue, texte);
                if (trouve != null) {
                    return trouve;
                }
            }
        }
        return null;
    }

    @Test
    public void tutorielEnQuatreEtapesUneFoisParId() {
        BaseDeTest.connecter(0);
        Carte carte = ouvrirCarte(new Intent());
        ViewGroup racine = (ViewGroup) carte.getWindow().getDecorView();
        // The looper is idled 250 ms before the first check and after each OK, so each tutorial
        // step has time to show.
        attendre(250);
        // The four step titles must appear in this order, each dismissed by its OK button. No OK
        // remains after the fourth.
        String[] titres = {"Recherche", "Géolocalisation", "Création de géotag", "Paramètres"};
        for (String titre : titres) {
            assertNotNull(titre, texteAffiche(racine, titre + ""));
            texteAffiche(racine, "OK").performClick();
            attendre(250);
        }
        assertNull(texteAffiche(racine, "OK"));

        // A second opening for the same user shows no tutorial.
        carte = ouvrirCarte(new Intent());
        attendre(250);
        assertNull(texteAffiche((ViewGroup) carte.getWindow().getDecorView(), "OK"));

        // The Tuto extra set to "1" brings the tutorial back, starting with the search step text.
        carte = ouvrirCarte(new Intent().putExtra("Tuto", "1"));
        attendre(250);
        assertNotNull(texteAffiche((ViewGroup) carte.getWindow().getDecorView(), "Ce bouton sert à lancer une recherche"));
    }

    @Test
    public void retourDemandeAvantDeQuitter() {
        BaseDeTest.connecter(0);
        Carte carte = ouvrirCarte(new Intent());
        // The back key is consumed and shows a support-library confirmation dialog, and the screen
        // does not finish.
        assertTrue(carte.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        android.support.v7.app.AlertDialog dialogue = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogue.isShowing());
        assertFalse(carte.isFinishing());
    }
}
