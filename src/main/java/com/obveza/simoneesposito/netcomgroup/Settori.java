/*
 * Inflates a fixed layout into rootView and returns it. onActivityCreated only calls the
 * superclass, so the six Button fields are never assigned here and stay null.
 */
package com.obveza.simoneesposito.netcomgroup;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class Settori extends Fragment {


    View rootView;

    Button radar_defence;
    Button aerospace;
    Button pa;
    Button tlc;
    Button it;
    Button meccatronica;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_settori, container, false);

        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }



}
