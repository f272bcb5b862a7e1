/*
 * Curriculum upload screen. The button label changes to an update prompt once Config.CV_DATE has
 * been set. A click makes sure the external storage permission is granted, shows an info message
 * activity and opens a FileChooser. The chosen file is recorded in Config.CURR_PATH and CURR_NAME,
 * then checked by extension and size before MainActivity.launchUploadActivity is called with the
 * curriculum kind. A long press on the same button toggles Config.LOGS.
 */
package com.obveza.simoneesposito.netcomgroup;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obveza.simoneesposito.netcomgroup.alerts.Alert_Message;
import com.obveza.simoneesposito.netcomgroup.upload.FileChooser;

import java.io.File;

public class Lavora_con_noi extends Fragment {

    View rootView;
    Button curr_upload;
    /**
     * CURR_KIND is "4" in Config; it tells launchUploadActivity that the upload is a curriculum
     * rather than video, audio or text.
     */
    private String kind = Config.CURR_KIND;
    public Lavora_con_noi() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_lavora_con_noi, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView descr = (TextView) rootView.findViewById(R.id.descrizione);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf");
        descr.setTypeface(font);

        TextView titolo = (TextView) rootView.findViewById(R.id.titolo);
        Typeface font2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf");
        titolo.setTypeface(font2);

        curr_upload = (Button) rootView.findViewById(R.id.curr_load_button);

        // CV_DATE is only set at the end of a successful selection below, so a recreated view
        // shows the update label after one accepted file.
        if (Config.CV_DATE!=null)
            curr_upload.setText("Aggiorna Curriculum");

        curr_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // requestPermissions answers later through a callback. The check below therefore
                // sees the state from before the request, and on a first grant the user has to tap
                // again to reach the chooser.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            0);
                }

                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // The message activity and the chooser dialog are both started in the same
                    // click, one right after the other.
                    Intent curr = new Intent(getActivity().getApplicationContext(),Alert_Message.class);
                    curr.putExtra("Title", "Info");
                    curr.putExtra("Message", getResources().getString(R.string.curr_alert));
                    curr.putExtra("Button", "ho capito");
                    startActivity(curr);

                    new FileChooser(getActivity()).setFileListener(new FileChooser.FileSelectedListener() {
                        @Override
                        public void fileSelected(File file) {
                            // These are assigned before validation, so they hold the last chosen
                            // file even when it is rejected; Config.getMediaPath returns
                            // CURR_PATH.
                            Config.CURR_PATH = file.getAbsolutePath();
                            Config.CURR_NAME = file.getName();

                            // The extension is the text after the last dot, lowercased. For
                            // example, "cv.final.PDF" splits into ["cv","final","PDF"] and gives
                            // "pdf". A name with no dot such as "cv" yields the whole name and is
                            // rejected.
                            String[] ext = file.getName().split("\\.");
                            String extension = ext[ext.length-1].toLowerCase();
                            long currfilesize = file.length();

                            boolean accept = extension.equals("pdf") || extension.equals("doc") || extension.equals("docx");
                            // The limit is 2,000,000 bytes in decimal. For example, a
                            // 2,000,001-byte PDF is rejected and shows the alert toast.
                            if (accept && currfilesize<=2000000) {
                                MainActivity.launchUploadActivity(getActivity(),kind);
                                Config.CV_DATE = getResources().getString(R.string.curr_sess);
                            } else
                                Config.custom_toast(getActivity(), getResources().getString(R.string.curr_alert), false);
                        }
                    }).showDialog();
                }


            }
        });

        curr_upload.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the click handler does not also run.
                Config.LOGS=!Config.LOGS;
                Toast.makeText(getActivity().getApplicationContext(),"LOG MODE: "+Config.LOGS, Toast.LENGTH_SHORT).show();
                return true;

            }
        });

    }
}
