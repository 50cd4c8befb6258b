/*
 * Data holder for a search, filled by one of four constructors that each set a different subset of
 * fields: an id with keywords, a date string with a description and optional bitmap, or a single
 * string. Fields a constructor skips keep their defaults, 0 or null.
 */
package com.renvedor.nearbest;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.Vector;

public class Recherche
{
    private int id_Recherche;
    private int date_Recherche;
    private Vector<String> motsCles;

    private String date;
    private String description;
    private Bitmap image;

    private String chaine;

    public Recherche(int id_Recherche, Vector<String> motsCles) {
        this.id_Recherche = id_Recherche;
        this.motsCles = motsCles;
        Date date = new Date();
        // Date.getDate() returns only the day of the month, so date_Recherche holds a number from
        // 1 to 31, e.g. 14 on the fourteenth.
        this.date_Recherche = date.getDate();
    }

    public Recherche(String date, String description, Bitmap image) {
        this.date = date;
        this.description = description;
        this.image = image;
    }

    public Recherche(String date, String description) {
        this.date = date;
        this.description = description;
    }

    public Recherche(String chaine)
    {
        this.chaine = chaine;
    }


    public int getId_Recherche() {
        return id_Recherche;
    }

    public int getDate_Recherche() {
        return date_Recherche;
    }

    public Vector<String> getMotsCles() {
        return motsCles;
    }

    /**
     * Appends to the same vector given to the first constructor, the only one that sets motsCles,
     * so the caller's vector sees the addition.
     */
    public void ajouterMotsCles(String motCle) {
        this.motsCles.add(motCle);
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public Bitmap getImage() {
        return image;
    }
}
