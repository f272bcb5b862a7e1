/*
 * Confirmation dialog for deleting a project, built on the generic message layout with its title,
 * text and button relabelled. The "name" extra only appears in the question, while the "ID" extra
 * picks what Config.RemoveProject deletes. Confirming deletes the project and closes the dialog.
 * No result is set, so the caller sees RESULT_CANCELED whether or not the project was removed.
 */
package com.obveza.simoneesposito.netcomgroup.alerts;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obveza.simoneesposito.netcomgroup.Config;
import com.obveza.simoneesposito.netcomgroup.R;

public class Alert_DestroyProject extends Activity {

    TextView title, message;
    Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_message);

        //associazione degli oggetti alle variabili nell'xml della classe
        title = (TextView)findViewById(R.id.textView7);
        message = (TextView)findViewById(R.id.message);
        button = (Button)findViewById(R.id.ok_button);



        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A missing "ID" extra is read as 0 and passed on as is.
                Config.RemoveProject(getIntent().getIntExtra("ID", 0));
                finish();
            }
        });

        // A missing "name" extra is concatenated into the question as the text null.
        message.setText("Sei sicuro di voler eliminare il progetto " + getIntent().getStringExtra("name") + "?" + "\n" +
                "L'eliminazione cancellerà anche tutti i file associati ad esso");

        button.setText("Elimina");

        title.setText("Attenzione");

        ((TextView)findViewById(R.id.textView7)).setTypeface(Typeface.createFromAsset(getAssets(),"fonts/OpenSans-Regular.ttf"));
    }
}
