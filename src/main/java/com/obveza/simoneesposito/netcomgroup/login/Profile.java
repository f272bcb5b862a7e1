/*
 * Shows the signed-in user's profile by copying first and last name, username, email, registration
 * date and CV date from static fields of Config into the layout's TextViews. Config must already
 * hold these values; Register sets the name, email, username and creation date just before it
 * opens this screen. An info icon opens Alert_Message with a fixed Italian privacy notice. The CV
 * button opens MainActivity with an upload extra, but only for accounts marked verified.
 * cambiapassword opens ChangePassword, and Back just finishes the activity.
 */
package com.obveza.simoneesposito.netcomgroup.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obveza.simoneesposito.netcomgroup.Config;
import com.obveza.simoneesposito.netcomgroup.MainActivity;
import com.obveza.simoneesposito.netcomgroup.R;
import com.obveza.simoneesposito.netcomgroup.alerts.Alert_Message;

public class Profile extends AppCompatActivity {

    /**
     * Set in onCreate and used by the anonymous listeners as the Context for intents and toasts.
     */
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        activity= this;

        // The custom font is applied only to textView3; the other profile views keep the layout's
        // font.
        Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/OpenSans-Regular.ttf");
        TextView textt1 = (TextView) findViewById(R.id.textView3);
        textt1.setTypeface(tf);

        //recupero dati profilo
        TextView fname = (TextView) findViewById(R.id.fname);
        TextView lname = (TextView) findViewById(R.id.lname);
        TextView uname = (TextView) findViewById(R.id.uname);
        TextView email = (TextView) findViewById(R.id.email);
        TextView regat = (TextView) findViewById(R.id.regat);

