/*
 * Opens and lays out the app's local SQLite file through Android's SQLiteOpenHelper, which calls
 * onCreate when the file is new, onUpgrade or onDowngrade when the version passed to the
 * constructor differs from the stored one, and onOpen each time a connection is handed out.
 * onCreate builds eight tables from the string constants below and seeds one settings row and one
 * location row. Any version change, up or down, drops every table and runs onCreate again, so all
 * stored rows are lost. Foreign keys between the tables are only enforced once onOpen has switched
 * them on for a writable connection.
 */
package com.renvedor.nearbest;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHandler extends SQLiteOpenHelper
{
    /**
     * File name handed to SQLiteOpenHelper in the constructor; changing it makes the helper open a
     * different, empty database.
     */
    private static final String NOM = "nearBest.db";

    //Requêtes de création de la table :
    private static final String CREER_PARAMETRE = "CREATE TABLE Parametre("
            + "IdParametre int (11) NOT NULL, "
            + "ModeVeille int NOT NULL, "
            + "ModeTourisme int NOT NULL, "
            + "IntervalleRecherche Int, "
            + "PRIMARY KEY (IdParametre) )"
            + ";";



    /**
     * Rows are keyed by the exact pair of doubles, so with foreign keys on, Utilisateur and Geotag
     * rows can only use a coordinate pair already inserted here.
     */
    private static final String CREER_LOCALISATION = "CREATE TABLE Localisation("
            + "Longitude Double NOT NULL, "
            + "Latitude Double NOT NULL, "
            + "PRIMARY KEY (Longitude, Latitude) )"
            + ";";

    /**
     * MailUtilisateur is UNIQUE, so a second user with the same mail is rejected with a constraint
     * error; each user must also point at an existing Parametre row and Localisation pair.
     */
    private static final String CREER_UTILISATEUR = "CREATE TABLE Utilisateur("
            + "IdUtilisateur Varchar (254) NOT NULL, "
            + "MailUtilisateur Varchar (254) NOT NULL, "
            + "MotDePasseUtilisateur Varchar (30) NOT NULL, "
            + "ConnecteUtilisateur Int NOT NULL, "
            + "EstLocaliseUtilisateur Int NOT NULL, "
            + "Langue Varchar (25) NOT NULL, "
            + "Longitude Double NOT NULL, "
            + "Latitude Double NOT NULL, "
            + "IdParametre Int NOT NULL, "
            + "PRIMARY KEY (IdUtilisateur), "
            + "UNIQUE (MailUtilisateur), "
            + "FOREIGN KEY (Longitude, Latitude) REFERENCES Localisation(Longitude, Latitude), "
            + "FOREIGN KEY (IdParametre) REFERENCES Parametre(IdParametre) )"
            + ";";

    private static final String CREER_GEOTAG = "CREATE TABLE Geotag("
            + "IdGeotag int (11) NOT NULL, "
            + "Nom Varchar (30) NOT NULL, "
            + "Description Varchar (254) NOT NULL, "
            + "Contact Varchar (254), "
            + "Duree Int NOT NULL, "
            + "Rayon Int NOT NULL, "
            + "Longitude Double NOT NULL, "
            + "Latitude Double NOT NULL, "
            + "IdUtilisateur Varchar (254) NOT NULL, "
            + "PRIMARY KEY (IdGeotag), "
            + "FOREIGN KEY (Longitude, Latitude) REFERENCES Localisation(Longitude, Latitude), "
            + "FOREIGN KEY (IdUtilisateur) REFERENCES Utilisateur(IdUtilisateur) )"
            + ";";

    private static final String CREER_RECHERCHE = "CREATE TABLE Recherche("
            + "IdRecherche int (11) NOT NULL, "
            + "Date Date NOT NULL, "
            + "IdUtilisateur Varchar (254), "
            + "PRIMARY KEY (IdRecherche), "
            + "FOREIGN KEY (IdUtilisateur) REFERENCES Utilisateur(IdUtilisateur) )"
            + ";";

    private static final String CREER_MOTCLE = "CREATE TABLE MotCle("
            + "IdMotCle int (11) NOT NULL, "
            + "Nom Varchar (60) NOT NULL, "
            + "PRIMARY KEY (IdMotCle), "
            + "UNIQUE (Nom) )"
            + ";";

    /**
     * Join table between searches and keywords; the composite key lets one search hold many
     * keywords but each pair only once.
     */
    private static final String CREER_COMPORTE = "CREATE TABLE Comporte("
            + "IdRecherche int (11) NOT NULL, "
            + "IdMotCle int (11) NOT NULL, "
            + "PRIMARY KEY (IdRecherche, IdMotCle), "
            + "FOREIGN KEY (IdRecherche) REFERENCES Recherche(IdRecherche), "
            + "FOREIGN KEY (IdMotCle) REFERENCES MotCle(IdMotCle) )"
            + ";";

    /**
     * Same pattern as Comporte, linking geotags to keywords.
     */
    private static final String CREER_CORRESPONDA = "CREATE TABLE CorrespondA("
            + "IdGeotag int (11) NOT NULL, "
            + "IdMotCle int (11) NOT NULL, "
            + "PRIMARY KEY (IdGeotag, IdMotCle), "
            + "FOREIGN KEY (IdGeotag) REFERENCES Geotag(IdGeotag), "
            + "FOREIGN KEY (IdMotCle) REFERENCES MotCle(IdMotCle)"
            + ");";

    //Requêtes de suppression de toutes les tables
    private static final String SUPPRIMER_PARAMETRE = "DROP TABLE IF EXISTS Parametre;";
    private static final String SUPPRIMER_LOCALISATION = "DROP TABLE IF EXISTS Localisation;";
    private static final String SUPPRIMER_UTILISATEUR = "DROP TABLE IF EXISTS Utilisateur;";
    private static final String SUPPRIMER_GEOTAG = "DROP TABLE IF EXISTS Geotag;";
    private static final String SUPPRIMER_RECHERCHE = "DROP TABLE IF EXISTS Recherche;";
    private static final String SUPPRIMER_MOTCLE = "DROP TABLE IF EXISTS MotCle;";
    private static final String SUPPRIMER_COMPORTE = "DROP TABLE IF EXISTS Comporte;";
    private static final String SUPPRIMER_CORRESPONDA = "DROP TABLE IF EXISTS CorrespondA;";

    /**
     * The helper compares versionBaseDeDonnees with the version stored in the file on first open
     * and calls onUpgrade or onDowngrade when they differ; a value below 1 makes SQLiteOpenHelper
     * throw IllegalArgumentException.
     */
    public DatabaseHandler(Context context, int versionBaseDeDonnees)
    {
        super(context, NOM, null, versionBaseDeDonnees);
    }

    // Création de la base de donnée
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.i("BDD", "CREATION base de données");

        // Tables are created parents first, so Localisation and Parametre exist before the tables
        // whose foreign keys name them.
        db.execSQL(CREER_LOCALISATION);
        db.execSQL(CREER_PARAMETRE);
        db.execSQL(CREER_UTILISATEUR);
        db.execSQL(CREER_GEOTAG);
        db.execSQL(CREER_RECHERCHE);
        db.execSQL(CREER_MOTCLE);
        db.execSQL(CREER_COMPORTE);
        db.execSQL(CREER_CORRESPONDA);

        Log.i("BDD", "Création nouveau Paramètre");
        ContentValues value = new ContentValues();
        // Seeds a single settings row with id 0: ModeVeille true is stored as 1, ModeTourisme
        // false as 0, and IntervalleRecherche as 15.
        value.put("IdParametre", 0);
        value.put("ModeVeille", true);
        value.put("ModeTourisme", false);
        value.put("IntervalleRecherche", 15);
        db.insert("Parametre", null, value);
        //Nettoie les parametres et ressert le meme objet
        value.clear();
        
        Log.i("BDD", "Création nouvelle Localisation");
        // A location row at (0, 0) gives the Longitude/Latitude foreign keys a matching row for
        // any record stored at that pair.
        value.put("Longitude", 0);
        value.put("Latitude", 0);
        db.insert("Localisation", null, value);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db , int oldVersion, int newVersion)
    {
        Log.i("BDD", "UPGRADE base de données");

        // IF EXISTS keeps each drop from failing when a table is absent; onCreate below then
        // rebuilds the tables and reseeds the default rows.
        db.execSQL(SUPPRIMER_LOCALISATION);
        db.execSQL(SUPPRIMER_PARAMETRE);
        db.execSQL(SUPPRIMER_UTILISATEUR);
        db.execSQL(SUPPRIMER_GEOTAG);
        db.execSQL(SUPPRIMER_RECHERCHE);
        db.execSQL(SUPPRIMER_MOTCLE);
        db.execSQL(SUPPRIMER_COMPORTE);
        db.execSQL(SUPPRIMER_CORRESPONDA);

        //Puis on recrée toutes les tables
        this.onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db , int oldVersion, int newVersion)
    {
        // Swapping the versions changes nothing because onUpgrade ignores them; the override is
        // needed since SQLiteOpenHelper's default onDowngrade throws an exception.
        onUpgrade(db, newVersion, oldVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
        // SQLite leaves foreign key checks off by default and the setting belongs to each
        // connection, so it is switched on at every open of a writable database.
        if (!db.isReadOnly())
        {
            // Activation des cles etrangeres sur la db.
            db.execSQL("PRAGMA foreign_keys=ON");
        }
    }
}
