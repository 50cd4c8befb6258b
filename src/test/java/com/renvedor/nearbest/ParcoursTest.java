/*
 * Follows the app's entry path: the splash screen, the swipeable introduction, and the home page's
 * choice between log-in, sign-up and the map. Each screen is built directly with Robolectric, and
 * its next started screen is read through classeSuivante. The main looper is idled wherever the
 * splash screen waits.
 */
package com.renvedor.nearbest;

import static com.renvedor.nearbest.BaseDeTest.attendre;
import static com.renvedor.nearbest.BaseDeTest.classeSuivante;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcoursTest {

    @Test
    public void splashOuvrePresentationPuisAccueil() {
        SplashEcran splash = Robolectric.buildActivity(SplashEcran.class).setup().get();
        // Nothing starts before the delay. After 1.5 s, the first launch goes to the introduction.
        assertEquals(null, classeSuivante(splash));
        attendre(1500);
        assertEquals(Main.class.getName(), classeSuivante(splash));

        // A second launch goes straight to the home page, so the first run is remembered between
        // splash instances.
        SplashEcran encore = Robolectric.buildActivity(SplashEcran.class).setup().get();
        attendre(1500);
        assertEquals(MainActivity.class.getName(), classeSuivante(encore));
    }

    /**
     * A horizontal swipe made of a down, a move halfway and an up, all at y 500. Going from 800 to
     * 100 moves forward, and the reverse moves back.
     */
    private static void glisser(Main main, float deX, float aX) {
        long t = SystemClock.uptimeMillis();
        main.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, deX, 500, 0));
        main.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (deX + aX) / 2, 500, 0));
        main.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, aX, 500, 0));
    }

    @Test
    public void presentationDefileEtOuvreAccueil() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ViewFlipper flipper = main.findViewById(R.id.viewFlipper);
        View arriere = main.findViewById(R.id.ImageView_flecheArriere);
        View avant = main.findViewById(R.id.ImageView_flecheAvant);
        // There are five pages; the back arrow is hidden on the first page and the forward arrow
        // on the last.
        assertEquals(5, flipper.getChildCount());
        assertEquals(View.INVISIBLE, arriere.getVisibility());

        glisser(main, 800, 100);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(View.VISIBLE, arriere.getVisibility());
        assertEquals(View.VISIBLE, avant.getVisibility());

        // Five more forward swipes stop at the last page, index 4, instead of wrapping around.
        for (int i = 0; i < 5; i++) {
            glisser(main, 800, 100);
        }
        assertEquals(4, flipper.getDisplayedChild());
        assertEquals(View.INVISIBLE, avant.getVisibility());

        glisser(main, 100, 800);
        assertEquals(3, flipper.getDisplayedChild());
        assertEquals(View.VISIBLE, avant.getVisibility());

        // The start button opens the home page and finishes the introduction.
        main.findViewById(R.id.Button_commencer).performClick();
        assertEquals(MainActivity.class.getName(), classeSuivante(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void accueilOffreConnexionEtInscriptionPuisCarteQuandConnecte() {
        // Clearing the shared base makes this home page open a new one, which the later home pages
        // must reuse.
        MainActivity.baseDonnees = null;
        MainActivity accueil = Robolectric.buildActivity(MainActivity.class).setup().get();
        BaseDonnees base = MainActivity.baseDonnees;
        accueil.findViewById(R.id.Button_connexion).performClick();
        assertEquals(Connexion.class.getName(), classeSuivante(accueil));

        accueil = Robolectric.buildActivity(MainActivity.class).setup().get();
        accueil.findViewById(R.id.Button_inscription).performClick();
        assertEquals(Inscription.class.getName(), classeSuivante(accueil));
        // A second home page keeps the same base instance, because the base is opened only while
        // the field is null.
        assertSame(base, MainActivity.baseDonnees);

        // Once a user is stored as connected, the home page skips its buttons and goes straight to
        // the map.
        base.ajouterUtilisateur(new Utilisateur("jean@nearbest.fr", "motdepasse", "Français", 1, 0), "7");
        accueil = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Carte.class.getName(), classeSuivante(accueil));
    }
}
