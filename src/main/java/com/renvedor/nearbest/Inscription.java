/*
 * Runs the sign-up screen: the valider button checks the four fields and, when they pass, sends
 * the mail, password and display language as JSON to a remote script in a Basic-authenticated
 * HTTPS POST made by InscriptionTask. The click handler waits for the task's result; an id_user
 * from the server is used to save the new user locally through MainActivity.baseDonnees, then the
 * screen returns to MainActivity. A null result shows the already-registered message instead. The
 * retour button goes back to MainActivity, while the back key offers to end the whole process.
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class Inscription extends Activity
{
    Button button_valider = null;
    Button button_retour = null;

    EditText editText_mail = null;
    EditText editText_motDePasse = null;
    EditText editText_confirmation_mail = null;
    EditText editText_confirmation_motDePasse = null;

    TextView textView_erreur_generale = null;
    TextView textView_erreur_motDePasse = null;
    TextView textView_erreur_mail_arobase = null;
    TextView textView_erreur_mail_deja_inscrit = null;
    TextView textView_erreur_confirmation_mail = null;
    TextView textView_erreur_confirmation_motDePasse = null;
    // variables
    String id_user;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inscription);

        // Views are bound before the listeners are attached, since every check below reads or
        // toggles these fields.
        button_valider = findViewById(R.id.Button_valider);

        button_retour = findViewById(R.id.Button_retour);

        editText_mail = findViewById(R.id.EditText_mail);
        editText_motDePasse = findViewById(R.id.EditText_motDePasse);
        editText_confirmation_mail = findViewById(R.id.EditText_confirmation_mail);
        editText_confirmation_motDePasse = findViewById(R.id.EditText_confirmation_motDePasse);

        textView_erreur_mail_arobase = findViewById(R.id.TextView_erreur_mail_arobase);
        textView_erreur_motDePasse = findViewById(R.id.TextView_erreur_motDePasse);
        textView_erreur_generale = findViewById(R.id.TextView_erreur_generale);
        textView_erreur_mail_deja_inscrit = findViewById(R.id.TextView_erreur_mail_deja_inscrit);
        textView_erreur_confirmation_mail = findViewById(R.id.TextView_erreur_confimation_mail);
        textView_erreur_confirmation_motDePasse = findViewById(R.id.TextView_erreur_confirmation_motDePasse);


        button_valider.setOnClickListener(validerListener);
        button_retour.setOnClickListener(retourListener);
    }
    //ECOUTEURS
    //Pour les actions a effectuer lors du click sur les differents boutons de la vue
    private View.OnClickListener retourListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // On redevient au niveau de la page precedente ( concretement MAINACTIVITY)
            Intent intent = new Intent(Inscription.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    };
    // ECOUTEUR PARTICULIEREMENT INTERESSANT:)
    private View.OnClickListener validerListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.i("XML","onClick Valider Iscription");

            // Hides messages from a previous attempt first so only the errors found in this click
            // stay visible.
            supprimerAffichageMessageErreur();

            //On récupère ce qu'il a a été entré dans les EditText
            String mail = editText_mail.getText().toString();
            String motDePasse = editText_motDePasse.getText().toString();
            String confirmation_mail = editText_confirmation_mail.getText().toString();
            String confirmation_motDePasse = editText_confirmation_motDePasse.getText().toString();

            boolean erreur = false;

            //Vérifie que les champs sont renseignés
            if(mail.isEmpty() || motDePasse.isEmpty() || confirmation_mail.isEmpty() || confirmation_motDePasse.isEmpty())
            {
                Log.i("XML","Certains champs n'ont pas été renseignés");

                // Nothing else is checked or sent in this case, because the remaining checks and
                // the request sit in the else branch.
                textView_erreur_generale.setVisibility(View.VISIBLE);
            }
            //Sinon vérifie la validité des informations
            else
            {
                Log.i("XML","Tous les champs ont bien été renseignés");

                //Vérifie que le mail contient un @ ainsi que la correspondance entre les deux mails entrés
                if(!mail.contains("@"))
                {
                    Log.i("INPUT","Une adresse mail sans @ n'est pas valide");
                    textView_erreur_mail_arobase.setVisibility(View.VISIBLE);

                    erreur = true;
                }
                else if(!mail.equals(confirmation_mail))
                {
                    Log.i("INPUT","Les adresses mail ne correspondent pas");
                    textView_erreur_confirmation_mail.setVisibility(View.VISIBLE);

                    erreur = true;
                }

                //Vérifie que le mot de passe fait au moins 8 caractères ainsi que la correspondance entre les deux mots de passe
                if(motDePasse.length() < 8)
                {
                    Log.i("INPUT","Le mot de passe entré est trop court (<8 caractères) il fait: " + motDePasse.length() + " caractères");
                    textView_erreur_motDePasse.setVisibility(View.VISIBLE);

                    erreur = true;
                }

                else if(!motDePasse.equals(confirmation_motDePasse))
                {
                    Log.i("INPUT","Les mots de passe ne correspondent pas");
                    textView_erreur_confirmation_motDePasse.setVisibility(View.VISIBLE);

                    erreur = true;
                }

                //Si aucune erreur : envoie l'inscription au serveur puis crée le nouvel utilisateur dans la base de donnée locale
                if(!erreur)
                {
                    // getDisplayLanguage gives the language name in the device's own language, for
                    // example "français" on a French device; the same value goes to the server and
                    // into the local user.
                    String langue = Locale.getDefault().getDisplayLanguage();

                    Map<String , String> parametres = new HashMap<>();
                    // Optional profile fields are sent as empty strings so the JSON always carries
                    // all seven keys.
                    parametres.put("pseudo_user", "");
                    parametres.put("pwd_user", motDePasse);
                    parametres.put("mail_user", mail);
                    parametres.put("gender_user", "");
                    parametres.put("birthday_user", "");
                    parametres.put("langue_user", langue);
                    parametres.put("telephone_user", "");

                    //Transforme un Map contenant les informations de l'utilsateur en un string JSON
                    JSONObject json = new JSONObject(parametres);
                    //Converti le string JSON en octets
                    byte[] params = json.toString().getBytes();

                    try
                    {
                        // execute runs doInBackground on a background thread; get() then waits for
                        // its return value, so this handler and the UI thread stay blocked until
                        // the request finishes or the connection's timeouts expire.
                        AsyncTask<byte[], Void, String> inscription = new InscriptionTask().execute(params);
                        //Attend que l'inscription s'execute en arrière plan jusqu'a obtenir un résultat pour id_user
                        id_user = inscription.get();
                        // doInBackground returns null when the response lacks id_user and also
                        // after any network or JSON exception, so all of these cases show the
                        // already-registered message.
                        if(id_user != null)
                        {
                            // The user is stored locally only after the server has returned an id,
                            // which ajouterUtilisateur receives alongside the Utilisateur.
                            Utilisateur nouvelUtilisateur = new Utilisateur(mail, motDePasse, langue, 1, 1);
                            MainActivity.baseDonnees.ajouterUtilisateur(nouvelUtilisateur, id_user);
                            Log.i("BDD", "Inscription OK");

                            Intent intent = new Intent(Inscription.this, MainActivity.class);
                            startActivity(intent);
                            // On termine l'activité
                            finish();
                        }
                        else
                        {
                            textView_erreur_mail_deja_inscrit.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    catch (ExecutionException e)
                    {
                        e.printStackTrace();
                        textView_erreur_mail_deja_inscrit.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    //Listenner lorsqu'un bouton physique est appuyé
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is consumed by returning true, so this activity is not closed, and a dialog
        // asks first: OK ends the process with System.exit(0), cancel only dismisses it. Any other
        // key returns false without calling super, reporting it as not handled.
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                Log.i("KEYCODE","bouton retour enclenché");

                //Quitte l'application lors par un bouton
                AlertDialog boite_alerte = new AlertDialog.Builder(Inscription.this)
                        .setTitle("Quitter")
                        .setMessage("Voulez vous vraiment quitter NearBest?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                System.exit(0);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                boite_alerte.show();

                return true;
            default:
                return false;
        }
    }

    //Supprimer affichage message erreur
    public void supprimerAffichageMessageErreur()
    {
        //Supprime tous les messages d'erreur
        textView_erreur_mail_arobase.setVisibility(View.INVISIBLE);
        textView_erreur_motDePasse.setVisibility(View.INVISIBLE);
        textView_erreur_generale.setVisibility(View.INVISIBLE);
        textView_erreur_mail_deja_inscrit.setVisibility(View.INVISIBLE);
        textView_erreur_confirmation_mail.setVisibility(View.INVISIBLE);
        textView_erreur_confirmation_motDePasse.setVisibility(View.INVISIBLE);
    }


    /**
     * These lifecycle overrides only call the superclass and add no behaviour.
     */
    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

        /**
         * Sends the sign-up JSON off the UI thread and returns the server's id_user, or null on
         * any failure. Its fields keep the connection and streams so the finally block can close
         * them; since an AsyncTask instance runs only once, reponse starts empty for each request.
         */
        public class InscriptionTask extends AsyncTask<byte[] , Void , String>
        {
        OutputStream ecrire = null;
        BufferedReader lire;
        HttpsURLConnection connection = null;
        SSLContext sc;
        URL url;
        StringBuilder reponse = new StringBuilder();
        //Lien du script d'inscription
        String https_url = "https://www.serveur-nearbest.example/nearbest/Scripts/NB-inscription.php";
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        protected String doInBackground(byte[]... params)
        {
            // Stays null unless the response is read, parsed and holds id_user.
            String id_user = null;
            try
        {
             url = new URL(https_url);
             connection = (HttpsURLConnection)url.openConnection();

            //Cree un contexte SSL
            try
            {
                 sc = SSLContext.getInstance("TLS");

                try
                {
                    sc.init(null,null,new java.security.SecureRandom());
                }

                catch (KeyManagementException e)
                {
                    e.printStackTrace();
                    System.out.println("Probleme ssl1");
                }
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
                System.out.println("Probleme ssl2");
            }

            //Cree le login 'API_USERNAME:API_PASSWORD'
            String userpass = "API_USERNAME:API_PASSWORD";
            //Cree le header Authorization ( "Basic" is REQUIRED)
            String basicAut = "Basic " + Base64.encodeToString(userpass.getBytes("UTF-8") , Base64.NO_WRAP);
            //Ajoute le header pour l'objet de l'appel connection
            connection.setRequestProperty("Authorization",basicAut);

            //Creation de propreties
            connection.setRequestProperty("Content-Type","application/json");
            connection.setRequestProperty("Accept","application/json");

            //Specifie les parametres de connection de l'appel parametres
            connection.setReadTimeout(50000);
            connection.setConnectTimeout(50000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            // setDoOutput(true) is needed before getOutputStream can be called, so the POST body
            // can carry the JSON bytes.
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            //Envoie de la demande http
            byte[] postDonnes = params[0];
            connection.connect();

            //Envoye des informations appel
            ecrire = connection.getOutputStream();
            ecrire.write(postDonnes);
            ecrire.flush();


            // getInputStream throws IOException on error statuses such as 4xx or 5xx, which ends
            // in the catch with a null result. readLine strips line breaks, so "\n" is added back;
            // JSONObject treats it as whitespace.
            lire = new BufferedReader(new InputStreamReader((connection.getInputStream())));
            String line;
            while ((line = lire.readLine()) != null)
            {
               reponse.append(line + "\n");
            }

            JSONObject json_reponse = new JSONObject(reponse.toString());
            // getString throws JSONException when id_user is missing, leaving the result null; a
            // non-string value is returned in its string form.
            id_user = json_reponse.getString("id_user");


        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        finally
        {
            //Deconnecter
            if (connection != null)
            {
                connection.disconnect();
            }

            // Each close has its own try so a failure closing the output stream still lets the
            // reader be closed.
            try
            {
                if (ecrire != null)
                {
                    ecrire.close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }

            try
            {
                if (lire!= null)
                {
                    lire.close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // This value reaches the get() call in validerListener.
        return id_user;
      }
    }
}
