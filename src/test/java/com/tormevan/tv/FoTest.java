/*
 * Robolectric tests of the TV home screen Fo, each starting as a TV through Alap.tvFo against the
 * server process Alap runs on its copied data folder. The settings menu is driven through menu,
 * dialog buttons through gomb, and started screens are read back with indult. Background threads
 * are real, so anything fetched from the server is waited for with var, while work already on the
 * main queue is run by idling the main looper.
 */
package com.tormevan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The TV home screen: clock, weather, ticker, status, tiles and the settings menu. */
public class FoTest extends Alap {

    /**
     * Clicks the settings button, then the item at the 0-based index pont (menu(fo, 2) is the
     * third item), and returns the newest dialog, which is the one that item opened.
     */
    static AlertDialog menu(Fo fo, int pont) {
        fo.beall.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pont);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A dialog button's click arrives through the main thread's queue. */
    static void gomb(AlertDialog d, int melyik) {
        d.getButton(melyik).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call sees only later starts;
     * null when nothing was started.
     */
    static Intent indult(Fo fo) { return shadowOf(fo).getNextStartedActivity(); }

    @Test public void oraEsDatum() throws Exception {
        Fo fo = tvFo();
        Calendar c = Calendar.getInstance();
        // Indexed by DAY_OF_WEEK - 1 because Calendar counts Sunday as 1: Monday is 2, giving
        // "hétfő"; MONTH is already 0-based.
        String[] napok = {"vasárnap", "hétfő", "kedd", "szerda", "csütörtök", "péntek", "szombat"};
        String[] honapok = {"január", "február", "március", "április", "május", "június", "július", "augusztus",
                "szeptember", "október", "november", "december"};
        assertTrue(fo.ora.getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(napok[c.get(Calendar.DAY_OF_WEEK) - 1] + "\n" + honapok[c.get(Calendar.MONTH)] + " " + c.get(Calendar.DAY_OF_MONTH) + ".",
                fo.datum.getText().toString());
        assertTrue(fo.egbolt.fut);
        assertTrue(szovegek(fo.getWindow().getDecorView()).contains("Budapest XVIII."));
    }

    @Test public void idojarasEsHusszPercMulvaUjra() throws Exception {
        Fo fo = tvFo();
        var("időjárás", () -> fo.fok.getText().toString().equals("3°C"));
        assertEquals("Hőérzet: 1°C", fo.erzet.getText().toString());
        assertEquals("Borult", fo.leiras.getText().toString());
        assertEquals("🌅 07:24   🌇 15:54", fo.napkelte.getText().toString());
        assertEquals(5, fo.elore.getChildCount());
        assertTrue(szovegek(fo.elore).contains("8° / 2°"));
        assertEquals(3, fo.egbolt.kod);
        // The server was started on this copied folder, so the edited temperature is what the next
        // fetch returns; 12.6 is expected to show rounded as "13°C".
        File f = new File(adat, "open-meteo.json");
        Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                .replace("\"temperature_2m\":3.4", "\"temperature_2m\":12.6").getBytes(StandardCharsets.UTF_8));
        // Moving the last fetch back 21 minutes lets the next per-minute run fetch the weather
        // again.
        Idojaras.mikor -= 21 * 60_000L;
        fo.percenkent.run();
        var("új időjárás", () -> fo.fok.getText().toString().equals("13°C"));
    }

    @Test public void hirsavNevnapFigyelmeztetesHirforras() throws Exception {
        Fo fo = tvFo();
        String ma = Hirek.nevnap(ctx(), Calendar.getInstance());
        assertFalse(ma.isEmpty());
        var("figyelmeztetés", () -> fo.futo.getText().toString().contains("⚠ Holnap: zivatar várható."));
        String sav = fo.futo.getText().toString();
        assertTrue(sav.startsWith("🌸 Ma " + ma + " névnapja"));
        assertTrue(sav.contains("Holnap: "));
        assertTrue(sav.contains("📰 Hírforrás: válaszd ki a ⚙ Beállításban"));
        // Settings 3: the chosen feed is fetched at once.
        shadowOf(menu(fo, 2)).clickOnItem(2);
        var("címek", () -> fo.futo.getText().toString().contains("📰 telex.hu: Enyhe idő jön a hét végére"));
        assertEquals(2, Allapot.prefs(ctx()).getInt("hForras", -1));
    }

    @Test public void hirsavModulok() throws Exception {
        Fo fo = tvFo();
        var("névnap a sávban", () -> fo.futo.getText().toString().contains("🌸"));
        AlertDialog d = menu(fo, 1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Position 0 is the name-day module; the click switches it off, and only the positive
        // button stores hNevnap as false.
        d.getListView().performItemClick(null, 0, 0);
        gomb(d, AlertDialog.BUTTON_POSITIVE);
        assertFalse(Allapot.prefs(ctx()).getBoolean("hNevnap", true));
        var("névnap nélkül", () -> !fo.futo.getText().toString().contains("🌸") && fo.futo.getText().toString().contains("⚠ Holnap"));
    }

    @Test public void allapotsor() throws Exception {
        Fo fo = tvFo();
        var("kapcsolódva", () -> fo.allapot.getText().toString().equals("🟢 Kapcsolódva · ⚠ engedély (⚙)"));
        ShadowSettings.setCanDrawOverlays(true);
        // Called directly, and the text is checked with no wait, so the status line is rebuilt
        // synchronously once the overlay permission exists.
        fo.valtozott();
        assertEquals("🟢 Kapcsolódva", fo.allapot.getText().toString());
    }

    @Test public void allapotsorKapcsolatNelkul() throws Exception {
        tv();
        // Nothing listens on port 9, so every request fails and the loop reports no connection; no
        // code ever arrives, so the code field keeps "…".
        Allapot.prefs(ctx()).edit().putString("szerver", "https://127.0.0.1:9").apply();
        Fo fo = Robolectric.buildActivity(Fo.class).setup().get();
        var("nincs kapcsolat", () -> fo.allapot.getText().toString().startsWith("🔴 Nincs kapcsolat"));
        assertEquals("…", fo.parKod.getText().toString());
    }

    @Test public void youtube() throws Exception {
        Fo fo = tvFo();
        fo.youtube.performClick();
        assertEquals("https://www.youtube.com/tv", indult(fo).getDataString());
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.google.android.youtube";
        ri.activityInfo.name = "com.google.android.youtube.Fo";
        // Once a launcher for the YouTube package resolves, the youtube extra that Kapcsolat.tavir
        // sends opens the app instead of the web page.
        shadowOf(fo.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.google.android.youtube"), ri);
        Robolectric.buildActivity(Fo.class).setup();
        fo.onNewIntent(new Intent(ctx(), Fo.class).putExtra("youtube", true));
        assertEquals("com.google.android.youtube", indult(fo).getComponent().getPackageName());
    }

    @Test public void gmailEsJatekok() throws Exception {
        Fo fo = tvFo();
        fo.gmail.performClick();
        assertEquals("https://mail.google.com/", indult(fo).getDataString());
        fo.jatekok.performClick();
        assertEquals("https://jatekok.example/", indult(fo).getDataString());
        // From here an intent that no activity resolves makes startActivity fail, so the games
        // tile falls back to its toast.
        shadowOf(fo.getApplication()).checkActivities(true);
        fo.jatekok.performClick();
        assertEquals("Nincs böngésző a TV-boxon.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void oldalsav() throws Exception {
        Fo fo = tvFo();
        View gyoker = fo.getWindow().getDecorView();
        fo.levelek.requestFocus();
        talalLeiras(gyoker, "Kezdőlap").performClick();
        assertTrue(fo.youtube.isFocused());
        talalLeiras(gyoker, "Levelek").performClick();
        assertEquals(Levelek.class.getName(), indult(fo).getComponent().getClassName());
        talalLeiras(gyoker, "Képek").performClick();
        // The device is not paired yet, so Képek is refused with a toast.
        assertEquals("Előbb párosítsd a TV-t Tormevan telefonjával.", ShadowToast.getTextOfLatestToast());
        talalLeiras(gyoker, "Asztal").performClick();
        assertNull(indult(fo));
        talalLeiras(gyoker, "Beállítás").performClick();
        // Seven entries, matching the indices 0 to 6 that menu is called with in these tests.
        assertEquals(7, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
    }

    /**
     * Matches views whose content description contains leiras; get(0) throws when none does.
     */
    static View talalLeiras(View v, String leiras) {
        java.util.ArrayList<View> l = new java.util.ArrayList<>();
        v.findViewsWithText(l, leiras, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return l.get(0);
    }

    @Test public void betumeret() throws Exception {
        Fo fo = tvFo();
        shadowOf(menu(fo, 0)).clickOnItem(2);
        // The new scale is stored at once, but Felulet.skala changes only after the main looper
        // runs the work that was posted.
        assertEquals(1.2f, Allapot.prefs(ctx()).getFloat("skala", 1f), 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1.2f, Felulet.skala, 0);
    }

    @Test public void felulEngedely() throws Exception {
        Fo fo = tvFo();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Engedély kell", shadowOf(d).getTitle().toString());
        gomb(d, AlertDialog.BUTTON_POSITIVE);
        Intent i = indult(fo);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        assertEquals("package:com.tormevan.tv", i.getDataString());
        ShadowAlertDialog.reset();
        // A second start of Fo shows no permission dialog, while settings item 3 still opens it on
        // demand.
        Robolectric.buildActivity(Fo.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        menu(fo, 3);
        assertEquals("Engedély kell", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void probahivas() throws Exception {
        Fo fo = tvFo();
        menu(fo, 4);
        // Without the overlay permission Kapcsolat.mutat falls back to a long toast of the title
        // and text joined by a newline.
        assertEquals("🧪 Próbahívás\nÍgy jelenik meg, ha valaki hív vagy üzen.", ShadowToast.getTextOfLatestToast());
        ShadowSettings.setCanDrawOverlays(true);
        menu(fo, 4);
        View k = Kapcsolat.kartya;
        assertTrue(ablakok().contains(k));
        assertTrue(szovegek(k).contains("Így jelenik meg"));
        talal(k, "✅ OK").performClick();
        // The test call carries event -1, so OK only removes the card and sends nothing to the
        // server.
        assertFalse(ablakok().contains(k));
    }

    @Test public void szerverCime() throws Exception {
        Fo fo = tvFo();
        AlertDialog d = menu(fo, 5);
        ((EditText) talal(d.getWindow().getDecorView(), Allapot.ALAP_SZERVER)).setText("http://rossz.example");
        gomb(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Allapot.ALAP_SZERVER, Allapot.szerver(ctx()));
        Thread elotte = Kapcsolat.szal;
        d = menu(fo, 5);
        ((EditText) talal(d.getWindow().getDecorView(), Allapot.ALAP_SZERVER)).setText(" https://localhost// ");
        gomb(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://localhost", Allapot.szerver(ctx()));
        assertNotSame(elotte, Kapcsolat.szal);
    }

    @Test public void ujraparositas() throws Exception {
        Fo fo = tvFo();
        parositas();
        var("sáv elrejtve", () -> fo.parKartya.getVisibility() == View.GONE);
        String id = Allapot.id(ctx()), kod = Allapot.prefs(ctx()).getString("kod", "");
        menu(fo, 6);
        assertEquals(View.VISIBLE, fo.parKartya.getVisibility());
        // A 6-digit code is shown as "123 456", hence length 7; the old code in that form must not
        // come back.
        var("új kód", () -> fo.parKod.getText().length() == 7);
        assertNotEquals(id, Allapot.id(ctx()));
        assertNotEquals(kod.substring(0, 3) + " " + kod.substring(3), fo.parKod.getText().toString());
        assertNotNull(Kapcsolat.szal);
    }
}
