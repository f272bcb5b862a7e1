package com.obveza.simoneesposito.netcomgroup;

import android.app.Activity;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * configurazione globale e stato condiviso dell'app (utente, url del server, progetti caricati).
 */
public class Config {

    static final String CHI_SIAMO_URL = "https://www.company.example/it/app/il-gruppo/";
    static final String CONSULTING_URL = "http://www.company.example/it/app/consulting/";
    static final String CONTATTI_URL = "https://www.company.example/it/app/contatti/";
    static final String MEDIA_E_TELCO_URL = "http://www.company.example/it/app/media-and-telco/";
    static final String PUBLIC_ADMINISTRATION_URL = "http://www.company.example/it/app/public-administration/";
    static final String TRANSPORT_URL = "http://www.company.example/it/app/transport/";

    static boolean LOGS = false;
    public static String USERNAME;
    public static String PASSWORD;
    public static String FIRST_NAME;
    public static String SECOND_NAME;
    public static String EMAIL;
    //variabile che contiene la data in cui è stato eventualmente caricato il curriculum
    public static String CV_DATE = null;
    public static String PRIVATEDIR;
    public static String user_UID;

    public static String VERIFIED="0";

    //da qui non cambiare nulla
    private static AlertDialog dialog;
    public static String CREATED_AT;
    public static final String registerURL = "https://app.company.example:20080/Company/";

    //utilizzate per effettuare l'autenticazione al servizio
    public static final String loginURL = "https://app.company.example:20080/Company/";

    //url per cambiare la password
    public static final String chgpassURL = "https://app.company.example:20080/Company/";

    //url per resettare la password
    public static final String forpassURL = "https://app.company.example:20080/Company/";

    public static final String uploadURL = "https://app.company.example:20080/Company/index2.php";

    static final String[] TAGS = {"radio_gone","project_gone","event",null,null};

    public static String FILE_UPLOAD_URL = "https://app.company.example:20080/Company/upload_file.php";

    //nuovi url
    public static String NEW_FILE_UPLOAD_URL = "https://app.company.example:20080/Company/index2.php";

    public static String NOTIFICATION_SERVER = "https://app.company.example:20080/Company/Notify/Message.php";

    static String LAST_DYNAMIC_SYNC_DATA= "project1201611211500201711221500;radio1201610210000201612180000;pippo0;event1201610210000201612180800";

    //indica ogni quanto si può aggiornare il numero di msg non letti, in minuti
    public static final int MAIL_REFRESH_RATE= 5;

    //costanti utilizzate per indicare il tipo di media da caricare
    public static String VIDEO_KIND = "1";
    public static String AUDIO_KIND = "2";
    public static String TEXT_KIND = "3";
    public static String CURR_KIND = "4";

    static int DYNAMIC_INTERFACE_POLLING_MINUTES = 15; //ogni quanto l'app deve contattare il server per sapere se ci sono novità per l'evento

    static boolean _LOGGED = false;
    //indica se l'utente ha scelto di partecipare ad un evento speciale, di default è FALSE.
    static boolean SPECIAL_EVENT = false;
    /**
     * Initial visibility: only the project section is shown, while the event and radio sections
     * start hidden.
     */
    static int project_vis = View.VISIBLE;
    static int evento_vis = View.GONE;
    static int radio_vis = View.GONE;

    static long LAST_WEB_DATE;

