/*
 * Hosts a WebView that loads whatever URL the caller passed under the "loadurl" argument, such as
 * the asset pages opened by Evento. JavaScript is enabled, and an app cache of up to 10 MB is kept
 * in the app's cache directory. When MainActivity.connectionOK() reports no connection,
 * cache-first loading is used instead of the default mode.
 */
package com.obveza.simoneesposito.netcomgroup;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Info extends Fragment {

    public Info() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView;
        rootView = inflater.inflate(R.layout.activity_info, container, false);
        WebView webview = (WebView) rootView.findViewById(R.id.webview_webapp);

        WebViewClient mWebviewClient = new WebViewClient();
        // With a plain WebViewClient set, clicked links open inside this WebView rather than being
        // handed to another app.
        webview.setWebViewClient(mWebviewClient);
        webview.getSettings().setAppCacheMaxSize( 10 * 1024 * 1024 ); // 10MB
        webview.getSettings().setAppCachePath( getActivity().getApplicationContext().getCacheDir().getAbsolutePath() );
        webview.getSettings().setAppCacheEnabled(true);
        webview.getSettings().setAllowFileAccess(true);

        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); //modalità di cache predefinita


        webview.getSettings().setJavaScriptEnabled(true);

        // This runs after LOAD_DEFAULT is set above, so the later call wins when offline; swapping
        // the order would undo the offline fallback.
        if (!MainActivity.connectionOK()){
            webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //senza connessione usa la cache quando disponibile, altrimenti la rete
        }
        Bundle args = getArguments();
        // Without arguments nothing is loaded and the WebView stays empty.
        if (args!=null) {
            String url = args.getString("loadurl",null);
            webview.loadUrl(url);
        }
        return rootView;
    }
}
