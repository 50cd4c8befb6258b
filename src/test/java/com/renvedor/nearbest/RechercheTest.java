package com.renvedor.nearbest;

import static com.renvedor.nearbest.BaseDeTest.classeSuivante;
import static com.renvedor.nearbest.BaseDeTest.suivante;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Geotag publication and search against the NearBest server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RechercheTest {

    private static String publier(double longitude, double latitude, String nom, String description, boolean photo)
            throws Exception {
        CreationGeotag creation = CreationGeotagTest.ouvrir(longitude, latitude);
        if (photo) {
            CreationGeotagTest.choisirPhoto(creation);
        }
        CreationGeotagTest.remplir(creation, nom, description);
        creation.findViewById(R.id.Button_valider).performClick();
        suivante(creation);
        return creation.publicationTask.get();
    }

    private static ListView rechercher(String mots, double longitude, double latitude) throws InterruptedException {
        Intent intent = new Intent().putExtra(RechercheActivity.SEARCH, mots)
                .putExtra("longitude", longitude).putExtra("latitude", latitude);
        RechercheActivity recherche = Robolectric.buildActivity(RechercheActivity.class, intent).setup().get();
        ListView liste = recherche.findViewById(R.id.listView);
        for (int i = 0; i < 400 && liste.getAdapter() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return liste;
    }

    private static View ligne(ListView liste, int position) {
        return liste.getAdapter().getView(position, null, liste);
    }

    private static String texte(View ligne, int id) {
        return ((TextView) ligne.findViewById(id)).getText().toString();
    }

    private static Bitmap photo(View ligne) {
        return ((BitmapDrawable) ((ImageView) ligne.findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    @Test
    public void publicationSansPhotoParvientAuServeur() throws Exception {
        BaseDeTest.connecter(0);
        String mot = "boulangerie" + System.nanoTime();
        assertTrue(publier(2.2, 48.9, "Chez Paul", mot, false).contains("id_contrib"));

        ListView liste = rechercher(mot, 2.2, 48.9);
        assertEquals(1, liste.getAdapter().getCount());
        assertEquals("Chez Paul\n" + mot + "\n ", texte(ligne(liste, 0), R.id.description));
    }

    @Test
    public void resultatsAvecEtSansPhotoOuvrentChacunSaPosition() throws Exception {
        BaseDonnees base = BaseDeTest.connecter(0);
        String mot = "fromagerie" + System.nanoTime();
        publier(2.30, 48.80, "Chez Marie", mot + " du marché", true);
        base.modifierConnexionUtilisateur(null, null, false);
        base.modifierConnexionUtilisateur(new Utilisateur("luc@nearbest.fr", "motdepasse", "Français", 1, 0), "8", true);
        publier(2.40, 49.50, "Chez Luc", mot + " de Senlis", false);

        ListView liste = rechercher(mot, 2.31, 48.81);
        ListAdapter resultats = liste.getAdapter();
        assertEquals(2, resultats.getCount());
        assertTrue(texte(ligne(liste, 0), R.id.description).contains("du marché"));
        assertNotNull(photo(ligne(liste, 0)));
        assertTrue(texte(ligne(liste, 1), R.id.description).contains("de Senlis"));
        assertNull(photo(ligne(liste, 1)));
        assertTrue(texte(ligne(liste, 1), R.id.date).startsWith("20"));

        RechercheActivity recherche = (RechercheActivity) liste.getContext();
        liste.performItemClick(ligne(liste, 0), 0, resultats.getItemId(0));
        Intent carte = suivante(recherche);
        assertEquals(Carte.class.getName(), carte.getComponent().getClassName());
        assertEquals(48.80, carte.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(2.30, carte.getDoubleExtra("longitude", 0), 1e-9);

        Cursor enregistre = base.getBaseDonnees().rawQuery("SELECT g.Description, g.IdUtilisateur, m.Nom FROM Geotag g "
                + "JOIN CorrespondA c ON c.IdGeotag = g.IdGeotag JOIN MotCle m ON m.IdMotCle = c.IdMotCle "
                + "JOIN Comporte k ON k.IdMotCle = m.IdMotCle WHERE g.Latitude = 48.8 AND g.Nom = ' '", null);
        assertTrue(enregistre.moveToFirst());
        assertTrue(enregistre.getString(0).contains("du marché"));
        assertEquals("7", enregistre.getString(1));
        assertEquals(mot, enregistre.getString(2));
        enregistre.close();
    }

    @Test
    public void sansResultatLigneVideEtBarreRelanceLaRecherche() throws Exception {
        BaseDeTest.connecter(0);
        ListView liste = rechercher("introuvable" + System.nanoTime(), 2.3, 48.8);
        assertEquals(1, liste.getAdapter().getCount());
        assertEquals("Pas de résultats", texte(ligne(liste, 0), R.id.date));
        RechercheActivity recherche = (RechercheActivity) liste.getContext();
        liste.performItemClick(ligne(liste, 0), 0, 0);
        assertNull(suivante(recherche));

        ((EditText) recherche.findViewById(R.id.EditText_barreRecherche2)).setText("pizza");
        recherche.findViewById(R.id.Button_lancerRecherche2).performClick();
        Intent relance = suivante(recherche);
        assertEquals(RechercheActivity.class.getName(), relance.getComponent().getClassName());
        assertEquals("pizza", relance.getStringExtra(RechercheActivity.SEARCH));
        assertEquals(48.8, relance.getDoubleExtra("latitude", 0), 1e-9);

        recherche.findViewById(R.id.Button_retour).performClick();
        assertEquals(Carte.class.getName(), classeSuivante(recherche));

        // serveur injoignable : liste vide et attente fermée
        ListView horsLigne = BaseDeTest.sansServeur(() -> rechercher("pizza", 2.3, 48.8));
        assertEquals(0, horsLigne.getAdapter().getCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
