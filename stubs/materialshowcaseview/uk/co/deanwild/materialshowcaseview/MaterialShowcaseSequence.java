/*
 * Stand-in for the MaterialShowcaseView library, which no registry here serves: only the members
 * that the app calls. Shows its steps one after the other; a sequence ID that was shown once is
 * remembered in the app's preferences and not shown again.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {

    static final String PREFERENCES = "material_showcaseview_prefs";

    private final Activity activity;
    private final String sequenceId;
    private ShowcaseConfig config = new ShowcaseConfig();
    private final List<MaterialShowcaseView> etapes = new ArrayList<>();
    private int etapeSuivante = 0;

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView etape) {
        etapes.add(etape);
        return this;
    }

    public void start() {
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.getBoolean(sequenceId, false)) {
            return;
        }
        preferences.edit().putBoolean(sequenceId, true).apply();
        afficherSuivante();
    }

    private void afficherSuivante() {
        if (etapeSuivante < etapes.size()) {
            etapes.get(etapeSuivante++).afficher(config.getDelay(), new Runnable() {
                @Override
                public void run() {
                    afficherSuivante();
                }
            });
        }
    }
}
