/*
 * Main menu fragment. onCreateView reveals the activity's floating action button when it is hidden
 * and Config.SPECIAL_EVENT is set, then inflates the menu layout. onActivityCreated finds three
 * entry views, applies visibility values held in Config, and dims one entry through setLoading
 * unless the user is logged in and verified.
 */
package com.obveza.simoneesposito.netcomgroup;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class MainContent extends Fragment {

    View rootView;
    RelativeLayout lavora;
    RelativeLayout radio;
    RelativeLayout evento;
    public boolean loading;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The button belongs to the hosting activity, so the lookup may find nothing. Only a GONE
        // button is changed; an INVISIBLE one keeps its state.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        if (fab!=null){
            if(fab.getVisibility()==FloatingActionButton.GONE&&Config.SPECIAL_EVENT){
                fab.setVisibility(FloatingActionButton.VISIBLE);
            }
        }
        rootView = inflater.inflate(R.layout.content_main, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        lavora=(RelativeLayout)rootView.findViewById(R.id.lavora_button);
        radio=(RelativeLayout)rootView.findViewById(R.id.webradio_button);
        evento=(RelativeLayout)rootView.findViewById(R.id.evento_button);

        // Config values go straight to setVisibility, so they must be View.VISIBLE, INVISIBLE or
        // GONE.
        radio.setVisibility(Config.radio_vis);
        evento.setVisibility(Config.evento_vis);

        // Verified means VERIFIED equals "1"; null or any other value counts as not verified.
        if(!Config._LOGGED|| Config.VERIFIED==null||!Config.VERIFIED.equals("1")) {
            setLoading(true);
        }

        Log.d("CONTENT_MAIN",Config.evento_vis+" "+Config.project_vis+" "+Config.radio_vis);

    }
    /**
     * true halves the entry's opacity, and false makes it clickable and fully opaque. Before
     * onActivityCreated has run, the view is null and only the flag changes.
     */
    public void setLoading(boolean load){
        loading=load;
        if(load){
            if(lavora!=null) {
                lavora.setAlpha(0.5f);
            }
        }else{
            if (lavora!=null) {
                lavora.setClickable(true);
                lavora.setAlpha(1f);
            }
        }

    }
}
