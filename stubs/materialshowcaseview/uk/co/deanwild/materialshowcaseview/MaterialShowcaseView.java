/*
 * Stand-in for the MaterialShowcaseView library, which no registry here serves: only the members
 * that the app calls. One tutorial step: a dimmed layer over the activity with its title, its text
 * and a dismiss button, placed under the view it points at.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    private final Activity activity;
    private View target;
    private final TextView titre;
    private final TextView contenu;
    private final Button bouton;
    private final LinearLayout panneau;

    MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(0xCC000000);
        setClickable(true);

        panneau = new LinearLayout(activity);
        panneau.setOrientation(LinearLayout.VERTICAL);
        panneau.setPadding(32, 32, 32, 32);
        titre = new TextView(activity);
        titre.setTextColor(Color.WHITE);
        titre.setTextSize(22);
        contenu = new TextView(activity);
        contenu.setTextColor(Color.WHITE);
        bouton = new Button(activity);
        panneau.addView(titre);
        panneau.addView(contenu);
        panneau.addView(bouton);
        addView(panneau, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows the step after the delay; a click on its dismiss button removes it, then runs suite. */
    void afficher(long delai, final Runnable suite) {
        bouton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) getParent()).removeView(MaterialShowcaseView.this);
                suite.run();
            }
        });
        final ViewGroup racine = (ViewGroup) activity.getWindow().getDecorView();
        racine.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                if (target != null) {
                    int[] position = new int[2];
                    target.getLocationInWindow(position);
                    panneau.setTranslationY(position[1] + target.getHeight());
                }
                racine.addView(MaterialShowcaseView.this, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }, delai);
    }

    public static class Builder {

        private final MaterialShowcaseView vue;

        public Builder(Activity activity) {
            vue = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            vue.target = target;
            return this;
        }

        public Builder setTitleText(CharSequence texte) {
            vue.titre.setText(texte);
            return this;
        }

        public Builder setContentText(CharSequence texte) {
            vue.contenu.setText(texte);
            return this;
        }

        public Builder setDismissText(CharSequence texte) {
            vue.bouton.setText(texte);
            return this;
        }

        public MaterialShowcaseView build() {
            return vue;
        }
    }
}
