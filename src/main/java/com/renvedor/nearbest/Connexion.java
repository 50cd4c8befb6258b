/*
 * Runs the login screen. validerListener reads the mail and password fields and clears old error
 * labels, then either shows the empty-field error or turns both values into a JSON body that
 * ConnexionTask posts over HTTPS. The listener waits for the task's string result and reads its
 * agree and id_user keys. When agree is "0", it records the user through MainActivity.baseDonnees
 * and returns to MainActivity. The views are bound in onCreate, so the listeners and
 * supprimerAffichageMessageErreur depend on onCreate having run first.
 */
package com.renvedor.nearbest;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class Connexion extends Activity {
    /**
     * These view fields stay null until onCreate binds them, so any listener or helper that
     * touches them needs onCreate to have run.
     */
    EditText editText_mail = null;
    EditText editText_MotDePasse = null;
    Button button_valider = null;
    Button button_retour = null;
    TextView textView_erreur_generale = null;  //si au moins 1 des champs utilisateurs est vide
    TextView textView_erreur_mail_ou_mdp = null; //si le mail ou mdp est mauvais


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connexion);
        editText_mail = findViewById(R.id.editText_mail);
        editText_MotDePasse = findViewById(R.id.editText_motDePasse);
        button_valider = findViewById(R.id.button_valider);
        // Both listener fields are set by field initializers when the instance is built, before
        // onCreate runs, so they are not null when attached here.
        button_valider.setOnClickListener(validerListener);
        button_retour = findViewById(R.id.Button_retour);
        button_retour.setOnClickListener(retourListener);
        textView_erreur_generale = findViewById(R.id.TextView_erreur_generale);
        textView_erreur_mail_ou_mdp = findViewById(R.id.TextView_erreur_mail_ou_mdp);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled. Returning true stops the default back action of finishing
        // the activity, and any other key returns false so the system handles it.
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK :
                Log.i("KEYCODE", "bouton retour enclenché");

                // Cancel passes a null listener, so it only closes the dialog, while OK ends the
                // whole process rather than just this activity.
                new AlertDialog.Builder(this)
                        .setTitle("Quitter")
                        .setMessage("Voulez vous vraiment quitter NearBest?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // j'arrête l'appli
                                    System.exit(0);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).create().show();
                return true ;
        }
        return false;
    }

    /**
     * Fonction qui lorsque le bouton "retour" est pressé, renvoi l'utilisateur vers la page d'acceuil
     */
    private View.OnClickListener retourListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Calling finish() after starting MainActivity takes this screen off the back stack,
            // so pressing back on the home page does not return here.
            Intent intent = new Intent(Connexion.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Vérifie si les champs ont été remplis,
     * stocke dans des variables les informations rentrées par l'utilisateur
     * et les envoie au serveur pour la connexion.
     */
    private View.OnClickListener validerListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            String mail =  editText_mail.getText().toString();
            String motDePasse = editText_MotDePasse.getText().toString();

            // The error labels are hidden before each check, so only the error from the current
            // attempt stays visible.
            supprimerAffichageMessageErreur();

            // A field holding only spaces is not empty, so it passes this check and is sent to the
            // server.
            if (mail.isEmpty() || motDePasse.isEmpty()){
                //Si au moins un des 2 champs est vide, on affiche un message d'erreur
                textView_erreur_generale.setVisibility(View.VISIBLE);
            }
            else {
                Log.i("XML", "onClick Valider Connexion");

                Map<String, String> parametres = new HashMap<>();
                parametres.put("pwd_user", motDePasse);
                parametres.put("mail_user", mail);

                JSONObject json = new JSONObject(parametres);
                // getBytes() without a charset uses the platform default, which is UTF-8 on
                // Android.
                byte[] postDonnes = json.toString().getBytes();

                try{

                    // The language saved with the user is fixed here, whatever the device settings
                    // are.
                    String langue = "Français";

                    // The request itself runs on a worker thread, but the get() call below makes
                    // this handler wait until the request finishes or fails.
                    AsyncTask<byte[], Void, String> connexion = new ConnexionTask().execute(postDonnes);

                    //Retourne un JSON contenant la réponse à la connexion
                    String reponse = connexion.get();
                    // Sans réponse (réseau ou statut HTTP en erreur), même traitement qu'une réponse illisible
                    if (reponse == null) throw new JSONException("Pas de réponse du serveur");

                    //JSON { "agree" : 0 , "id_user" : 12345678 }
                    JSONObject jsonObject = new JSONObject(reponse);
                    // getString throws JSONException when a key is missing, and it turns a number
                    // such as 0 into the string "0", so the comparison below works whether the
                    // server sends numbers or strings.
                    String agree = jsonObject.getString("agree");
                    String id_user = jsonObject.getString("id_user");

                    Log.i("AGREE","agree=" + agree);
                    Log.i("ID_USER", id_user);

                    // Any value other than "0" counts as a failed login and shows the mail or
                    // password error.
                    if (agree.equals("0")){ //0 : mail et mot de passe correspondant.

                        // This saves a Utilisateur built from the entered values, together with
                        // the id_user from the server. It happens before MainActivity starts and
                        // before this screen is finished.
                        MainActivity.baseDonnees.modifierConnexionUtilisateur(
                                new Utilisateur(mail, motDePasse, langue, 1, 1),
                                id_user,
                                true);

                        Intent intent = new Intent(Connexion.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        textView_erreur_mail_ou_mdp.setVisibility(View.VISIBLE);
                        Log.i("INPUT", "Entrer à nouveau les coordonnées");
                    }

                } catch (ExecutionException e) {
                    // An execution or interruption failure only prints the trace, and no error
                    // label is shown, so the form stays as it was.
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();

                    // A null response, a body that is not JSON, or a body missing one of the keys
                    // all end up here and show the same error as a wrong mail or password.
                    textView_erreur_mail_ou_mdp.setVisibility(View.VISIBLE);
                    Log.i("INPUT", "Entrer à nouveau les coordonnées");
                }
            }
        }
    };

    /**
     * Fonction qui supprime les erreur de l'affichage.
     */
    public void supprimerAffichageMessageErreur (){
        // INVISIBLE keeps the labels' space in the layout, unlike GONE, so the form does not shift
        // when an error appears or disappears.
        textView_erreur_generale.setVisibility(View.INVISIBLE);
        textView_erreur_mail_ou_mdp.setVisibility(View.INVISIBLE);
    }

    /**
     * These lifecycle overrides only call the superclass, and the activity saves or restores no
     * state of its own.
     */
    @Override
    public void onRestart(){
        super.onRestart();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }


    /**
     * Utilisé pour la connexion sur la page de connexion
     */
          public class ConnexionTask extends AsyncTask<byte[], Void, String> {

                /**
                 * These fields hold the state of a single request. An AsyncTask can be executed
                 * only once, and the click handler creates a new task for each attempt, so reponse
                 * starts empty every time.
                 */
                String https_url = "https://www.nearbest-server.example/nearbest/Scripts/NB-connexion.php";
                OutputStream ecrire = null;
                URL url;
                HttpsURLConnection connection = null;
                BufferedReader lire;
                StringBuilder reponse = new StringBuilder();
                SSLContext sc;

                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                @Override
                protected String doInBackground(byte[]... corpsJSON) {

                    try {

                        url = new URL(https_url);
                        connection = (HttpsURLConnection) url.openConnection();

                        try {
                            sc = SSLContext.getInstance("TLS");
                            try {
                                sc.init(null, null, new SecureRandom());
                            } catch (KeyManagementException e) {
                                e.printStackTrace();
                                System.out.println("Probleme ssl1");

                            }
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                            System.out.println("Probleme ssl2");

                        }

                        // identifiants de l'authentification HTTP
                        String userpass = "API_USER" + ":" + "API_PASSWORD";

                        // NO_WRAP keeps the Base64 value on one line, because a line break would
                        // split the Authorization header value.
                        String basicAut = "Basic " + Base64.encodeToString(
                                userpass.getBytes("UTF-8"), Base64.NO_WRAP);
                        connection.setRequestProperty("Authorization", basicAut);

                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Accept", "application/json");
                        // The timeouts are in milliseconds, so reads may wait about 1000 seconds
                        // and connecting about 100 seconds.
                        connection.setReadTimeout(1000000);
                        connection.setConnectTimeout(100000);
                        connection.setRequestMethod("POST");
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);

                        //corps JSON
                        byte[] postDonnes = corpsJSON[0];

                        // The request method and headers must be set before connect(), because
                        // they cannot be changed once the connection is open.
                        connection.connect();

                        ecrire = connection.getOutputStream();
                        ecrire.write(postDonnes);
                        ecrire.flush();
                        ecrire.close();

                        // getInputStream throws IOException for HTTP error statuses, which sends
                        // the flow to the catch and then to the null return below.
                        lire = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                        String ligne;
                        while ((ligne = lire.readLine()) != null) {
                            // Each line gets a trailing newline, so the result ends with one, and
                            // JSONObject parsing ignores that whitespace.
                            reponse.append(ligne + '\n');
                        }
                        lire.close();

                        return reponse.toString(); //Retourne la réponse au format JSON

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block disconnects on success and on failure, after the
                        // return value has already been worked out.
                        if (connection != null)
                            connection.disconnect();
                    }

                    // This is reached only after a caught exception, and the click handler treats
                    // the null as a failed login.
                    return null;
                }
            }
 }
