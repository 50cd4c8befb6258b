/*
 * Settings screen that loads the stored search interval and localisation flag from the shared
 * database into a spinner and a switch, then writes both back when the return button is pressed
 * before opening Carte. Both queries in onCreate read the first row of their cursor directly, so
 * they expect the parameter row with id 0 and a connected user row to exist. The back key is
 * intercepted to confirm quitting the whole application.
 */
package com.renvedor.nearbest;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

public class ParametresActivity extends AppCompatActivity
{
    ImageView image;

    Button button_retour = null;
    Switch switch_localisation_permanente = null;

    Spinner liste_intervalle;
    TextView tutoriel;

    /**
     * The labels here and the minutes in intervalleInt are parallel arrays: index i labels the
     * value intervalleInt[i], e.g. "1h" at index 3 is 60 minutes, so both must keep the same
     * length and order.
     */
    String[] intervalle = {"5min", "10min", "20min", "1h", "2h", "24h", "48h"};
    int[] intervalleInt = {5, 10, 20, 60, 120, 1440, 2880};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parametres);

        // Image ouvrant le site de l'application
        image = findViewById(R.id.image_site);

        // Opens the application's website in whatever app handles ACTION_VIEW for that web URI.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent (Intent.ACTION_VIEW , Uri.parse("https://www.projet-appli.example/nearbest/index.htm"));
                startActivity(intent);
            }
        });

        button_retour = findViewById(R.id.Button_retour);
        button_retour.setOnClickListener(retourListener);

        liste_intervalle = findViewById(R.id.liste_intervalle);

        //TEXTVIEW TUTORIEL

        tutoriel = findViewById(R.id.texte_tuto);
        tutoriel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reopens the map screen with the extra "Tuto" set to "1", which Carte can read to
                // show its tutorial.
                Intent revoir_tuto = new Intent(ParametresActivity.this, Carte.class);
                revoir_tuto.putExtra("Tuto","1");
                startActivity(revoir_tuto);

            }
        });

        // The adapter keeps the order of intervalle, so a spinner position is also an index into
        // intervalleInt.
        ArrayAdapter<String> array = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, intervalle);
        liste_intervalle.setAdapter(array);

        String[] requeteChamp = {"IntervalleRecherche"};
        // Condition portant sur la ligne de paramètres d'identifiant 0
        String constrainte = "IdParametre" + " = " + "0";
        // Reads only IntervalleRecherche from the Parametre row whose IdParametre is 0; getInt(0)
        // is that single requested column.
        Cursor curseur = MainActivity.baseDonnees.sqLiteDatabase.query(  "Parametre",
                                                                         requeteChamp,
                                                                         constrainte,
                                                                         null,
                                                                         null,
                                                                         null,
                                                                         null  );

        // Permet de se positionner sur la première ligne résultant du résultat de la requete
        curseur.moveToFirst();
        int intervalleActuel = curseur.getInt(0);
        curseur.close();

        // Finds the first index whose minutes equal the stored value, e.g. stored 120 selects
        // index 4, "2h"; if no value matches, the spinner keeps its default first item.
        for(int i = 0; i < intervalleInt.length; i++)
        {
            if(intervalleInt[i] == intervalleActuel)
            {
                liste_intervalle.setSelection(i);
                // Pushing i past the array length ends the loop after the first match.
                i = intervalleInt.length + 1;
            }
        }

        switch_localisation_permanente = findViewById(R.id.switch_localisation);

        // Etat de localisation de l'utilisateur connecté
        String[] requete = {"EstLocaliseUtilisateur"};
        String position =  "ConnecteUtilisateur" + " = 1";
        // Selects the localisation flag of the user marked as connected; if several rows match,
        // only the first is used.
        Cursor cur = MainActivity.baseDonnees.sqLiteDatabase.query (  "Utilisateur",
                                                                          requete,
                                                                          position,
                                                                          null,
                                                                          null,
                                                                          null,
                                                                          null  );

        cur.moveToFirst();

        // A stored 0 leaves the switch off; any other value turns it on.
        if (cur.getInt(0) == 0)
        {
            switch_localisation_permanente.setChecked(false);
            Log.i("BDD", "Localisé KO " + cur.getInt(0));

        }
        else
        {
            switch_localisation_permanente.setChecked(true);
            Log.i("BDD", "Localisé OK " + cur.getInt(0));
        }
        cur.close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the back key is handled; returning false for other keys leaves them unconsumed.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                Log.i("KEYCODE", "bouton retour enclenché");
                AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
                alert_box.setTitle("Quitter")
                        .setMessage("Voulez vous vraiment quitter NearBest?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface im, int which)
                            {
                                // Confirming ends the whole process rather than just this
                                // activity.
                                System.exit(0);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create()
                        .show();
                // Returning true consumes the back press, so the activity is not finished while
                // the dialog is open; cancelling just closes the dialog.
                return true;
        }

        return false;
    }

    /**
     * Saves the screen's choices and moves to the map: the switch becomes 1 or 0, the spinner
     * position becomes minutes, both go through modifierParametre, then Carte starts and this
     * activity finishes so back does not return here.
     */
    private View.OnClickListener retourListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int estLocalise;
            if(switch_localisation_permanente.isChecked())
            {
                estLocalise = 1;
            }
            else
            {
                estLocalise = 0;
            }

            // For an ArrayAdapter the selected item id equals its position, so it indexes
            // intervalleInt directly, e.g. position 5 gives 1440 minutes.
            int intervalleRecherche = intervalleInt[(int)liste_intervalle.getSelectedItemId()];

            Log.i("BDD", "Localise: " + estLocalise + " Intervalle: " + intervalleRecherche);

            MainActivity.baseDonnees.modifierParametre(estLocalise, intervalleRecherche);

            Intent pageCarte = new Intent(ParametresActivity.this, Carte.class);
            startActivity(pageCarte);
            finish();
        }

    };
}
