/*
 * Shows a remote news page in a WebView with a progress bar in front of it. The page loads with
 * JavaScript and a 20 MB app cache kept in the app's cache directory, and it reads from that cache
 * alone when MainActivity reports no connection. The inner client brings the bar back whenever a
 * page starts loading and swaps it for the WebView once the page finishes.
 */
package com.obveza.simoneesposito.netcomgroup;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class News extends Fragment {

    WebView webview;

    ProgressBar loading;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView =  inflater.inflate(R.layout.activity_news, container, false);
        webview=(WebView) rootView.findViewById(R.id.webview_news);
        loading=(ProgressBar)rootView.findViewById(R.id.loading);

        CustomViewClient web_client=new  CustomViewClient();

        webview.setWebViewClient(web_client);


        // The app cache sits in the application's cache directory, which the system may clear when
        // storage runs low.
        webview.getSettings().setAppCacheMaxSize(20 * 1024 * 1024); // 20MB
        webview.getSettings().setAppCachePath(getActivity().getApplicationContext().getCacheDir().getAbsolutePath());
        webview.getSettings().setAppCacheEnabled(true);

        webview.getSettings().setAllowFileAccess( false );
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Offline, the page is loaded from the cache only.
        if(!MainActivity.connectionOK()){
            webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }
        webview.loadUrl("http://www.newsportal.example/it/app/news/");

        // Stays hidden until onPageFinished.
        webview.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        return rootView;
    }

    /**
     * Inner class so it can reach the fragment's webview and loading fields directly.
     */
    class CustomViewClient extends WebViewClient {



        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
            // Also runs for each later navigation inside the WebView, so the bar returns for every
            // new page.
            loading.setVisibility(View.VISIBLE);

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            // A NullPointerException raised while switching visibility is only printed, so the
            // callback never throws.
            try{
                webview.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
            }catch (NullPointerException e){
                e.printStackTrace();
            }

        }
    }
}
