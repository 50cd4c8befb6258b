/*
 * Checks the rules of the local base directly: how geotag ids are handed out and duplicates
 * refused, how keywords are normalised and listed, and how the single connected-user slot is
 * filled and cleared.
 */
package com.renvedor.nearbest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the local base that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class BaseDonneesTest {

    private static Geotag geotag(String nom) {
        return new Geotag(nom, "description", " ", 24, 500, 0, 0, "7");
    }

    @Test
    public void idsSuiventLePlusGrandMemeApresUneSuppression() {
        BaseDonnees base = BaseDeTest.connecter(0);
        assertEquals(0, base.ajouterGeotag(geotag("a")));
        assertEquals(1, base.ajouterGeotag(geotag("b")));
        // Adding a geotag identical to an existing one returns -1 instead of an id.
        assertEquals(-1, base.ajouterGeotag(geotag("b")));
        assertEquals(2, base.incrementeId(BaseDonnees.TABLE_GEOTAG, BaseDonnees.GEOTAG_ID));
        base.supprimerGeotag(0);
        // After id 0 is deleted, the next id is still 2, one past the largest remaining id (1),
        // not the freed slot.
        assertEquals(2, base.ajouterGeotag(geotag("c")));
        assertEquals(3, base.incrementeId(BaseDonnees.TABLE_GEOTAG, BaseDonnees.GEOTAG_ID));
        // The geotags above all sit at (0, 0), and a position (0, 0) is refused here while (1, 0)
        // is accepted.
        assertFalse(base.ajouterLocalisation(new Localisation(0, 0)));
        assertTrue(base.ajouterLocalisation(new Localisation(1, 0)));
    }

    @Test
    public void motsClesEnMinusculesReutilisesEtListesSansLesLibellesFixes() {
        BaseDonnees base = BaseDeTest.ouvrir();
        assertEquals(0, base.ajouterMotCle("Piscine"));
        // Keywords are stored lower-cased, so a repeat with different case returns the existing id
        // 0.
        assertEquals(0, base.ajouterMotCle("PISCINE"));
        base.ajouterMotCle("Restaurant");
        base.ajouterMotCle("musée");
        base.ajouterMotCle(" ");
        base.ajouterMotCle("plage");
        // The listing leaves out the other labels added above, including the blank one, and
        // returns only these two.
        assertArrayEquals(new String[] {"piscine", "plage"}, base.getMotCle());
    }

    @Test
    public void connexionAjouteOuReconnecteEtDeconnexionVideLaPlace() {
        BaseDonnees base = BaseDeTest.ouvrir();
        Utilisateur jean = new Utilisateur("jean@nearbest.fr", "motdepasse", "Français", 1, 1);
        base.modifierConnexionUtilisateur(jean, "12", true);
        assertEquals("12", base.getUtilisateurConnecte());
        base.modifierConnexionUtilisateur(null, null, false);
        // Disconnecting puts back " " as the marker for no connected user, and reconnecting the
        // same user restores its id.
        assertEquals(" ", base.getUtilisateurConnecte());
        base.modifierConnexionUtilisateur(jean, "12", true);
        assertEquals("12", base.getUtilisateurConnecte());
    }
}
