/*
 * Shows caption lines polled from the server as large read-only cards. While the activity is
 * resumed, kerdez calls lekerdez, which fetches only lines newer than tol on a background thread.
 * Back on the main thread it appends a card per line, advances tol, trims the list and schedules
 * the next poll 1.5 s later. onResume starts this chain; onPause ends it by clearing fut and
 * removing a pending kerdez, though a request already in flight still finishes and then schedules
 * nothing. A resume counts up kor, so a request from before it is dropped and only the new chain
 * adds lines.
 */
package com.tormevan.tv;

import android.app.Activity;
import android.os.Bundle;

/** Az Asztal-feliratok élő kijelzése. Csak olvas, nem szerkeszt. */
public class AsztalNezo extends Activity {

    android.widget.ScrollView scrollView;
    android.widget.LinearLayout lista;
    android.widget.TextView allapot;
    /**
     * Highest line id shown so far; sent so the server returns only newer lines, and written only
     * on the main thread.
     */
    int tol = 0;
    /**
     * Checked after every poll to decide whether to schedule the next one.
     */
    boolean fut;
    /**
     * Counted up by every onResume; a poll whose kor is older has been replaced by a newer chain.
     */
    int kor;

    @Override protected void onCreate(Bundle mentes) {
        super.onCreate(mentes);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        android.widget.LinearLayout alap = new android.widget.LinearLayout(this);
        alap.setOrientation(android.widget.LinearLayout.VERTICAL);
        alap.setBackgroundColor(Felulet.HATTER);
        int szeg = Felulet.dp(this, 36);
        alap.setPadding(szeg, Felulet.dp(this, 20), szeg, Felulet.dp(this, 16));

        alap.addView(Felulet.szoveg(this, "\ud83c\udf7d\ufe0f Asztal felirat", 34, Felulet.SZOVEG, true));
        allapot = Felulet.szoveg(this, "Betöltés…", 18, Felulet.HALV, false);
        alap.addView(allapot);

        scrollView = new android.widget.ScrollView(this);
        lista = new android.widget.LinearLayout(this);
        lista.setOrientation(android.widget.LinearLayout.VERTICAL);
        scrollView.addView(lista);
        // Height 0 with weight 1 lets the scroll area take all space left below the title and
        // status lines.
        alap.addView(scrollView, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(alap);
    }

    @Override protected void onResume() { super.onResume(); fut = true; kor++; Allapot.fo.post(kerdez); }
    @Override protected void onPause() { super.onPause(); fut = false; Allapot.fo.removeCallbacks(kerdez); }

    final Runnable kerdez = new Runnable() {
        @Override public void run() { lekerdez(); }
    };

    void lekerdez() {
        final int k = kor;
        new Thread(new Runnable() {
            @Override public void run() {
                org.json.JSONObject valasz = null;
                try { valasz = Allapot.keres(AsztalNezo.this,
                        "/api/tv/asztal?id=" + Allapot.id(AsztalNezo.this) + "&tol=" + tol,
                        null, 15); } catch (Exception ignore) { }
                final org.json.JSONObject v = valasz;
                Allapot.fo.post(new Runnable() { @Override public void run() {
                    if (k != kor) return;
                    if (v != null && v.optBoolean("ok")) {
                        // Example: tol is 42 and the server reports utolso 3, so the cards are
                        // cleared and tol drops to 0 before this batch is added.
                        if (v.optInt("utolso") < tol) { lista.removeAllViews(); tol = 0; } // a szerver számlálója visszaállt → lista törlése
                        org.json.JSONArray sorok = v.optJSONArray("sorok");
                        for (int i = 0; sorok != null && i < sorok.length(); i++) {
                            org.json.JSONObject sor = sorok.optJSONObject(i);
                            sor(sor);
                            // tol becomes the largest id seen, so a batch with ids 43, 45, 44
                            // leaves it at 45 rather than 44.
                            tol = Math.max(tol, sor.optInt("id"));
                        }
                        // With no cards the hint is shown; otherwise the time shown is the device
                        // clock in HH:mm, not a value from the response.
                        allapot.setText(lista.getChildCount() == 0
                                ? "Még senki nem mondott semmit. (A telefonon az Asztalban nyomd meg a \ud83c\udfa4 gombot.)"
                                : "Élő felirat · " + currentTime());
                        while (lista.getChildCount() > 60) lista.removeViewAt(0); // memória-takarékos
                        // Posted so the scroll runs after the new cards are laid out; scrolling at
                        // once could stop short of them.
                        scrollView.post(new Runnable() { @Override public void run() {
                            scrollView.fullScroll(android.view.View.FOCUS_DOWN); } });
                    } else allapot.setText("\u26a0 Nincs kapcsolat \u2013 újrapróbálom…");
                    // Rescheduled after both success and failure, so a lost connection is retried
                    // every 1.5 s until fut turns false.
                    if (fut) Allapot.fo.postDelayed(kerdez, 1500);
                } });
            }
        }).start();
    }

    String currentTime() {
        return new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date());
    }

    void sor(org.json.JSONObject sor) {
        // Lines whose ki is "gazda" get a different fill and border colour and an extra note in
        // their header.
        boolean sajat = "gazda".equals(sor.optString("ki"));
        android.widget.LinearLayout kartya = new android.widget.LinearLayout(this);
        kartya.setOrientation(android.widget.LinearLayout.VERTICAL);
        kartya.setBackground(Felulet.kerek(this, sajat ? 0xFF3B2A10 : Felulet.KARTYA, 2,
                sajat ? Felulet.NARANCS : Felulet.SZEL, 26));
        kartya.setPadding(Felulet.dp(this, 22), Felulet.dp(this, 12), Felulet.dp(this, 22), Felulet.dp(this, 14));
        kartya.addView(Felulet.szoveg(this,
                sor.optString("ido") + (sajat ? " · Gazda írta" : ""), 16, Felulet.HALV, false));
        kartya.addView(Felulet.szoveg(this, sor.optString("szoveg"), 40, Felulet.SZOVEG, false));

        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Felulet.dp(this, 14);
        lista.addView(kartya, lp);
    }
}
