/*
 * Manages up to three project slots, each a row with a title, status, upload button and video,
 * audio and text icons. onActivityCreated binds the views, copies Config.PROJECT1 to PROJECT3 into
 * fields, shows the info message on the first visit, then configProject draws each slot, picking
 * its views through the getX(id) switches. Clicks open dialogs or recording activities for a
 * result. onActivityResult registers the outcome in Config, may start a follow-up recorder,
 * recreates the view so every slot is redrawn, and saves the three project names to the activity's
 * preferences.
 */
package com.obveza.simoneesposito.netcomgroup;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obveza.simoneesposito.netcomgroup.alerts.Alert_ChProjectName;
import com.obveza.simoneesposito.netcomgroup.alerts.Alert_DestroyProject;
import com.obveza.simoneesposito.netcomgroup.alerts.Alert_Message;
import com.obveza.simoneesposito.netcomgroup.alerts.Alert_UPprojectActivity;
import com.obveza.simoneesposito.netcomgroup.upload.RecActivity;
import com.obveza.simoneesposito.netcomgroup.upload.RecTActivity;
import com.obveza.simoneesposito.netcomgroup.upload.RecVActivity;

public class Project_manager extends Fragment {

    View rootView;
    ImageView prj_button1;
    ImageView prj_button2;
    ImageView prj_button3;
    LinearLayout first_row;
    LinearLayout second_row;
    LinearLayout third_row;

    TextView title1;
    TextView title2;
    TextView title3;

    TextView status1;
    TextView status2;
    TextView status3;

    ImageView videoIcon1;
    ImageView videoIcon2;
    ImageView videoIcon3;

    ImageView audioIcon1;
    ImageView audioIcon2;
    ImageView audioIcon3;

    ImageView textIcon1;
    ImageView textIcon2;
    ImageView textIcon3;

    ImageView info;

    /**
     * Snapshots of the Config projects taken in onActivityCreated. configProject reads these,
     * while the long-press handler and onActivityResult read Config directly.
     */
    Config.Project project1;
    Config.Project project2;
    Config.Project project3;

