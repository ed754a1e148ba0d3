/*
 * Builds and runs the TV home screen. onCreate stacks an animated sky view, a thin top stripe and
 * a two-column layout in one FrameLayout, then wires the side-strip icons and the bottom tiles to
 * shared handlers. While the activity is resumed, a repeating runnable redraws the clock every 30
 * seconds and asks frissitAdatok for fresh data; that method fetches weather and news on a
 * background thread and posts idoRajz and the ticker update back through Allapot.fo. Allapot calls
 * valtozott whenever pairing, unread count or connection state changes, but only while onResume
 * has registered this activity as Allapot.figyelo. The settings dialog writes stored values and
 * then restarts the connection, the data refresh or the activity.
 */
package com.tormevan.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** A főablak – minden méret dp-ben. */
public class Fo extends Activity implements Allapot.Figyelo {

    /**
     * Views that later methods rewrite; onCreate assigns every one of them, so nothing may touch
     * them before setContentView runs.
     */
    TextView ora, datum, fok, erzet, ikonNagy, leiras, para, szelTxt, nyomas, uv, napkelte, futo, allapot, parKod;
    LinearLayout elore, parKartya;
    Button youtube, levelek, csengo, gmail, asztal, kepek, jatekok, beall;
    /**
     * Sky background; onResume and onPause start and stop its animation, and idoRajz feeds it the
     * weather code, day flag and wind speed.
     */
    Egbolt egbolt;

    /**
     * Reposts itself every 30 seconds, so the clock is at most half a minute behind. It is first
     * posted in onResume and removed in onPause; without that removal a paused screen would keep
     * polling, and each resume would add another copy of the loop.
     */
    final Runnable percenkent = new Runnable() { public void run() {
        oraRajz(); frissitAdatok(false); Allapot.fo.postDelayed(this, 30_000);
    }};

