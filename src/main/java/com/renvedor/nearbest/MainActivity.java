package com.renvedor.nearbest;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Page d'accueil : ouvre une fois la base locale que tous les écrans utilisent, propose la
 * connexion et l'inscription, et passe à la carte quand un utilisateur est déjà connecté.
 */
public class MainActivity extends AppCompatActivity
{
    public static BaseDonnees baseDonnees = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (baseDonnees == null) {
            baseDonnees = new BaseDonnees(getApplicationContext());
            baseDonnees.open();
        }

        // getUtilisateurConnecte rend " " quand personne n'est connecté
        if (!baseDonnees.getUtilisateurConnecte().equals(" ")) {
            startActivity(new Intent(this, Carte.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        Button button_connexion = findViewById(R.id.Button_connexion);
        button_connexion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Connexion.class));
                finish();
            }
        });

        Button button_inscription = findViewById(R.id.Button_inscription);
        button_inscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Inscription.class));
                finish();
            }
        });
    }
}
