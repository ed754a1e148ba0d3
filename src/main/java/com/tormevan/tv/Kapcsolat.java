/*
 * The app's link to the family server. One background loop per process registers the device when
 * no identity is stored, then polls the device's event queue every two seconds. It keeps the stored
 * pairing flag and Allapot.kapcsolat current, stores letters and family news, acts on the phones'
 * remote words and shows calls and messages over other apps with an OK and a Később answer.
 * ujraindit drops the running loop (it ends after its current request) and starts a new one.
 */
package com.tormevan.tv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Kapcsolat a családi szerverrel: regisztráció, események, távirányító, bejövő hívás. */
final class Kapcsolat {

    /** The running loop; a loop ends once this no longer points at its own thread. */
    static volatile Thread szal;
    /** Application whose activities are followed, and the one of them in front (for the remote's keys). */
    static Application app;
    static Activity elol;
    /** The incoming-call card on screen, at most one. */
    static View kartya;

    static synchronized void indit(Context c) {
        final Context ctx = c.getApplicationContext();
        if (app != ctx) {
            app = (Application) ctx;
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityResumed(Activity a) { elol = a; }
                public void onActivityPaused(Activity a) { if (elol == a) elol = null; }
                public void onActivityCreated(Activity a, Bundle b) { }
                public void onActivityStarted(Activity a) { }
                public void onActivityStopped(Activity a) { }
                public void onActivitySaveInstanceState(Activity a, Bundle b) { }
                public void onActivityDestroyed(Activity a) { }
            });
        }
        if (szal != null) return;
        szal = new Thread(() -> fut(ctx));
        szal.setDaemon(true);
        szal.start();
    }

    static synchronized void ujraindit(Context c) { szal = null; indit(c); }

    static void fut(Context ctx) {
        Thread en = Thread.currentThread();
        SharedPreferences p = Allapot.prefs(ctx);
        while (szal == en) {
            String k;
            try {
                if (Allapot.id(ctx).length() == 0) {
                    JSONObject be = new JSONObject();
                    be.put("tipus", Allapot.tv(ctx) ? "tv" : "telefon"); be.put("verzio", Allapot.VERZIO);
                    JSONObject v = Allapot.keres(ctx, "/api/tv/regisztral", be, 20);
                    if (!v.optBoolean("ok")) throw new Exception(v.optString("uzenet"));
                    p.edit().putString("id", v.getString("id")).putString("kulcs", v.getString("kulcs"))
                            .putString("kod", v.getString("kod")).putBoolean("parositva", false).apply();
                    Allapot.jelez();
                }
                JSONObject v = Allapot.keres(ctx, "/api/tv/esemenyek?id=" + Allapot.id(ctx) + "&tol=" + p.getInt("tol", 0), null, 20);
                if (!v.optBoolean("ok")) throw new Exception(v.optString("uzenet"));
                boolean par = v.optBoolean("parositva");
                if (par != p.getBoolean("parositva", false)) { p.edit().putBoolean("parositva", par).apply(); Allapot.jelez(); }
                JSONArray es = v.optJSONArray("esemenyek");
                // Each event is handled once: tol moves past it before the next one.
                for (int i = 0; es != null && i < es.length() && szal == en; i++) {
                    esemeny(ctx, es.getJSONObject(i));
                    p.edit().putInt("tol", es.getJSONObject(i).getInt("id")).apply();
                }
                k = "🟢 Kapcsolódva";
            } catch (Exception e) { k = "🔴 Nincs kapcsolat"; }
            if (!k.equals(Allapot.kapcsolat)) { Allapot.kapcsolat = k; Allapot.jelez(); }
            try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
        }
    }

    static void esemeny(final Context ctx, final JSONObject e) {
        final String tipus = e.optString("tipus"), szoveg = e.optString("szoveg");
        if ("hir".equals(tipus)) {
            // An empty text takes the family news down.
            Allapot.prefs(ctx).edit().putString("csaladiHir", szoveg).apply();
            Allapot.jelez();
        } else if ("tavir".equals(tipus)) {
            Allapot.fo.post(() -> tavir(ctx, szoveg));
        } else if ("hivas".equals(tipus) || "uzenet".equals(tipus)) {
            final String cim = "hivas".equals(tipus) ? "📞 " + e.optString("nev") + " hív – gyere, kérlek!"
                    : "✉ Üzenet: " + e.optString("nev");
            final int esemeny = e.optInt("id");
            Allapot.levelUj(ctx, e);
            Allapot.fo.post(() -> mutat(ctx, cim, szoveg, esemeny));
        }
    }

    /** A távirányító szavai: hangerő, gombok, képernyők. */
    static void tavir(Context ctx, String szo) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        switch (szo) {
            case "hang-": am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI); break;
            case "hang+": am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI); break;
            case "nemit": am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI); break;
            case "fel": gomb(KeyEvent.KEYCODE_DPAD_UP, View.FOCUS_UP); break;
            case "le": gomb(KeyEvent.KEYCODE_DPAD_DOWN, View.FOCUS_DOWN); break;
            case "bal": gomb(KeyEvent.KEYCODE_DPAD_LEFT, View.FOCUS_LEFT); break;
            case "jobb": gomb(KeyEvent.KEYCODE_DPAD_RIGHT, View.FOCUS_RIGHT); break;
            case "ok": gomb(KeyEvent.KEYCODE_DPAD_CENTER, 0); break;
            case "vissza": gomb(KeyEvent.KEYCODE_BACK, 0); break;
            case "haza": nyit(ctx, new Intent(ctx, Fo.class)); break;
            case "youtube": nyit(ctx, new Intent(ctx, Fo.class).putExtra("youtube", true)); break;
            case "kepek": nyit(ctx, new Intent(ctx, Kepek.class)); break;
            case "asztal": nyit(ctx, new Intent(ctx, AsztalNezo.class)); break;
            case "levelek": nyit(ctx, new Intent(ctx, Levelek.class)); break;
        }
    }

    static void nyit(Context ctx, Intent i) { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }

    /** Egy gombnyomás a front képernyőnek; a képernyő által nem kezelt nyíl a fókuszt viszi tovább. */
    static void gomb(int kod, int irany) {
        Activity a = elol;
        if (a == null) return;
        boolean kezelte = a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, kod));
        kezelte |= a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, kod));
        View f = a.getWindow().getDecorView().findFocus(), kov = f == null || irany == 0 ? null : f.focusSearch(irany);
        if (!kezelte && kov != null) kov.requestFocus(irany);
    }

    /** Próbahívás: ugyanaz a nézet, a gombjai csak bezárják. */
    static void proba(Context c) {
        mutat(c.getApplicationContext(), "🧪 Próbahívás", "Így jelenik meg, ha valaki hív vagy üzen.", -1);
    }

    /** A bejövő hívás/üzenet kártyája más appok felett; engedély nélkül hosszú Toast. */
    static void mutat(final Context ctx, String cim, String szoveg, final int esemeny) {
        bezar(ctx);
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(ctx)) {
            Toast.makeText(ctx, cim + "\n" + szoveg, Toast.LENGTH_LONG).show();
            return;
        }
        LinearLayout k = new LinearLayout(ctx); k.setOrientation(LinearLayout.VERTICAL);
        k.setBackground(Felulet.kerek(ctx, Felulet.KARTYA, 3, Felulet.ARANY, 28));
        int p = Felulet.dp(ctx, 28); k.setPadding(p, p, p, p);
        k.addView(Felulet.szoveg(ctx, cim, 30, Felulet.ARANY, true));
        k.addView(Felulet.szoveg(ctx, szoveg, 34, Felulet.SZOVEG, false));
        LinearLayout sor = new LinearLayout(ctx); sor.setPadding(0, Felulet.dp(ctx, 16), 0, 0);
        Button ok = Felulet.gomb(ctx, "✅ OK", Felulet.ZOLD, 22), kesobb = Felulet.gomb(ctx, "⏰ Később", Felulet.KARTYA2, 22);
        ok.setOnClickListener(v -> valaszol(ctx, esemeny, "ok"));
        kesobb.setOnClickListener(v -> valaszol(ctx, esemeny, "kesobb"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.setMargins(Felulet.dp(ctx, 6), 0, Felulet.dp(ctx, 6), 0);
        sor.addView(ok, lp); sor.addView(kesobb, new LinearLayout.LayoutParams(lp));
        k.addView(sor);
        WindowManager.LayoutParams wp = new WindowManager.LayoutParams(-2, -2,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                0, PixelFormat.TRANSLUCENT);
        wp.gravity = Gravity.CENTER;
        ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).addView(k, wp);
        kartya = k;
        ok.requestFocus();
    }

    static void bezar(Context ctx) {
        if (kartya != null) ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).removeView(kartya);
        kartya = null;
    }

    /** Bezárja a kártyát, és (a próbahívás kivételével) elküldi a választ a szervernek. */
    static void valaszol(final Context ctx, final int esemeny, final String valasz) {
        bezar(ctx);
        if (esemeny < 0) return;
        new Thread(() -> {
            try { JSONObject v = new JSONObject(); v.put("id", Allapot.id(ctx)); v.put("esemeny", esemeny); v.put("valasz", valasz);
                  Allapot.keres(ctx, "/api/tv/valasz", v, 20); }
            catch (Exception ignored) { }
        }).start();
    }
}
