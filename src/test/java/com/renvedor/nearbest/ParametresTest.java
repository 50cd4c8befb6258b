/*
 * Opens the settings screen for a localised user. It checks that the screen shows the stored
 * search interval and location flag, and that the site link and tutorial entry start the right
 * intents. It also checks that the changed values are written to the base only when leaving
 * through the return button.
 */
package com.renvedor.nearbest;

import static com.renvedor.nearbest.BaseDeTest.suivante;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParametresTest {

    @Test
    public void parametresAffichesPuisEnregistresAuRetour() {
        BaseDonnees base = BaseDeTest.connecter(1);
        base.modifierParametre(1, 60);
        ParametresActivity parametres = Robolectric.buildActivity(ParametresActivity.class).setup().get();
        Spinner intervalle = parametres.findViewById(R.id.liste_intervalle);
        Switch localisation = parametres.findViewById(R.id.switch_localisation);
        // A stored interval of 60 is shown as the "1h" entry, and flag 1 shows as a checked
        // switch.
        assertEquals("1h", intervalle.getSelectedItem());
        assertTrue(localisation.isChecked());

        parametres.findViewById(R.id.image_site).performClick();
        Intent site = suivante(parametres);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The site image opens an https address in a viewing intent.
        assertEquals("https", site.getData().getScheme());

        parametres.findViewById(R.id.texte_tuto).performClick();
        Intent tuto = suivante(parametres);
        assertEquals(Carte.class.getName(), tuto.getComponent().getClassName());
        // The tutorial entry reopens the map with the Tuto extra set to "1".
        assertEquals("1", tuto.getStringExtra("Tuto"));

        // Selecting entry 5 leads to 1440 being stored, and unchecking the switch stores 0 for the
        // user's location flag.
        intervalle.setSelection(5);
        localisation.setChecked(false);
        parametres.findViewById(R.id.Button_retour).performClick();
        Cursor lu = base.getBaseDonnees().rawQuery("SELECT IntervalleRecherche, EstLocaliseUtilisateur "
                + "FROM Parametre, Utilisateur WHERE Parametre.IdParametre = 0 AND IdUtilisateur = '7'", null);
        lu.moveToFirst();
        assertEquals(1440, lu.getInt(0));
        assertEquals(0, lu.getInt(1));
        lu.close();
        // Leaving the settings reopens the map.
        assertEquals(Carte.class.getName(), suivante(parametres).getComponent().getClassName());
    }
}
