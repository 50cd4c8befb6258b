/*
 * Tests the geotag creation form opened at a given position. It covers the keyword list, built
 * from fixed entries plus the keywords in the base, and the free-text keyword field. It also
 * covers the validation error, the photo picker, and what a successful save writes to the Geotag,
 * CorrespondA and MotCle tables before the map reopens on the new point.
 */
package com.renvedor.nearbest;

import static com.renvedor.nearbest.BaseDeTest.classeSuivante;
import static com.renvedor.nearbest.BaseDeTest.suivante;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreationGeotagTest {

    /**
     * The position reaches the form only through the longitude and latitude extras, which the save
     * writes unchanged into the row.
     */
    static CreationGeotag ouvrir(double longitude, double latitude) {
        Intent intent = new Intent().putExtra("longitude", longitude).putExtra("latitude", latitude);
        return Robolectric.buildActivity(CreationGeotag.class, intent).setup().get();
    }

    static void remplir(CreationGeotag creation, String nom, String description) {
        ((EditText) creation.findViewById(R.id.EditText_nom)).setText(nom);
        ((EditText) creation.findViewById(R.id.EditText_description)).setText(description);
    }

    @Test
    public void creationEnregistreLeGeotagEtOuvreLaCarteDessus() {
        BaseDonnees base = BaseDeTest.connecter(0);
        base.ajouterMotCle("boulangerie");
        CreationGeotag creation = ouvrir(2.5, 48.5);

        Spinner motsCle = creation.findViewById(R.id.Spinner_motsCle);
        // The spinner has seven entries: a prompt at position 0, five others, and the keyword
        // added above last at position 6.
        assertEquals(7, motsCle.getCount());
        assertEquals("Choisissez un mot-clé", motsCle.getItemAtPosition(0));
        assertEquals("boulangerie", motsCle.getItemAtPosition(6));
        View nouveauMotCle = creation.findViewById(R.id.EditText_nouveauMotCle);
        // Position 5 reveals the free-text keyword field. The looper is idled so the spinner's
        // selection listener has run before the check.
        motsCle.setSelection(5);
        shadowOf(creation.getMainLooper()).idle();
        assertEquals(View.VISIBLE, nouveauMotCle.getVisibility());
        ((EditText) nouveauMotCle).setText("Piscine");
        ((Spinner) creation.findViewById(R.id.Spinner_duree)).setSelection(3);
        ((Spinner) creation.findViewById(R.id.Spinner_rayon)).setSelection(5);

        remplir(creation, "Piscine Molitor", "Bassin olympique");
        creation.findViewById(R.id.Button_valider).performClick();

        // Finds the saved row by its exact coordinates and joins through CorrespondA to reach its
        // keyword.
        Cursor geotag = base.getBaseDonnees().rawQuery("SELECT g.Nom, g.Duree, g.Rayon, g.IdUtilisateur, m.Nom FROM Geotag g "
                + "JOIN CorrespondA c ON c.IdGeotag = g.IdGeotag JOIN MotCle m ON m.IdMotCle = c.IdMotCle "
                + "WHERE g.Longitude = 2.5 AND g.Latitude = 48.5", null);
        assertTrue(geotag.moveToFirst());
        assertEquals("Piscine Molitor", geotag.getString(0));
        assertEquals(24, geotag.getInt(1));
        assertEquals(1000, geotag.getInt(2));
        assertEquals("7", geotag.getString(3));
        // The typed keyword is stored lower-cased, as ajouterMotCle does.
        assertEquals("piscine", geotag.getString(4));
        geotag.close();

        // After saving, the map screen is started, centred on the new geotag's coordinates.
        Intent carte = suivante(creation);
        assertEquals(Carte.class.getName(), carte.getComponent().getClassName());
        assertEquals(48.5, carte.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(2.5, carte.getDoubleExtra("longitude", 0), 1e-9);
    }

    @Test
    public void nomOuDescriptionManquantAfficheErreur() {
        BaseDonnees base = BaseDeTest.connecter(0);
        CreationGeotag creation = ouvrir(2.5, 48.5);
        View erreur = creation.findViewById(R.id.TextView_erreur_generale);
        assertEquals(View.INVISIBLE, erreur.getVisibility());
        // An empty description alone blocks the save: the error shows and the Geotag table stays
        // empty.
        remplir(creation, "Piscine", "");
        creation.findViewById(R.id.Button_valider).performClick();
        assertEquals(View.VISIBLE, erreur.getVisibility());
        assertEquals(0, base.getBaseDonnees().query("Geotag", null, null, null, null, null, null).getCount());

        // The back button returns to the map without saving anything.
        creation.findViewById(R.id.Button_retour).performClick();
        assertEquals(Carte.class.getName(), classeSuivante(creation));
    }

    /** Picks a one-pixel PNG through the photo button, as the gallery would hand it back. */
    static void choisirPhoto(CreationGeotag creation) {
        // The photo button asks for any image through ACTION_PICK.
        creation.findViewById(R.id.button_photo).performClick();
        Intent choix = suivante(creation);
        assertEquals(Intent.ACTION_PICK, choix.getAction());
        assertEquals("image/*", choix.getType());

        // Each call uses a new content URI, registered to serve the PNG bytes and then handed back
        // as the picker's result.
        Uri uri = Uri.parse("content://media/external/images/" + System.nanoTime());
        byte[] png = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        shadowOf(creation.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png));
        shadowOf(creation).receiveResult(choix, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void photoChoisieAfficheeDansLeFormulaire() {
        BaseDeTest.connecter(0);
        CreationGeotag creation = ouvrir(2.5, 48.5);
        choisirPhoto(creation);
        ImageView photo = creation.findViewById(R.id.image_photo);
        // The form decodes the chosen image and shows it as a bitmap.
        assertNotNull(((BitmapDrawable) photo.getDrawable()).getBitmap());
    }
}
