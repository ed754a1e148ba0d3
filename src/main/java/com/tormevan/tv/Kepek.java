/*
 * Shows the family's pictures from the server one at a time. A worker thread asks for the list
 * once; each page then fetches its picture with Allapot.kep on another worker and shows it with
 * its caption in the space below the title. The left and right arrow keys page through the list,
 * wrapping around at either end.
 */
package com.tormevan.tv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** A család képei a szerverről, egyenként lapozva. */
public class Kepek extends Activity {

    TextView allapot, cim;
    ImageView kep;
    /** The server's list; null until it arrives. */
    JSONArray lista;
    int hol = 0;

    @Override protected void onCreate(Bundle mentes) {
        super.onCreate(mentes);
        LinearLayout alap = new LinearLayout(this); alap.setOrientation(LinearLayout.VERTICAL);
        alap.setBackgroundColor(Felulet.HATTER);
        int szeg = Felulet.dp(this, 36);
        alap.setPadding(szeg, Felulet.dp(this, 20), szeg, Felulet.dp(this, 16));
        alap.addView(Felulet.szoveg(this, "🖼️ Képek", 34, Felulet.SZOVEG, true));
        alap.addView(Felulet.szoveg(this, "Lapozás: ◀ ▶ nyilak · Vissza: \u2b8c gomb", 18, Felulet.HALV, false));
        allapot = Felulet.szoveg(this, "Betöltés…", 18, Felulet.HALV, false);
        alap.addView(allapot);
        kep = new ImageView(this); kep.setScaleType(ImageView.ScaleType.FIT_CENTER);
        alap.addView(kep, new LinearLayout.LayoutParams(-1, 0, 1));
        cim = Felulet.szoveg(this, "", 24, Felulet.SZOVEG, true); cim.setGravity(Gravity.CENTER);
        alap.addView(cim, new LinearLayout.LayoutParams(-1, -2));
        setContentView(alap);

        new Thread(() -> {
            JSONObject v = null;
            try { v = Allapot.keres(this, "/api/tv/kepek?id=" + Allapot.id(this), null, 15); } catch (Exception ignore) { }
            final JSONObject fv = v;
            Allapot.fo.post(() -> {
                if (fv == null || !fv.optBoolean("ok")) { allapot.setText("\u26a0 Nincs kapcsolat a szerverrel."); return; }
                lista = fv.optJSONArray("kepek");
                if (lista == null || lista.length() == 0) allapot.setText("Még nincs kép."); else mutat();
            });
        }).start();
    }

    void mutat() {
        final JSONObject k = lista.optJSONObject(hol);
        allapot.setText((hol + 1) + " / " + lista.length());
        cim.setText(k.optString("cim"));
        kep.setImageBitmap(null);
        new Thread(() -> {
            Bitmap b = null;
            try { b = Allapot.kep(this, k.optString("ut")); } catch (Exception ignore) { }
            final Bitmap fb = b;
            // A picture that arrives after paging on is dropped.
            Allapot.fo.post(() -> { if (lista.optJSONObject(hol) == k) kep.setImageBitmap(fb); });
        }).start();
    }

    @Override public boolean onKeyDown(int kod, KeyEvent e) {
        if (lista != null && lista.length() > 0 && (kod == KeyEvent.KEYCODE_DPAD_LEFT || kod == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            hol = (hol + (kod == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : lista.length() - 1)) % lista.length();
            mutat();
            return true;
        }
        return super.onKeyDown(kod, e);
    }
}
