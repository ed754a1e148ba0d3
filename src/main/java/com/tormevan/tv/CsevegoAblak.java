/*
 * Shows the server's chat page in a full-screen WebView, signed in through a cookie built from the
 * stored id and key before the page loads. Links under the server address stay in the view; others
 * go to an external app. When the page requests a file, its callback is held in fajlVar, an image
 * picker starts with request code 7, and onActivityResult returns the chosen URI or null to the
 * page.
 */
package com.tormevan.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Beágyazott WebView a szerver csevegő oldalához; a képfeltöltést is kezeli. */
public class CsevegoAblak extends Activity {

    WebView webView;
    /**
     * Pending chooser callback; it is answered once and then cleared, so a later request starts
     * fresh.
     */
    android.webkit.ValueCallback<android.net.Uri[]> fajlVar;

    @Override protected void onCreate(Bundle mentes) {
        super.onCreate(mentes);
        webView = new WebView(this);
        webView.setBackgroundColor(Felulet.HATTER);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);        // média lejátszása érintés nélkül is

        // Bejelentkezési süti a csevegőhöz: azonosító.kulcs
        String szerver = Allapot.szerver(this);
        android.webkit.CookieManager kezelo = android.webkit.CookieManager.getInstance();
        kezelo.setAcceptCookie(true);
        // Id and key joined by a dot; set for the server address before loadUrl so the first
        // request already carries it.
        kezelo.setCookie(szerver, "pcs=" + Allapot.id(this) + "." + Allapot.prefs(this).getString("kulcs","")
                + "; Path=/; Secure; HttpOnly");
        kezelo.flush();

        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Prefix match on the stored server address; returning false lets the WebView load
                // the page itself.
                if (url.startsWith(Allapot.szerver(CsevegoAblak.this))) return false;
                // If no app can open the link, the error is ignored and the navigation is still
                // cancelled.
                try { startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))); } catch (Exception ignore) { }
                return true;
            }
        });

        // Fájlválasztó a weboldal képfeltöltéséhez
        webView.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView v, android.webkit.ValueCallback<android.net.Uri[]> vc,
                    FileChooserParams p) {
                // An earlier unanswered request is answered with null first so it is not left
                // waiting.
                if (fajlVar != null) fajlVar.onReceiveValue(null);
                fajlVar = vc;
                Intent be = new Intent(Intent.ACTION_GET_CONTENT);
                be.addCategory(Intent.CATEGORY_OPENABLE); be.setType("image/*");
                // If the picker can't start, the callback is dropped and false tells the WebView
                // no chooser is open.
                try { startActivityForResult(Intent.createChooser(be, "Kép kiválasztása"), 7); return true; }
                catch (Exception e) { fajlVar = null; return false; }
            }
        });
        setContentView(webView);
        webView.loadUrl(szerver + "/csevego/");
    }

    @Override protected void onActivityResult(int kod, int res, Intent be) {
        if (kod == 7 && fajlVar != null) {
            // Cancellation or an empty result passes null, meaning no file was chosen.
            android.net.Uri[] u = (res == RESULT_OK && be != null && be.getData() != null)
                    ? new android.net.Uri[]{ be.getData() } : null;
            fajlVar.onReceiveValue(u); fajlVar = null;
        } else super.onActivityResult(kod, res, be);
    }

    @Override public void onBackPressed() {
        // Back walks the page history first and closes the activity only when there is none.
        if (webView.canGoBack()) webView.goBack(); else super.onBackPressed();
    }
}
