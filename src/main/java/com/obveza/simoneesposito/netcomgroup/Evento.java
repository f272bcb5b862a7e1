/*
 * Event screen with three buttons. The map button shows Config's shared loading dialog and then
 * starts the Mappa activity. The other two buttons swap an Info fragment into the activity's
 * fragment container, pointing it at a bundled HTML page, and push the swap onto the back stack.
 * Views are looked up in onCreateView and listeners are attached in onActivityCreated, which
 * relies on the fields already being set by then.
 */
package com.obveza.simoneesposito.netcomgroup;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class Evento extends Fragment {

    View rootView;
    Button percorsi;
    Button curiosita;
    Button programma;
    public Evento() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_evento, container, false);
        // The "percorsi" field is bound to the view with id mappa, so the names differ between
        // code and layout.
        percorsi = (Button)rootView.findViewById(R.id.mappa);
        programma = (Button)rootView.findViewById(R.id.programma);
        curiosita = (Button)rootView.findViewById(R.id.curiosita);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView always runs before onActivityCreated, so rootView and the three buttons are
        // non-null here.
        percorsi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is stored in Config's single static field and cannot be cancelled by
                // the user. It stays on screen until Config.remove_loading_dialog is called, and a
                // second call here replaces the stored reference.
                Config.create_loading_dialog(getActivity(),"Caricamento Google Maps...");

                Intent i = new Intent(getActivity(), Mappa.class);

                startActivity(i);
            }
        });

        programma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragmentx = new Info();
                Bundle argumentsx = new Bundle();
                // Info reads this "loadurl" key from its arguments in onCreateView, so the key
                // must match exactly.
                argumentsx.putString("loadurl", "file:///android_asset/convention-programma.html");

                fragmentx.setArguments(argumentsx);
                FragmentTransaction transactionx = getFragmentManager().beginTransaction();
                transactionx.replace(R.id.fragment_contenitor, fragmentx);
                // Adding to the back stack lets Back pop the Info page and restore this fragment.
                transactionx.addToBackStack( null );
                transactionx.commit();
            }
        });

        curiosita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragmentx = new Info();
                Bundle argumentsx = new Bundle();

                argumentsx.putString("loadurl", "file:///android_asset/convention-curiosita.html");

                fragmentx.setArguments(argumentsx);
                FragmentTransaction transactionx = getFragmentManager().beginTransaction();
                transactionx.replace(R.id.fragment_contenitor, fragmentx);
                transactionx.addToBackStack( null );
                transactionx.commit();
            }
        });

    }
}
