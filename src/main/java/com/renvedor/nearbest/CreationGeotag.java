/*
 * Collects a new geotag's name, description, keyword, contact, duration and radius for coordinates
 * received in the launching intent. It records the geotag in the local database shared through
 * MainActivity.baseDonnees and publishes it to a remote HTTPS script. onCreate fills the three
 * spinners and wires the buttons. Picking a picture goes through onActivityResult, which decodes
 * the bitmap and rebuilds the PublicationTask around it. On validation the listener writes
 * locally, runs that task in the background and returns to the map, and the task form-encodes its
 * fields with getPostDataString and photoEnBase64.
 */
package com.renvedor.nearbest;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Activité de création de geotag
 */
public class CreationGeotag extends Activity {

    private EditText editText_nom;
    private EditText editText_description;
    private Spinner spinner_motsCle;
    private EditText editText_contact;
    private Spinner spinner_duree;
    private Spinner spinner_rayon;
    private EditText editText_motCle;

    private Button button_valider;
    private Button button_photo;
    private Button button_retour;

    private double longitude;   // longitude de la localisation du geotag
    private double latitude;    // latitude de la localisation du geotag

    private ImageView image_photo;
    private static final int SELECTED_PICTURE = 1;
    /**
     * Stays null until a picture is decoded in onActivityResult, so a publication without a chosen
     * picture carries no image field.
     */
    private Bitmap image_selectionnee = null;

    /* Tâche de publication */
    PublicationTask publicationTask;

    /* Tableau de durée */
    int[] listeDureeInt = {168, 6, 12, 24, 48, 168, 720, 1440};

