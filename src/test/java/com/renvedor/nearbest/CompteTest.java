/*
 * Runs the sign-up and log-in screens end to end against the server the app calls. The outcome is
 * read from which error labels are visible, which screen starts next, and which user the local
 * base records as connected. Sign-up checks each form rule separately. Log-in checks empty input,
 * a wrong password, an unreachable server and finally the right pair, which must restore the id
 * that sign-up produced.
 */
package com.renvedor.nearbest;

import static com.renvedor.nearbest.BaseDeTest.classeSuivante;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-up and log-in against the NearBest server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompteTest {

    /** Each run of the stand-in keeps its users: every test signs up its own mail. */
    private static String mailUnique(String nom) {
        // Appending System.nanoTime() gives each call a distinct address, so the only repeated
        // sign-up is the one a test makes on purpose.
        return nom + System.nanoTime() + "@nearbest.fr";
    }

    private static void saisir(Activity ecran, int id, String texte) {
        ((EditText) ecran.findViewById(id)).setText(texte);
    }

    /**
     * Opens a fresh sign-up screen, fills the four fields in order and presses validate. The
     * caller then inspects the errors and the next started screen.
     */
    private static Inscription inscrire(String mail, String confirmationMail, String motDePasse, String confirmation) {
        Inscription inscription = Robolectric.buildActivity(Inscription.class).setup().get();
        saisir(inscription, R.id.EditText_mail, mail);
        saisir(inscription, R.id.EditText_confirmation_mail, confirmationMail);
        saisir(inscription, R.id.EditText_motDePasse, motDePasse);
        saisir(inscription, R.id.EditText_confirmation_motDePasse, confirmation);
        inscription.findViewById(R.id.Button_valider).performClick();
        return inscription;
    }

    private static int visibilite(Activity ecran, int id) {
        return ecran.findViewById(id).getVisibility();
    }

    @Test
    public void inscriptionEnregistreUtilisateurConnectePuisMailDejaInscrit() {
        BaseDonnees base = BaseDeTest.ouvrir();
        String mail = mailUnique("marie");
        Inscription inscription = inscrire(mail, mail, "motdepasse", "motdepasse");
        // A successful sign-up returns to the home page and stores the id from the server as the
        // connected user.
        assertEquals(MainActivity.class.getName(), classeSuivante(inscription));
        String id = base.getUtilisateurConnecte();
        // The id survives Integer.parseInt and back unchanged, so it is a plain decimal number
        // with no spaces or leading zeros.
        assertEquals(id, String.valueOf(Integer.parseInt(id)));

        // Signing up with the same address again shows the already-registered error and starts no
        // screen.
        inscription = inscrire(mail, mail, "motdepasse", "motdepasse");
        assertEquals(View.VISIBLE, visibilite(inscription, R.id.TextView_erreur_mail_deja_inscrit));
        assertNull(classeSuivante(inscription));
    }

    @Test
    public void chaqueControleDInscriptionAfficheSonErreur() {
        BaseDeTest.ouvrir();
        // An empty mail triggers the general error, and the later cases check that this error is
        // hidden again.
        Inscription inscription = inscrire("", "", "motdepasse", "motdepasse");
        assertEquals(View.VISIBLE, visibilite(inscription, R.id.TextView_erreur_generale));

        inscription = inscrire("marie.nearbest.fr", "marie.nearbest.fr", "motdepasse", "motdepasse");
        assertEquals(View.VISIBLE, visibilite(inscription, R.id.TextView_erreur_mail_arobase));
        assertEquals(View.INVISIBLE, visibilite(inscription, R.id.TextView_erreur_generale));

        // One submit can raise several errors at once: here a mismatched confirmation mail and a
        // password that is too short.
        inscription = inscrire("marie@nearbest.fr", "marie@nearbest.com", "court", "court");
        assertEquals(View.VISIBLE, visibilite(inscription, R.id.TextView_erreur_confimation_mail));
        assertEquals(View.VISIBLE, visibilite(inscription, R.id.TextView_erreur_motDePasse));

        // Only the password confirmation differs here, so the mail-confirmation error stays hidden
        // on this new screen.
        inscription = inscrire("marie@nearbest.fr", "marie@nearbest.fr", "motdepasse", "motdepasse2");
        assertEquals(View.VISIBLE, visibilite(inscription, R.id.TextView_erreur_confirmation_motDePasse));
        assertEquals(View.INVISIBLE, visibilite(inscription, R.id.TextView_erreur_confimation_mail));
        assertNull(classeSuivante(inscription));
    }

    /**
     * Opens the log-in screen, types the mail and password, and submits.
     */
    private static Connexion connecter(String mail, String motDePasse) {
        Connexion connexion = Robolectric.buildActivity(Connexion.class).setup().get();
        saisir(connexion, R.id.editText_mail, mail);
        saisir(connexion, R.id.editText_motDePasse, motDePasse);
        connexion.findViewById(R.id.button_valider).performClick();
        return connexion;
    }

    @Test
    public void connexionAccepteLaBonnePaireEtRefuseLeMauvaisMotDePasse() throws Exception {
        BaseDonnees base = BaseDeTest.ouvrir();
        String mail = mailUnique("paul");
        assertEquals(MainActivity.class.getName(), classeSuivante(inscrire(mail, mail, "motdepasse", "motdepasse")));
        String id = base.getUtilisateurConnecte();
        // Disconnects locally so that log-in starts from the empty " " slot.
        base.modifierConnexionUtilisateur(null, null, false);

        Connexion connexion = connecter("", "motdepasse");
        assertEquals(View.VISIBLE, visibilite(connexion, R.id.TextView_erreur_generale));

        // A wrong password shows the combined mail-or-password error and leaves the slot empty.
        connexion = connecter(mail, "mauvais");
        assertEquals(View.VISIBLE, visibilite(connexion, R.id.TextView_erreur_mail_ou_mdp));
        assertNull(classeSuivante(connexion));
        assertEquals(" ", base.getUtilisateurConnecte());
        assertEquals(View.INVISIBLE, visibilite(connexion, R.id.TextView_erreur_generale));

        // serveur injoignable : un message d'erreur, l'écran reste
        Connexion horsLigne = BaseDeTest.sansServeur(() -> connecter(mail, "motdepasse"));
        // An unreachable server shows that same error, and the screen stays open.
        assertEquals(View.VISIBLE, visibilite(horsLigne, R.id.TextView_erreur_mail_ou_mdp));
        assertNull(classeSuivante(horsLigne));

        // The right pair reconnects and restores exactly the id from sign-up.
        connexion = connecter(mail, "motdepasse");
        assertEquals(MainActivity.class.getName(), classeSuivante(connexion));
        assertEquals(id, base.getUtilisateurConnecte());
    }
}