    /**
     * Shared translucent rounded card background, used by the side strip, the clock box, the
     * status bar and every kartya.
     */
    static GradientDrawable uveg(Context c) {
        return Felulet.kerek(c, 0x8C0F1A2B, 1, 0x44FFFFFF, 26);
    }
    /** Kör alakú gomb: fókuszban vagy lenyomva arany kerettel. */
    static StateListDrawable korGomb(Context c) {
        // A StateListDrawable uses the first state set that matches, so the empty catch-all set
        // must be added last. If it came first, focused and pressed buttons would never get the
        // gold ring.
        StateListDrawable s = new StateListDrawable();
        GradientDrawable aranyRam = new GradientDrawable(); aranyRam.setShape(GradientDrawable.OVAL);
        aranyRam.setColor(0x66FFFFFF); aranyRam.setStroke(Felulet.dp(c, 4), Felulet.ARANY);
        GradientDrawable alap = new GradientDrawable(); alap.setShape(GradientDrawable.OVAL); alap.setColor(0x22FFFFFF);
        s.addState(new int[]{android.R.attr.state_focused}, aranyRam);
        s.addState(new int[]{android.R.attr.state_pressed}, aranyRam);
        s.addState(new int[]{}, alap);
        return s;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Must run before any Felulet.dp or text-size call below, because those sizes read
        // Felulet.skala. This is why a font-size change needs recreate rather than a plain
        // refresh.
        Felulet.skala = Allapot.prefs(this).getFloat("skala", 1f);

        FrameLayout retegek = new FrameLayout(this);
        // Children of a FrameLayout are drawn in the order they are added, so the sky goes in
        // first and stays behind everything else.
        egbolt = new Egbolt(this); retegek.addView(egbolt, new FrameLayout.LayoutParams(-1, -1));

        // Narancs csík az oldal tetején.
        View csik = new View(this); csik.setBackgroundColor(Felulet.NARANCS);
        retegek.addView(csik, new FrameLayout.LayoutParams(-1, Felulet.dp(this, 3)));

        LinearLayout fo = new LinearLayout(this); fo.setOrientation(LinearLayout.HORIZONTAL);
        int szeg = Felulet.dp(this, 18);
        fo.setPadding(szeg, Felulet.dp(this, 16), szeg, Felulet.dp(this, 10));
        retegek.addView(fo);

        // ===== Bal oldali ikonos gombcsík =====
        LinearLayout gombcsik = new LinearLayout(this); gombcsik.setOrientation(LinearLayout.VERTICAL);
        gombcsik.setGravity(Gravity.CENTER_HORIZONTAL); gombcsik.setBackground(uveg(this));
        gombcsik.setPadding(Felulet.dp(this, 8), Felulet.dp(this, 12), Felulet.dp(this, 8), Felulet.dp(this, 12));
        // Each row is {icon, accessibility label}. The click wiring at the end of onCreate uses
        // these indexes (1 = letters, 2 = bell, 3 = pictures, 4 = table, 5 = settings), so
        // reordering the rows means rewiring the handlers too.
        String[][] ikonok = {{"🏠", "Kezdőlap"}, {"✉", "Levelek"}, {"🔔", "Csengő"},
                {"🖼️", "Képek"}, {"🍽️", "Asztal"}, {"⚙", "Beállítás"}};
        Button[] csikGombok = new Button[ikonok.length];
        for (int i = 0; i < ikonok.length; i++) {
            Button g = Felulet.gomb(this, ikonok[i][0], 0x33FFFFFF, 22);
            g.setPadding(0, 0, 0, 0);
            g.setContentDescription(ikonok[i][1]);
            g.setBackground(korGomb(this));
            // Fixed 56×56 dp square, so the oval background draws as a circle rather than an
            // ellipse.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Felulet.dp(this, 56), Felulet.dp(this, 56));
            lp.setMargins(0, Felulet.dp(this, 6), 0, Felulet.dp(this, 6));
            gombcsik.addView(g, lp);
            csikGombok[i] = g;
        }
        fo.addView(gombcsik, new LinearLayout.LayoutParams(-2, -1));

        LinearLayout oszlop = new LinearLayout(this); oszlop.setOrientation(LinearLayout.VERTICAL);
        oszlop.setPadding(Felulet.dp(this, 16), 0, 0, 0);
        // Zero width with weight 1 lets this column take all the width the icon strip leaves free.
        fo.addView(oszlop, new LinearLayout.LayoutParams(0, -1, 1));

        // ===== Felső sáv: cím + óra =====
        LinearLayout fejlec = new LinearLayout(this); fejlec.setGravity(Gravity.CENTER_VERTICAL);
        TextView udv = Felulet.szoveg(this, "TormevanOS TV", 22, Felulet.SZOVEG, true); udv.setShadowLayer(6, 0, 2, 0x99000000);
        fejlec.addView(udv);
        TextView ver = Felulet.szoveg(this, "   Family Edition · 0.5", 14, 0xDDEEF3FB, false);
        ver.setShadowLayer(6, 0, 2, 0x99000000);
        // Weight 1 on the version text pushes the clock box to the right edge of the header.
        fejlec.addView(ver, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout oraDoboz = new LinearLayout(this); oraDoboz.setGravity(Gravity.CENTER_VERTICAL);
        oraDoboz.setBackground(uveg(this)); oraDoboz.setPadding(Felulet.dp(this, 16), Felulet.dp(this, 4), Felulet.dp(this, 16), Felulet.dp(this, 4));
        ora = Felulet.szoveg(this, "", 28, Felulet.SZOVEG, true);
        datum = Felulet.szoveg(this, "", 13, Felulet.HALV, false);
        datum.setPadding(Felulet.dp(this, 12), 0, 0, 0);
        oraDoboz.addView(ora); oraDoboz.addView(datum);
        fejlec.addView(oraDoboz);
        oszlop.addView(fejlec);

        // ===== Párosító sáv (a párosítási kóddal) =====
        parKartya = new LinearLayout(this);
        parKartya.setGravity(Gravity.CENTER_VERTICAL);
        parKartya.setBackground(Felulet.kerek(this, 0xCC15233A, 2, Felulet.NARANCS, 22));
        parKartya.setPadding(Felulet.dp(this, 18), Felulet.dp(this, 8), Felulet.dp(this, 18), Felulet.dp(this, 8));
        parKartya.addView(Felulet.szoveg(this, "🔗 Párosítás – írd be a telefonodon (tv.csalad.example):  ", 17, Felulet.SZOVEG, false));
        parKod = Felulet.szoveg(this, "…", 30, Felulet.ARANY, true);
        parKod.setLetterSpacing(0.15f); parKartya.addView(parKod);
        LinearLayout.LayoutParams lpPar = new LinearLayout.LayoutParams(-1, -2); lpPar.topMargin = Felulet.dp(this, 8);
        oszlop.addView(parKartya, lpPar);

        // ===== Középső sor: Óra+hely | Ma | Előre =====
        LinearLayout kozep = new LinearLayout(this);
        // Zero height with weight 1 lets the middle row absorb the height left over by the header,
        // the pairing bar, the 118 dp tile row and the status bar.
        LinearLayout.LayoutParams lpKozep = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        lpKozep.topMargin = Felulet.dp(this, 10); oszlop.addView(kozep, lpKozep);

        LinearLayout oraKartya = kartya(this);
        oraKartya.setGravity(Gravity.CENTER);
        TextView hely = Felulet.szoveg(this, "Budapest XVIII.", 17, Felulet.SZOVEG, true);
        hely.setGravity(Gravity.CENTER);
        oraKartya.addView(hely);
        Ora analog = new Ora(this); oraKartya.addView(analog, new LinearLayout.LayoutParams(-1, 0, 1));
        // The three middle cards share the width by weight, 0.8 : 1.5 : 1.1. The weather card
        // therefore gets 1.5 / 3.4, about 44 %, before margins.
        kozep.addView(oraKartya, new LinearLayout.LayoutParams(0, -1, 0.8f));

        LinearLayout maKartya = kartya(this);
        maKartya.setOrientation(LinearLayout.HORIZONTAL); maKartya.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout maOszlop = new LinearLayout(this); maOszlop.setOrientation(LinearLayout.VERTICAL);
        fok = Felulet.szoveg(this, "--°", 44, Felulet.SZOVEG, true);
        erzet = Felulet.szoveg(this, "", 14, Felulet.HALV, false);
        napkelte = Felulet.szoveg(this, "", 14, Felulet.SZOVEG, false);
        napkelte.setPadding(0, Felulet.dp(this, 8), 0, 0);
        maOszlop.addView(fok); maOszlop.addView(erzet); maOszlop.addView(napkelte);
        maKartya.addView(maOszlop, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout ikonOszlop = new LinearLayout(this); ikonOszlop.setOrientation(LinearLayout.VERTICAL);
        ikonOszlop.setGravity(Gravity.CENTER_HORIZONTAL);
        ikonNagy = Felulet.szoveg(this, "⛅", 50, Felulet.SZOVEG, false); ikonNagy.setGravity(Gravity.CENTER);
        leiras = Felulet.szoveg(this, "", 16, Felulet.SZOVEG, true); leiras.setGravity(Gravity.CENTER);
        ikonOszlop.addView(ikonNagy); ikonOszlop.addView(leiras);
        maKartya.addView(ikonOszlop, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout adatOszlop = new LinearLayout(this); adatOszlop.setOrientation(LinearLayout.VERTICAL);
        para = Felulet.szoveg(this, "💧 –", 14, Felulet.SZOVEG, false);
        szelTxt = Felulet.szoveg(this, "💨 –", 14, Felulet.SZOVEG, false);
        nyomas = Felulet.szoveg(this, "🧭 –", 14, Felulet.SZOVEG, false);
        uv = Felulet.szoveg(this, "🔆 –", 14, Felulet.SZOVEG, false);
        for (TextView t : new TextView[]{para, szelTxt, nyomas, uv}) { t.setPadding(0, Felulet.dp(this, 3), 0, Felulet.dp(this, 3)); adatOszlop.addView(t); }
        maKartya.addView(adatOszlop);
        LinearLayout.LayoutParams lpMa = new LinearLayout.LayoutParams(0, -1, 1.5f);
        lpMa.setMargins(Felulet.dp(this, 10), 0, Felulet.dp(this, 10), 0);
        kozep.addView(maKartya, lpMa);

        // Left empty here; idoRajz refills it with up to five forecast rows every time weather
        // arrives.
        elore = kartya(this);
        kozep.addView(elore, new LinearLayout.LayoutParams(0, -1, 1.1f));

        // ===== Alsó gombsor =====
        LinearLayout gombsor = new LinearLayout(this);
        youtube = csempe(this, "▶", "YouTube", Felulet.PIROS);
        levelek = csempe(this, "✉", "Levelek", Felulet.KEK);
        csengo = csempe(this, "🔔", "Csengő", Felulet.NARANCS);
        gmail = csempe(this, "📧", "Gmail", 0xFF2F8F83);
        asztal = csempe(this, "🍽️", "Asztal", 0xFF3A7BD5);
        kepek = csempe(this, "🖼️", "Képek", 0xFF8E5CC9);
        jatekok = csempe(this, "🎮", "Játékok", 0xFF2F9B6E);
        beall = csempe(this, "⚙", "Beállítás", Felulet.KARTYA2);
        // Every tile gets zero width and weight 1, so the eight tiles split the row evenly
        // whatever their label length.
        for (Button g : new Button[]{youtube, levelek, csengo, gmail, asztal, kepek, jatekok, beall}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1); int m = Felulet.dp(this, 6);
            lp.setMargins(m, m, m, m);
            gombsor.addView(g, lp);
        }
        LinearLayout.LayoutParams lpGombsor = new LinearLayout.LayoutParams(-1, Felulet.dp(this, 118));
        lpGombsor.topMargin = Felulet.dp(this, 10);
        oszlop.addView(gombsor, lpGombsor);

        // ===== Állapot + hírsáv =====
        LinearLayout sav = new LinearLayout(this); sav.setGravity(Gravity.CENTER_VERTICAL);
        sav.setBackground(uveg(this)); sav.setPadding(Felulet.dp(this, 14), Felulet.dp(this, 6), Felulet.dp(this, 14), Felulet.dp(this, 6));
        futo = Felulet.szoveg(this, "", 17, Felulet.SZOVEG, false);
        futo.setSingleLine(true); futo.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A marquee scrolls only while the view is selected. This is why setSelected(true) is
        // repeated after each text change here and in valtozott.
        futo.setMarqueeRepeatLimit(-1); futo.setHorizontallyScrolling(true); futo.setSelected(true);
        sav.addView(futo, new LinearLayout.LayoutParams(0, -2, 1));
        allapot = Felulet.szoveg(this, "", 13, Felulet.HALV, false);
        allapot.setPadding(Felulet.dp(this, 12), 0, 0, 0);
        sav.addView(allapot);
        LinearLayout.LayoutParams lpSav = new LinearLayout.LayoutParams(-1, -2); lpSav.topMargin = Felulet.dp(this, 6);
        oszlop.addView(sav, lpSav);

        setContentView(retegek);

        // Each block shares one listener between a bottom tile and its side-strip icon, so both
        // entry points behave the same. The pictures and table screens are gated by parositva();
        // the bell checks pairing inside csenget; the letters screen opens unconditionally.
        youtube.setOnClickListener(v -> youtubeIndit());
        { View.OnClickListener levelekNyit = v -> startActivity(new Intent(this, Levelek.class));
          levelek.setOnClickListener(levelekNyit); csikGombok[1].setOnClickListener(levelekNyit); }
        { View.OnClickListener csengoNyom = v -> csenget();
          csengo.setOnClickListener(csengoNyom); csikGombok[2].setOnClickListener(csengoNyom); }
        { View.OnClickListener kepekNyit = v -> { if (parositva()) startActivity(new Intent(this, Kepek.class)); };
          kepek.setOnClickListener(kepekNyit); csikGombok[3].setOnClickListener(kepekNyit); }
        { View.OnClickListener asztalNyit = v -> { if (parositva()) startActivity(new Intent(this, AsztalNezo.class)); };
          asztal.setOnClickListener(asztalNyit); csikGombok[4].setOnClickListener(asztalNyit); }
        { View.OnClickListener beallNyit = v -> beallitasok();
          beall.setOnClickListener(beallNyit); csikGombok[5].setOnClickListener(beallNyit); }
        // The home icon only moves focus to the first tile; it starts nothing.
        csikGombok[0].setOnClickListener(v -> youtube.requestFocus());
        // Gmail: ha van Gmail alkalmazás, azt nyitja; ha nincs, a böngészőben megy.
        gmail.setOnClickListener(v -> { if (!indit(new String[]{"com.google.android.gm"})) bongeszo("https://mail.google.com/"); });
        jatekok.setOnClickListener(v -> bongeszo("https://jatekok.example/"));

        youtube.requestFocus();   // TV-n a távirányító ezen indul
        // Starts the connection first, then forces a weather fetch (true) regardless of how old
        // the cached data is.
        Kapcsolat.indit(this);
        frissitAdatok(true);
    }

    /**
     * Common vertical card with the glass background and fixed inner padding, used for the clock,
     * today and forecast panels.
     */
    LinearLayout kartya(Context c) {
        LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(uveg(c)); l.setPadding(Felulet.dp(c, 16), Felulet.dp(c, 12), Felulet.dp(c, 16), Felulet.dp(c, 12));
        return l;
    }
    /**
     * The label is icon plus newline plus title, capped at two lines. valtozott and csenget later
     * rewrite tile text in the same two-line form.
     */
    Button csempe(Context c, String ikon, String cim, int szin) {
        Button g = Felulet.gomb(c, ikon + "\n" + cim, szin, 19);
        g.setPadding(Felulet.dp(c, 4), Felulet.dp(c, 6), Felulet.dp(c, 4), Felulet.dp(c, 6));
        g.setMaxLines(2);
        return g;
    }

    /**
     * Lets another component bring this activity forward with the boolean extra "youtube" set,
     * which immediately runs the YouTube launch chain.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); if (i.getBooleanExtra("youtube", false)) youtubeIndit(); }
    /**
     * Registering as figyelo before calling valtozott means the screen shows current state at once
     * and also receives later changes.
     */
    @Override protected void onResume() { super.onResume(); Allapot.figyelo = this;
        egbolt.indit(true); Allapot.fo.post(percenkent); valtozott();
        // A "Más appok felett" engedélyre csak egyszer kérdez rá.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)
                && !Allapot.prefs(this).getBoolean("felulKerdezve", false)) {
            // The flag is stored before the dialog shows, so dismissing it with "Later" still
            // prevents the prompt from reappearing on every resume. The settings menu item stays
            // available for asking again.
            Allapot.prefs(this).edit().putBoolean("felulKerdezve", true).apply();
            felulEngedely();
        }
    }
    @Override protected void onPause() { super.onPause(); egbolt.indit(false);
        // Clears the listener only if it still points here. If another instance has registered
        // itself meanwhile, it is left in place.
        Allapot.fo.removeCallbacks(percenkent); if (Allapot.figyelo == this) Allapot.figyelo = null; }

    void oraRajz() {
        Date most = new Date();
        ora.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(most));
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
        // this Sunday-first array. For example, Wednesday is 4 and maps to index 3.
        String[] napok = {"vasárnap", "hétfő", "kedd", "szerda", "csütörtök", "péntek", "szombat"};
        Calendar cs = Calendar.getInstance();
        datum.setText(napok[cs.get(Calendar.DAY_OF_WEEK) - 1] + "\n" + new SimpleDateFormat("MMMM d.", new Locale("hu")).format(most));
    }

