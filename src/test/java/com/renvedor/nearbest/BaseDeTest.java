package com.renvedor.nearbest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** Opens the local base as the app does, through the home page, and reads what a screen started. */
final class BaseDeTest {

    private BaseDeTest() {
    }

    static BaseDonnees ouvrir() {
        MainActivity.baseDonnees = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        return MainActivity.baseDonnees;
    }

    /** Opens the base with a connected user of id 7. */
    static BaseDonnees connecter(int estLocalise) {
        BaseDonnees base = ouvrir();
        base.ajouterUtilisateur(new Utilisateur("jean@nearbest.fr", "motdepasse", "Français", 1, estLocalise), "7");
        return base;
    }

    static Intent suivante(Activity activite) {
        return shadowOf(activite).getNextStartedActivity();
    }

    static String classeSuivante(Activity activite) {
        Intent intent = suivante(activite);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Runs the steps while the NearBest server can't be reached: the app's proxy port is closed. */
    static <T> T sansServeur(Callable<T> etapes) throws Exception {
        String port = System.getProperty("https.proxyPort");
        try (ServerSocket ferme = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyPort", String.valueOf(ferme.getLocalPort()));
        }
        try {
            return etapes.call();
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }

    static void attendre(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
