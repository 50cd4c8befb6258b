package com.renvedor.nearbest;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

/**
 * Splash screen shown for temps (1500 ms). On first launch it routes to Main; on every later
 * launch it goes to MainActivity.
 */
public class SplashEcran extends AppCompatActivity {

    // Temps de delai en millisecondes
    int temps = 1500;

    // Garde la tâche en attente pour l'annuler si l'écran est détruit avant le délai
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashecran);

        // Pause temporaire grace au delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Verification si l'activite est executé pour la premiere fois
                SharedPreferences pref = getSharedPreferences("ActivityPREF", MODE_PRIVATE);

                // The flag is written before leaving on the first run, so Main is shown once per
                // app data.
                if(pref.getBoolean("activity_executed", false)){
                    // Application deja lancee auparavant
                    Intent mainIntent = new Intent(SplashEcran.this, MainActivity.class);
                    SplashEcran.this.startActivity(mainIntent);
                    finish();
                } else{
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putBoolean("activity_executed", true);
                    // commit() writes synchronously, so the flag is stored before the next
                    // activity starts.
                    ed.commit();
                    // Premier lancement de l'application
                    Intent mainIntent = new Intent(SplashEcran.this, Main.class);
                    SplashEcran.this.startActivity(mainIntent);
                    finish();
                }
            }
        },temps);

    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
