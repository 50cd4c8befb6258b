package com.renvedor.nearbest;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

public class Main extends AppCompatActivity
{

    // Flèches indiquant le sens de navigation entre les images
    private ImageView imageView_flecheArriere;
    private ImageView imageView_flecheAvant;

    private ViewFlipper viewFlipper;

    private GestureDetector gestureDetectorPerso;

    /**
     * Index of the shown image, 1-based from 1 to 5, matching the five entries of images. The
     * limits 1 and 5 in onFling and in gererAffichage are written out and must follow the size of
     * images.
     */
    private int imageEnCours = 1;

    // Images de présentation affichées dans le viewFlipper
    int[] images = {R.drawable.apercu_bienvenue_1,
                   R.drawable.apercu_compte_2,
                   R.drawable.apercu_recherche_3,
                   R.drawable.apercu_creation_4,
                   R.drawable.apercu_commencons_5};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maine);

        imageView_flecheArriere = findViewById(R.id.ImageView_flecheArriere);
        imageView_flecheAvant = findViewById(R.id.ImageView_flecheAvant);
        viewFlipper = findViewById(R.id.viewFlipper);

        // Ajout des différentes images
        for (int image: images)
        {
            // Instanciation d'un imageview, vue image
            ImageView imageView = new ImageView(this);
            // setImageResource(image) = Utilisation de la ressource qu on posséde, on indique l'image dans la classe R
            imageView.setImageResource(image);
            // Ajout de l'image dans le viewFlipper
            viewFlipper.addView(imageView);
        }

        CGestureDetector cGestureDetector = new CGestureDetector();
        gestureDetectorPerso = new GestureDetector(this, cGestureDetector);
    }

    // Passe à MainActivity et ferme la présentation
    public void onClick(View view)
    {
        Intent passage = new Intent(Main.this, MainActivity.class);
        startActivity(passage);

        // Ends the presentation so the back key does not return to it from MainActivity.
        finish();
    }
    // Dans l ecourteur, faut juste appeler notre fonction pour prendre le gesture comme etant un gestureDetecteur
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch must reach the detector, or onFling is never called; the detector's result
        // is ignored and super decides the return value.
        gestureDetectorPerso.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    class CGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Only the X of the start and end of the gesture count, and the speeds are unused. Right
         * to left goes forward, left to right goes back, and equal X changes nothing.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vitesseX, float vitesseY)
        {
            // Si le vecteurX entre e1.getX = le debut du geste, et e2.getX = la fin du geste
            // Si depuis le debut du geste on a rencontre la fin du geste dans la direction posable
            if (e1.getX() > e2.getX())
            {
                // On incremente l'image, va à l'image suivante
                if(imageEnCours < 5)
                {
                    imageEnCours++;
                    // The animations are set before showNext because they apply to the transition
                    // that follows.
                    viewFlipper.setInAnimation(Main.this, R.anim.suivant_entree);
                    viewFlipper.setOutAnimation(Main.this, R.anim.suivant_sortie);
                    viewFlipper.showNext();
                }
            }
            // Si l effet inverse, gère le cas ou l'utilisateur retourne en arriere
            if (e1.getX() < e2.getX())
            {
                // On decremente l'image, va à l'image precedente
                if(imageEnCours > 1)
                {
                    imageEnCours--;
                    // The back animations replace the forward ones before showPrevious, for the
                    // same reason.
                    viewFlipper.setInAnimation(Main.this, R.anim.precedent_entree);
                    viewFlipper.setOutAnimation(Main.this, R.anim.precedent_sortie);
                    viewFlipper.showPrevious();
                }
            }

            // On appel une fonction, gestion affichage
            gererAffichage();

            // On retourne ce qui attend d'etre retourner
            return super.onFling(e1, e2, vitesseX, vitesseY);
        }
    }

    // Gère notre affichage, affiche les flèches selon l'image en cours
    public void gererAffichage()
    {
        // Only runs after a fling, so on first display the arrows keep the visibility set by the
        // layout.
        switch(imageEnCours)
        {
            // Si on est a la premiere image
            case 1:
                imageView_flecheAvant.setVisibility(View.VISIBLE);
                imageView_flecheArriere.setVisibility(View.INVISIBLE);

                break;
            // Si on est a la derniere image
            case 5:
                imageView_flecheAvant.setVisibility(View.INVISIBLE);
                imageView_flecheArriere.setVisibility(View.VISIBLE);

                break;
            default:
                imageView_flecheAvant.setVisibility(View.VISIBLE);
                imageView_flecheArriere.setVisibility(View.VISIBLE);

                break;
        }
    }
}
