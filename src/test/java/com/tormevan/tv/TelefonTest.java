/*
 * Drives the phone's Telefon screen against the server that Alap starts, mostly with a second
 * device registered as a TV whose event queue is read back over HTTP. Tests pair this phone
 * through parositas, press buttons by their exact visible text, then wait on toasts, views or the
 * TV's queue. The last test checks the chat window's WebView: its start page, its login cookie,
 * its link routing, the file picker and Back.
 */
package com.tormevan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The phone's control panel, with a paired TV of the family on the other end. */
public class TelefonTest extends Alap {

    /**
     * Waits only until the background loop has registered the phone and stored its code. Pairing
     * is left to each test.
     */
    static Telefon telefon() throws Exception {
        Telefon t = Robolectric.buildActivity(Telefon.class).setup().get();
        var("párosító kód", () -> Allapot.prefs(ctx()).getString("kod", "").length() == 6);
        return t;
    }

    /**
     * Clicks the first view whose text equals felirat. A label not on screen gives a
     * NullPointerException, so labels must match exactly, emoji included.
     */
    static void nyom(Telefon t, String felirat) { talal(t.getWindow().getDecorView(), felirat).performClick(); }

    /** The events queued for the TV so far. */
    static JSONArray esemenyek(Eszkoz tv, int db) throws Exception {
        // A one-element array lets the lambda pass out the last list it fetched. The result may
        // hold more than db events.
        JSONArray[] es = new JSONArray[1];
        var(db + " esemény a TV-nek", () -> {
            // Each poll asks the TV's queue from id 0. The checked exception is wrapped because
            // BooleanSupplier cannot throw it.
            try { es[0] = tv.hiv("/api/tv/esemenyek?tol=0", null).getJSONArray("esemenyek"); } catch (Exception e) { throw new RuntimeException(e); }
            return es[0].length() >= db;
        });
        return es[0];
    }

    @Test public void parositoKartyaMajdVezerlo() throws Exception {
        Telefon t = telefon();
        var("kód", () -> t.parKod.getText().toString().matches("\\d{3} \\d{3}"));
        assertEquals(View.VISIBLE, t.parKartya.getVisibility());
        assertEquals(View.GONE, t.vezerlo.getVisibility());
        // Once the site pairs the code, the loop's next poll flips parositva, and the screen swaps
        // the pairing card for the controls.
        parositas();
        var("vezérlő", () -> t.vezerlo.getVisibility() == View.VISIBLE && t.parKartya.getVisibility() == View.GONE);
        assertEquals("🟢 Kapcsolódva", t.allapot.getText().toString());
    }