    /* Tableau de rayon */
    int[] listeRayonInt = {500, 50, 100, 200, 500, 1000, 2000, 5000};

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.creation_geotag);

        Intent intent = getIntent();
        // Missing extras fall back to 0, so the geotag is then placed at latitude 0, longitude 0.
        longitude = intent.getDoubleExtra("longitude", 0);
        latitude = intent.getDoubleExtra("latitude", 0);

        Log.i("INTENT", "latitude = " + latitude + ", longitude = " + longitude);

        editText_nom = findViewById(R.id.EditText_nom);
        editText_description = findViewById(R.id.EditText_description);
        spinner_motsCle = findViewById(R.id.Spinner_motsCle);
        editText_contact = findViewById(R.id.EditText_contact);
        spinner_duree = findViewById(R.id.Spinner_duree);
        spinner_rayon = findViewById(R.id.Spinner_rayon);
        button_valider = findViewById(R.id.Button_valider);
        editText_motCle = findViewById(R.id.EditText_nouveauMotCle);
        image_photo = findViewById(R.id.image_photo);
        button_photo = findViewById(R.id.button_photo);
        button_retour = findViewById(R.id.Button_retour);

        /* Remplissage du Spinner Mots-cles */
        String[] listeMotcle = new String[] {"Choisissez un mot-clé", "Restaurant", "Magasin", "Musée", "Monument", "Autre"};
        // The six fixed entries come first and the locally stored keywords are appended after
        // them. With 3 stored keywords the array has 9 slots and the stored ones land at positions
        // 6 to 8.
        String[] listeMotCleBddLocale = MainActivity.baseDonnees.getMotCle();
        String[] listeCompleteMotCle = new String[listeMotcle.length + listeMotCleBddLocale.length];
        int i,j;
        for(i=0; i < listeMotcle.length; i++) {
            Log.i("1. TEST", "TEST " + i + " LENGTH " + listeMotcle.length);
            listeCompleteMotCle[i] = listeMotcle[i];
        }
        for(j=0; j < listeMotCleBddLocale.length; j++) {
            Log.i("2. TEST", "TEST " + (listeMotcle.length + j) + " LENGTH " + listeMotCleBddLocale.length + listeMotCleBddLocale[j]);
            listeCompleteMotCle[listeMotcle.length + j] = listeMotCleBddLocale[j];
        }
        Log.i("2. TEST", "TEST EN PLUS LENGTH " + listeCompleteMotCle.length);

        ArrayAdapter<String> adapterMotsCle = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listeCompleteMotCle);
        adapterMotsCle.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_motsCle.setAdapter(adapterMotsCle);

        /* Affichage du champ "nouveau mot cle" que si on choisit "Autre" dans la liste des mots-cles */
        editText_motCle.setVisibility(View.INVISIBLE);
        spinner_motsCle.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The choice is made by label text, so a stored keyword that is also "Autre" shows
                // the field too. Hiding the field does not clear it, so text typed earlier is
                // still read on validation.
                if (parent.getItemAtPosition(position).toString().equals("Autre")) {
                    editText_motCle.setVisibility(View.VISIBLE);
                }
                else {
                    editText_motCle.setVisibility(View.INVISIBLE);
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        /* Spinner de duree */
        String[] listeDuree = new String[] {"Durée", "6 h", "12 h", "1 jour", "2 jours", "1 semaine", "1 mois", "2 mois"};
        ArrayAdapter<String> adapterDuree = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listeDuree);
        adapterDuree.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_duree.setAdapter(adapterDuree);

        /* Spinner de rayon */
        String[] listeRayon = new String[] {"Rayon", "50 m", "100 m", "200 m", "500 m", "1 km", "2 km", "5 km"};
        ArrayAdapter<String> adapterRayon =  new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listeRayon);
        adapterRayon.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_rayon.setAdapter(adapterRayon);
        
        
        button_valider.setOnClickListener(validerListener);

        button_photo.setOnClickListener(new View.OnClickListener() { // Bouton ajouter photo
            @Override
            public void onClick(View v) {
                Intent intent_photo = new Intent(Intent.ACTION_PICK);
                // The public Pictures directory is only passed as data for the picker, and the
                // result comes back in onActivityResult under SELECTED_PICTURE.
                File chemin_photo = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                String path_photo = chemin_photo.getPath();
                Uri donnees = Uri.parse(path_photo);
                intent_photo.setDataAndType(donnees, "image/*");
                startActivityForResult(intent_photo, SELECTED_PICTURE);
            }
        });
        // At this point in onCreate no picture has been chosen yet, so the task starts with a null
        // image and is replaced once a picture is decoded.
        if(!button_photo.isPressed()) {
            publicationTask = new PublicationTask(image_selectionnee);
        }

        button_retour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the map without coordinates, unlike a successful validation, which
                // passes them along.
                Intent intent = new Intent(CreationGeotag.this, Carte.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private View.OnClickListener validerListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Log.i("XML", "onClick Valider Creation geotag");

            String nom = editText_nom.getText().toString();
            String description = editText_description.getText().toString();
            // A single space is stored instead of an empty contact; the keyword below uses the
            // same convention.
            String contact = " "; // si le champ est vide, on stocke un espace au lieu de NULL
            if (!editText_contact.getText().toString().isEmpty()) { // si le champ n'est pas vide, on stocke sa valeur
                contact = editText_contact.getText().toString();
            }
            // The spinner position indexes listeDureeInt directly, in hours. Position 3, "1 jour",
            // gives 24. The placeholder at position 0 maps to 168, the same value as "1 semaine",
            // so an untouched spinner means one week.
            int duree = listeDureeInt[(int)(spinner_duree.getSelectedItemId())];
            // Same scheme in metres: position 5, "1 km", gives 1000, and the placeholder at
            // position 0 falls back to 500.
            int rayon = listeRayonInt[(int)(spinner_rayon.getSelectedItemId())];

            String motCle;
            // A typed keyword takes priority over the spinner selection whenever the field holds
            // text, whether or not it is currently visible.
            if (!editText_motCle.getText().toString().isEmpty()) { // si le champ "nouveau mot-cle" n'est pas vide, auquel cas on se contentera de le prendre comme mot-cle
                motCle = editText_motCle.getText().toString();
            }
            else { // sinon, on prend le mot-clé sélectionné dans la liste de mots-cles existants
                motCle = spinner_motsCle.getSelectedItem().toString();
            }
            // The placeholder and "Autre" are labels, not real keywords, so either one collapses
            // to a space.
            if(motCle.equals("Choisissez un mot-clé") || motCle.equals("Autre")) {
                motCle = " "; // aucun mot-cle réel choisi : on stocke un espace
            }

            // Only name and description are required; contact, keyword, duration and radius always
            // have a value by this point.
            if (!nom.isEmpty() && !description.isEmpty()) {
                Log.i("XML", "Tous les champs ont bien été renseignés");

                // The keyword is stored first and the geotag second, because their returned ids
                // are needed to record the link between them afterwards.
                int idMotCle = MainActivity.baseDonnees.ajouterMotCle(motCle);
                MainActivity.baseDonnees.ajouterLocalisation(new Localisation(longitude, latitude));
                int idGeotag = MainActivity.baseDonnees.ajouterGeotag(new Geotag(nom, description, contact, duree, rayon, longitude, latitude, MainActivity.baseDonnees.getUtilisateurConnecte()));
                MainActivity.baseDonnees.ajouterCorrespondA(idMotCle, idGeotag);

                // Arguments are positional: index 0 is the text, with name, description and
                // keyword separated by newlines, index 1 is longitude and index 2 is latitude, and
                // doInBackground reads them in that order. An AsyncTask can be executed only once,
                // which fits because the activity finishes right after.
                publicationTask.execute(nom + '\n' + description + '\n' + motCle, String.valueOf(longitude), String.valueOf(latitude));

                // The coordinates are passed back so the map can use the new geotag's position.
                Intent intent = new Intent(CreationGeotag.this, Carte.class);
                intent.putExtra("longitude", longitude);
                intent.putExtra("latitude", latitude);
                startActivity(intent);
                finish(); // détruit l'activite courante
            }
            else {
                Log.i("XML", "Certains champs n'ont pas été renseignés");
                findViewById(R.id.TextView_erreur_generale).setVisibility(View.VISIBLE);
            }

        }

    };

    // Fonction permettant de détecter l'appui du bouton "précédent" du téléphone
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("KEYCODE", "bouton retour enclenché");
            // The back key asks for confirmation, and confirming ends the whole process rather
            // than just this activity.
            new AlertDialog.Builder(this).setTitle("Quitter").setMessage("Voulez vous vraiment quitter NearBest?")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create().show();

            // Returning true consumes the back key so the default finish does not also happen;
            // other keys return false and are not handled here.
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {     //Pour les intentions avec récup de donnees / resultats

        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code just rebuilds the task around the current image, which may still
        // be null.
        if (requestCode != SELECTED_PICTURE) {
            publicationTask = new PublicationTask(image_selectionnee);
        } else {
            // A cancelled pick leaves the previous image and task unchanged.
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
            try {

                InputStream inputStream = getContentResolver().openInputStream(uri);
                // decodeStream can return null for content it cannot decode. The task then gets a
                // null image and photoEnBase64 sends nothing for it.
                image_selectionnee = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                // The task is rebuilt because it captures its image when constructed, and a later
                // pick must replace the earlier one.
                publicationTask = new PublicationTask(image_selectionnee);
                image_photo.setImageBitmap(image_selectionnee);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Image non disponible", Toast.LENGTH_LONG).show();
            }
        }
    }
}


    /**
     * Builds an application/x-www-form-urlencoded body by URL-encoding each key and value in UTF-8
     * and joining pairs with "&". For example, {"pub" -> "a b"} becomes "pub=a+b". HashMap
     * iteration order is unspecified, so the pair order can vary between runs.
     */
    public String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException{

        StringBuilder result = new StringBuilder();
        boolean first = true;

        // The flag keeps the separator off the first pair only, so an empty map yields an empty
        // string.
        for(Map.Entry<String, String> entry : params.entrySet()){

            if (first) {
                first = false;
            }

            else {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(),"UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(),"UTF-8"));
        }

        Log.i("POST", result.toString());

        return result.toString();
    }

    /**
     * An empty string stands for "no picture", and the task relies on this to leave out the image
     * field.
     */
    public String photoEnBase64(Bitmap image){
        if(image==null){
            return "";
        }
        else {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Re-encodes the bitmap as JPEG at maximum quality, so the upload is a fresh JPEG
            // whatever the picked file's format was.
            image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Base64.DEFAULT inserts line breaks in long output; they are percent-encoded along
            // with the other characters by getPostDataString.
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        }
    }


    /*********************************************************
     *Fonction asynchrone permettant de gérer la publication en arriere plan
     ********************************************************/
    public class PublicationTask extends AsyncTask<String, Void, String> { // string d'entree, pas de progress, string de sortie

        URL url_pub;
        SSLContext sc_pub;
        String https_url_pub = "https://www.geotag-server.example/nearbest/Scripts/NB-publicEtPhoto_versionMobile.php";
        OutputStream ecrire_pub = null;
        BufferedReader lire_pub = null;
        HttpsURLConnection connection_pub = null;
        StringBuilder reponse_pub = new StringBuilder();
        BufferedWriter bufferedWriter = null;

        Bitmap image;

        /**
         * Captures the bitmap at construction time, which is why the activity builds a new task
         * after each successful pick.
         */
        public PublicationTask(Bitmap image) {
            this.image = image;
        }

        @Override
        protected String doInBackground(String... strings) {
            String result;
            try {
                Log.i("PUBLICATIONTASK", "OK"); // debug
                url_pub = new URL(https_url_pub);
                // Opening the connection does not contact the server yet, so TLS settings and
                // headers can still be applied before connect().
                connection_pub = (HttpsURLConnection) url_pub.openConnection();

                try { // contexte TLS pour la connexion https
                    sc_pub = SSLContext.getInstance("TLS");
                    // Null key and trust managers make the context use the platform defaults. If
                    // this setup throws, the connection keeps its default socket factory and the
                    // request still proceeds.
                    sc_pub.init(null, null, new SecureRandom());
                    connection_pub.setSSLSocketFactory(sc_pub.getSocketFactory());
                }
                catch(NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    Log.i("PB SSL", "NoSuchAlgorithException"); // debug
                }
                catch(KeyManagementException e) {
                    Log.i("Probleme", "keyManagementException");
                    e.printStackTrace();
                }

                // The fixed credential string is Base64-encoded without line wrapping so it fits
                // in a single Authorization header value.
                String userpass = "API_USER:API_PASSWORD"; // identifiant d'accès a l'API
                String basicAut = "Basic " + Base64.encodeToString(userpass.getBytes("UTF-8"), Base64.NO_WRAP);
                connection_pub.setRequestProperty("Authorization", basicAut); // mise en place de l'authentification

                // Both timeouts are 50000 ms, that is 50 seconds, after which the wait fails with
                // an IOException and the task returns null.
                connection_pub.setReadTimeout(50000);// maximum waiting time available
                connection_pub.setConnectTimeout(50000);// maximum connecting time available
                connection_pub.setRequestMethod("POST");
                connection_pub.setDoInput(true);
                connection_pub.setDoOutput(true);
                connection_pub.setRequestProperty("Accept-Encoding", "identity" );

                String idUtilisateur = MainActivity.baseDonnees.getUtilisateurConnecte(); // fourni par la base de donnees locale
                Log.i("ID USER", idUtilisateur);
                // Index 1 is longitude and index 2 is latitude, matching the order of the execute
                // call in validerListener.
                String latitude = strings[2], longitude = strings[1];
                Log.i("LONGITUDE", longitude);
                Log.i("LATITUDE", latitude);
                Log.i("IMAGE", photoEnBase64(image));
                // parametres POST
                HashMap<String, String> postData = new HashMap<>();
                postData.put("id_user", idUtilisateur);
                postData.put("pub", strings[0]);
                // The image field is added only when a picture exists, since photoEnBase64 returns
                // "" for a null bitmap.
                if (!photoEnBase64(image).isEmpty()) {
                    postData.put("image", photoEnBase64(image));
                }
                postData.put("latitude", latitude);
                postData.put("longitude", longitude);
                postData.put("flgMobile", "0");

                connection_pub.connect(); // etablissement de la connexion


                // The form body must be fully written and its streams closed before
                // getInputStream, which sends the request and waits for the reply.
                ecrire_pub = connection_pub.getOutputStream();
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(ecrire_pub, "UTF-8")); // on ecrit dans le bufferedWriter
                String post = getPostDataString(postData);  // paires clef-valeur encodées pour le corps de la requête
                bufferedWriter.write(post);
                bufferedWriter.flush();
                bufferedWriter.close();
                ecrire_pub.close();
                // The response is read with the platform default charset. Each line is
                // re-terminated with "\n", so a two-line reply "ok" then "1" becomes "ok\n1\n".
                lire_pub = new BufferedReader(new InputStreamReader(connection_pub.getInputStream()));
                String ligne;
                while ((ligne = lire_pub.readLine()) != null) {
                    reponse_pub.append(ligne+"\n"); // pour chaque ligne de la reponse
                }
                lire_pub.close();

                result = reponse_pub.toString();
            }

            catch (MalformedURLException e) {
                // A malformed address, or any other I/O failure below, makes the task return null
                // instead of a response.
                e.printStackTrace();
                Log.i("Probleme Url", " malformedUrl");
                return null;
            }
            catch (IOException e) {
                // Covers connection, timeout, write and read failures alike. Streams left open at
                // this point are not closed here, but the connection is dropped in finally.
                e.printStackTrace();
                return null;
            }

            finally {
                // Runs on success and on both failure paths, so the connection is released
                // whichever way the method ends.
                if (connection_pub != null) {
                    connection_pub.disconnect();
                }
            }

            // The result is not used in this file, because the task defines no onPostExecute.
            return result;
        }
    }
}