    /**
     * Request codes for startActivityForResult. Slot clicks use the slot id 1 to 3 as their
     * request code, so the values 1 to 3 are shared by both uses; onActivityResult hands whatever
     * requestCode arrives to Config.addProject.
     */
    final int AUDIO_INTENT=1;
    final int VIDEO_INTENT=2;
    final int TEXT_INTENT=3;
    final int UPLOAD_INTENT=111;
    final int DESTROY_INTENT=200;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.activity_project_manager, container, false);


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each slot's widgets come in groups with suffixes 1 to 3, so the getX(id) switches below
        // can choose them by slot number.
        title1=(TextView) rootView.findViewById(R.id.titolo1);
        title2=(TextView) rootView.findViewById(R.id.titolo2);
        title3=(TextView) rootView.findViewById(R.id.titolo3);

        status1=(TextView) rootView.findViewById(R.id.status1);
        status2=(TextView) rootView.findViewById(R.id.status2);
        status3=(TextView) rootView.findViewById(R.id.status3);

        videoIcon1=(ImageView)rootView.findViewById(R.id.v1);
        videoIcon2=(ImageView)rootView.findViewById(R.id.v2);
        videoIcon3=(ImageView)rootView.findViewById(R.id.v3);

        audioIcon1=(ImageView)rootView.findViewById(R.id.a1);
        audioIcon2=(ImageView)rootView.findViewById(R.id.a2);
        audioIcon3=(ImageView)rootView.findViewById(R.id.a3);

        textIcon1=(ImageView)rootView.findViewById(R.id.t1);
        textIcon2=(ImageView)rootView.findViewById(R.id.t2);
        textIcon3=(ImageView)rootView.findViewById(R.id.t3);


        prj_button1=(ImageView) rootView.findViewById(R.id.prj_button1);
        prj_button2=(ImageView) rootView.findViewById(R.id.prj_button2);
        prj_button3=(ImageView) rootView.findViewById(R.id.prj_button3);

        first_row=(LinearLayout) rootView.findViewById(R.id.firstrow);
        second_row=(LinearLayout) rootView.findViewById(R.id.firstrow2);
        third_row=(LinearLayout) rootView.findViewById(R.id.firstrow3);

        info=(ImageView) rootView.findViewById(R.id.info_button);

        // When onActivityResult recreates the view, this runs again and picks up the Config
        // changes.
        project1=Config.PROJECT1;
        project2=Config.PROJECT2;
        project3=Config.PROJECT3;

        ((TextView)rootView.findViewById(R.id.descrizione)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf"));
        ((TextView)rootView.findViewById(R.id.titolo)).setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf"));

        // The info button shows the same message as the first-visit dialog below, with an empty
        // button label.
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(getActivity(), Alert_Message.class);
                intent.putExtra("Title", "Info");
                intent.putExtra("Message", "Puoi caricare fino a tre progetti.\n" +
                        "Una volta scelto il nome del progetto dovrai caricare almeno un contenuto di tipo audio, video o testo.\n" +
                        "Il sistema salva sul dispositivo il progetto per tutto il tempo che ti sarà necessario al suo completamento.\n\n" +
                        "Quando crederai che possa essere presentato clicca sul tasto di UPLOAD a destra del progetto e inviacelo, lo valuteremo nel minor tempo possibile. In bocca al lupo!");
                intent.putExtra("Button", "");
                startActivity(intent);



            }
        });

        // getPreferences gives a file private to the hosting activity. readINFO records that the
        // info message has been shown, so it opens automatically only on the first visit.
        SharedPreferences mSharedPreference1 = getActivity().getPreferences(Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor =mSharedPreference1.edit();

        boolean read=mSharedPreference1.getBoolean("readINFO",false);
        if(!read) {


            Intent intent = new Intent(getActivity(), Alert_Message.class);
            intent.putExtra("Title", "Info");
            intent.putExtra("Message", "Puoi caricare fino a tre progetti.\n" +
                    "Una volta scelto il nome del progetto dovrai caricare almeno un contenuto di tipo audio, video o testo.\n" +
                    "Il sistema salva sul dispositivo il progetto per tutto il tempo che ti sarà necessario al suo completamento.\n\n" +
                    "Quando crederai che possa essere presentato clicca sul tasto di UPLOAD a destra del progetto e inviacelo, lo valuteremo nel minor tempo possibile. In bocca al lupo!");
            intent.putExtra("Button", "");
            startActivity(intent);

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.putBoolean("readINFO",true);
            editor.apply();
        }



        // Draws all three slots. An id outside 1 to 3 would make every getter return null, and
        // configProject would return without doing anything.
        configProject(1);
        configProject(2);
        configProject(3);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK changes Config; a cancelled result still falls through to the refresh and
        // save below.
        if(resultCode==Activity.RESULT_OK){

            // requestCode is the slot the dialog or recorder was started for. addProject returns
            // the id to work with, and 0 means creation failed. next_action defaults to 0, which
            // matches no case, so in that case the project is only added.
            int ret= Config.addProject(data.getStringExtra("project_name"),requestCode);
            int next_action=data.getIntExtra("next_action",0);
            if(ret!=0){
                // The cases line up with the request extras configProject sends: 1 from the video
                // icon, 2 audio, 3 text, 4 rename. For example, tapping the audio icon of empty
                // slot 2 uses request code 2; a result carrying next_action 2 and a name adds the
                // project to slot 2 and opens RecActivity with its id.
                switch(next_action){
                    case(1):{
                        Intent intent = new Intent(getActivity(), RecVActivity.class);
                        intent.putExtra("ID",ret);
                        startActivityForResult(intent, VIDEO_INTENT);
                        break;
                    }
                    case(2):{
                        Intent intent = new Intent(getActivity(), RecActivity.class);
                        intent.putExtra("ID",ret);
                        startActivityForResult(intent, AUDIO_INTENT);
                        break;
                    }
                    case(3):{
                        Intent intent = new Intent(getActivity(), RecTActivity.class);
                        intent.putExtra("ID",ret);
                        startActivityForResult(intent, TEXT_INTENT);
                        break;
                    }
                    case(4):{
                        // Rename case: the name returned by the dialog replaces the name on the
                        // project that addProject's id resolves to.
                        Config.getProjectFromID(ret).setProjectName(data.getStringExtra("project_name"));



                        break;
                    }
                }
            }else{
                // A zero id from addProject shows an error alert; the slot stays as it was until
                // the redraw below.
                Intent intent = new Intent(getActivity(), Alert_Message.class);
                intent.putExtra("Title","Attenzione");
                intent.putExtra("Message","c'è stato un errore nella fase di creazione del progetto");
                intent.putExtra("Button","Indietro");

                startActivity(intent);
            }

        }





        // Detaching and reattaching the fragment tagged "projects" rebuilds its view, so the slots
        // are drawn again from Config. This relies on the fragment having been added under that
        // tag.
        Fragment page = getFragmentManager().findFragmentByTag("projects");
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.detach(page);
        ft.attach(page);
        ft.commit();

        // Debug toast appears only when Config.LOGS is set.
        if(Config.LOGS)Toast.makeText(getActivity(), "saving data...", Toast.LENGTH_SHORT).show();
        //SAVING DATA
        SharedPreferences mSharedPreference1 = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Names are saved under nameprj1, nameprj2 and nameprj3 after every result. An empty slot
        // stores null, which SharedPreferences treats as removing the key.
        final SharedPreferences.Editor editor =mSharedPreference1.edit();


        // Set again so the info message counts as seen once any project action has completed.
        editor.putBoolean("readINFO", true);

        if (Config.PROJECT1 != null) {
            editor.putString("nameprj1", Config.PROJECT1.getName());
        } else {
            editor.putString("nameprj1", null);
        }
        if (Config.PROJECT2 != null) {
            editor.putString("nameprj2", Config.PROJECT2.getName());
        } else {
            editor.putString("nameprj2", null);
        }
        if (Config.PROJECT3 != null) {
            editor.putString("nameprj3", Config.PROJECT3.getName());
        } else {
            editor.putString("nameprj3", null);
        }
        editor.apply();

    }



    /**
     * Draws slot id (1 to 3) in one of three states: empty (no project or no name), editable
     * (named, no PID) or uploaded (PID set). Each state sets text, icons and click listeners. The
     * listeners capture id, so their results come back with the slot as request code.
     */
    private void configProject(final int id){

        Config.Project prj=getProject(id);
        ImageView prj_button=getPrjButton(id);
        TextView title=getTitle(id);
        TextView status=getStatus(id);
        ImageView v=getV(id);
        ImageView a=getA(id);
        ImageView t=getT(id);
        LinearLayout prj_row=getPrjRow(id);



        // The row layout is optional and only carries the long-press. The other views are
        // required, and if any is missing the slot is left untouched.
        if(prj_button==null|| title==null|| status==null||v==null||a==null||t==null) return;
        if(prj==null||prj.getName()==null) {

            // Empty slot: a new Project for this id is created and its video, audio and text are
            // erased, then the views get placeholder text and add icons.
            prj = new Config.Project(null,id);
            prj.eraseVideo();
            prj.eraseAudio();
            prj.eraseText();


            title.setText("Inserisci titolo progetto");
            title.setAllCaps(false);
            title.setTypeface(null, Typeface.ITALIC);
            title.setTextColor(getResources().getColor(R.color.textLight));

            // Every tap on an empty slot opens the name dialog first. Its request extra says which
            // action should follow: 0 from the title, 1 video, 2 audio, 3 text.
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), Alert_ChProjectName.class);
                    intent.putExtra("request", 0);
                    startActivityForResult(intent, id);
                }
            });

            status.setText("-");
            // A grey upload icon with no listener marks that there is nothing to send yet.
            prj_button.setImageResource(R.mipmap.upload_grey);


            v.setImageResource(R.mipmap.add_prj);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), Alert_ChProjectName.class);
                    intent.putExtra("request", 1);
                    startActivityForResult(intent, id);
                }
            });
            a.setImageResource(R.mipmap.add_prj);
            a.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(), Alert_ChProjectName.class);
                    intent.putExtra("request", 2);
                    startActivityForResult(intent, id);
                }
            });
            t.setImageResource(R.mipmap.add_prj);
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(), Alert_ChProjectName.class);
                    intent.putExtra("request", 3);
                    startActivityForResult(intent, id);
                }
            });

        }else{

            Log.d("PROJECT_MANAGER", prj.toString());

            // No PID means the project has not been sent, so it can still be renamed, filled with
            // media and uploaded.
            if(prj.getPID()==null){// config sendable
                // The listener is attached here, but the button is disabled below until at least
                // one media item exists.
                prj_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), Alert_UPprojectActivity.class);
                        intent.putExtra("ID", id);
                        startActivityForResult(intent, UPLOAD_INTENT);

                    }
                });

                title.setText(prj.getName());
                title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), Alert_ChProjectName.class);
                        intent.putExtra("title", "Cambia il nome del progetto:");
                        // Request 4 is the rename path handled in onActivityResult.
                        intent.putExtra("request", 4);
                        startActivityForResult(intent, id);
                    }
                });

                // The status asks for content until at least one of the three media exists.
                if(!prj.audioExists()&&!prj.videoExists()&&!prj.textExists()){
                    status.setText("Carica almeno un contenuto audio/video/testo!");
                }else {
                    status.setText("In attesa di invio");
                }

                prj_button.setImageResource(R.mipmap.upload_grey);
                prj_button.setEnabled(false);

                // Recorders receive request 1 and the slot's ID. They start with the slot id as
                // request code, so their result also passes through Config.addProject for this
                // slot.
                a.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(getActivity(), RecActivity.class);
                        intent.putExtra("request", 1);
                        intent.putExtra("ID", id);
                        startActivityForResult(intent, id);


                    }
                });
                // The edit icon shows when the media exists and the add icon otherwise; video and
                // text below follow the same rule.
                if(prj.audioExists()){
                    a.setImageResource(R.mipmap.edit_prj);
                }else{
                    a.setImageResource(R.mipmap.add_prj);
                }

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {



                        Intent intent = new Intent(getActivity(), RecVActivity.class);
                        intent.putExtra("request", 1);
                        intent.putExtra("ID", id);
                        startActivityForResult(intent, id);

                    }
                });

                if(prj.videoExists()){
                    v.setImageResource(R.mipmap.edit_prj);
                }else{
                    v.setImageResource(R.mipmap.add_prj);
                }

                t.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        Intent intent = new Intent(getActivity(), RecTActivity.class);
                        intent.putExtra("request", 1);
                        intent.putExtra("ID", id);
                        startActivityForResult(intent, id);

                    }
                });
                if(prj.textExists()){
                    t.setImageResource(R.mipmap.edit_prj);
                }else{
                    t.setImageResource(R.mipmap.add_prj);
                }

                // Example: with only audio recorded, the status reads as waiting to send and the
                // upload icon turns to colour and is enabled. With no media the button stays grey
                // and disabled.
                if(prj.videoExists()||prj.audioExists()||prj.textExists()){

                    prj_button.setImageResource(R.mipmap.upload);
                    prj_button.setEnabled(true);
                }


                if(prj_row!=null) {
                    // A long press offers deletion, checked against Config at the moment of the
                    // press rather than the snapshot, and only for a named project that is not yet
                    // uploaded. Returning true consumes the press in every case.
                    prj_row.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (Config.getProjectFromID(id)!=null&&Config.getProjectFromID(id).getName()!=null&&!Config.getProjectFromID(id).isUploaded()) {
                                Intent intent = new Intent(getActivity(), Alert_DestroyProject.class);
                                intent.putExtra("name", Config.getProjectFromID(id).getName());
                                intent.putExtra("ID", id);
                                startActivityForResult(intent, DESTROY_INTENT);

                            }
                            return true;
                        }
                    });
                }

            }else{// config uploaded

                // Uploaded project: with no message from Config.getMSG for this slot, the button
                // shows a disabled check icon; otherwise it shows a mail icon.
                if(Config.getMSG(id)==null){
                    prj_button.setImageResource(R.mipmap.media_ckd);
                    prj_button.setEnabled(false);
                }else{
                    prj_button.setImageResource(R.mipmap.mail_icon);
                }


                // A project that has a PID but for which isUploaded() is false gets status_ID 4
                // before its label is read, so getStatusLabel reflects that value.
                if(!prj.isUploaded()){
                    prj.status_ID=4;
                }


                title.setText(prj.getName());
                status.setText(prj.getStatusLabel());

                // Each media icon is checked or unchecked by its own uploaded flag, independent of
                // the other two.
                if(prj.isVideoUploaded()){
                    v.setImageResource(R.mipmap.media_ckd);
                }else{
                    v.setImageResource(R.mipmap.media_unckd);
                }

                if(prj.isAudioUploaded()){
                    a.setImageResource(R.mipmap.media_ckd);
                }else{
                    a.setImageResource(R.mipmap.media_unckd);
                }

                if(prj.isTextUploaded()){
                    t.setImageResource(R.mipmap.media_ckd);
                }else{
                    t.setImageResource(R.mipmap.media_unckd);
                }
            }

        }


    }

    /**
     * Maps slot 1 to 3 onto its field and any other id to null. The getters below use the same
     * switch for the other per-slot views.
     */
    private Config.Project getProject(int id){
        switch (id){
            case 1:{
                return project1;
            }
            case 2:{
                return project2;
            }
            case 3:{
                return project3;
            }
            default:
                return null;
        }

    }

    private ImageView getPrjButton(int id){
        switch (id){
            case 1:{
                return prj_button1;
            }
            case 2:{
                return prj_button2;
            }
            case 3:{
                return prj_button3;
            }
            default:
                return null;
        }

    }

    /**
     * Rows may be null if the layout lacks them; configProject then only skips setting the
     * long-press.
     */
    private LinearLayout getPrjRow(int id){
        switch (id){
            case 1:{
                return first_row;
            }
            case 2:{
                return second_row;
            }
            case 3:{
                return third_row;
            }
            default:
                return null;
        }

    }

    private TextView getTitle(int id){
        switch (id){
            case 1:{
                return title1;
            }
            case 2:{
                return title2;
            }
            case 3:{
                return title3;
            }
            default:
                return null;
        }

    }

    private TextView getStatus(int id){
        switch (id){
            case 1:{
                return status1;
            }
            case 2:{
                return status2;
            }
            case 3:{
                return status3;
            }
            default:
                return null;
        }

    }

    private ImageView getV(int id){
        switch (id){
            case 1:{
                return videoIcon1;
            }
            case 2:{
                return videoIcon2;
            }
            case 3:{
                return videoIcon3;
            }
            default:
                return null;
        }

    }

    private ImageView getA(int id){
        switch (id){
            case 1:{
                return audioIcon1;
            }
            case 2:{
                return audioIcon2;
            }
            case 3:{
                return audioIcon3;
            }
            default:
                return null;
        }

    }

    private ImageView getT(int id){
        switch (id){
            case 1:{
                return textIcon1;
            }
            case 2:{
                return textIcon2;
            }
            case 3:{
                return textIcon3;
            }
            default:
                return null;
        }

    }

}
