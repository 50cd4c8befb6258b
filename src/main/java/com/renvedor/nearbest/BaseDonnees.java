/*
 * Wraps the app's local SQLite database: the handler built in the constructor supplies a writable
 * connection once open() is called, and every other method reads or writes through that shared
 * connection, so open() must come before any query and close() after. Most insert methods first
 * look for a row with the same key fields and insert only when none matches, taking new integer
 * ids from incrementeId. Keywords are linked to searches through Comporte and to geotags through
 * CorrespondA, so a caller first gets the keyword, search or geotag id from the add methods and
 * then passes the pair to a link method. The connected flag on Utilisateur drives
 * getUtilisateurConnecte, modifierParametre and the disconnect path.
 */
package com.renvedor.nearbest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class BaseDonnees {

	protected static final String TABLE_GEOTAG = "Geotag";
	protected static final String TABLE_LOCALISATION = "Localisation";
	protected static final String TABLE_PARAMETRE = "Parametre";
	protected static final String TABLE_MOTCLE = "MotCle";
	protected static final String TABLE_RECHERCHE = "Recherche";
	protected static final String TABLE_UTILISATEUR = "Utilisateur";
	protected static final String TABLE_CORRESPONDA = "CorrespondA";
	protected static final String TABLE_COMPORTE = "Comporte";

	protected static final String GEOTAG_ID = "IdGeotag";
	protected static final String GEOTAG_NOM = "Nom";
	protected static final String GEOTAG_DESCRIPTION = "Description";
	protected static final String GEOTAG_CONTACT = "Contact";
	protected static final String GEOTAG_DUREE = "Duree";
	protected static final String GEOTAG_RAYON = "Rayon";
	protected static final String GEOTAG_LONGITUDE = "Longitude";
	protected static final String GEOTAG_LATITUDE = "Latitude";
	protected static final String GEOTAG_UTILISATEUR_ID = "IdUtilisateur";

	protected static final String LOCALISATION_LONGITUDE = "Longitude";
	protected static final String LOCALISATION_LATITUDE = "Latitude";

	protected static final String PARAMETRE_ID = "IdParametre";
	protected static final String PARAMETRE_MODEVEILLE = "ModeVeille";
	protected static final String PARAMETRE_MODETOURISME = "ModeTourisme";
	protected static final String PARAMETRE_INTERVALLERECHERCHE = "IntervalleRecherche";

	protected static final String MOTCLE_ID = "IdMotCle";
	protected static final String MOTCLE_NOM = "Nom";

	protected static final String RECHERCHE_ID = "IdRecherche";
	protected static final String RECHERCHE_DATE = "Date";
	protected static final String RECHERCHE_UTILISATEUR_ID = "IdUtilisateur";

	protected static final String UTILISATEUR_ID = "IdUtilisateur";
	protected static final String UTILISATEUR_MAIL = "MailUtilisateur";
	protected static final String UTILISATEUR_MOTDEPASSE = "MotDePasseUtilisateur";
	protected static final String UTILISATEUR_CONNECTE = "ConnecteUtilisateur";
	protected static final String UTILISATEUR_ESTLOCALISE = "EstLocaliseUtilisateur";
	protected static final String UTILISATEUR_LANGUE = "Langue";
	protected static final String UTILISATEUR_LONGITUDE = "Longitude";
	protected static final String UTILISATEUR_LATITUDE = "Latitude";
	protected static final String UTILISATEUR_PARAMETRE_ID = "IdParametre";

	private static final String[] UTILISATEUR_COLONNES = {
	UTILISATEUR_ID,
	UTILISATEUR_MAIL,
	UTILISATEUR_MOTDEPASSE,
	UTILISATEUR_CONNECTE,
	UTILISATEUR_ESTLOCALISE,
	UTILISATEUR_LANGUE,
	UTILISATEUR_LONGITUDE,
	UTILISATEUR_LATITUDE,
	UTILISATEUR_PARAMETRE_ID,
	};

	/**
	 * Lists each Geotag column that ajouterGeotag writes, so a projection can read a whole geotag
	 * row.
	 */
	protected static final String[] GEOTAG_COLONNES= {
		GEOTAG_ID,
		GEOTAG_NOM,
		GEOTAG_DESCRIPTION,
		GEOTAG_CONTACT,
		GEOTAG_DUREE,
		GEOTAG_RAYON,
		GEOTAG_LONGITUDE,
		GEOTAG_LATITUDE,
		GEOTAG_UTILISATEUR_ID
	};

	/**
	 * Null until open() runs; each query, update and close() uses it, so calling any of them first
	 * throws NullPointerException.
	 */
	protected SQLiteDatabase sqLiteDatabase = null;

	protected DatabaseHandler handler = null;

	public BaseDonnees(Context monContexte) {
		// Only builds the helper, passing 4 as the schema version; no database is opened here.
		this.handler = new DatabaseHandler(monContexte,4);
	}

	public SQLiteDatabase getBaseDonnees() {
		return sqLiteDatabase;
	}

	public void open() throws SQLiteException {
		// Replaces the shared connection; it may throw SQLiteException when the database cannot be
		// opened for writing.
		this.sqLiteDatabase = handler.getWritableDatabase();
	}

	public void close() {
		// Closes the shared connection, but the field still refers to it, so open() must be called
		// again before any further query.
		this.sqLiteDatabase.close();
	}

	// Empty table gives 0; otherwise max + 1, so an id left free by a deletion is never taken twice.
	public int incrementeId(String nomTable, String nomColonne) {
		int id = 0;

		Log.i("BDD","Incrémente Id de Table: "+nomTable+" colonne: "+nomColonne);
		// This first query only decides between the empty-table case and the max() case; its rows
		// are counted and then discarded.
		Cursor cursor = this.sqLiteDatabase.query(nomTable, new String[] { nomColonne },
		null, null, null, null, null);
		cursor.moveToFirst();

		int nbTuple = cursor.getCount();
		cursor.close();

		Log.i("BDD","Nombre de tuples dans la table "+nomTable+": "+nbTuple);

		if (nbTuple > 0) {
			cursor = this.sqLiteDatabase.query(nomTable, new String[] { "max(" + nomColonne + ")" },
			null, null, null, null, null);
			cursor.moveToFirst();

			int plusGrosId = cursor.getInt(0);

			Log.i("BDD","Nombre de tuples dans la table "+nomTable+": "+nbTuple+" plusGrosId: "+plusGrosId+" Id: "+id);
			// Example: ids 0, 1 and 4 give plusGrosId 4 and a new id of 5, while the first row of
			// a table gets 0.
			id = plusGrosId + 1;

			cursor.close();
		}

		return id;
	}


	public String getUtilisateurConnecte() {
		// A single space is returned when no row is flagged connected, so callers must test for
		// that value rather than for null or empty.
		String idUtilisateur = " ";

		Cursor cursor = this.sqLiteDatabase.query(TABLE_UTILISATEUR,
		new String[] { UTILISATEUR_ID },
		UTILISATEUR_CONNECTE + " = ?", new String[] {"1"}, null, null, null);

		cursor.moveToFirst();

		// If several rows carry the flag, only the first row the cursor returns is used.
		if(cursor.getCount()>0)
			idUtilisateur = cursor.getString(0);
		cursor.close();

		return idUtilisateur;

	}

	public String[] getMotCle() {

		// Leaves out the four default category names and the single-space entry, so only other
		// keywords remain; matching is exact and case-sensitive.
		Cursor cursor = this.sqLiteDatabase.query(TABLE_MOTCLE,
		new String[] { MOTCLE_NOM },
		MOTCLE_NOM + " != ? AND " +
		MOTCLE_NOM + " != ? AND " +
		MOTCLE_NOM + " != ? AND " +
		MOTCLE_NOM + " != ? AND " +
		MOTCLE_NOM + " != ?",
		new String[] {"restaurant","monument","magasin","musée", " "}, null, null, null);

		// The array is sized from the cursor count, so no match gives a zero-length array and the
		// loop never runs.
		String [] listeMotCle = new String [cursor.getCount()];
		cursor.moveToFirst();

		for(int i= 0; i< cursor.getCount() ; i++)
		{
			listeMotCle[i] = cursor.getString(0);
			cursor.moveToNext();
		}
		cursor.close();
		return listeMotCle;
	}

	public boolean ajouterLocalisation(Localisation localisation) {

		boolean tupleAjoute = false;

		double longitude = localisation.getLongitude();
		double latitude = localisation.getLatitude();

		// The duplicate check compares the stored coordinates with their String.valueOf text; a
		// location that is already present is left as it is, and false is returned.
		Cursor cursor = this.sqLiteDatabase.query(TABLE_LOCALISATION,
		new String[] { LOCALISATION_LATITUDE, LOCALISATION_LONGITUDE },
		LOCALISATION_LONGITUDE + " = ? AND " + LOCALISATION_LATITUDE + " = ?",
		new String[] { String.valueOf(longitude), String.valueOf(latitude) }, null, null, null);

		cursor.moveToFirst();

		if (cursor.getCount() == 0) {
			Log.i("BDD","Création nouvelle Localisation");
			ContentValues value = new ContentValues();

			value.put(LOCALISATION_LONGITUDE, longitude);
			value.put(LOCALISATION_LATITUDE, latitude);
			this.sqLiteDatabase.insert(TABLE_LOCALISATION, null, value);

			tupleAjoute = true;
		}

		cursor.close();

		return tupleAjoute;
	}

	public int ajouterParametre(Parametre parametre) {

		int idParametre;

		Log.i("BDD","Création nouveau Paramètre");
		ContentValues value = new ContentValues();

		// Each call inserts a new row without any duplicate check, and the id is returned so a
		// caller can store it in a user's IdParametre column.
		idParametre = incrementeId(TABLE_PARAMETRE, PARAMETRE_ID);

		value.put(PARAMETRE_ID, idParametre);
		value.put(PARAMETRE_MODEVEILLE, parametre.isModeVeille());
		value.put(PARAMETRE_MODETOURISME, parametre.isModeTourisme());
		value.put(PARAMETRE_INTERVALLERECHERCHE, parametre.getIntervalleRecherche());

		this.sqLiteDatabase.insert(TABLE_PARAMETRE, null, value);

		return idParametre;
	}


	public boolean ajouterUtilisateur(Utilisateur utilisateur,String idUtilisateur ){
		boolean tupleAjoute = false;

		// The id comes from the caller rather than from incrementeId and is the only field used to
		// find an existing user; true means a row was inserted, which modifierConnexionUtilisateur
		// relies on.
		Cursor cursor = this.sqLiteDatabase.query(TABLE_UTILISATEUR,
		new String[] { UTILISATEUR_ID },
		UTILISATEUR_ID + " = ?",
		new String[] { idUtilisateur }, null, null, null);

		cursor.moveToFirst();

		if (cursor.getCount() == 0) {
			Log.i("BDD locale", "Création nouvel Utilisateur");
			ContentValues value = new ContentValues();
			value.put(UTILISATEUR_ID, idUtilisateur);
			value.put(UTILISATEUR_MAIL, utilisateur.getMail());
			value.put(UTILISATEUR_MOTDEPASSE, utilisateur.getMotDePasse());
			// Stores the object's own connected flag, so a new user is marked connected only if
			// the object says so.
			value.put(UTILISATEUR_CONNECTE, utilisateur.isConnecte());
			value.put(UTILISATEUR_ESTLOCALISE, utilisateur.isEstLocalise());
			value.put(UTILISATEUR_LANGUE, utilisateur.getLangue());
			value.put(UTILISATEUR_LONGITUDE, utilisateur.getLongitude());
			value.put(UTILISATEUR_LATITUDE, utilisateur.getLatitude());
			value.put(UTILISATEUR_PARAMETRE_ID, utilisateur.getIdParametre());



			this.sqLiteDatabase.insert(TABLE_UTILISATEUR, null, value);

			tupleAjoute = true;
		}

		cursor.close();

		return tupleAjoute;
	}


	public int ajouterGeotag(Geotag geotag)
	{

		int idGeotag = -1;
		// A geotag counts as already stored only when its name, description, longitude and
		// latitude all match.
		Cursor cursor = this.sqLiteDatabase.query(TABLE_GEOTAG,
		new String[] { GEOTAG_ID},
		GEOTAG_NOM + " = ? AND " + GEOTAG_DESCRIPTION + " = ? AND "+GEOTAG_LONGITUDE+" = ? AND "+GEOTAG_LATITUDE+" = ?",
		new String[] { geotag.getNom(), geotag.getDescription(), String.valueOf(geotag.getLongitude()), String.valueOf(geotag.getLatitude())}, null, null, null);

		cursor.moveToFirst();

		if (cursor.getCount() == 0){
			Log.i("BDD","Création nouveau Geotag");
			Log.i("TEST RECHERCHE","Description: "+geotag.getDescription()+ " longitude "+geotag.getLongitude()+ " latitude "+geotag.getLatitude());
			ContentValues value = new ContentValues();

			idGeotag = incrementeId(TABLE_GEOTAG, GEOTAG_ID);
			value.put(GEOTAG_ID, idGeotag);
			value.put(GEOTAG_NOM, geotag.getNom());
			value.put(GEOTAG_DESCRIPTION, geotag.getDescription());
			value.put(GEOTAG_CONTACT, geotag.getContact());
			value.put(GEOTAG_DUREE, geotag.getDuree());
			value.put(GEOTAG_RAYON, geotag.getRayon());
			value.put(GEOTAG_LONGITUDE, geotag.getLongitude());
			value.put(GEOTAG_LATITUDE, geotag.getLatitude());
			value.put(GEOTAG_UTILISATEUR_ID, geotag.getIdUtilisateur());
			this.sqLiteDatabase.insert(TABLE_GEOTAG, null, value);
		}
		cursor.close();
		// Returns -1 for a geotag that is already stored rather than that row's id, so callers
		// must check the value before linking keywords to it.
		return idGeotag;
	}

	public int ajouterRecherche(String dateRecherche, String idUtilisateur) {

		int idRecherche;

		Log.i("BDD","Création nouveau Recherche");
		ContentValues value = new ContentValues();

		// Every call records a new search, and the date is stored exactly as the string given.
		idRecherche = incrementeId(TABLE_RECHERCHE, RECHERCHE_ID);

		value.put(RECHERCHE_ID, idRecherche);
		value.put(RECHERCHE_DATE,dateRecherche);
		value.put(RECHERCHE_UTILISATEUR_ID, idUtilisateur);
		this.sqLiteDatabase.insert(TABLE_RECHERCHE, null, value);

		return idRecherche;
	}

	public int ajouterMotCle(String nomMotCle) {

		// Lower-casing before both the lookup and the insert means that "Parc" and "parc" share
		// one row.
		nomMotCle = nomMotCle.toLowerCase();

		Cursor cursor = this.sqLiteDatabase.query(TABLE_MOTCLE,
		new String[] {MOTCLE_ID},
		MOTCLE_NOM + " = ?",
		new String[] { nomMotCle}, null, null, null, null);

		cursor.moveToFirst();

		// A keyword already in the base gives its own id, so that it can still be linked.
		int idMotCle = cursor.getCount() > 0 ? cursor.getInt(0) : -1;

		if (cursor.getCount() == 0) {

		Log.i("BDD","Création nouveau MotCle");
		ContentValues value = new ContentValues();

		// A new keyword takes max + 1, so both branches return a usable id, unlike ajouterGeotag.
		idMotCle = incrementeId(TABLE_MOTCLE, MOTCLE_ID);

		value.put(MOTCLE_ID, idMotCle);
		value.put(MOTCLE_NOM, nomMotCle);

		this.sqLiteDatabase.insert(TABLE_MOTCLE, null, value);
		}

		cursor.close();

		return idMotCle;
	}

	public void ajouterComporte(int idMotCle, int idRecherche) {

		Log.i("BDD","Création nouveau lien entre MotCle (id: "+idMotCle+") et Recherche (id: "+idRecherche+"): "+ TABLE_COMPORTE);
		ContentValues value = new ContentValues();

		// The link row reuses the IdMotCle and IdRecherche column names, and nothing here checks
		// that either id exists or that the pair is new.
		value.put(MOTCLE_ID, idMotCle);
		value.put(RECHERCHE_ID, idRecherche);

		this.sqLiteDatabase.insert(TABLE_COMPORTE, null, value);
	}

	public void ajouterCorrespondA(int idMotCle, int idGeotag) {


		Log.i("BDD","Création nouveau lien entre MotCle et Geotag: "+ TABLE_CORRESPONDA);
		ContentValues value = new ContentValues();

		value.put(MOTCLE_ID, idMotCle);
		// As in ajouterComporte, the pair is inserted exactly as given, with no existence or
		// duplicate check.
		value.put(GEOTAG_ID, idGeotag);

		this.sqLiteDatabase.insert(TABLE_CORRESPONDA, null, value);
	}


	public void supprimerUtilisateur(int utilisateur_id) {
		Log.i("BDD", "Suppression Utilisateur par son Id: " + utilisateur_id);
		// The int id is matched against the text of its decimal form, since the selection argument
		// must be a string.
		this.sqLiteDatabase.delete(TABLE_UTILISATEUR, UTILISATEUR_ID + " = ?", new String [] {String.valueOf(utilisateur_id)});
	}

	public void supprimerGeotag(int geotag_id) {
		Log.i("BDD","Suppression Geotag par son Id: "+geotag_id);
		this.sqLiteDatabase.delete(TABLE_GEOTAG, GEOTAG_ID + " = ?", new String [] {String.valueOf(geotag_id)});
	}


	public void modifierParametre(int estLocalise, int intervalleRecherche ) {
		Log.i("BDD", "Modification Parametre");

		ContentValues contentValues = new ContentValues();
		// The localisation flag is set on every row flagged connected, whichever user that is; if
		// no user is connected, nothing changes.
		contentValues.put(UTILISATEUR_ESTLOCALISE,estLocalise);
		this.sqLiteDatabase.update(TABLE_UTILISATEUR, contentValues, UTILISATEUR_CONNECTE + " = ?", new String[] {"1"});
		Log.i("BDD", "est localisé: " +estLocalise );
		contentValues.clear();

		contentValues.put(PARAMETRE_INTERVALLERECHERCHE,intervalleRecherche);
		// Only the Parametre row with id 0, which is the first row ajouterParametre creates in an
		// empty table, receives the new interval.
		this.sqLiteDatabase.update(TABLE_PARAMETRE, contentValues, PARAMETRE_ID + " = ?", new String[] {"0"});
		Log.i("BDD", " Intervalle recherche: " +intervalleRecherche );
		contentValues.clear();

	}

	public void modifierConnexionUtilisateur(Utilisateur utilisateur, String idUtilisateur, boolean connexion) {

		Log.i("BDD", "Modification Utilisateur connexion");
		ContentValues contentValues;
		
		if(connexion)
		{

			// ajouterUtilisateur returns false when the id already exists, so the negation reads
			// as "already stored"; a new user is inserted with its own flag, and no update
			// follows.
			boolean utilisateurDejaDansBdd = !ajouterUtilisateur(utilisateur, idUtilisateur);

			
			if (utilisateurDejaDansBdd) {
				 contentValues = new ContentValues();
				contentValues.put(UTILISATEUR_CONNECTE, 1);
				this.sqLiteDatabase.update(TABLE_UTILISATEUR,
						contentValues,
						UTILISATEUR_ID + " = ?",
						new String[] {idUtilisateur});
				contentValues.clear();
			}
		}

		else
		{
			contentValues = new ContentValues();
			contentValues.put(UTILISATEUR_CONNECTE, 0);
			// Disconnecting clears the flag on every connected row, not only on the row for
			// idUtilisateur, which this branch never reads.
			this.sqLiteDatabase.update(TABLE_UTILISATEUR, contentValues, UTILISATEUR_CONNECTE + " = ?", new String[] {"1"});
			
			contentValues.clear();
		}
	}
}
