/*
 * Holds a fixed geographic position as a longitude and latitude pair. The constructor sets both
 * values once, and the two getters read them back.
 */
package com.renvedor.nearbest;

/**
 * A position, built from its longitude and latitude.
 */
public class Localisation
{
    private double longitude;
    private double latitude;

    public Localisation(double longitude, double latitude)
    {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
