package com.obveza.simoneesposito.netcomgroup.mailclient;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obveza.simoneesposito.netcomgroup.Config;
import com.obveza.simoneesposito.netcomgroup.R;

/**
 * Webmail aziendale in una WebView: accede con l'email dell'utente e la password della mail
 * salvata, aprendo la sezione indicata dall'argomento "next" (mail, contacts o calendar).
 */
public class MailActivity extends Fragment {

    /**
     * Both the target of the form and the base URL of the page, so the page loads with the webmail
     * host as its origin.
     */
    static final String WEBMAIL_URL = "https://webmail.aruba.it/authenticate.php";

    WebView webview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_mail, container, false);
        webview = (WebView) rootView.findViewById(R.id.email_view);
        // A plain WebViewClient keeps the post and its redirects inside this WebView instead of
        // handing them to the browser.
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Empty when no mail password has been saved; the form is submitted anyway.
        String password = prefs.getString(getString(R.string.SAVED_PASSWORD_MAIL), "");
        // Falls back to "mail" both when there are no arguments and when "next" is missing.
        String next = getArguments() != null ? getArguments().getString("next", "mail") : "mail";

        // the same sign-in form as Alert_SetPassword, sent by the page itself so the session stays
        // in the WebView
        String page = "<html><body onload=\"document.forms[0].submit()\">"
                + "<form method=\"post\" action=\"" + WEBMAIL_URL + "\">"
                + field("lang", "it") + field("login", Config.EMAIL) + field("login_way", "optimized")
                + field("password", password) + field("service", "leggera") + field("next", next)
                + "</form></body></html>";
        webview.loadDataWithBaseURL(WEBMAIL_URL, page, "text/html", "UTF-8", null);
        return rootView;
    }

    private static String field(String name, String value) {
        // Encoded so that quotes, & or < in a value cannot end the attribute early. A null value
        // becomes an empty one.
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + TextUtils.htmlEncode(value == null ? "" : value) + "\">";
    }
}
