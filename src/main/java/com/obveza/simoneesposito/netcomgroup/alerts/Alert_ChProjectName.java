/*
 * Dialog-style activity that asks for a project name and returns it to the caller. An optional
 * "title" extra replaces the heading text when it is non-empty. On confirm, the entered text is
 * upper-cased and stripped of leading and trailing spaces. It is then rejected with a toast if
 * empty or if Config.doProjectExist reports it taken. Otherwise the "request" extra decides which
 * Intent goes back with RESULT_OK, carrying the name under "project_name".
 */
package com.obveza.simoneesposito.netcomgroup.alerts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obveza.simoneesposito.netcomgroup.Config;
import com.obveza.simoneesposito.netcomgroup.R;

public class Alert_ChProjectName extends Activity {
    /**
     * Inizializzazione variabili
     */
    TextView title, input_title;
    Button button;
    /**
     * The activity is kept in a field so the click listener can pass it to Config.custom_toast.
     */
    Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //setta che non è presente una barra del titolo
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //setta la visualizzazione
        setContentView(R.layout.alert_ch_project_name);

        //Associazione degli oggetti presenti nel layout alle classi
        title = (TextView) findViewById(R.id.give_project_title);
        input_title = (TextView) findViewById(R.id.input_title);
        button = (Button) findViewById(R.id.ok_button);

        // The heading keeps its layout text when the extra is missing or empty.
        if (getIntent().getStringExtra("title") != null)
            if (!getIntent().getStringExtra("title").equals(""))
                title.setText(getIntent().getStringExtra("title"));

        ((TextView) findViewById(R.id.give_project_title)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"));

        /***
         * Listener click sul bottone di conferma: valida il nome del progetto
         * e restituisce il risultato in base alla richiesta
         */
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Upper-casing happens before the checks, so names that differ only in letter case
                // reach doProjectExist as the same value.
                String input_s = input_title.getText().toString().toUpperCase();

                if (input_s != null)
                    if (!input_s.equals("")) {
                        // Only the space character is trimmed, first from the end and then from
                        // the start; other whitespace such as tabs is kept. Example: "  my app "
                        // becomes "  MY APP " and then "MY APP"; input of only spaces ends as an
                        // empty string and fails the next check.
                        while (input_s.length() > 0 && input_s.charAt(input_s.length() - 1) == ' ')
                            input_s = input_s.substring(0, input_s.length() - 1);

                        while (input_s.length() > 0 && input_s.charAt(0) == ' ')
                            input_s = input_s.substring(1, input_s.length());
                    }

                if (input_s.equals(""))
                    Config.custom_toast(activity, "Il nome del progetto non può essere vuoto!", true);
                else if (Config.doProjectExist(input_s))
                    Config.custom_toast(activity, "Esiste già un progetto con quel nome", true);
                else {
                    Intent intent;
                    // A missing "request" extra counts as 0. Codes 0 and 4 add the name to the
                    // launching Intent and return it, so any extras the caller sent come back too;
                    // codes 1 to 3 return a new Intent with the name and a "next_action" equal to
                    // the code.
                    switch (getIntent().getIntExtra("request", 0)) {
                        case 0:
                            getIntent().putExtra("project_name", input_s);

                            setResult(RESULT_OK, getIntent());
                            Alert_ChProjectName.this.finish();
                            break;
                        case 1:

                            intent = new Intent();

                            intent.putExtra("project_name", input_s);
                            intent.putExtra("next_action", 1);

                            setResult(RESULT_OK, intent);
                            Alert_ChProjectName.this.finish();
                            break;
                        case 2:

                            intent = new Intent();

                            intent.putExtra("project_name", input_s);
                            intent.putExtra("next_action", 2);

                            setResult(RESULT_OK, intent);
                            Alert_ChProjectName.this.finish();
                            break;
                        case 3:

                            intent = new Intent();

                            intent.putExtra("project_name", input_s);
                            intent.putExtra("next_action", 3);

                            setResult(RESULT_OK, intent);
                            Alert_ChProjectName.this.finish();
                            break;
                        case 4:
                            getIntent().putExtra("project_name", input_s);

                            setResult(RESULT_OK, getIntent());
                            Alert_ChProjectName.this.finish();
                            break;
                        // Any other code closes the dialog without setResult, so the caller
                        // receives RESULT_CANCELED and no name.
                        default:
                            Alert_ChProjectName.this.finish();
                            break;
                    }
                }
            }
        });

    }

}
