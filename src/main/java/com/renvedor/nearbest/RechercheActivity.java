/*
 * Runs a keyword search against a remote server and shows the hits in a list. onCreate builds a
 * JSON body from the launching intent's extras through handleIntent, posts it with RechercheTache,
 * and splits the search text into keywords. RechercheTache's background step reads the response
 * and passes it to Jsonparsing, which adds rows to the shared resultats list and fills
 * listeLocalisation and listeAuteurs in response order, fetching an image through ImageTache when
 * an object announces one. onPostExecute binds resultats to the list; a row click records the
 * search, location, author, geotag and keyword links in the local database, then opens Carte on
 * that row's coordinates.
 */
package com.renvedor.nearbest;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechercheActivity extends AppCompatActivity {

    EditText editText_barreRecherche2;
    ListView rechercheListView;
    Button button_lancerRecherche2;
    Button button_retour;
    String recherche;
    /**
     * Extra key for the search text; the same literal "recherche" is also read directly further
     * down and in handleIntent.
     */
    public static final String SEARCH = "recherche";
    /**
     * Start as the position passed in the intent; Jsonparsing overwrites them with each parsed
     * object's coordinates, and a row click sets them to that row's coordinates before they are
     * sent to Carte.
     */
    double longitude;
    double latitude;
    /**
     * Author of an object, overwritten for every parsed object and again by a row click.
     */
    String id_user;

    /**
     * Request body, built from the map returned by handleIntent, so every value in it is a string.
     */
    JSONObject json;

    private static final String TAG = RechercheActivity.class.getSimpleName();

    /**
     * Rows shown in the list; Jsonparsing and ImageTache add to it on the background thread, and
     * the adapter wraps the same list object.
     */
    List<Recherche> resultats = new ArrayList<>();
    /**
     * Raw response text, collected line by line with a newline after each line.
     */
    StringBuilder reponse = new StringBuilder();

    /**
     * Keywords from the search text, linked to the recorded search and geotag when a row is
     * clicked.
     */
    Vector<String> motsCle = new Vector<String>();
    /**
     * Coordinates of each parsed object, looked up by the clicked row's id.
     */
    ArrayList<Localisation> listeLocalisation = new ArrayList<>();
    ArrayList<String> listeAuteurs = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recherche);

        // instantiating the views
        rechercheListView = findViewById(R.id.listView);
        editText_barreRecherche2 = findViewById(R.id.EditText_barreRecherche2);
        button_lancerRecherche2 = findViewById(R.id.Button_lancerRecherche2);
        button_retour = findViewById(R.id.Button_retour);

        // Creation d'un objet JSON pour recuperer les infors entre par l'utilisateur dans la recherche
        json = new JSONObject(handleIntent());

        // Requête POST en asynctask
        byte[] params = json.toString().getBytes();
        // The POST starts before the extras are checked below; results only reach the screen
        // later, in onPostExecute. getBytes() encodes with the platform default charset.
        new RechercheTache().execute(params);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            // Without extras the method stops here, so neither button gets a listener and motsCle
            // stays empty.
            return;
        }
        // Affiche la barre de recherche avec les mots clefs de la recherche precedente
        recherche = extras.getString(SEARCH);
        editText_barreRecherche2.setText(recherche);

        // Recuperation de la position
        longitude = extras.getDouble("longitude");
        latitude = extras.getDouble("latitude");

        int i; // Boucle de iteration
        // Read a second time through the literal key, which equals SEARCH.
        recherche = extras.getString("recherche"); //Recuperation des mot clef de la recherches

        // Separation des mots clef dans un vector afin de les ajouter dans la BDD si l'utilisateur click sur une annonce
        Log.i("RECHERCHE", "MotsCle: " + extras.getString("recherche"));
        // Keywords are split on single spaces. Example: "pizza  napoli" (two spaces) gives
        // "pizza", then "" for the second space, then "napoli"; a trailing space adds nothing. A
        // missing extra appends the text "null", which becomes one keyword.
        StringBuilder chaineMotsCle = new StringBuilder();
        chaineMotsCle.append(extras.getString("recherche"));
        while(chaineMotsCle.length() > 0){
            if (chaineMotsCle.indexOf(" ")!= -1){
                String sousChaine= chaineMotsCle.substring(0,chaineMotsCle.indexOf(" "));
                motsCle.add(sousChaine);
                chaineMotsCle.delete(0,chaineMotsCle.indexOf(" ")+1);
            }
            else{
                motsCle.add(chaineMotsCle.substring(0,chaineMotsCle.length()));
                chaineMotsCle.setLength(0);
            }
        }

        // Listage des mots clef dans le grand vector "motsCle" dans les logs
        for (i = 0; i < motsCle.size(); i++) {
            Log.i("RECHERCHE", "MotsCle " + i + ": " + motsCle.get(i) + " size: " + motsCle.size());
        }

        // Click sur la loupe pour relancer une nouvelle recherche
        button_lancerRecherche2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relaunches this activity with the new text and the position received at start;
                // finish is not called, so the current instance stays in the back stack.
                Intent activity_recherche = new Intent(RechercheActivity.this, RechercheActivity.class);
                String query = editText_barreRecherche2.getText().toString();
                activity_recherche.setAction(Intent.ACTION_SEARCH);
                activity_recherche.putExtra(SEARCH, query);
                activity_recherche.putExtra("longitude", longitude);
                activity_recherche.putExtra("latitude", latitude);
                startActivity(activity_recherche);
            }
        });

        // Click sur le bouton retour
        button_retour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RechercheActivity.this, Carte.class);
                startActivity(intent);
                finish(); // On termine l'activite pour eviter de s'y renvoyer en revenant en arriere
            }
        });
    }

    // Creation d'une boite de dialogue si clic sur le bouton retour d'androidUi
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens a confirmation dialog and returning true consumes it, so the default
        // back handling never runs; OK calls System.exit(0), which ends the whole process, and
        // Cancel just closes the dialog. Other keys return false without going to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Log.i("KEYCODE", "bouton retour enclenché");
                new AlertDialog.Builder(this)
                        .setTitle("Quitter")
                        .setMessage("Voulez vous vraiment quitter NearBest?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create()
                        .show();
                return true;
        }
        return false;
    }

    // Creation des parametres de la recherche incluant les mots clef et la position
    public Map<String, String> handleIntent() {
        // Needs the intent extras to be present, since getExtras() is dereferenced directly; a
        // missing coordinate is read as 0.0 and is sent as "0.0".
        final String idUtilisateur = MainActivity.baseDonnees.getUtilisateurConnecte();
        recherche = getIntent().getExtras().getString("recherche");
        final Double longitude = getIntent().getExtras().getDouble("longitude");
        final Double latitude = getIntent().getExtras().getDouble("latitude");
        Log.i("LATITUDE R", "" + latitude);
        Log.i("LONGITUDE R", "" + longitude);

        // Keys are the field names the server expects; String.valueOf turns a latitude of 48.85
        // into "48.85".
        Map<String, String> parametres = new HashMap<String, String>();
        parametres.put("id_user", idUtilisateur);
        parametres.put("search", recherche);
        parametres.put("latitude", String.valueOf(latitude));
        parametres.put("longitude", String.valueOf(longitude));

        return parametres;
    }

    // Parsing des resultats JSON
    @RequiresApi(api = android.os.Build.VERSION_CODES.KITKAT)
    public List<Recherche> Jsonparsing(String resultat) {
        // Only the two side lists are cleared; rows are appended to resultats.
        listeLocalisation.clear();
        listeAuteurs.clear();

        try {
            JSONObject parentObjet = new JSONObject(resultat);
            // A response object with exactly two keys is taken as "no results": a single
            // placeholder row is added, whose date text "Pas de résultats" onItemClick later
            // checks so that clicks on it are ignored. listeLocalisation stays empty in that case.
            if(parentObjet.length() == 2){
                resultats.add(new Recherche("Pas de résultats", "pour<<"+recherche+">>"));
                return resultats;
            }

            // Les champs doivent etre presents, sinon JSONException
            parentObjet.getString("id_user");
            parentObjet.getString("agree");

            // The "objets" value is read as text and parsed again as an array, and each element is
            // handled the same way.
            final JSONArray parentArray = new JSONArray(parentObjet.getString("objets"));

            for (int i = 0; i < parentArray.length(); i++) {
                final JSONObject finaljson = new JSONObject(parentArray.getString(i));
                final String id_contrib = finaljson.getString("id_contrib");
                // These assignments overwrite activity fields; each object's author is also kept
                // in listeAuteurs, in response order, for a click on its row.
                id_user = finaljson.getString("id_user");
                listeAuteurs.add(id_user);
                final String dtCreation = finaljson.getString("dtCreation");
                final String texte = finaljson.getString("texte");
                // Coordinates arrive as strings; a non-numeric value throws NumberFormatException,
                // which the JSONException handler below does not catch.
                longitude = Double.parseDouble(finaljson.getString("longitude"));
                latitude = Double.parseDouble(finaljson.getString("latitude"));
                final String nbImages = finaljson.getString("nbImages");

                // Ajout de chaque localisation dans un objet Localisation pour creer le vecteur listeLocalisation qui sera une sous liste des resultats obtenus
                listeLocalisation.add(new Localisation(longitude, latitude));

                // Only the exact text "1" starts a download. ImageTache runs here, on this
                // background thread, and adds the row itself, so rows keep the response order
                // of listeLocalisation. Example: id_contrib 12 and id_user 7 give "12_7",
                // fetched as images/12_7.jpg.
                if (nbImages.equals("1")) {
                    String id_image = id_contrib + "_" + id_user;
                    new ImageTache().doInBackground("images", id_image, dtCreation, texte);
                } else {
                    // Objects without an image become text-only rows.
                    resultats.add(new Recherche(dtCreation, texte));
                }

            }

            // Returns the shared list, which is the one the adapter will hold.
            return resultats;

        } catch (JSONException e) {
            // A missing field or malformed JSON returns null; rows added before the error stay in
            // resultats. onPostExecute shows an empty list for null.
            e.printStackTrace();
            Log.e(TAG, "JSONException" + e.getMessage());
        }
        return null;
    }

    // Generation de tous les resultats obtenus dans une listview
    public class ResultatAdaptater extends ArrayAdapter<Recherche> {
        public ResultatAdaptater(Context context, List<Recherche> recherches) {
            // Resource id 0 is passed because getView inflates row_resultat itself.
            super(context, 0, recherches);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the list supplies one, and inflates only when none
            // is given.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_resultat, parent, false);
            }

            // Recherche l'identifiant du textView et de la date
            ResultatViewHandler resultatViewHandler = (ResultatViewHandler) convertView.getTag();
            // With no holder in the view's tag, the three child views are looked up again.
            if (resultatViewHandler == null) {
                resultatViewHandler = new ResultatViewHandler();
                resultatViewHandler.date = convertView.findViewById(R.id.date);
                resultatViewHandler.description = convertView.findViewById(R.id.description);
                resultatViewHandler.image = convertView.findViewById(R.id.image);
            }

            Recherche resultat = getItem(position);
            resultatViewHandler.date.setText(resultat.getDate());
            resultatViewHandler.description.setText(resultat.getDescription());
            resultatViewHandler.image.setImageBitmap(resultat.getImage());

            return convertView;
        }

        private class ResultatViewHandler {
            public TextView date;
            public TextView description;
            public ImageView image;
        }
    }

    /**
     * Takes the request body as bytes and produces the rows for the list.
     */
    class RechercheTache extends AsyncTask<byte[], Void, List<Recherche>> {

        private ProgressDialog progressRecherche;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable spinner, dismissed at the end of onPostExecute.
            progressRecherche = new ProgressDialog(RechercheActivity.this);
            progressRecherche.setMessage("Recherche en cours");
            progressRecherche.setIndeterminate(false);
            progressRecherche.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressRecherche.setCancelable(false);
            progressRecherche.show();

        }

        @Override
        @RequiresApi(api = android.os.Build.VERSION_CODES.KITKAT)
        protected List<Recherche> doInBackground(byte[]... bytes) {
            final String https_url = "https://www.nearbest-host.example/nearbest/Scripts/NB-rechercherObjets.php";
            URL url;
            HttpsURLConnection connection = null;
            OutputStream ecrire = null;
            BufferedReader lire = null;

            String inputLine;

            try {
                url = new URL(https_url);
                connection = (HttpsURLConnection) url.openConnection();

                SSLContext sc;
                try {
                    sc = SSLContext.getInstance("TLS");
                    try {
                        sc.init(null, null, new SecureRandom());
                    } catch (KeyManagementException e) {
                        e.printStackTrace();
                        Log.i("BDD distante", "Probleme SSL1");
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    Log.i("BDD distante", "Probleme SSL2");
                }
                // Basic authentication header: Base64 of "user:password"; NO_WRAP keeps the
                // encoded value on one line, as a header value requires.
                String userpass = "USERNAME:PASSWORD";
                String basicAut = "Basic " + Base64.encodeToString(userpass.getBytes("UTF-8"), Base64.NO_WRAP);
                connection.setRequestProperty("Authorization", basicAut);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                // Both connect and read give up after 50 seconds, which ends in the IOException
                // handler below.
                connection.setReadTimeout(50000);
                connection.setConnectTimeout(50000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);

                // On récupère les données POST
                byte[] postDonnes = bytes[0];

                connection.connect();

                // On écrit les données dans le flux OuputStream
                ecrire = connection.getOutputStream();
                ecrire.write(postDonnes);
                ecrire.flush();

                // HttpURLConnection throws IOException here for error statuses of 400 and above,
                // so such responses end in the catch and return null.
                lire = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                while ((inputLine = lire.readLine()) != null) {
                    reponse.append(inputLine).append("\n");
                }
                // Parsing runs on this background thread, so every image download finishes before
                // onPostExecute runs.
                return Jsonparsing(reponse.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.i("BDD distante", "Probleme url1");

            } catch (IOException e) {
                e.printStackTrace();
                Log.i("BDD distante", "Probleme url2");
            } finally {
                // The connection is dropped and both streams closed on every path, including after
                // an exception.
                if (connection != null) {
                    connection.disconnect();
                }

                if (ecrire != null) {
                    try {
                        ecrire.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (lire != null) {
                    try {
                        lire.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only after an exception; onPostExecute turns null into an empty list.
            return null;
        }

        @Override
        @RequiresApi(api = android.os.Build.VERSION_CODES.KITKAT)
        protected void onPostExecute(final List<Recherche> result) {
            super.onPostExecute(result);

            // Runs on the UI thread with the list returned by doInBackground; a failed search
            // (null) shows an empty list.
            final ResultatAdaptater adaptater = new ResultatAdaptater(RechercheActivity.this, result != null ? result : new ArrayList<Recherche>());
            // The adapter holds the list returned by Jsonparsing, which is resultats.
            rechercheListView.setAdapter(adaptater);

            // lorsque l'on clique sur une annonce, on ajoute en BDD le geotag associe
            rechercheListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // For an ArrayAdapter the id equals the row position, so id indexes result,
                    // listeLocalisation and listeAuteurs alike.
                    Log.i("XML", "J'ai sélectionné quelque chose id: " + id);
                    // Skips the placeholder row. When result was null the list is empty, so no
                    // click reaches this point.
                    if(!result.get((int) id).getDate().equals("Pas de résultats")) {

                        Log.i("RECHERCHE", "Result pas vide, element " + id + ": " + result.get((int) id).getDescription());
                        // Recuperation de l'uilisateur connecte
                        Cursor cursor = MainActivity.baseDonnees.sqLiteDatabase.query("Utilisateur", new String[]{"IdUtilisateur"},
                                "ConnecteUtilisateur" + " = ?",
                                new String[]{"1"},
                                null,
                                null,
                                null);
                        cursor.moveToFirst();

                        // Creation d'une recherche
                        int idRecherche = MainActivity.baseDonnees.ajouterRecherche(result.get((int) id).getDate(), cursor.getString(0));

                        // On recupere l'index du clic sur une annonce pour avoir la position de la longitude et de la latitude
                        longitude = listeLocalisation.get((int) id).getLongitude();
                        latitude = listeLocalisation.get((int) id).getLatitude();
                        id_user = listeAuteurs.get((int) id);

                        // On ajoute une nouvelle localisation
                        MainActivity.baseDonnees.ajouterLocalisation(new Localisation(longitude, latitude));
                        // The author id goes in as the first argument of the five-argument
                        // Utilisateur constructor, which is its mail field, and is also passed
                        // separately.
                        MainActivity.baseDonnees.ajouterUtilisateur(new Utilisateur(id_user, " ", " ", 0, 0), id_user);
                        // Debug
                        Log.i("TEST RECHERCHE", "Description: " + result.get((int) id).getDescription() + " longitude " + longitude + " latitude " + latitude);
                        // Creation du geotag correspondant aux coordonnees et a la description du geotag

                        int idGeotag = MainActivity.baseDonnees.ajouterGeotag(new Geotag(" ",
                                result.get((int) id).getDescription(), " ", 0, 0, longitude, latitude, id_user));
                        int j;
                        for (j = 0; j < motsCle.size(); j++) {
                            Log.i("RECHERCHE", "Ajout du mot clé: " + motsCle.get(j));
                            int idMotcle = MainActivity.baseDonnees.ajouterMotCle(motsCle.get(j));
                            // A negative keyword id skips both links, so only ids of zero or more
                            // are tied to the search and to the geotag.
                            if (idMotcle >= 0) {
                                MainActivity.baseDonnees.ajouterComporte(idMotcle, idRecherche);
                                MainActivity.baseDonnees.ajouterCorrespondA(idMotcle, idGeotag);
                            }

                        }
                        // Fermeture du curseur
                        cursor.close();


                        // On appelle l'activite carte et on lui envoie la longitude et la latitude
                        Intent intent = new Intent(RechercheActivity.this, Carte.class);
                        // Carte receives the clicked object's coordinates rather than the position
                        // this screen was opened with.
                        intent.putExtra("longitude", longitude);
                        intent.putExtra("latitude", latitude);
                        Log.i("2. TEST INTENT", "Longitude: " + longitude + " Latitude: " + latitude);
                        startActivity(intent);
                        finish();// On termine l'activite pour eviter de s'y renvoyer en revenant en arriere
                    }
                }
            });

            // Dismissed only after the adapter and click listener are in place.
            progressRecherche.dismiss();
        }
    }

    // Tache asynchrone pour le telechargement des images
    public class ImageTache extends AsyncTask<String, Void, Bitmap> {
        String repertoire;
        /**
         * Base address; the folder and image id passed in are appended to it.
         */
        String chemin = "https://nearbest-host.example/nearbest/";
        String id_image;
        HttpURLConnection connection = null;
        InputStream is;
        URL url;
        SSLContext sc;

        @Override
        protected Bitmap doInBackground(String... strings) {
            repertoire = strings[0];
            id_image = strings[1];
            String dtCreation = strings[2];
            String texte = strings[3];

            try {
                try{
                    sc = SSLContext.getInstance("TLS");
                    try{
                        sc.init(null, null, new SecureRandom());
                    } catch (KeyManagementException e){
                        e.printStackTrace();
                        Log.i("BDD distante", "Probleme ssl1");
                    }
                } catch (NoSuchAlgorithmException e){
                    e.printStackTrace();
                    Log.i("BDD distante", "Probleme ssl2");
                }
                url = new URL(chemin + repertoire + "/" + id_image + ".jpg");
                // The cast to HttpURLConnection also covers https addresses, since
                // HttpsURLConnection extends it.
                connection = (HttpURLConnection) url.openConnection();
                // encodage
                String userpass = "USERNAME:PASSWORD";
                String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes("UTF-8"), Base64.NO_WRAP);
                connection.setRequestProperty("Authorization", basicAuth);

                connection.setDoInput(true);
                connection.setReadTimeout(50000);
                connection.setConnectTimeout(50000);
                connection.setUseCaches(false);
                connection.connect();
                int responsecode = connection.getResponseCode();
                if (responsecode != HttpsURLConnection.HTTP_OK) {
                    // Sans photo servie, l'annonce garde sa ligne, sans image
                    resultats.add(new Recherche(dtCreation,texte));
                } else {

                    try {
                        is = connection.getInputStream();
                        // decodeStream returns null for data it cannot decode, and the row then
                        // falls back to text only; Jsonparsing ignores the returned bitmap, so
                        // only the row added here matters.
                        Bitmap image = BitmapFactory.decodeStream(is);
                        if(image == null){
                            resultats.add(new Recherche(dtCreation,texte));
                        } else{
                            resultats.add(new Recherche(dtCreation,texte,image));
                        }
                        return image;
                    } catch (IOException e){
                        e.printStackTrace();
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.e(TAG, "PROBLEME URL");
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Probleme exception");
            } finally {
                if (connection != null){
                    connection.disconnect();
                }
                try {
                    // The stream is only set on the success path, so it can still be null here.
                    if (is!=null) is.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
