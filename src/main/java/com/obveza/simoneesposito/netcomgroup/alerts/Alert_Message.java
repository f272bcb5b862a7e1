/*
 * Generic message dialog whose content comes entirely from Intent extras. "Message" fills the
 * body, "Button" labels the single button or hides it when empty, and "Title" replaces the heading
 * when present. When "web" is true, the dialog also shows a WebView loading a fixed page. The
 * button closes the dialog with RESULT_OK.
 */
package com.obveza.simoneesposito.netcomgroup.alerts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.obveza.simoneesposito.netcomgroup.R;

public class Alert_Message extends Activity {

    TextView title, message;
    Button button;
    WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_message);

        //associazione degli oggetti alle variabili nell'xml della classe
        title = (TextView)findViewById(R.id.textView7);
        message = (TextView)findViewById(R.id.message);
        button = (Button)findViewById(R.id.ok_button);
        web = (WebView) findViewById(R.id.webview_generic);

        title.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/OpenSans-Regular.ttf"));
        message.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/OpenSans-Regular.ttf"));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setResult(RESULT_OK, new Intent());
                finish();
            }
        });

        message.setText(getIntent().getStringExtra("Message"));
        // The "Button" extra must be present: a missing one gives null, and this equals call
        // throws.
        if(!getIntent().getStringExtra("Button").equals(""))
            button.setText(getIntent().getStringExtra("Button"));
        else
            button.setVisibility(View.GONE);

        if(getIntent().getStringExtra("Title") != null)
            title.setText(getIntent().getStringExtra("Title"));

        if(getIntent().getBooleanExtra("web", false)){
            title.setText(getIntent().getStringExtra("Title"));
            web.setWebChromeClient(new WebChromeClient());
            // The app cache is limited to 20 * 1024 * 1024 = 20,971,520 bytes and is stored in the
            // app's cache directory.
            web.getSettings().setAppCacheMaxSize(20*1024*1024);
            web.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
            web.getSettings().setAppCacheEnabled(true);

            // File access is turned off while JavaScript is on, and LOAD_DEFAULT lets the WebView
            // use cached content according to normal HTTP caching rules.
            web.getSettings().setAllowFileAccess(false);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            web.loadUrl("http://www.leggo.it/");
            web.setVisibility(View.VISIBLE);
        }


    }
}
