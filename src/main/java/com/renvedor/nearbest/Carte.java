/*
 * Runs the main map screen: an osmdroid map centred on a position passed in the intent, the device
 * location or a fixed fallback point, with a marker for each row of the Geotag table. Taps reach
 * singleTapConfirmedHelper through the events overlay, and when the add-geotag button is in its
 * selected state a tap hands its coordinates to CreationGeotag. Toolbar buttons open the search,
 * the settings or a logout prompt, and most navigation finishes this activity. Location
 * permissions are requested on creation, and geoloc and centrerCarte each build a new
 * mLocationOverlay that tracks the user on the shared map.
 */
package com.renvedor.nearbest;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Implements MapEventsReceiver so the MapEventsOverlay built from this activity forwards single
 * taps and long presses to the two helper methods below.
 */
public class Carte extends AppCompatActivity  implements MapEventsReceiver {

    /**
     * Scratch coordinates: onCreate overwrites them for each geotag row it reads, and
     * singleTapConfirmedHelper stores the last tapped point here.
     */
    private double longitude=0;
    private double latitude=0;
    //dernière position GPS connue
    private double longitudeGps;
    private double latitudeGps;
    /**
     * Set in onCreate; onResume and onPause forward the lifecycle to it, so they rely on onCreate
     * having run first.
     */
    private MapView map = null;  //objet osmdroid
    /**
     * Its selected state doubles as the add-geotag mode flag that singleTapConfirmedHelper reads.
     */
    private Button button_plus_geotag=null;
    private  Toolbar toolbarRecherche=null;
    private Toolbar toolbarBoutons=null;
    private Button button_parametres=null;

    /**
     * Null until geoloc or centrerCarte builds one; centrerCarte disables and removes the previous
     * instance before replacing it.
     */
    private MyLocationNewOverlay mLocationOverlay = null;


    /**
     * Name and description of the geotag row being read, overwritten for each row while the marker
     * list is built.
     */
    String nomGeotag;
    String description;
    /**
     * Map centre for this screen: read from the intent extras, and when both are 0 replaced by the
     * GPS fix or the fallback point.
     */
    double longitude_geopoint=0;
    double latitude_geopoint=0;

    /**
     * Text of the search field, read when the launch button is clicked.
     */
    private String query;

    private Switch switch_connexion=null;

    /**
     * Whether the search toolbar is shown; only the search button listener flips it.
     */
    private Boolean barreRechercheAffichee=false;

    //surcharge map pour les touchés
    private MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(this, this);


    //Intent
    public static final String ID_USER = "id";
    /**
     * Extra keys; SEARCH carries the query text sent to RechercheActivity.
     */
    public static final String IMAGE = "image";
    public static final String SEARCH = "recherche";