    //fa vedere un toast al centro della visuale dell'utente.
    public static void custom_toast(Activity activity,String toastMessage, boolean isLong){
        Log.i("CUSTOM_TOAST","content: "+toastMessage);
        LayoutInflater custom_lf = activity.getLayoutInflater();
        // The activity's custom_toast_layout view, if the activity has one, is passed only as the
        // parent for layout parameters. The inflated view is not attached to it.
        View layout = custom_lf.inflate(R.layout.custom_toast,
                (ViewGroup) activity.findViewById(R.id.custom_toast_layout));
        TextView textToast = (TextView) layout.findViewById(R.id.textToShow);
        textToast.setText(toastMessage);
        Toast toast = new Toast(activity.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        if (isLong) {
            toast.setDuration(Toast.LENGTH_LONG);
        }
        else
            toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }


    //un mini dialog di attesa, non annullabile dall'utente
    public static void create_loading_dialog(Activity activity, String message){
        // Only one dialog reference is kept. A second call replaces it, and the earlier dialog can
        // then no longer be closed through remove_loading_dialog.
        dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle("CARICAMENTO");
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    //chiude il dialog di attesa.
    public static void remove_loading_dialog(){
        // Requires a previous create_loading_dialog call, since dialog is null until then.
        dialog.cancel();
    }

    public static String getUploadFolder(){
        if (EMAIL!=null)
            return Environment.getExternalStorageDirectory().getAbsolutePath()+"/Company/progetto_upload/"+EMAIL+"/";
        else
            return null;
    }

    public static String getMediaPath(int code, String project_name){
        // Returns the selected curriculum path whatever code and project_name are.
        return CURR_PATH;
    }

    //PARTE PER I PROGETTI.
    //slot contenenti i progetti di un utente.
    public static Project PROJECT1=null;
    public static Project PROJECT2=null;
    public static Project PROJECT3=null;

    /**
     *classe relativa ad un progetto, è costituito da nome, ID e PID e da 3 file media: un video, un audio e un testo.
     */
    public static class Project{

        public String video_path;
        public String audio_path;
        public String text_path;

        String created_at;

        /**
         * "1" means that medium is uploaded (see isVideoUploaded and the related methods). Any
         * other value counts as not uploaded.
         */
        public String videostatus="0";
        public String audiostatus="0";
        public String textstatus="0";

        String ProjectName;
        String PID;
        int ID;

        boolean videoupgraderequest;
        boolean audioupgraderequest;
        boolean textupgraderequest;

        /**
         * 3 has no meaning of its own and shows as "-" in getStatusLabel.
         */
        public int status_ID = 0;
        //0  -> inviato
        //1  -> accettato
        //2  -> respinto
        //4  -> trsferimento scritto sul server fallito

        String folder_path;

        /**
         * crea un progetto con nome e slot, prepara la sua cartella e scrive il nome in title.txt.
         */
        public Project(String projectName,int pid){

            Log.i("Project","new project created "+projectName+" "+pid);
            ProjectName = projectName;
            ID = pid;
            // EMAIL must be set before a project is built, because getUploadFolder returns null
            // without it. The folder is then the user's upload folder plus "progetto<pid>/",
            // created along with any missing parents.
            folder_path = Config.getUploadFolder() + "progetto"+pid+"/";
            new File(folder_path).mkdirs();

            video_path = folder_path + "video"+pid+".3gp";
            audio_path = folder_path + "audio"+pid+".3gp";
            text_path = folder_path + "testo"+pid+".txt";

            videoupgraderequest=false;
            audioupgraderequest=false;
            textupgraderequest=false;



            // Same folder as folder_path. title.txt always receives the name given to the
            // constructor and overwrites any earlier title.
            File f = new File(Config.getUploadFolder() + "progetto"+pid+"/title.txt");
            BufferedWriter bf_write_title = null;

            try {
                bf_write_title = new BufferedWriter(new FileWriter(f));
                bf_write_title.write(projectName);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // always close the file
                try {
                    // bf_write_title stays null if the FileWriter could not be opened, so the
                    // NullPointerException is caught here together with IOException.
                    bf_write_title.close();
                } catch (IOException | NullPointerException ioe2) {
                    ioe2.printStackTrace();
                }
            }

        }

        public String getName(){
            return ProjectName;
        }

        public String getPID(){
            return PID;
        }

        public int getID(){
            return ID;
        }

        public void setProjectName(String newName){
            ProjectName = newName;
        }

        public void setPID(String newPID){
            PID = newPID;
            // Assigning a PID also marks the project accepted (status 1).
            status_ID=1;
        }

        //è il nome corrispondente ad ID, nella seguente maniera
        //0  -> inviato o inviando
        //1  -> accettato
        //2  -> respinto
        //4  -> trsferimento scritto sul server fallito
        public String getStatusLabel(){
            switch (status_ID){
                case 0:
                    return "Inviato, in attesa di valutazione";
                case 1:
                    return "Accettato";
                case 2:
                    return "Respinto";
                case 4:
                    return "Errore nell'upload, contatta l'assistenza";
                default:
                    return "-";
            }
        }

        //usata quando si crea un progetto partendo dalla stringa del server.
        public Project(int pid, String dataString){
            ID = pid;
            // This runs before folder_path is assigned. The media paths are set again right after
            // from the slot number, so the final paths never depend on the parsed statuses.
            setDataFromString(dataString);
            folder_path = Config.getUploadFolder()  + "progetto"+pid+"/";
            new File(folder_path).mkdirs();

            video_path = folder_path + "video"+pid+".3gp";
            audio_path = folder_path + "audio"+pid+".3gp";
            text_path = folder_path + "testo"+pid+".txt";

            videoupgraderequest=false;
            audioupgraderequest=false;
            textupgraderequest=false;

            // create file if not exist

            File f = new File(Config.getUploadFolder() + "progetto"+pid+"/title.txt");
            BufferedWriter bf_write_title = null;
            try {
                bf_write_title = new BufferedWriter(new FileWriter(f));
                bf_write_title.write(ProjectName);
                Log.d("checkLocalProject","writing a project name: "+ProjectName);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("checkLocalProject","error writing a project name: "+ProjectName);
            }
            finally {
                // always close the file
                try {
                    bf_write_title.close();
                    Log.d("checkLocalProject","wrote a project name: "+ProjectName);
                } catch (IOException | NullPointerException ioe2) {
                    ioe2.printStackTrace();
                    Log.d("checkLocalProject","error closing file with a project name: "+ProjectName);
                }
            }

        }

        public void setDataFromString(String dataString){
            //"0111pid                namestring"
            status_ID = Integer.parseInt(dataString.substring(0,1));
            videostatus= dataString.substring(1,2);
            audiostatus= dataString.substring(2,3);
            textstatus= dataString.substring(3,4);
            // Expected layout: char 0 is status_ID, chars 1-3 are the video, audio and text
            // statuses, and char 4 is skipped. Chars 5-16 are the 12-character PID. For "0110x" +
            // 12 PID chars + "Tesi" + 2 trailing chars, the name is "Tesi".
            PID = dataString.substring(5,17);
            // The last two characters are always dropped from the name. The string needs at least
            // 19 characters, or substring throws.
            ProjectName = dataString.substring(17,dataString.length()-2);

            if (this.videostatus.equals("1")){
                video_path = folder_path + "video"+ID+".3gp";
            }
            if (this.audiostatus.equals("1")){
                audio_path = folder_path + "audio"+ID+".3gp";
            }
            if (this.textstatus.equals("1")){
                text_path = folder_path + "testo"+ID+".txt";
            }
        }

        //indica se almeno uno dei media è stato caricato.
        public boolean isUploaded(){
            // True as soon as any one of the three statuses is "1".
            return isAudioUploaded() || isTextUploaded() || isVideoUploaded();
        }

        public boolean isVideoUploaded(){
            return videostatus.equals("1");
        }

        public boolean isAudioUploaded(){
            return audiostatus.equals("1");
        }

        public boolean isTextUploaded(){
            return textstatus.equals("1");
        }

        public boolean videoExists(){
            //controllo solo il video path
            return new File(video_path).exists();
        }

        public boolean audioExists(){

            return new File(audio_path).exists();
        }

        public boolean textExists(){

            return new File(text_path).exists();
        }

        public void eraseVideo(){
            File f = new File(video_path);
            f.delete();
        }

        public void eraseAudio(){
            File f = new File(audio_path);
            f.delete();
        }

        public void eraseText(){
            File f = new File(text_path);
            f.delete();
        }

    }

    public static String MSG1 = "nessun messaggio";
    public static String MSG2 = "nessun messaggio";
    public static String MSG3 = "nessun messaggio";

    /**
     * Messages are indexed by slot 1..3. Any other value returns null.
     */
    public static String getMSG(int project_id){
        switch (project_id){
            case 1:
                return MSG1;
            case 2:
                return MSG2;
            case 3:
                return MSG3;
            default:
                return null;
        }

    }

    //restituisce il progetto nello slot id (1..3), altrimenti null.
    public static Project getProjectFromID(int id){
        switch (id){
            case 1:
                return PROJECT1;
            case 2:
                return PROJECT2;
            case 3:
                return PROJECT3;
            default:
                return null;
        }
    }

    public static boolean doProjectExist(String projectname){
        //controllare se esiste un progetto di nome name, che non sia vuoto;
        String name1 = null;
        String name2 = null;
        String name3 = null;
        boolean exists=false;

        if (PROJECT1!=null) {
            name1 = PROJECT1.getName();
        }
        if (PROJECT2!=null) {
            name2 = PROJECT2.getName();
        }
        if (PROJECT3!=null) {
            name3 = PROJECT3.getName();
        }

        // Empty slots and null names never match, so a null projectname always gives false.
        if ((name1!=null && name1.equals(projectname)) ||
            (name2!=null && name2.equals(projectname)) ||
            (name3!=null && name3.equals(projectname)) )
        {
            exists=true;
        }
        return exists;
    }

    /**
     * Aggiunge ad un slot di project un progetto con ID = PID e con istanza project. (es. c'è un progetto con ID = 1 e lo sostituisce con project)
     */
    static void setProject(Project project, int PID){

        // A PID outside 1..3 leaves all slots unchanged. Passing null empties the slot without
        // deleting its files.
        switch (PID){
            case 1:
                PROJECT1=project;
                break;
            case 2:
                PROJECT2=project;
                break;
            case 3:
                PROJECT3=project;
                break;
        }
    }

    public static int addProject(String name, int PID){
        // Returns the slot that was filled, or 0 for a null name or a PID outside 1..3. An
        // existing project in that slot is replaced.
        if (name == null) return 0;

        switch (PID){
            case 1:
                PROJECT1=new Project(name,PID);
                return 1;
            case 2:
                PROJECT2=new Project(name,PID);
                return 2;
            case 3:
                PROJECT3=new Project(name,PID);
                return 3;
        }
        return 0;
    }

    static int addProjectFromData(int PID, String dataString){
        // Strings of 4 characters or fewer are rejected with 0 before any parsing.
        if (dataString != null && dataString.length()>4) {
            switch (PID) {
                case 1:
                    PROJECT1 = new Project(PID, dataString);
                    return 1;
                case 2:
                    PROJECT2 = new Project(PID, dataString);
                    return 2;
                case 3:
                    PROJECT3 = new Project(PID, dataString);
                    return 3;
                }
            return 0;
            }
        else return 0;
    }


    //percorso e nome del file di curriculum selezionato.
    static String CURR_PATH;
    static String CURR_NAME;

    /**
     * deve rimuovere e aggiornare l'array.
     * slot su cui si deve eliminare il progetto.
     */
    public static boolean RemoveProject(int slot){

        // Only slots 1..3 are accepted. The chosen slot must hold a project, since its files are
        // deleted before the slot is cleared. title.txt and the folder are not touched.
        if (slot>0 && slot <4){
            switch (slot) {
                case 1:
                    PROJECT1.eraseVideo();
                    PROJECT1.eraseAudio();
                    PROJECT1.eraseText();
                    PROJECT1 = null;
                    break;
                case 2:
                    PROJECT2.eraseVideo();
                    PROJECT2.eraseAudio();
                    PROJECT2.eraseText();
                    PROJECT2 = null;
                    break;
                case 3:
                    PROJECT3.eraseVideo();
                    PROJECT3.eraseAudio();
                    PROJECT3.eraseText();
                    PROJECT3 = null;
                    break;
            }
            return true;
        }

        return false;

    }

}
