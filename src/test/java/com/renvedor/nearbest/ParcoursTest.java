package com.renvedor.nearbest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcoursTest {

    @Before
    public void baseNeuve() {
        MainActivity.baseDonnees = null;
    }

    @Test
    public void splashOuvrePresentationPuisAccueil() {
        SplashEcran splash = Robolectric.buildActivity(SplashEcran.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent suivante = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main.class.getName(), suivante.getComponent().getClassName());

        SplashEcran encore = Robolectric.buildActivity(SplashEcran.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(MainActivity.class.getName(),
                shadowOf(encore).getNextStartedActivity().getComponent().getClassName());
    }
}