    //Comportement du bouton "Création de geotag"
    private View.OnClickListener ajoutGeotagListener=new View.OnClickListener() {
        // The selected flag is the mode switch: a second click leaves add-geotag mode without
        // creating anything.
        @Override
        public void onClick(View view) {
            //Réversible: Quand on clique, si il était déjà sélectionné ça le déselectionne
            if (button_plus_geotag.isSelected()) {
                // Drawable and selected flag always change together, so the icon matches the mode
                // that singleTapConfirmedHelper checks.
                button_plus_geotag.setBackgroundResource(R.drawable.plus_geotag_non_selectionne);
                button_plus_geotag.setSelected(false);
                Log.i("XML","onClick création nouveau geotag annulée");
            } else {
                button_plus_geotag.setBackgroundResource(R.drawable.plus_geotag_selectionne);
                button_plus_geotag.setSelected(true);
                Log.i("XML","onClick prêt à créer un nouveau geotag");

                // Carte.this is needed because inside this anonymous listener plain this is the
                // listener, not a Context.
                Context context = Carte.this;
                CharSequence text = "Touchez un endroit sur la carte pour y créer un geotag";
                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
        }
    };


    /* --------------------- Methodes ---------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx = getApplicationContext();
        //chargement de la configuration osmdroid
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        // Inflated only after the osmdroid configuration load above, so the MapView in the layout
        // starts with those settings.
        setContentView(R.layout.carte);




        // Trigger the initial permissions check.
        verifPermissions();

        // Returns true when at least one of the three permissions is still missing. The request
        // made just above is asynchronous, so the rest of onCreate runs before the user answers,
        // and on a first launch the location calls below can run without permission.
        accesPermissions();

        //reception intent
        Intent intent = getIntent();
        // A missing extra reads as 0, and 0 for both coordinates is treated below as no position
        // received.
        longitude_geopoint = intent.getDoubleExtra("longitude", 0);
        latitude_geopoint = intent.getDoubleExtra("latitude", 0);

        Log.i("3. TEST INTENT", "Longitude: " + longitude_geopoint + " Latitude: " + latitude_geopoint);

        //Initialiser la fenetre de map + ses propriétés sur la fenetre
        map = this.findViewById(R.id.map); //charge la map
        // MAPNIK is osmdroid's standard OpenStreetMap tile source.
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setBuiltInZoomControls(true);//ajout des boutons zoom en bas
        map.setMultiTouchControls(true); //ajout possibilité zoom multi touchés

        //Surcharger la map
        map.getOverlays().add(0, mapEventsOverlay);

        //bouton de création de geotag
        button_plus_geotag = findViewById(R.id.plus_geotag_non_selectionne);
        // Starts outside add-geotag mode, so map taps are only logged until the button is pressed.
        button_plus_geotag.setSelected(false);
        button_plus_geotag.setOnClickListener(ajoutGeotagListener);


        // Reads every Geotag row through the database held by MainActivity; this cursor is walked
        // and closed only after the map has been centred.
        SQLiteDatabase db=MainActivity.baseDonnees.sqLiteDatabase;
        Cursor c = db.query("Geotag",BaseDonnees.GEOTAG_COLONNES, null, null, null, null, null);
        // On an empty table moveToFirst leaves the cursor past its end, so the marker loop below
        // does not run and no markers are added.
        c.moveToFirst();
        IMapController mapController = map.getController();

        mapController.setZoom(20.0);


        //Centrer sur la position de l'intent (par défaut un point dans Paris)
        SQLiteDatabase baseLocalisation = MainActivity.baseDonnees.sqLiteDatabase;
        String[] colonnes={"EstLocaliseUtilisateur"};
        // Reads EstLocaliseUtilisateur for the connected user; getInt(0) below relies on at least
        // one row matching ConnecteUtilisateur = 1, and only the first match is read.
        Cursor cursor_localisation=baseLocalisation.query("Utilisateur",colonnes,"ConnecteUtilisateur" + " = 1",null,null,null,null,null);
        cursor_localisation.moveToFirst();

        // Both coordinates at 0 means no position was passed in; a real point at latitude 0 and
        // longitude 0 would be read the same way.
        if(longitude_geopoint==0 && latitude_geopoint==0){
            // A value of 1 means the user enabled location in the settings.
            if(cursor_localisation.getInt(0)==1){
                //Si activé dans paramètre
                Log.i("INTENT", "Rien reçu");
                // geoloc assigns mLocationOverlay, so it has to run before getMyLocation is called
                // on it.
                geoloc();
                // Centre sur la position GPS si elle est déjà connue, sinon sur le point par défaut dans Paris
                GeoPoint maPosition = mLocationOverlay.getMyLocation();
                longitude_geopoint = maPosition != null ? maPosition.getLongitude() : 2.331569;
                latitude_geopoint = maPosition != null ? maPosition.getLatitude() : 48.855807;

            }else{
                //Si non activé dans paramètre
                Log.i("2. INTENT", "On a rien reçu mais on est pas localisé");
                longitude_geopoint=2.331569;
                latitude_geopoint=48.855807;
            }

        }else{
            Log.i("1. INTENT", "On a reçu une position");
        }
        cursor_localisation.close();

        // GeoPoint takes latitude first, then longitude; with no extras and location off it is
        // built from 48.855807 and 2.331569.
        GeoPoint pointInit = new GeoPoint(latitude_geopoint, longitude_geopoint);
        mapController.setCenter(pointInit);




        /*Ajout de tous les geotags déjà créés sur la map */

        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

        while (c.isAfterLast() == false) {

            // Columns are read by position in BaseDonnees.GEOTAG_COLONNES: index 6 is longitude, 7
            // latitude, 1 name and 2 description, so reordering that array changes what is read
            // here.
            longitude = c.getDouble(6);
            latitude = c.getDouble(7);
            nomGeotag = c.getString(1);
            description = c.getString(2);

            // Name and description become the item's title and snippet, which the focus overlay
            // displays when the marker is tapped.
            items.add(new OverlayItem(nomGeotag, description, new GeoPoint(latitude, longitude)));
            c.moveToNext();
        }
        c.close();

        //clic sur icones
        ItemizedOverlayWithFocus<OverlayItem> mOverlay = new ItemizedOverlayWithFocus<OverlayItem>(this, items, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            // Returning true marks a marker tap as handled, so it does not also reach the events
            // overlay lying below and start a geotag creation.
            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {


                return true;
            }

            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item) {
                // Returning false leaves long presses on a marker to the other overlays, such as
                // the events overlay that calls longPressHelper.
                return false;
            }
        });

        // A tapped marker gets focus, which shows its name and description on the map.
        mOverlay.setFocusItemsOnTap(true);

        // Appended after the events overlay at index 0, so the markers sit above it and receive
        // touch events before it does.
        map.getOverlays().add(mOverlay);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {

            // The last GPS fix is kept in longitudeGps/latitudeGps and passed on to the search. If
            // there is no fix, or the permission is missing (SecurityException), both stay 0.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if(location != null){
                 longitudeGps = location.getLongitude();
                 latitudeGps = location.getLatitude();
                Log.i("LONGITUDE", "" + longitudeGps);
                Log.i("LATITUDE", "" + latitudeGps);

            }
        }catch (SecurityException e){
            e.printStackTrace();
        }

        /*--------------------Gestion de la barre de recherche----------------------*/
        final Button  button = findViewById(R.id.Button_lancerRecherche);
        final EditText  editText = findViewById(R.id.EditText_barreRecherche);

        // Sends the typed query and the last GPS fix, 0 and 0 when none was found, to
        // RechercheActivity, then finishes this screen.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent activity_recherche = new Intent(Carte.this,RechercheActivity.class);

                query = editText.getText().toString();
                activity_recherche.setAction(Intent.ACTION_SEARCH);
                activity_recherche.putExtra(SEARCH, query);


                activity_recherche.putExtra("longitude",longitudeGps);
                activity_recherche.putExtra("latitude",latitudeGps);

                startActivity(activity_recherche);
                finish();

            }
        });

        button_parametres=findViewById(R.id.button_parametre);
        // Opens the settings and finishes this activity, so it does not stay on the back stack.
        button_parametres.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent_params =new Intent(Carte.this,ParametresActivity.class);
                startActivity(intent_params);
                finish();
            }
        });

        final Button button_recherche = findViewById(R.id.button_recherche);
        toolbarBoutons = findViewById(R.id.Toolbar_boutons) ;
        toolbarRecherche = findViewById(R.id.Toolbar_recherche) ;
        // The search bar starts hidden, and barreRechercheAffichee records whether it is shown.
        toolbarRecherche.setVisibility(View.INVISIBLE);
        editText.setVisibility(View.INVISIBLE);
        button.setVisibility(View.INVISIBLE);
        // Showing and hiding change the toolbar, text field, launch button and icon together;
        // hiding also clears the typed text, so a reopened bar starts empty.
        button_recherche.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!barreRechercheAffichee){
                    button_recherche.setBackgroundResource(R.drawable.recherche_selectionne);
                    toolbarRecherche.setVisibility(View.VISIBLE);
                    editText.setVisibility(View.VISIBLE);
                    button.setVisibility(View.VISIBLE);
                    barreRechercheAffichee=true;
                }else{
                    button_recherche.setBackgroundResource(R.drawable.recherche);
                    toolbarRecherche.setVisibility(View.INVISIBLE);
                    editText.setVisibility(View.INVISIBLE);
                    button.setVisibility(View.INVISIBLE);
                    editText.setText("");
                    barreRechercheAffichee=false;
                }


            }
        });






        switch_connexion = findViewById(R.id.Switch_connexion);
        // Only a change to unchecked does anything: it asks for confirmation before logging out.
        switch_connexion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked == false)
                {
                    AlertDialog dlg= new AlertDialog.Builder(Carte.this).create();
                    dlg.setTitle("Déconnexion");


                    dlg.setMessage("Voulez-vous vous déconnecter?");

                    dlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {

                                    dialog.dismiss();


                                    // Clears the connected user through the database helper, then
                                    // returns to MainActivity and finishes this screen.
                                    MainActivity.baseDonnees.modifierConnexionUtilisateur(null,null,false);


                                    Intent intent = new Intent(Carte.this,MainActivity.class);
                                    startActivity(intent);
                                    dialog.dismiss();
                                    finish();

                                }
                            });
                    dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Annuler",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Turning the switch back on calls this listener again with
                                    // isChecked true, which does nothing, so no second dialog
                                    // opens.
                                    switch_connexion.setChecked(true);
                                }
                            });
                    dlg.create();
                    dlg.show();


                    // Covers closing the dialog without either button, such as with the back key,
                    // so the switch goes back on in that case as well.
                    dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dialog)
                        {
                            switch_connexion.setChecked(true);
                        }
                    });
                }
            }
        });

        /* ---------------------------------- Tutoriel --------------------------------------- */

        String Tuto = "Tutoriel";
        String rediff = getIntent().getStringExtra("Tuto");
        // With a Tuto extra of "2" the id is "Tutoriel2"; with no extra, string concatenation
        // gives "Tutorielnull". The sequence is single-use per id, so a new id makes the tutorial
        // play again.
        String idSequenceTuto = Tuto + rediff;


        ShowcaseConfig config = new ShowcaseConfig();
        // Wait in milliseconds before each showcase step appears.
        config.setDelay(250);



        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, idSequenceTuto);
        sequence.setConfig(config);

        // Steps play in the order added (search, centre, add geotag, settings), and each targets a
        // view found in the carte layout.
        sequence.addSequenceItem(

                new MaterialShowcaseView.Builder(this)
                        .setTarget(findViewById(R.id.button_recherche))
                        .setTitleText("Recherche")
                        .setContentText("Ce bouton sert à lancer une recherche")
                        .setDismissText("OK")
                        .build()
        );
        sequence.addSequenceItem(

                new MaterialShowcaseView.Builder(this)
                        .setTarget(findViewById(R.id.bouton_centrer))
                        .setTitleText("Géolocalisation")
                        .setContentText("Ce bouton sert à recentrer la carte sur votre position")
                        .setDismissText("OK")
                        .build()
        );

        sequence.addSequenceItem(

                new MaterialShowcaseView.Builder(this)
                        .setTarget(findViewById(R.id.plus_geotag_non_selectionne))
                        .setTitleText("Création de géotag")
                        .setContentText("Cliquez sur ce bouton puis cliquez sur un endroit sur la carte pour y créer un geotag")
                        .setDismissText("OK")
                        .build()
        );

        sequence.addSequenceItem(

                new MaterialShowcaseView.Builder(this)
                        .setTarget(findViewById(R.id.button_parametre))
                        .setTitleText("Paramètres")
                        .setContentText("Ce bouton sert à accéder aux paramètres")
                        .setDismissText("OK")
                        .build()
        );

        sequence.start();


    }




    public void afficherGeotag() {


    }


    /*bouton "retour" : demande de confirmation avant de quitter*/
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Only the back key is handled; returning true stops the default back behaviour, so the
        // screen stays open while the dialog is up.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Log.i("KEYCODE", "bouton retour enclenché");
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle("Quitter")
                        .setMessage("Voulez vous vraiment quitter NearBest?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming ends the whole app process, not only this activity.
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


    /**
     * Leaves add-geotag mode by resetting both the icon and the selected flag that the tap handler
     * reads.
     */
    public void deselectionnerToutesIcones() {
        button_plus_geotag.setBackgroundResource(R.drawable.plus_geotag_non_selectionne);
        button_plus_geotag.setSelected(false);

    }



    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        //Afficher les nouvelles coordonnées du tap
        longitude=p.getLongitude();
        latitude=p.getLatitude();

        Log.i("XML carte OSM","TAP: latitude = "+latitude+", longitude = "+longitude);
        // A tap creates a geotag only in add-geotag mode. The mode is cleared first, then the
        // tapped coordinates go to CreationGeotag and this screen finishes.
        if(button_plus_geotag.isSelected()) {
            deselectionnerToutesIcones();

            Intent intent = new Intent(this,CreationGeotag.class);


            intent.putExtra("longitude",longitude);
            intent.putExtra("latitude",latitude);

            startActivity(intent);
            finish();

        }


        // Returns true for every tap, so the events overlay reports each one as handled.
        return true;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {

        Log.i("XML OSM","Long PRESS détecté");

        // Long presses are only logged and reported as handled.
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();
        // osmdroid's MapView is told about the activity's resume and pause through these calls.
        map.onResume();
    }

    public void onPause(){
        super.onPause();
        map.onPause();
    }

    /**
     * Builds a location overlay backed by GPS and stores it in mLocationOverlay, but puts it on
     * the map only when the device locale's country is France. onCreate calls it when location is
     * enabled in the user's settings.
     */
    public void geoloc()
    {
        //initialisation de la vue
        Context context = getApplicationContext();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //instanciation du provider de géolocalisation
        GpsMyLocationProvider GPS = new GpsMyLocationProvider(getApplicationContext());

        //vérification si le GPS est actif
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (isGPSEnabled){
            GPS.addLocationSource(LocationManager.GPS_PROVIDER);
        }else{
            String text = "Veuillez activer le GPS pour pouvoir vous localiser";
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }

        //affichage de la localisation sur la carte
        mLocationOverlay = new MyLocationNewOverlay(GPS, map);

        //mise à jour de la localisation toutes les 500ms, quelle que soit la distance parcourue
        GPS.setLocationUpdateMinTime(500L);
        GPS.setLocationUpdateMinDistance(0);

        // enableMyLocation starts listening for fixes, and enableFollowLocation keeps the map
        // centred on each new one.
        mLocationOverlay.enableMyLocation();
        mLocationOverlay.enableFollowLocation();

        final Locale locale = getApplicationContext().getResources().getConfiguration().locale;
        // ISO 3166 three-letter code of the device locale's country, for example "FRA" for a
        // French locale; it comes from the locale and says nothing about the GPS position.
        String country = locale.getISO3Country();
        Log.d("Pays",""+country);


        // Outside a French locale the overlay is still created and enabled but never added to the
        // map, so no position marker is drawn, although onCreate still reads its fix.
        if (!country.equals("FRA")){

            String text = "Vous n'êtes pas en France ! ("+country+")";
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }else{

            map.getOverlays().add(this.mLocationOverlay);

            // When no fix exists yet the centre set by onCreate is left unchanged.
            if (mLocationOverlay.getMyLocation() != null)
                map.getController().setCenter(mLocationOverlay.getMyLocation());

            String text = "Vous êtes en France ! ("+country+")";
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
    }




    /**
     * Replaces the location overlay with a new one and centres the map on its current fix, if any.
     */
    public void centrerCarte(View view) {


        // Creation d'une nouvelle localisation
        Context context = getApplicationContext();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        int duration = Toast.LENGTH_LONG;

        // A fresh provider and overlay are built on every call.
        GpsMyLocationProvider GPS = new GpsMyLocationProvider(context);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (isGPSEnabled){
            GPS.addLocationSource(LocationManager.GPS_PROVIDER);
        }else{
            String text = "Veuillez activer le GPS pour pouvoir vous localiser";

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
        // L'ancienne localisation est retirée de la carte et n'écoute plus le GPS
        if (mLocationOverlay != null) {
            mLocationOverlay.disableMyLocation();
            map.getOverlays().remove(mLocationOverlay);
        }
        mLocationOverlay = new MyLocationNewOverlay(GPS, map);

        // A minimum time of 0 ms takes updates as often as the provider delivers them, unlike the
        // 500 ms used in geoloc.
        GPS.setLocationUpdateMinTime(0L);
        GPS.setLocationUpdateMinDistance(0);

        mLocationOverlay.enableMyLocation();
        mLocationOverlay.enableFollowLocation();
        // Added to the map whatever the locale, unlike in geoloc.
        map.getOverlays().add(this.mLocationOverlay);

        // Sans position connue (GPS désactivé ou pas encore de point) la carte reste où elle est
        if (mLocationOverlay.getMyLocation() != null)
            map.getController().setCenter(mLocationOverlay.getMyLocation());


    }


    /*---------------------Traitements des permissions android---------------------*/

    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    /** Verification si l'utilisateur a déjà activé les autorisations*/
    private boolean accesPermissions()
    {
        // Checks the same three permissions as verifPermissions without prompting; for example,
        // with fine location granted and the other two denied, the list holds two entries and the
        // method returns true.
        List<String> permissionsNeeded = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add("android.permission.ACCESS_FINE_LOCATION");
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add("android.permission.ACCESS_COARSE_LOCATION");
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add("android.permission.WRITE_EXTERNAL_STORAGE");

        return !permissionsNeeded.isEmpty();
    }


    /** Ajout des autorisations supplémentaires nécessaires*/
    private void verifPermissions()
    {
        List<String> permissionsNeeded = new ArrayList<String>();

        // The message gives a reason for each missing permission but is only written to the log.
        String message = "Permissions : ";

        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add("android.permission.ACCESS_FINE_LOCATION");
            message = message + "\nLocalisation de l'utilisateur par GPS.";
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED){
            permissionsNeeded.add("android.permission.ACCESS_COARSE_LOCATION");
            message = message + "\nLocalisation de l'utilisateur par NETWORK.";
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add("android.permission.WRITE_EXTERNAL_STORAGE");
            message = message + "\nAccès au stockage de l'appareil pour les garder la carte en mémoire.";
        }

        if (!permissionsNeeded.isEmpty()) {
            Log.d("Permissions",""+message);

            // Only permissions still missing are requested; the answer arrives later in
            // onRequestPermissionsResult under REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS.
            String[] params = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);

            requestPermissions(params, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults)
    {
        // Answers to other request codes are passed to the superclass.
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
            {
                Map<String, Integer> perms = new HashMap<String, Integer>();
                boolean location;
                boolean stockage;

                // All three start as granted because verifPermissions asks only for missing ones;
                // the loop then overwrites each permission that was asked for with its answer.
                perms.put("android.permission.ACCESS_FINE_LOCATION", PackageManager.PERMISSION_GRANTED);
                perms.put("android.permission.ACCESS_COARSE_LOCATION", PackageManager.PERMISSION_GRANTED);
                perms.put("android.permission.WRITE_EXTERNAL_STORAGE", PackageManager.PERMISSION_GRANTED);

                // Example: if only storage was requested and it was denied, location stays true
                // from the defaults and stockage becomes false.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // Location counts as granted only when both fine and coarse location are granted.
                location = (perms.get("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                                && perms.get("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED);

                stockage = (perms.get("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);

                // The four branches only log; no other behaviour depends on the result.
                if (location && stockage)
                    // All Permissions Granted
                    Log.d("Permissions","Toutes les permissions ont été accordées");
                else if (stockage){
                    // Pas de localisation
                    Log.d("Permissions","Permissions nécessaire pour afficher et stocker la carte.");
                }
                else if (location){
                    // Pas d'accès aux fichiers
                    Log.d("Permissions","Permissions nécessaire pour localiser l'utilisateur.");
                }else
                {
                    // Permission Denied
                    Log.d("Permissions","Permissions nécessaire pour afficher et stocker la carte, ainsi que pour afficher la position de l'utilisateur.");
                }

                // The osmdroid configuration is loaded again after the answer, since storage
                // access may have changed.
                Configuration.getInstance().load(getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
