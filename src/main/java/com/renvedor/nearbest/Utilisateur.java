/*
 * Holds one user record: identifier, mail, password, connection and localisation flags stored as
 * ints, language, coordinates and a settings id, exposed only through getters. The full
 * constructor sets every field; the short one leaves the id null and sets coordinates to 0.0 and
 * idParametre to 0.
 */
package com.renvedor.nearbest;

public class Utilisateur {

    private String id;
    private String mail;
    private String motDePasse;
    private int connecte;
    private int estLocalise;
    private String langue;
    private double longitude;
    private double latitude;
    private int idParametre;

    public Utilisateur(String id, String mail, String motDePasse, int connecte,
                       int estLocalise, String langue, double longitude,
                       double latitude, int idParametre) {

        this.id = id;
        this.mail = mail;
        this.motDePasse = motDePasse;
        this.connecte = connecte;
        this.estLocalise = estLocalise;
        this.langue = langue;
        this.longitude = longitude;
        this.latitude = latitude;
        this.idParametre = idParametre;
    }

    /**
     * Takes the language third, unlike the full constructor, so callers passing an id first place
     * it in mail.
     */
    public Utilisateur(String mail, String motDePasse, String langue,
                       int connecte, int estLocalise) {

        this.mail = mail;
        this.motDePasse = motDePasse;
        this.connecte = connecte;
        this.estLocalise = estLocalise;
        this.langue = langue;
        this.longitude = 0.0;
        this.latitude = 0.0;
        this.idParametre = 0;
    }

    public String getId() {
        return id;
    }

    public String getMail() {
        return mail;
    }


    public String getMotDePasse() {
        return motDePasse;
    }

    /**
     * Returns the raw int flag rather than a boolean.
     */
    public int isConnecte() {
        return connecte;
    }

    public int isEstLocalise() {
        return estLocalise;
    }

    public String getLangue() {
        return langue;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public int getIdParametre() {
        return idParametre;
    }
}
