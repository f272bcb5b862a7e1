/*
 * Consent dialog that shows legal text and two checkboxes, and returns RESULT_OK only through its
 * confirm button. Both checkbox listeners run the same test. After every click the button is
 * enabled at full opacity when both boxes are checked, and disabled and dimmed otherwise. Its
 * state before the first click comes from the layout. Closing the dialog any other way ends the
 * activity without RESULT_OK.
 */
package com.obveza.simoneesposito.netcomgroup.alerts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obveza.simoneesposito.netcomgroup.R;

public class Alert_Consent extends Activity {

    TextView title, message1, message2, message3;
    Button confirm;
    CheckBox checkBox1, checkBox2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView; requesting it afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_consent);

        //associazione degli oggetti alle variabili nell'xml della classe
        title = (TextView)findViewById(R.id.textView7);
        message1 = (TextView)findViewById(R.id.message1);
        message2 = (TextView)findViewById(R.id.message2);
        message3 = (TextView)findViewById(R.id.message3);
        confirm = (Button)findViewById(R.id.ok_button);
        checkBox1 = (CheckBox)findViewById(R.id.check1);
        checkBox2 = (CheckBox)findViewById(R.id.check2);

        // Each call loads the font from assets again, although all four views use the same file.
        title.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/OpenSans-Regular.ttf"));
        message1.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/OpenSans-Regular.ttf"));
        message2.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/OpenSans-Regular.ttf"));
        message3.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/OpenSans-Regular.ttf"));

        // message1 and message2 get their text here, while message3 keeps whatever text the layout
        // gives it.
        message1.setText("L’utente garantisce la patrimonialità dell’idea progettuale, nonché la veridicità dei dati rilasciati sulla piattaforma, pena la sua responsabilità \u00a0civile e penale, perseguibile dinanzi l’autorità giudiziaria competente; \n" +
                "\n" +
                "autorizza l’azienda all’utilizzo di tali contenuti per scopi imprenditoriali\u00a0previa verifica dello studio di fattibilità e previo accordi privatistici da stipularsi tra l’utente e la Società\u00a0- fatta salva la proprietà intellettuale dell’autore.\n" +
                "\n" +
                "Il/la sottoscritto/a, acquisite le informazioni fornite dal titolare del trattamento ai sensi dell'articolo 13 del D.Lgs. 196/2003, l'interessato:\n" +
                "- presta il suo consenso al trattamento dei dati personali per i fini indicati nella suddetta informativa?");

        message2.setText("- presta il suo consenso per il trattamento dei dati sensibili necessari per lo svolgimento delle operazioni indicate nell'informativa.");


        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The empty Intent carries no data: the result code alone tells the caller that
                // consent was given.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });

        checkBox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirm is usable only when both boxes are checked; unchecking either one
                // disables it again.
                if(checkBox1.isChecked() && checkBox2.isChecked()){
                    confirm.setAlpha(1);
                    confirm.setEnabled(true);
                }
                else{
                    confirm.setAlpha(0.5f);
                    confirm.setEnabled(false);
                }
            }
        });

        checkBox2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same rule as for the first checkbox, so the order in which the boxes are ticked
                // does not matter.
                if(checkBox1.isChecked() && checkBox2.isChecked()){
                    confirm.setAlpha(1);
                    confirm.setEnabled(true);
                }
                else{
                    confirm.setAlpha(0.5f);
                    confirm.setEnabled(false);
                }
            }
        });

    }
}