        ImageView info_icon = (ImageView) findViewById(R.id.info_button);
        // The icon is optional in the layout; the listener is attached only when the view exists.
        if (info_icon != null) {
            info_icon.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // The notice is passed as plain-string intent extras, so the whole text
                    // travels inside the Intent each time the icon is tapped. The keys Title,
                    // Message and Button must match the names the alert screen reads.
                    Intent intent = new Intent(activity, Alert_Message.class);
                    intent.putExtra("Title", "Informativa sulla Privacy");
                    intent.putExtra("Message",
                            "Informativa ai sensi del D.lgs. 196/2003 -\n" +
                            "Codice in materia di protezione dei dati personali\n" +
                            " \n" +
                            "Gentile Utente,\n" +
                            "ai sensi dell’articolo 13 del D.lgs. 196/2003 (“Codice in materia di protezione dei dati personali“), Le forniamo qui di seguito l’informativa riguardante il trattamento dei Suoi dati personali che sarà effettuato da Esempio Servizi spa, che ha sede legale in Città Esempio (Italia), via Esempio 1 – 00000, nella persona del legale rappresentante pro tempore (di seguito semplicemente la “Società”), in relazione ai servizi dalla medesima offerti sulla propria APP; in particolare la Società si pone l’obiettivo di aiutare imprenditori nel lancio di iniziative innovative e di favorire l’ingresso nel mondo del lavoro a giovani professionisti.\n" +
                            "•\tA. Titolare del trattamento \n" +
                            "La Società è titolare del trattamento dei dati personali da Lei comunicati al momento della registrazione e/o dell’iscrizione alla ESEMPIO SERVIZI APP (di seguito definita solo “APP”).\n" +
                            "I dati personali che la Società raccoglie attraverso la APP sono:\n" +
                            "– Nome\n" +
                            "– Cognome\n" +
                            "– email\n" +
                            "– indirizzo\n" +
                            "– numero di telefono\n" +
                            "– idee progetto\n" +
                            "(più eventuali dati presenti nel CV allegato, che sono a discrezione del candidato)\n" +
                            "(nel seguito i “Dati”).\n" +
                            "•\tB. Finalità del trattamento\n" +
                            "I Dati vengono trattati per il corretto espletamento degli adempimenti contrattuali e/o di legge al fine di dare esecuzione all’Attività richiesta.\n" +
                            "I Dati (se conferiti) verranno trattati: nel caso di trasmissione di una candidatura spontanea, ai fini dell’eventuale instaurazione di un rapporto di collaborazione; nel caso di inserimento di un’idea-progetto, fatta salva la proprietà intellettuale dell’autore, ai fini di una valutazione della fattibilità, con accordi da stipulare in un secondo momento tra la Società e l’interessato.\n" +
                            "Il conferimento dei Dati è obbligatorio per il conseguimento delle finalità di cui sopra; il loro mancato, parziale o inesatto conferimento potrebbe avere come conseguenza l’impossibilità della prosecuzione dell’Attività da Lei richiesta.\n" +
                            "Lavora con noi: I Dati raccolti attraverso la schermata lavora con noi della APP verranno trattati al solo fine dell’analisi del profilo del candidato e per l’eventuale successivo contatto conoscitivo. Il conferimento di tali Dati è necessario per rispondere alla richiesta del candidato: conseguentemente, la mancata comunicazione dei Dati non consentirà alla Società di esaminarne la figura professionale e di valutare l’instaurazione di un qualsivoglia rapporto di collaborazione.\n" +
                            "•\tC. Modalità del Trattamento\n" +
                            "I Dati saranno trattati mediante strumenti manuali e informatici da personale e collaboratori della Società e/o da soggetti esterni debitamente designati quali responsabili e incaricati del trattamento, ai quali la Società ha impartito dettagliate istruzioni operative con particolare riferimento all’adozione delle misure minime di sicurezza prescritte dal Codice Privacy. L’elenco completo dei responsabili del trattamento dei Dati è disponibile su richiesta, che potrà essere inoltrata ai recapiti indicati in calce.\n" +
                            "•\tD. Con chi condivideremo le Sue Informazioni?\n" +
                            "I Suoi Dati saranno trattati da soggetti (anche esterni alla Società) che sono stati designati come responsabili o incaricati del trattamento ed hanno ricevuto, al riguardo, adeguate istruzioni operative, con particolare riferimento all’adozione delle misure minime di sicurezza, al fine di poter garantire la riservatezza e la sicurezza dei Dati.\n" +
                            "I Dati comunicati non saranno in alcun caso diffusi, ma potranno essere comunicati – per le medesime finalità per cui è effettuata la raccolta – a terzi appartenenti alle seguenti categorie:\n" +
                            "– soggetti che forniscono servizi per la gestione del sistema informatico e delle reti di telecomunicazioni della Società;\n" +
                            "– soggetti che svolgono adempimenti di controllo, revisione e certificazione delle attività poste in essere dalla Società, anche nel Suo interesse;\n" +
                            "– consulenti o altri soggetti che forniscono servizi connessi.\n" +
                            "•\tE. Quali sono i Suoi diritti?\n" +
                            "Lei potrà rivolgerSi alla Società per far valere i diritti riconosciuti in favore degli interessati dall’art. 7 del D. Lgs. n. 196/03, scrivendo all’indirizzo email: info@esempio-servizi.example.\n" +
                            "In particolare, Lei potrà: (I) ottenere conferma dell’esistenza o meno di dati personali che Vi riguardano ed averne comunicazione in forma intelligibile; (II) conoscere l’origine dei Dati, le finalità del trattamento e le sue modalità, nonché la logica applicata al trattamento effettuato mediate strumenti elettronici; (III) chiedere l’aggiornamento, la rettificazione o – se ne avete interesse – l’integrazione dei dati che La riguardano; (IV) ottenere la cancellazione, la trasformazione in forma anonima o il blocco dei dati eventualmente trattati in violazione della legge, nonché di opporsi, per motivi legittimi, al trattamento; (V) opporsi a qualunque trattamento finalizzato all’invio di materiale pubblicitario, alla vendita diretta, al compimento di ricerche di mercato e alla comunicazione commerciale.\n" +
                            "F. Obblighi dell’utente\n" +
                            "\n" +
                            "Il Cliente dichiara, garantisce e autorizza: " +
                            " di essere un consumatore e/o utente secondo quanto previsto all'art. 3 del Codice del Consumo; " +
                            " di essere maggiorenne; " +
                            " che i dati dallo stesso forniti sono corretti e veritieri; " +
                            " che aggiornerà i dati forniti a Esempio Servizi spa ogni qualvolta si renda necessario;" +
                            " di essere responsabile dei contenuti rilasciati sulla piattaforma e quindi di assicurare la patrimonialità dell’idea progettuale; autorizza l’azienda all’ utilizzo di tali contenuti per scopi imprenditoriali, fatta salva la proprietà intellettuale dell’autore.\n" +
                            "\n" +
                            "•\tG. Link ad altri siti web\n" +
                            "La presente informativa privacy si riferisce esclusivamente alla APP.\n" +
                            "\n" +
                            "•\tH. Politica dei Cookie \n" +
                            "I cookie sono stringhe di testo di piccole dimensioni che i siti o le APP utilizzati dall’utente inviano al suo stesso terminale, dove vengono memorizzati per essere poi ritrasmessi agli stessi siti o APP alla successiva visita del medesimo utente. Nel corso della navigazione, l’utente può ricevere sul suo terminale anche cookie che vengono inviati da siti o da web server diversi (c.d. “terze parti”), sui quali possono risiedere alcuni elementi presenti sul sito che lo stesso sta visitando.\n" +
                            "La APP utilizza i cookie per i seguenti scopi:\n" +
                            "•\ti cookie tecnici: sono quelli utilizzati al solo fine di “effettuare la trasmissione di una comunicazione su una rete di comunicazione elettronica, o nella misura strettamente necessaria al fornitore di un servizio della società dell’informazione esplicitamente richiesto dall’abbonato o dall’utente a erogare tale servizio” (cfr. art. 122, comma 1, del Codice).\n" +
                            "Essi non vengono utilizzati per scopi ulteriori e sono normalmente installati direttamente dal titolare o gestore della APP. Possono essere suddivisi in cookie di navigazione o di sessione, che garantiscono la normale navigazione e fruizione della APP (permettendo, ad esempio, di autenticarsi per accedere ad aree riservate); cookie analytics, assimilati ai cookie tecnici laddove utilizzati direttamente dal gestore della APP per raccogliere informazioni, in forma aggregata, sul numero degli utenti e su come questi utilizzano la APP; cookie di funzionalità, che permettono all’utente la navigazione in funzione di una serie di criteri selezionati al fine di migliorare il servizio reso allo stesso.\n" +
                            " \n" +
                            "Per l’installazione di tali cookie non è richiesto il preventivo consenso degli utenti.\n" +
                            "•\tcookie di profilazione: sono volti a creare profili relativi all’utente e vengono utilizzati al fine di inviare messaggi pubblicitari in linea con le preferenze manifestate dallo stesso nell’ambito della navigazione in rete.\n" +
                            " \n" +
                            "La APP non raccoglie direttamente questa tipologia di cookie\n" +
                            "•\tcookie di terze parti: questi cookie permettono di creare un profilo anonimo degli utenti sulla base della loro esperienza di navigazione. In questo modo è possibile fornirti pubblicità mirata sui tuoi interessi invece di pubblicità generica. Questi cookie non sono gestiti dalla nostra società e vanno sotto il nome di cookie di terze parti.\n" +
                            "");
                    // The Button extra is sent as an empty string next to the title and message.
                    intent.putExtra("Button","");
                    startActivity(intent);
                }
            });
        }


        // Each view is filled only if the layout provides it. A Config field that is still null
        // shows as empty text, because TextView.setText treats null as an empty string.
        if (fname != null)
            fname.setText(Config.FIRST_NAME);

        if (lname != null)
            lname.setText(Config.SECOND_NAME);

        if (uname != null)
            uname.setText(Config.USERNAME);

        if (email != null)
            email.setText(Config.EMAIL);

        if (regat != null)
            regat.setText(Config.CREATED_AT);

        TextView curr_info = (TextView) findViewById(R.id.curr_info);

        // The CV date replaces the layout's default text only when one is stored; otherwise the
        // placeholder stays visible.
        if(curr_info != null && Config.CV_DATE != null)
            curr_info.setText(Config.CV_DATE);

        // The layout must provide curr_up, because the listener is set on it directly with no null
        // test.
        Button curr_up = (Button) findViewById(R.id.curr_up);
        curr_up.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only the exact string "1" counts as verified, and Config.VERIFIED must be
                // non-null here, otherwise equals cannot be called. Any other value shows the
                // verification toast and does not navigate.
                if (Config.VERIFIED.equals("1")){
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    // MainActivity receives curr_upload = true as the marker that this launch came
                    // from the CV button.
                    intent.putExtra("curr_upload",true);
                    startActivity(intent);
                } else {
                    //account non verificato
                    Config.custom_toast(activity,getResources().getString(R.string.acc_ver_curr), false);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen and returns to whatever activity sits below it in the task.
        finish();
    }

    /**
     * Has the signature of a layout onClick handler (public, void, one View parameter). It opens
     * ChangePassword on top of this screen, which stays in the back stack.
     */
    public void cambiapassword(View v){
        Intent intent = new Intent(this, ChangePassword.class);
        startActivity(intent);
    }
}