    /**
     * kellido is decided on the calling thread. A refetch happens on the first call or when the
     * cached weather is older than 20 × 60 000 = 1 200 000 ms. With the 30-second loop, weather
     * therefore updates roughly every 20 minutes while news is refreshed on every call.
     */
    void frissitAdatok(boolean elso) {
        final boolean kellido = elso || System.currentTimeMillis() - Idojaras.mikor > 20 * 60_000L;
        new Thread(() -> {
            // A failed weather fetch is ignored, so the screen keeps showing the last good
            // Idojaras.utolso and the news update still proceeds.
            try { if (kellido) Idojaras.friss(); } catch (Exception ignored) {}
            Hirek.orszagosFrissit(this);
            // Views may only be changed on the UI thread, so both the redraw and the ticker text
            // are posted back rather than set from this worker.
            Allapot.fo.post(() -> { idoRajz(); futo.setText(Hirek.sav(this)); futo.setSelected(true); });
        }).start();
    }

    void idoRajz() {
        JSONObject o = Idojaras.utolso;
        // No data has arrived yet; the placeholder text stays until a fetch succeeds.
        if (o == null) { leiras.setText("Időjárás betöltése…"); return; }
        try {
            JSONObject akt = o.getJSONObject("current");
            int kod = akt.getInt("weather_code");
            // Missing fields fall back to daytime and a wind speed of 5, so the sky animation
            // always receives usable values.
            boolean nappal = akt.optInt("is_day", 1) == 1;
            float szel = (float) akt.optDouble("wind_speed_10m", 5);
            egbolt.beallit(kod, nappal, szel);

            fok.setText(Math.round(akt.getDouble("temperature_2m")) + "°C");
            erzet.setText("Hőérzet: " + Math.round(akt.getDouble("apparent_temperature")) + "°C");
            ikonNagy.setText(Idojaras.ikon(kod, nappal));
            leiras.setText(Idojaras.nev(kod));
            para.setText("💧 " + akt.optInt("relative_humidity_2m") + "% pára");
            szelTxt.setText("💨 " + Math.round(szel) + " km/h szél");
            nyomas.setText("🧭 " + Math.round(akt.optDouble("pressure_msl")) + " hPa");
            JSONObject nap = o.getJSONObject("daily");
            uv.setText("🔆 UV " + Math.round(nap.getJSONArray("uv_index_max").optDouble(0)));
            // The daily times are read as date-time text with the time after character 11.
            // substring(11) drops the ten-character date and the separator, leaving only the hour
            // and minute.
            napkelte.setText("🌅 " + nap.getJSONArray("sunrise").getString(0).substring(11)
                    + "   🌇 " + nap.getJSONArray("sunset").getString(0).substring(11));

            elore.removeAllViews();
            String[] rov = {"V", "H", "K", "Sze", "Cs", "P", "Szo"};
            JSONArray nd = nap.getJSONArray("time");
            JSONArray kod7 = nap.getJSONArray("weather_code");
            JSONArray max7 = nap.getJSONArray("temperature_2m_max");
            JSONArray min7 = nap.getJSONArray("temperature_2m_min");
            // Index 0 is today, already shown in the middle card, so the loop starts at 1. It
            // stops at index 5 or at the array end, whichever comes first; a seven-day response
            // yields rows for indexes 1 to 5.
            for (int i = 1; i < nd.length() && i <= 5; i++) {
                Calendar cnap = Calendar.getInstance();
                cnap.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(nd.getString(i)));
                LinearLayout sor = new LinearLayout(this); sor.setGravity(Gravity.CENTER_VERTICAL);
                sor.addView(Felulet.szoveg(this, Idojaras.ikon(kod7.getInt(i), true), 20, Felulet.SZOVEG, false));
                sor.addView(Felulet.szoveg(this, "  " + rov[cnap.get(Calendar.DAY_OF_WEEK) - 1], 16, Felulet.SZOVEG, true),
                        new LinearLayout.LayoutParams(0, -2, 1));
                sor.addView(Felulet.szoveg(this, Math.round(max7.getDouble(i)) + "° / " + Math.round(min7.getDouble(i)) + "°", 16, Felulet.SZOVEG, false));
                // Zero height with weight 1 gives every forecast row an equal share of the card
                // height.
                elore.addView(sor, new LinearLayout.LayoutParams(-1, 0, 1));
            }
        } catch (Exception e) { leiras.setText(""); }
    }

    @Override public void valtozott() {
        boolean parba = Allapot.prefs(this).getBoolean("parositva", false);
        String kod = Allapot.prefs(this).getString("kod", "");
        parKartya.setVisibility(parba ? View.GONE : View.VISIBLE);
        // Only a six-character code is split for readability, for example "482913" shows as "482
        // 913". An empty or different-length code shows "…".
        parKod.setText(kod.length() == 6 ? kod.substring(0, 3) + " " + kod.substring(3) : "…");

        int n = Allapot.olvasatlan(this);
        levelek.setText(n > 0 ? "✉\nLevelek (" + n + ")" : "✉\nLevelek");

        // Figyelmeztetés, ha nincs "más appok felett" engedély
        boolean nincsEngedely = Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this);
        // Allapot.kapcsolat is prefixed to the text. The warning suffix appears only on API 23 and
        // later when overlay permission is still missing.
        allapot.setText(Allapot.kapcsolat + (nincsEngedely ? " · ⚠ engedély (⚙)" : ""));

        // A hírsáv csak akkor ugorjon vissza az elejére (és induljon újra), ha a szöveg tényleg változott.
        String uj = Hirek.sav(this);
        if (!uj.contentEquals(futo.getText())) { futo.setText(uj); futo.setSelected(true); }
    }

    /**
     * The array order is the priority order. For each package, the TV (leanback) launcher intent
     * is tried before the regular one, and the first package that resolves is started. It returns
     * false only when none of them are installed.
     */
    boolean indit(String[] csomagok) {
        for (String csomag : csomagok) {
            Intent i = getPackageManager().getLeanbackLaunchIntentForPackage(csomag);
            if (i == null) i = getPackageManager().getLaunchIntentForPackage(csomag);
            if (i != null) { startActivity(i); return true; }
        }
        return false;
    }
    void bongeszo(String url) {
        // With no app able to open the URL, startActivity throws ActivityNotFoundException; this
        // becomes a toast instead of a crash.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, "Nincs böngésző a TV-boxon.", Toast.LENGTH_LONG).show(); }
    }
    /** Igaz, ha a TV párosítva van; ha nem, figyelmeztet. */
    boolean parositva() {
        if (!Allapot.prefs(this).getBoolean("parositva", false)) {
            Toast.makeText(this, "Előbb párosítsd a TV-t Tormevan telefonjával.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    void youtubeIndit() {
        // Tried from first to last through indit; when none of these packages is installed, the
        // web TV page opens in the browser.
        String[] lancok = {"com.google.android.youtube.tv", "com.google.android.youtube.googletv",
                "com.liskovsoft.smarttubetv.beta", "com.liskovsoft.smarttubetv",
                "com.google.android.youtube"};
        if (!indit(lancok)) bongeszo("https://www.youtube.com/tv");
    }

    void csenget() {
        if (!parositva()) return;
        // The tile is disabled while the request runs so repeated presses cannot send several
        // rings.
        csengo.setEnabled(false); csengo.setText("🔔\nSzólok…");
        new Thread(() -> {
            boolean siker = false;
            try { JSONObject v = new JSONObject(); v.put("id", Allapot.id(this));
                  // The request body carries only this device's id. Success means the reply has
                  // "ok" set to true; any exception leaves siker false.
                  siker = Allapot.keres(this, "/api/tv/csengo", v, 20).optBoolean("ok"); }
            catch (Exception ignored) {}
            final boolean fsiker = siker;
            Allapot.fo.post(() -> {
                csengo.setText(fsiker ? "🔔\n✅ Megkapta!" : "🔔\n⚠ Hiba");
                // The result label stays for 5000 ms before the tile is re-enabled. The restored
                // text must match the label csempe gave it in onCreate.
                Allapot.fo.postDelayed(() -> { csengo.setEnabled(true); csengo.setText("🔔\nCsengő"); }, 5000);
            });
        }).start();
    }

    /** A "Más appok felett megjelenés" engedély kérése – ettől jelenik meg a hívás a YouTube fölött. */
    void felulEngedely() {
        new AlertDialog.Builder(this).setTitle("Engedély kell")
                .setMessage("Hogy Tormevan hívása YouTube nézés közben is megjelenjen, engedélyezd: "
                        + "„Megjelenítés más alkalmazások felett” → TormevanOS TV → BE.")
                .setPositiveButton("Beállítás megnyitása", (d, w) -> {
                    // First opens the settings page filtered to this package. If that throws, it
                    // opens the general overlay list, and if that also fails it shows a toast.
                    try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()))); }
                    catch (Exception e) {
                        // Ha a csomagra szűrt nézet nem nyílik, az általános lista
                        try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)); }
                        catch (Exception e2) { Toast.makeText(this, "Ezen a TV-boxon nincs ilyen beállítás – szólj Gézának.", Toast.LENGTH_LONG).show(); }
                    }
                })
                .setNegativeButton("Később", null).show();
    }

    void beallitasok() {
        String[] pontok = {"🔠 Betűméret", "📰 Hírsáv: mi fusson alul", "🗞 Országos hírek forrása",
                "📺 „Más appok felett” engedély", "🧪 Próbahívás magamnak", "🌐 Szerver címe", "🔗 Újrapárosítás"};
        // p is the index into pontok, so the branch order below must follow the menu order.
        new AlertDialog.Builder(this).setTitle("Beállítás").setItems(pontok, (d, p) -> {
            if (p == 0) {
                String[] meretek = {"Kisebb", "Normál", "Nagy", "Óriás"};
                AlertDialog.Builder mb = new AlertDialog.Builder(this).setTitle("Betűméret");
                // ertekek runs parallel to meretek; picking "Nagy" (n = 2) stores 1.2 as the
                // scale.
                float[] ertekek = {0.85f, 1.0f, 1.2f, 1.4f};
                mb.setItems(meretek, (dd, n) -> {
                    Allapot.prefs(this).edit().putFloat("skala", ertekek[n]).apply();
                    recreate();   // a Felulet.skala az onCreate-ben áll be
                }).show();
            } else if (p == 1) {
                // The checkbox states start from the current Hirek.be values and change only in
                // this array until "Kész" is pressed. This relies on KAPCSOLOK having the same
                // order and length as KULCS.
                boolean[] ki = new boolean[Hirek.KULCS.length];
                for (int i = 0; i < ki.length; i++) ki[i] = Hirek.be(this, i);
                new AlertDialog.Builder(this).setTitle("Mi fusson a hírsávban?")
                        .setMultiChoiceItems(Hirek.KAPCSOLOK, ki, (dd, i, erteke) -> ki[i] = erteke)
                        .setPositiveButton("Kész", (dd, w) -> {
                            SharedPreferences.Editor ed = Allapot.prefs(this).edit();
                            for (int i = 0; i < ki.length; i++) ed.putBoolean(Hirek.KULCS[i], ki[i]);
                            ed.apply();
                            Hirek.orszagosMikor = 0;   // a következő frissítés újra letölti
                            frissitAdatok(false);
                        }).show();
            } else if (p == 2) {
                new AlertDialog.Builder(this).setTitle("Országos hírek forrása")
                        .setSingleChoiceItems(Hirek.FORRAS_NEV, Allapot.prefs(this).getInt("hForras", -1),
                                (dd, i) -> {
                                    Allapot.prefs(this).edit().putInt("hForras", i).apply();
                                    Hirek.orszagosMikor = 0;
                                    dd.dismiss();
                                    frissitAdatok(false);
                                }).show();
            } else if (p == 3) {
                felulEngedely();
            } else if (p == 4) {
                Kapcsolat.proba(this);
            } else if (p == 5) {
                EditText be = new EditText(this); be.setText(Allapot.szerver(this));
                new AlertDialog.Builder(this).setTitle("Tormevan Szerver címe").setView(be)
                        .setPositiveButton("Mentés", (dd, w) -> {
                            String u = be.getText().toString().trim().replaceAll("/+$", "");
                            if (u.startsWith("https://")) { Allapot.prefs(this).edit().putString("szerver", u).apply(); Kapcsolat.ujraindit(this); }
                        }).setNegativeButton("Mégse", null).show();
            } else if (p == 6) {
                // Clears the stored identity, key and code and marks the TV unpaired. After the
                // connection restarts, valtozott shows the pairing bar again with "…" until a new
                // code is stored.
                Allapot.prefs(this).edit().remove("id").remove("kulcs").remove("kod")
                        .putBoolean("parositva", false).putInt("tol", 0).apply();
                Kapcsolat.ujraindit(this); valtozott();
            }
        }).show();
    }
}
