/*
 * Edits the project's text note. config() loads it from the file at project.text_path on create
 * and on resume. The note is written back to that file on pause and destroy, and the file is
 * erased when the field is empty. A TextWatcher keeps the "n/500" counter and the delete button in
 * step with the field's length. Typing is enabled only while write permission for external storage
 * is granted, and this is checked again after each permission result.
 */
package com.obveza.simoneesposito.netcomgroup.upload;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obveza.simoneesposito.netcomgroup.Config;
import com.obveza.simoneesposito.netcomgroup.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class RecTActivity extends Activity {
    TextView counter;    EditText EDIT; Button delete;
    Config.Project project; Activity activity = this;


        @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_rect);

            // A missing "ID" extra falls back to 0; the title is set only when a project is found.
            project = Config.getProjectFromID(getIntent().getIntExtra("ID", 0));
            TextView TITOLO = (TextView)findViewById(R.id.titolo);
            Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/OpenSans-Regular.ttf");
            TITOLO.setTypeface(tf);

            if(project != null)
                TITOLO.setText(project.getName());


            EDIT = findViewById(R.id.rec_text_button);
            delete = findViewById(R.id.delete_button);
            counter = findViewById(R.id.count);

            Button CONFIRM = findViewById(R.id.confirm);
            CONFIRM.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    }
            );

            // Clearing the field also fires the watcher, which sets the counter to "0/500"; the
            // file is erased at once rather than at pause.
            delete.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            delete.setEnabled(false);delete.setAlpha(0.5f);
                            EDIT.setHint("Scrivi qui il tuo testo");
                            EDIT.setText("");
                            project.eraseText();
                        }
                    }
            );

            // Without write permission the text field stays disabled, so nothing can be typed or
            // saved, until the user grants it (onRequestPermissionsResult).
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
                EDIT.setEnabled(true);
            else
                EDIT.setEnabled(false);


            config();    //setting delete button state and loading saved text

            // Registered after config(), so the text loaded in onCreate does not pass through it;
            // on later resumes, config()'s setText does update the counter.
            EDIT.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged( CharSequence s, int start, int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    public void afterTextChanged(Editable s) {
                        // Example: 12 characters give "12/500" and an enabled delete button, while
                        // 0 characters disable it.
                        int c = EDIT.getText().length();
                        counter.setText(c+"/500");
                        if(c > 0){
                            delete.setEnabled(true);
                            delete.setAlpha(1f);
                        }
                        else{
                            delete.setEnabled(false);
                            delete.setAlpha(0.5f);
                        }
                    }
            });
    }


    @Override
    public void onPause() {

        // Non-empty text replaces the file's contents, because FileOutputStream truncates it.
        // Empty text deletes the file instead, so an empty note leaves no file behind. The writer
        // uses the platform's default charset, and closing it at the end of the try block flushes
        // the text.
        if (!EDIT.getText().toString().equals("")) {     //saving text to a .txt file
            try {
                File textfile = new File(project.text_path);
                textfile.createNewFile();
                try (FileOutputStream fOut = new FileOutputStream(textfile);
                     OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut)) {
                    myOutWriter.append(EDIT.getText().toString());
                }
            }catch (Exception e) {
                // Any failure while creating or writing the file is only shown as a toast with the
                // exception message; the activity carries on.
                Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        else{
            project.eraseText();
        }
        super.onPause();
    }



    @Override
    public void onDestroy() {

        // Same save as onPause, repeated at destroy so the file matches the field's final content.
        if (!EDIT.getText().toString().equals("")) {     //saving text to a .txt file
            try {
                File textfile = new File(project.text_path);
                textfile.createNewFile();
                try (FileOutputStream fOut = new FileOutputStream(textfile);
                     OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut)) {
                    myOutWriter.append(EDIT.getText().toString());
                }
            }catch (Exception e) {
                Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        else{
            project.eraseText();
        }
        super.onDestroy();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reads the real permission state instead of grantResults, so denial and approval are both
        // applied to the field.
        EDIT.setEnabled(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onResume(){
        // Reloads the field from the file that onPause has just written, so returning to the
        // screen shows the saved note.
        config();
        super.onResume();
    }



    void config(){//refreshes the view from the saved text, called on create and onResume
        if(project.textExists()){

            if(EDIT.getText().length()>=0)
                counter.setText(EDIT.getText().length()+"/500");

            delete.setEnabled(true);
            delete.setAlpha(1f);

            // Each line is re-joined with a trailing '\n', and the field is set after every line.
            // A file holding "a\nb" therefore loads as "a\nb\n", and the next save writes that
            // newline back.
            StringBuilder text = new StringBuilder();
            String line;
            try (BufferedReader br = new BufferedReader(new FileReader(project.text_path))) {
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                    EDIT.setText(text.toString());
                }
            }
            catch (IOException error) {
                // If the file can't be read, a toast is shown and the field keeps whatever it held
                // before.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_err), Toast.LENGTH_SHORT).show();
            }


        }else{
            // No saved note: the hint returns and delete is disabled.
            EDIT.setHint("Scrivi qui il tuo testo");
            delete.setEnabled(false);
            delete.setAlpha(0.5f);
        }

    }
}
