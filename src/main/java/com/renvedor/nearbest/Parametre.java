/*
 * Holds one settings row: an identifier, two mode flags and a search interval, all set once in the
 * constructor and only read afterwards through getters.
 */
package com.renvedor.nearbest;

public class Parametre
{
    private int id;
    private boolean modeVeille;
    private boolean modeTourisme;
    private int intervalleRecherche;

    /**
     * Stores each argument as given, with no range or value checks.
     */
    public Parametre(int id, boolean modeVeille, boolean modeTourisme, int intervalleRecherche)
    {
        this.id = id;
        this.modeVeille = modeVeille;
        this.modeTourisme = modeTourisme;
        this.intervalleRecherche = intervalleRecherche;
    }

    public int getId() {
        return id;
    }

    public int getIntervalleRecherche() {
        return intervalleRecherche;
    }

    public boolean isModeVeille() {
        return modeVeille;
    }

    public boolean isModeTourisme()
    {
        return modeTourisme;
    }
}
