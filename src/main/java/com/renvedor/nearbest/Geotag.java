/*
 * Holds one geotag in memory, with fields matching the columns of the Geotag table plus a list of
 * keyword names; values are set only through the constructors, and only the keyword list can be
 * replaced afterwards.
 */
package com.renvedor.nearbest;

import java.util.ArrayList;

public class Geotag
{
    private int id;
    private String nom;
    private String description;
    private String contact;
    private int duree;
    private int rayon;
    private double longitude;
    private double latitude;
    private String idUtilisateur;

    /**
     * Starts empty rather than null, so getMotsCles returns null only if setMotsCles was given
     * null.
     */
    private ArrayList<String> motsCles = new ArrayList<String>();

    public Geotag(int id, String nom, String description, String contact, int duree, int rayon, double longitude, double latitude, String idUtilisateur)
    {
        this.id = id;
        this.nom = nom;
        this.description = description;
        this.contact = contact;
        this.duree = duree;
        this.rayon = rayon;
        this.longitude = longitude;
        this.latitude = latitude;
        this.idUtilisateur = idUtilisateur;
    }
    /**
     * Same as the first constructor without an id, so id keeps the int default of 0.
     */
    public Geotag(String nom, String description, String contact, int duree, int rayon, double longitude, double latitude, String idUtilisateur)
    {
        this.nom = nom;
        this.description = description;
        this.contact = contact;
        this.duree = duree;
        this.rayon = rayon;
        this.longitude = longitude;
        this.latitude = latitude;
        this.idUtilisateur = idUtilisateur;
    }
    //GETTERS
    public int getId() {
        return id;
    }

    public int getDuree() {
        return duree;
    }

    public int getRayon() {
        return rayon;
    }

    public String getIdUtilisateur() {
        return idUtilisateur;
    }

    public String getNom() {
        return nom;
    }

    public String getDescription() {
        return description;
    }

    public String getContact() {
        return contact;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this geotag.
     */
    public ArrayList<String> getMotsCles() {
        return motsCles;
    }



    //SETTERS
    public void setMotsCles(ArrayList<String> motsCles) {
        this.motsCles = motsCles;
    }


}
