/*
 * Shows an event map: it reads places from a raw XML resource, adds a coloured marker for each
 * one, and lets buttons choose which category of marker is visible and where the camera goes.
 * onCreate asks for location permission, wires the seven buttons and requests the map. onMapReady
 * warns if GPS is off, installs the map click handler and info-window layout, builds markers from
 * the stored source coordinates, and starts the Play Services client when permission is held. Once
 * connected, the client requests fused location updates; the first update rebuilds every marker
 * with distances from the device and then cancels the request. The four marker arrays are shared
 * by all handlers and are rewritten by initMarker on each rebuild.
 */
package com.obveza.simoneesposito.netcomgroup;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.obveza.simoneesposito.netcomgroup.evento.LuogoModel;
import com.obveza.simoneesposito.netcomgroup.evento.MyItem;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The activity is its own map callback, Play Services connection listener and location listener,
 * so all of these callbacks run on this one instance and share its fields.
 */
public class Mappa extends FragmentActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Stays null until onMapReady assigns it, and the button handlers use it without a check, so
     * they rely on the map being ready before a click.
     */
    private GoogleMap mMap;
    GoogleApiClient mGoogleApiClient;
    Location mLastLocation;
    Marker mCurrLocationMarker;
    LocationRequest mLocationRequest;
    Location deviceLocation;
    LocationManager manager;

    /**
     * Request code that onRequestPermissionsResult matches to pick out the answer to its own
     * location request.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * These values match the typology numbers in initMarker's switch (0 Obveza, 1 reference
     * points, 2 boutiques, 3 parking), but the switch uses literal numbers, so changing these
     * constants does not change how places are sorted.
     */
    public static int PUNTI_RIFERIMENTO = 1;
    public static int BOUTIQUE = 2;
    public static int PARCHEGGI = 3;
    public static int OBVEZA_MEET = 0;

    /**
     * Each array has a fixed capacity of 20, filled from index 0. A 21st place of one typology
     * would write past the end and throw ArrayIndexOutOfBoundsException inside initMarker.
     */
    public Marker[] ObvezaMarkers = new Marker[20];
    public Marker[] BoutiqueMarkers = new Marker[20];
    public Marker[] ParkMarkers = new Marker[20];
    public Marker[] RefMarkers = new Marker[20];

    /**
     * The first three buttons focus a single Obveza marker and keep every category visible. The
     * last four filter the map down to one category.
     */
    RelativeLayout initConv;
    RelativeLayout visGuidata;
    RelativeLayout cenaSpett;
    RelativeLayout obveza_meet;
    RelativeLayout punti_riferimento;
    RelativeLayout boutiques;
    RelativeLayout parcheggi;

    /**
     * Origin for the distance shown in snippets. These hold 0.0 until onLocationChanged stores the
     * device position.
     */
    private double latitude_source, longitude_source;
    private final double degreesPerRadian = 180.0 / Math.PI;
    private String modeRoute = "";

    private ClusterManager<MyItem> mClusterManager;

    /**
     * Replaced when initMarker reaches the place with id 20. onMapReady and onLocationChanged
     * centre the camera on it.
     */
    private LuogoModel luogoCenter = new LuogoModel();

    ArrayList<LatLng> MarkerPoints;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the map fragment and all seven button ids, or the casts and
        // listener setup below fail on null.
        setContentView(R.layout.activity_mappa);

        Log.d("MAP", "creating...");
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Runtime permission exists only from Android M; on earlier versions it is granted at
        // install. The user's answer arrives later, asynchronously, in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkLocationPermission();
        }
        MarkerPoints = new ArrayList<>();


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later on the main thread. Until then mMap is null and no markers exist.
        mapFragment.getMapAsync(this);//populatingMap
        Log.d("MAP", "getting map fragment");

        initConv = (RelativeLayout) findViewById(R.id.init_conv);
        visGuidata = (RelativeLayout) findViewById(R.id.vis_guidata);
        cenaSpett = (RelativeLayout) findViewById(R.id.cena_spett);
        obveza_meet = (RelativeLayout) findViewById(R.id.obveza_meet);
        punti_riferimento = (RelativeLayout) findViewById(R.id.punti_riferimento);
        boutiques = (RelativeLayout) findViewById(R.id.boutiques);
        parcheggi = (RelativeLayout) findViewById(R.id.parcheggi);


        // Shows all four categories and closes every bubble. It then zooms to the first Obveza
        // marker at level 18 and opens its info window.
        initConv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = 0;
                // Every visibility loop stops at the first null slot or at the array's end, so the
                // marker arrays must stay filled from index 0 with no gaps. initMarker keeps this by
                // using a running index per typology.
                while(i<ObvezaMarkers.length && ObvezaMarkers[i]!=null) {
                    ObvezaMarkers[i].setVisible(true);
                    ObvezaMarkers[i].hideInfoWindow();
                    i++;
                }
                int j = 0;
                while(j<RefMarkers.length && RefMarkers[j]!=null) {
                    RefMarkers[j].setVisible(true);
                    RefMarkers[j].hideInfoWindow();
                    j++;
                }
                int k = 0;
                while(k<BoutiqueMarkers.length && BoutiqueMarkers[k]!=null) {
                    BoutiqueMarkers[k].setVisible(true);
                    BoutiqueMarkers[k].hideInfoWindow();
                    k++;
                }
                int z = 0;
                while(z<ParkMarkers.length && ParkMarkers[z]!=null) {
                    ParkMarkers[z].setVisible(true);
                    ParkMarkers[z].hideInfoWindow();
                    z++;
                }
                // This handler needs at least one Obveza marker (typology 0), because it centres
                // on ObvezaMarkers[0]. If the XML has none, getPosition is called on null.
                mMap.animateCamera(
                        CameraUpdateFactory.newCameraPosition(
                                new CameraPosition.Builder().target(
                                        new LatLng(ObvezaMarkers[0].getPosition().latitude, ObvezaMarkers[0].getPosition().longitude))
                                        .zoom(18)
                                        .build()));
                // Only this marker's bubble opens, because the loops above closed the bubble on
                // every other marker.
                ObvezaMarkers[0].showInfoWindow();
            }
        });

        // Same steps as the first button, but it focuses the third Obveza marker.
        visGuidata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = 0;
                while(i<ObvezaMarkers.length && ObvezaMarkers[i]!=null) {
                    ObvezaMarkers[i].setVisible(true);
                    ObvezaMarkers[i].hideInfoWindow();
                    i++;
                }
                int j = 0;
                while(j<RefMarkers.length && RefMarkers[j]!=null) {
                    RefMarkers[j].setVisible(true);
                    RefMarkers[j].hideInfoWindow();
                    j++;
                }
                int k = 0;
                while(k<BoutiqueMarkers.length && BoutiqueMarkers[k]!=null) {
                    BoutiqueMarkers[k].setVisible(true);
                    BoutiqueMarkers[k].hideInfoWindow();
                    k++;
                }
                int z = 0;
                while(z<ParkMarkers.length && ParkMarkers[z]!=null) {
                    ParkMarkers[z].setVisible(true);
                    ParkMarkers[z].hideInfoWindow();
                    z++;
                }
                // This handler centres on the third Obveza marker, so the XML must contain at
                // least three places with typology 0. The handlers for indices 0, 1 and 2 depend
                // on the order those places appear in the file.
                mMap.animateCamera(
                        CameraUpdateFactory.newCameraPosition(
                                new CameraPosition.Builder().target(
                                        new LatLng(ObvezaMarkers[2].getPosition().latitude, ObvezaMarkers[2].getPosition().longitude))
                                        .zoom(18)
                                        .build()));
                ObvezaMarkers[2].showInfoWindow();
            }
        });

        // Same steps again, focusing the second Obveza marker, so typology 0 needs at least two
        // places.
        cenaSpett.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = 0;
                while(i<ObvezaMarkers.length && ObvezaMarkers[i]!=null) {
                    ObvezaMarkers[i].setVisible(true);
                    ObvezaMarkers[i].hideInfoWindow();
                    i++;
                }
                int j = 0;
                while(j<RefMarkers.length && RefMarkers[j]!=null) {
                    RefMarkers[j].setVisible(true);
                    RefMarkers[j].hideInfoWindow();
                    j++;
                }
                int k = 0;
                while(k<BoutiqueMarkers.length && BoutiqueMarkers[k]!=null) {
                    BoutiqueMarkers[k].setVisible(true);
                    BoutiqueMarkers[k].hideInfoWindow();
                    k++;
                }
                int z = 0;
                while(z<ParkMarkers.length && ParkMarkers[z]!=null) {
                    ParkMarkers[z].setVisible(true);
                    ParkMarkers[z].hideInfoWindow();
                    z++;
                }
                mMap.animateCamera(
                        CameraUpdateFactory.newCameraPosition(
                                new CameraPosition.Builder().target(
                                        new LatLng(ObvezaMarkers[1].getPosition().latitude, ObvezaMarkers[1].getPosition().longitude))
                                        .zoom(18)
                                        .build()));
                ObvezaMarkers[1].showInfoWindow();
            }
        });

        // Keeps only Obveza markers visible and zooms out to level 15, wider than the level 18
        // used for a single place.
        obveza_meet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = 0;
                while(i<ObvezaMarkers.length && ObvezaMarkers[i]!=null) {
                    ObvezaMarkers[i].setVisible(true);
                    ObvezaMarkers[i].hideInfoWindow();
                    i++;
                }
                int j = 0;
                while(j<RefMarkers.length && RefMarkers[j]!=null) {
                    // Only Obveza markers stay visible here. hideInfoWindow also runs on hidden
                    // markers, so no bubble is left open from an earlier selection.
                    RefMarkers[j].setVisible(false);
                    RefMarkers[j].hideInfoWindow();
                    j++;
                }
                int k = 0;
                while(k<BoutiqueMarkers.length && BoutiqueMarkers[k]!=null) {
                    BoutiqueMarkers[k].setVisible(false);
                    BoutiqueMarkers[k].hideInfoWindow();
                    k++;
                }
                int z = 0;
                while(z<ParkMarkers.length && ParkMarkers[z]!=null) {
                    ParkMarkers[z].setVisible(false);
                    ParkMarkers[z].hideInfoWindow();
                    z++;
                }
                // Targets the third parking marker, which this handler has just hidden. This needs
                // typology 3 to have at least three places, or getPosition is called on null.
                mMap.animateCamera(
                        CameraUpdateFactory.newCameraPosition(
                                new CameraPosition.Builder().target(
                                        new LatLng(ParkMarkers[2].getPosition().latitude, ParkMarkers[2].getPosition().longitude))
                                        .zoom(15)
                                        .build()));
            }
        });

        // Shows only reference-point markers. The camera goes to the same third parking marker at
        // zoom 15.
        punti_riferimento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = 0;
                while(i<ObvezaMarkers.length && ObvezaMarkers[i]!=null) {
                    ObvezaMarkers[i].setVisible(false);
                    ObvezaMarkers[i].hideInfoWindow();
                    i++;
                }
                int j = 0;
                while(j<RefMarkers.length && RefMarkers[j]!=null) {
                    RefMarkers[j].setVisible(true);
                    RefMarkers[j].hideInfoWindow();
                    j++;
                }
                int k = 0;
                while(k<BoutiqueMarkers.length && BoutiqueMarkers[k]!=null) {
                    BoutiqueMarkers[k].setVisible(false);
                    BoutiqueMarkers[k].hideInfoWindow();
                    k++;
                }
                int z = 0;
                while(z<ParkMarkers.length && ParkMarkers[z]!=null) {
                    ParkMarkers[z].setVisible(false);
                    ParkMarkers[z].hideInfoWindow();
                    z++;
                }
                mMap.animateCamera(
                        CameraUpdateFactory.newCameraPosition(
                                new CameraPosition.Builder().target(
                                        new LatLng(ParkMarkers[2].getPosition().latitude, ParkMarkers[2].getPosition().longitude))
                                        .zoom(15)
                                        .build()));
            }
        });

        // Shows only boutique markers, with the same camera target as the other filter buttons.
        boutiques.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = 0;
                while(i<ObvezaMarkers.length && ObvezaMarkers[i]!=null) {
                    ObvezaMarkers[i].setVisible(false);
                    ObvezaMarkers[i].hideInfoWindow();
                    i++;
                }
                int j = 0;
                while(j<RefMarkers.length && RefMarkers[j]!=null) {
                    RefMarkers[j].setVisible(false);
                    RefMarkers[j].hideInfoWindow();
                    j++;
                }
                int k = 0;
                while(k<BoutiqueMarkers.length && BoutiqueMarkers[k]!=null) {
                    BoutiqueMarkers[k].setVisible(true);
                    BoutiqueMarkers[k].hideInfoWindow();
                    k++;
                }
                int z = 0;
                while(z<ParkMarkers.length && ParkMarkers[z]!=null) {
                    ParkMarkers[z].setVisible(false);
                    ParkMarkers[z].hideInfoWindow();
                    z++;
                }
                mMap.animateCamera(
                        CameraUpdateFactory.newCameraPosition(
                                new CameraPosition.Builder().target(
                                        new LatLng(ParkMarkers[2].getPosition().latitude, ParkMarkers[2].getPosition().longitude))
                                        .zoom(15)
                                        .build()));
            }
        });

        // Shows only parking markers. Here the camera target is one of the visible markers.
        parcheggi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int i = 0;
                while(i<ObvezaMarkers.length && ObvezaMarkers[i]!=null) {
                    ObvezaMarkers[i].setVisible(false);
                    ObvezaMarkers[i].hideInfoWindow();
                    i++;
                }
                int j = 0;
                while(j<RefMarkers.length && RefMarkers[j]!=null) {
                    RefMarkers[j].setVisible(false);
                    RefMarkers[j].hideInfoWindow();
                    j++;
                }
                int k = 0;
                while(k<BoutiqueMarkers.length && BoutiqueMarkers[k]!=null) {
                    BoutiqueMarkers[k].setVisible(false);
                    BoutiqueMarkers[k].hideInfoWindow();
                    k++;
                }
                int z = 0;
                while(z<ParkMarkers.length && ParkMarkers[z]!=null) {
                    ParkMarkers[z].setVisible(true);
                    ParkMarkers[z].hideInfoWindow();
                    z++;
                }
                mMap.animateCamera(
                        CameraUpdateFactory.newCameraPosition(
                                new CameraPosition.Builder().target(
                                        new LatLng(ParkMarkers[2].getPosition().latitude, ParkMarkers[2].getPosition().longitude))
                                        .zoom(15)
                                        .build()));
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d("MAP", "map ready");
        //check if GPS is enabled
        if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final String message = "Il GPS è disabilitato, vorresti abilitarlo per tracciare la tua posizione?";

            // The dialog cannot be dismissed by tapping outside it, so the user must press one of
            // its two buttons. The positive button opens the system location settings screen.
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("Vai alle impostazioni GPS",
                            new DialogInterface.OnClickListener() {
                                public void onClick(@SuppressWarnings("unused") final DialogInterface dialog,
                                                    @SuppressWarnings("unused") final int id) {
                                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            });
            builder.setNegativeButton("Annulla",
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
        // show() does not block, so map setup continues at once while the dialog is open.
        mMap = googleMap;

        // Tapping empty map undoes any filter button: every category becomes visible again and all
        // bubbles close.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                int i = 0;
                while(i<ObvezaMarkers.length && ObvezaMarkers[i]!=null) {
                    ObvezaMarkers[i].setVisible(true);
                    ObvezaMarkers[i].hideInfoWindow();
                    i++;
                }
                int j = 0;
                while(j<RefMarkers.length && RefMarkers[j]!=null) {
                    RefMarkers[j].setVisible(true);
                    RefMarkers[j].hideInfoWindow();
                    j++;
                }
                int k = 0;
                while(k<BoutiqueMarkers.length && BoutiqueMarkers[k]!=null) {
                    BoutiqueMarkers[k].setVisible(true);
                    BoutiqueMarkers[k].hideInfoWindow();
                    k++;
                }
                int z = 0;
                while(z<ParkMarkers.length && ParkMarkers[z]!=null) {
                    ParkMarkers[z].setVisible(true);
                    ParkMarkers[z].hideInfoWindow();
                    z++;
                }
            }
        });

        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame and makes the map ask
                // getInfoContents for the inner view.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // The application context is enough here because these views only live inside the
                // info window the map draws.
                Context context = getApplicationContext();

                // The title and snippet are stacked vertically, so the "\n" placed before
                // "distanza" in Obveza snippets shows as a real line break.
                LinearLayout info = new LinearLayout(context);
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(context);
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(context);
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());

                info.addView(title);
                info.addView(snippet);

                return info;
            }

        });
        //populateMarkers
        Location l = new Location("");
        // Before any location update these fields still hold 0.0, so distances on this first pass
        // are measured from latitude 0, longitude 0.
        l.setLatitude(latitude_source);
        l.setLongitude(longitude_source);
        Log.d("MAP", "init markers: "+latitude_source+" "+longitude_source);
        // initMarker also sets luogoCenter, so it must run before the camera moves below, or the
        // camera would use the default model.
        initMarker(mMap, l);


        //initialize Google Play Services
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
                mMap.setMyLocationEnabled(true);
            }
        } else {
            buildGoogleApiClient();
            mMap.setMyLocationEnabled(true);
        }


        Log.d("MAP", "lat: "+luogoCenter.getLatitude()+" lon: "+luogoCenter.getLongitude());
        // moveCamera jumps to the centre place at once. The animation that follows keeps the same
        // target and sets zoom 16.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(luogoCenter.getLatitude(), luogoCenter.getLongitude())));


        mMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder().target(
                        new LatLng(luogoCenter.getLatitude(), luogoCenter.getLongitude()))
                        .zoom(16)
                        .build()));
            Log.d("MAP", "camera moved");

    }

    /**
     * Reads every "luogo" element from the raw XML and adds one marker per place. Each marker goes
     * into the array for its typology: 0 Obveza, 1 reference points, 2 boutiques, 3 parking.
     * Indices restart at 0 on every call, so a second call overwrites the same slots from the
     * front instead of appending. Each array holds 20 markers, so each typology can have at most
     * 20 places.
     */
    private void initMarker(GoogleMap googleMap, Location loc1) {
        Log.d("MAP", "marker init");
        // The pattern gives at least one integer digit and exactly two decimals. Example: 1234.5 m
        // / 1000 = 1.2345, shown as "1.23 Km". The decimal separator follows the default locale,
        // so an Italian locale gives "1,23".
        final DecimalFormat df = new DecimalFormat("####0.00");

        //retrieving locations data from the xml file (raw)
        Document doc;
        NodeList nList = null;
        // Each typology has its own running index, so each array fills from 0 without gaps, which
        // the visibility loops rely on.
        int index_obveza =0,
        index_ref=0,
        index_boutique=0,
        index_park=0;
        // The resource is found by name at runtime. If no raw resource has this name,
        // getIdentifier returns 0 and openRawResource throws Resources.NotFoundException, which
        // this catch does not cover. try-with-resources closes the stream.
        try (InputStream is = getResources().openRawResource(getResources().getIdentifier("luoghi_evento_obveza",
                    "raw", getPackageName()))) {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            doc = documentBuilder.parse(is);
            // Merges adjacent text nodes so that each getTextContent call below reads the whole
            // value.
            doc.getDocumentElement().normalize();
            System.out.println("Root element :" + doc.getDocumentElement().getNodeName());
            // Matches are returned in document order from the whole tree. That XML order decides
            // which Obveza places land at indices 0, 1 and 2 for the focus buttons.
            nList = doc.getElementsByTagName("luogo");

        } catch (SAXException | ParserConfigurationException | IOException e) {
            Log.e("MAP_CENTER", e.getMessage());
        }

        if(nList!=null) {
        for (int temp = 0; temp < nList.getLength(); temp++) {
            Node nNode = nList.item(temp);
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                Element eElement = (Element) nNode;
                LuogoModel luogo = new LuogoModel();
                Location loc = new Location("");

                // Every place must contain all six child tags. A missing tag makes item(0) null,
                // and a bad number throws NumberFormatException; neither is caught here. Only the
                // first matching child of each tag is read.
                luogo.setId(Long.parseLong(eElement.getElementsByTagName("id").item(0).getTextContent()));
                luogo.setLabel(eElement.getElementsByTagName("label").item(0).getTextContent());
                luogo.setDescription(eElement.getElementsByTagName("description").item(0).getTextContent());
                luogo.setLatitude(Double.parseDouble(eElement.getElementsByTagName("latitude").item(0).getTextContent()));
                luogo.setLongitude(Double.parseDouble(eElement.getElementsByTagName("longitude").item(0).getTextContent()));
                luogo.setTypology(Integer.parseInt(eElement.getElementsByTagName("typology").item(0).getTextContent()));

                loc.setLatitude(luogo.getLatitude());
                loc.setLongitude(luogo.getLongitude());

                // the place with id 20 is the map center
                if (luogo.getId().equals(20L)) {
                    luogoCenter = luogo;
                    Log.d("MAP_CENTER", "ho trovato il centro");
                }

                // Kept when GPS is off, so the snippet shows this text instead of a number.
                String distanza="Non disponibile";

                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // distanceTo returns metres as a float, and dividing by 1000 gives kilometres
                    // for the format above.
                    distanza = df.format(loc1.distanceTo(loc)/1000)+" Km";
                }


                Marker marker = null;
                // A typology outside 0 to 3 matches no case, so that place gets no marker and no
                // index moves. The cases differ only in icon and target array, and the Obveza
                // snippet puts the distance on its own line.
                switch (luogo.getTypology()) {
                    case 2:
                        marker = googleMap.addMarker(
                        new MarkerOptions().position(
                            new LatLng(luogo.getLatitude(), luogo.getLongitude()))
                            .title(luogo.getLabel())
                            .snippet(luogo.getDescription()+" distanza: "+distanza)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_1a))
                        );
                        BoutiqueMarkers[index_boutique]=marker;
                        index_boutique++;
                        break;
                    case 1:
                        marker = googleMap.addMarker(
                            new MarkerOptions().position(
                                  new LatLng(luogo.getLatitude(), luogo.getLongitude()))
                                  .title(luogo.getLabel())
                                  .snippet(luogo.getDescription()+" distanza: "+distanza)
                                  .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_2a))
                        );

                        RefMarkers[index_ref] = marker;
                        index_ref++;
                        break;
                    case 0:
                        marker = googleMap.addMarker(
                            new MarkerOptions().position(
                                  new LatLng(luogo.getLatitude(), luogo.getLongitude()))
                                  .title(luogo.getLabel())
                                  .snippet(luogo.getDescription()+"\ndistanza: "+distanza)
                                  .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_4a))
                        );

                        ObvezaMarkers[index_obveza] = marker;
                        index_obveza++;
                        break;
                    case 3:
                        marker = googleMap.addMarker(
                            new MarkerOptions().position(
                                  new LatLng(luogo.getLatitude(), luogo.getLongitude()))
                                  .title(luogo.getLabel())
                                  .snippet(luogo.getDescription()+" distanza: "+distanza)
                                  .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_3a))
                        );

                        ParkMarkers[index_park] = marker;
                        index_park++;
                        break;
                }
            } else {
                Log.e("MAP_CENTER", "unidentified element found");
            }
        }
        }



        Log.d("MAP", "init_markers finished");
        // Also reached after a parse failure, because the catch above logs and falls through. It
        // runs again on every location-driven rebuild.
        Config.remove_loading_dialog();
    }



    /*** overridden methods ***/
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logged, so no location updates follow and the markers keep the distances from the
        // first build.
        Log.d("MAP", "connection_failed");
    }
    /**
     * The activity is passed as both connection callback and failure listener. connect() is
     * asynchronous and ends in onConnected or onConnectionFailed.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.d("MAP", "initializing android API...");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }
    @Override
    public void onConnected(Bundle bundle) {
        // A request every 1000 ms, balanced between battery and accuracy. Because
        // onLocationChanged cancels the request, these settings matter only until the first fix.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // requestLocationUpdates needs the fine-location permission. Without it no updates are
        // requested and the map keeps its first build.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
        Log.d("MAP", "connected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("MAP", "connection suspended");
    }
    @Override
    public void onLocationChanged(Location location) {
        Log.d("MAP", "location changed");
        Log.d("Luoghi", "onchangeLocation: " + MarkerPoints);
        // clear removes every marker, including the ones in the arrays. The arrays are refilled
        // straight away by initMarker, so the button handlers never see markers that were removed.
        // mCurrLocationMarker is never assigned, so the check below it has no effect.
        mMap.clear();
        // Stored for onMapReady's origin. This rebuild passes location to initMarker directly
        // instead.
        latitude_source = location.getLatitude();
        longitude_source = location.getLongitude();

        mLastLocation = location;
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker.remove();
        }
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Read before initMarker runs again, so it uses the centre found by the previous build
        // from the same XML.
        LatLng latLng2 = new LatLng(luogoCenter.getLatitude(), luogoCenter.getLongitude());

        // Rebuilds every marker with the device position as the origin, so snippets show real
        // distances. The marker arrays are rewritten from index 0.
        initMarker(mMap, location);

        Log.d("Luoghi", "onChangeLocation markerPoint: " + MarkerPoints);

        Log.d("MAP_onLocationChanged", "lat: "+luogoCenter.getLatitude()+" lon: "+luogoCenter.getLongitude());
        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng2));
        // zoomTo keeps the target set by the moveCamera just above and only changes the zoom to
        // 16.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(16));
        if (mGoogleApiClient != null) {
            // Updates stop after this one is handled, so the map is rebuilt once per connection,
            // and later movement of the device does not refresh distances.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        Log.d("MAPPA", "location_changed ");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is null when permission was never granted, so there is nothing to stop or
        // disconnect.
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Returns true when the permission is already held. Otherwise it starts the request and
     * returns false. Both branches make the same request, so no rationale is shown.
     */
    public boolean checkLocationPermission() {
        Log.d("MAP", "checking location permission");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.d("MAP", "permission results");
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before reading index 0.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Skips building when onMapReady already created a client, so only one
                        // client connects.
                        if (mGoogleApiClient == null) {
                            buildGoogleApiClient();
                        }
                        // Relies on onMapReady having already assigned mMap.
                        mMap.setMyLocationEnabled(true);
                    }
                } else {
                    // Without the permission no client is built, so the markers keep the distances
                    // or the fallback text from their first build.
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