    /**
     * No parositas here, so the phone must refuse the call itself and show a toast.
     */
    @Test public void parositatlanulNemKuld() throws Exception {
        Telefon t = telefon();
        nyom(t, "📞 Hívom – gyere, kérlek!");
        var("elutasítva", () -> "⚠ Ez a telefon nincs párosítva.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void hivas() throws Exception {
        // The TV is registered and paired before the phone pairs, so the call has a family device
        // to reach.
        Eszkoz tv = new Eszkoz("tv", "Nappali");
        Telefon t = telefon();
        parositas();
        nyom(t, "📞 Hívom – gyere, kérlek!");
        var("visszajelzés", () -> "📞 Hívás elküldve a TV-re".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject e = esemenyek(tv, 1).getJSONObject(0);
        assertEquals("hivas", e.getString("tipus"));
        assertEquals("Nappali", e.getString("nev"));
    }

    @Test public void uzenetSablonnalEsUresen() throws Exception {
        Eszkoz tv = new Eszkoz("tv", "Nappali");
        Telefon t = telefon();
        parositas();
        nyom(t, "✉ Üzenet küldése");
        // The empty-field check shows its toast at once, without waiting on a thread.
        assertEquals("Írj üzenetet.", ShadowToast.getTextOfLatestToast());
        nyom(t, "🍲 Kész az ebéd");
        assertEquals("🍲 Kész az ebéd", t.uzenet.getText().toString());
        nyom(t, "✉ Üzenet küldése");
        // A successful send clears the field. The queue then holds exactly one event, proving the
        // empty press sent nothing.
        assertEquals("", t.uzenet.getText().toString());
        JSONArray es = esemenyek(tv, 1);
        assertEquals(1, es.length());
        assertEquals("uzenet", es.getJSONObject(0).getString("tipus"));
        assertEquals("🍲 Kész az ebéd", es.getJSONObject(0).getString("szoveg"));
    }

    @Test public void taviranyito() throws Exception {
        Eszkoz tv = new Eszkoz("tv", "Nappali");
        Telefon t = telefon();
        parositas();
        nyom(t, "▲");
        // Waiting for the first event before pressing again fixes the queue order as fel, then
        // kepek.
        esemenyek(tv, 1);
        nyom(t, "🖼️ Képek");
        JSONArray es = esemenyek(tv, 2);
        assertEquals("tavir fel", es.getJSONObject(0).getString("tipus") + " " + es.getJSONObject(0).getString("szoveg"));
        assertEquals("tavir kepek", es.getJSONObject(1).getString("tipus") + " " + es.getJSONObject(1).getString("szoveg"));
    }

    @Test public void csaladiHir() throws Exception {
        Eszkoz tv = new Eszkoz("tv", "Nappali");
        Telefon t = telefon();
        parositas();
        // A text of spaces only is not sent. That is why the queue ends with just two events: the
        // real text and the removal.
        t.hir.setText("   ");
        nyom(t, "📰 Kiteszem");
        t.hir.setText("Holnap jönnek a lányok");
        nyom(t, "📰 Kiteszem");
        esemenyek(tv, 1);
        // Levesz sends a hir event with empty text and clears the field.
        nyom(t, "🧹 Levesz");
        JSONArray es = esemenyek(tv, 2);
        assertEquals(2, es.length());
        assertEquals("Holnap jönnek a lányok", es.getJSONObject(0).getString("szoveg"));
        assertEquals("", es.getJSONObject(1).getString("szoveg"));
        assertEquals("hir", es.getJSONObject(1).getString("tipus"));
        assertEquals("", t.hir.getText().toString());
    }

    @Test public void naploValaszokkalEsCsengetessel() throws Exception {
        Eszkoz tv = new Eszkoz("tv", "Nappali");
        Telefon t = telefon();
        parositas();
        t.uzenet.setText("Gyere vacsorázni");
        nyom(t, "✉ Üzenet küldése");
        int esemeny = esemenyek(tv, 1).getJSONObject(0).getInt("id");
        var("napló", () -> szovegek(t.naplo).contains("✉ Gyere vacsorázni\n⏳ még nem látta"));
        // The TV answers through its own credentials, as its OK button would, and then rings the
        // doorbell.
        tv.hiv("/api/tv/valasz", new JSONObject().put("esemeny", esemeny).put("valasz", "ok"));
        tv.hiv("/api/tv/csengo", new JSONObject());
        // The log reloads itself every four seconds.
        var("újratöltve", () -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); return szovegek(t.naplo).contains("✅ OK"); });
        String sz = szovegek(t.naplo);
        // The log lists the later doorbell entry above the earlier message, which now shows the OK
        // reply.
        assertTrue(sz, sz.indexOf("🔔 Megnyomták a Családi csengőt!") < sz.indexOf("✉ Gyere vacsorázni\n✅ OK"));
    }

    @Test public void csevego() throws Exception {
        Telefon t = telefon();
        parositas();
        nyom(t, "💬 Családi csevegő");
        CsevegoAblak c = Robolectric.buildActivity(CsevegoAblak.class, shadowOf(t).getNextStartedActivity()).setup().get();
        WebView w = c.webView;
        // The chat opens at the home server's chat page.
        assertEquals("https://otthoni-szerver.example/csevego/", shadowOf(w).getLastLoadedUrl());
        // Login is by the pcs cookie, built as the device id, a dot and the kulcs.
        assertTrue(CookieManager.getInstance().getCookie("https://otthoni-szerver.example")
                .contains("pcs=" + Allapot.id(ctx()) + "." + Allapot.prefs(ctx()).getString("kulcs", "")));
        // Pages under the chat stay in the WebView. Any other address is left to a new activity
        // whose data is that URL.
        assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "https://otthoni-szerver.example/csevego/2"));
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "https://pelda.example/"));
        assertEquals("https://pelda.example/", shadowOf(c).getNextStartedActivity().getDataString());
        Uri[][] kapott = new Uri[1][];
        // Accepting the file chooser opens a picker with request code 7. The picked Uri comes back
        // through onActivityResult into the page's callback.
        assertTrue(shadowOf(w).getWebChromeClient().onShowFileChooser(w, u -> kapott[0] = u, null));
        assertEquals(7, shadowOf(c).getNextStartedActivityForResult().requestCode);
        Uri kep = Uri.parse("content://kepek/1");
        c.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(kep));
        assertEquals(kep, kapott[0][0]);
        shadowOf(w).pushEntryToHistory("https://otthoni-szerver.example/csevego/");
        shadowOf(w).pushEntryToHistory("https://otthoni-szerver.example/csevego/2");
        // With two history entries, the first Back steps back in the WebView instead of closing.
        // The second Back closes the window.
        c.onBackPressed();
        assertFalse(c.isFinishing());
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        c.onBackPressed();
        assertTrue(c.isFinishing());
    }
}
