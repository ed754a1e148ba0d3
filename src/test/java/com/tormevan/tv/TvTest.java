package com.tormevan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The TV's part in the family: pairing, what the phones send, doorbell, captions and pictures. */
public class TvTest extends Alap {

    @Test public void parositasKoddal() throws Exception {
        Fo fo = tvFo();
        var("kód a sávon", () -> fo.parKod.getText().toString().matches("\\d{3} \\d{3}"));
        String kod = Allapot.prefs(ctx()).getString("kod", "");
        assertEquals(kod.substring(0, 3) + " " + kod.substring(3), fo.parKod.getText().toString());
        assertEquals(View.VISIBLE, fo.parKartya.getVisibility());
        parositas();
        var("sáv elrejtve", () -> fo.parKartya.getVisibility() == View.GONE);
    }

    @Test public void csaladiHir() throws Exception {
        Fo fo = tvFo();
        parositas();
        Eszkoz anya = new Eszkoz("telefon", "Anya");
        assertTrue(anya.kuld("hir", "Holnap jönnek a lányok").optBoolean("ok"));
        var("hír a sávban", () -> fo.futo.getText().toString().contains("👨‍👩‍👧 Holnap jönnek a lányok"));
        anya.kuld("hir", "");
        var("hír levéve", () -> !fo.futo.getText().toString().contains("👨‍👩‍👧"));
    }

    @Test public void levelekEsBejovoUzenet() throws Exception {
        Fo fo = tvFo();
        parositas();
        Levelek ures = Robolectric.buildActivity(Levelek.class).setup().get();
        assertTrue(szovegek(ures.getWindow().getDecorView()).contains("Még nincs levél."));
        Eszkoz anya = new Eszkoz("telefon", "Anya");
        anya.kuld("uzenet", "🍲 Kész az ebéd");
        var("levél", () -> fo.levelek.getText().toString().equals("✉\nLevelek (1)"));
        // Without the overlay permission the message comes as a long toast.
        assertEquals("✉ Üzenet: Anya\n🍲 Kész az ebéd", ShadowToast.getTextOfLatestToast());
        Levelek l = Robolectric.buildActivity(Levelek.class).setup().get();
        String sz = szovegek(l.getWindow().getDecorView());
        assertTrue(sz, sz.contains("  ·  ✉ üzenet\n🍲 Kész az ebéd"));
        assertTrue(sz.contains("🆕 " + new java.text.SimpleDateFormat("yyyy.MM.dd").format(new java.util.Date())));
        assertEquals(0, Allapot.olvasatlan(ctx()));
        fo.valtozott();
        assertEquals("✉\nLevelek", fo.levelek.getText().toString());
        assertFalse(szovegek(Robolectric.buildActivity(Levelek.class).setup().get().getWindow().getDecorView()).contains("🆕"));
    }

    @Test public void hivasMasAppokFelettValasszal() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        tvFo();
        parositas();
        Eszkoz anya = new Eszkoz("telefon", "Anya");
        anya.kuld("hivas", "");
        var("hívás kártyája", () -> Kapcsolat.kartya != null);
        View k = Kapcsolat.kartya;
        assertTrue(ablakok().contains(k));
        assertTrue(szovegek(k).startsWith("📞 Anya hív – gyere, kérlek!"));
        talal(k, "⏰ Később").performClick();
        assertFalse(ablakok().contains(k));
        var("válasz a naplóban", () -> "kesobb".equals(naplo(anya).optJSONObject(0).optString("valasz")));
        assertEquals("hivas", naplo(anya).optJSONObject(0).optString("tipus"));
    }

    static JSONArray naplo(Eszkoz e) {
        try { return e.hiv("/api/tv/m/lista", null).getJSONArray("esemenyek"); } catch (Exception x) { throw new RuntimeException(x); }
    }

    @Test public void taviranyito() throws Exception {
        Fo fo = tvFo();
        parositas();
        Eszkoz anya = new Eszkoz("telefon", "Anya");
        AudioManager am = (AudioManager) ctx().getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        anya.kuld("tavir", "hang+");
        var("hangosabb", () -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 6);
        fo.youtube.requestFocus();
        anya.kuld("tavir", "jobb");
        var("fókusz jobbra", () -> fo.levelek.isFocused());
        anya.kuld("tavir", "ok");
        var("Levelek a gombbal", () -> Levelek.class.getName().equals(kovetkezo(fo)));
        anya.kuld("tavir", "kepek");
        var("Képek", () -> Kepek.class.getName().equals(kovetkezo(fo)));
        anya.kuld("tavir", "youtube");
        var("YouTube a Fo-n át", () -> { Intent i = shadowOf(fo.getApplication()).peekNextStartedActivity();
            return i != null && i.getBooleanExtra("youtube", false) && Fo.class.getName().equals(kovetkezo(fo)); });
        anya.kuld("tavir", "vissza");
        var("vissza", fo::isFinishing);
    }

    static String kovetkezo(Fo fo) {
        Intent i = shadowOf(fo).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test public void csengo() throws Exception {
        Fo fo = tvFo();
        fo.csengo.performClick();
        assertEquals("Előbb párosítsd a TV-t Tormevan telefonjával.", ShadowToast.getTextOfLatestToast());
        parositas();
        fo.csengo.performClick();
        assertFalse(fo.csengo.isEnabled());
        var("megkapta", () -> fo.csengo.getText().toString().equals("🔔\n✅ Megkapta!"));
        assertEquals("tormevan", naplo(new Eszkoz("telefon", "Anya")).getJSONObject(0).getString("irany"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("🔔\nCsengő", fo.csengo.getText().toString());
        assertTrue(fo.csengo.isEnabled());
        // A refused ring (the key no longer matches) says so.
        Allapot.prefs(ctx()).edit().putString("kulcs", "rossz").apply();
        fo.csengo.performClick();
        var("hiba", () -> fo.csengo.getText().toString().equals("🔔\n⚠ Hiba"));
    }

    @Test public void asztalFeliratok() throws Exception {
        tvFo();
        parositas();
        ActivityController<AsztalNezo> c = Robolectric.buildActivity(AsztalNezo.class).setup();
        AsztalNezo a = c.get();
        var("üres", () -> a.allapot.getText().toString().startsWith("Még senki nem mondott semmit."));
        hiv("https://tv.csalad.example/api/asztal", new JSONObject().put("ki", "vendeg").put("szoveg", "Kérek még levest"), null);
        hiv("https://tv.csalad.example/api/asztal", new JSONObject().put("ki", "gazda").put("szoveg", "Mindjárt hozom"), null);
        var("két kártya", () -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); return a.lista.getChildCount() == 2; });
        assertTrue(szovegek(a.lista.getChildAt(1)).contains(" · Gazda írta\nMindjárt hozom"));
        assertFalse(szovegek(a.lista.getChildAt(0)).contains("Gazda"));
        assertTrue(a.allapot.getText().toString().startsWith("Élő felirat · "));
        // The server's count went back below what is shown: the cards are cleared and read again.
        a.tol = 99;
        var("újraolvasva", () -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); return a.tol == 2 && a.lista.getChildCount() == 2; });
        c.pause();
        Allapot.prefs(ctx()).edit().putString("kulcs", "rossz").apply();
        c.resume();
        var("nincs kapcsolat", () -> a.allapot.getText().toString().startsWith("⚠ Nincs kapcsolat"));
    }

    @Test public void kepek() throws Exception {
        Fo fo = tvFo();
        fo.kepek.performClick();
        assertEquals("Előbb párosítsd a TV-t Tormevan telefonjával.", ShadowToast.getTextOfLatestToast());
        parositas();
        fo.kepek.performClick();
        Intent i = shadowOf(fo).getNextStartedActivity();
        Kepek k = Robolectric.buildActivity(Kepek.class, i).setup().get();
        var("első kép", () -> k.cim.getText().toString().equals("kert") && meret(k).equals("64x48"));
        assertEquals("1 / 2", k.allapot.getText().toString());
        k.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        var("második kép", () -> k.cim.getText().toString().equals("telapo") && meret(k).equals("48x64"));
        k.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        var("körbe", () -> k.cim.getText().toString().equals("kert"));
        for (File f : new File(adat, "kepek").listFiles()) f.delete();
        Kepek ures = Robolectric.buildActivity(Kepek.class).setup().get();
        var("nincs kép", () -> ures.allapot.getText().toString().equals("Még nincs kép."));
        Allapot.prefs(ctx()).edit().putString("kulcs", "rossz").apply();
        Kepek hiba = Robolectric.buildActivity(Kepek.class).setup().get();
        var("nincs kapcsolat", () -> hiba.allapot.getText().toString().startsWith("⚠ Nincs kapcsolat"));
    }

    /** The shown picture's size, "" while there is none (setImageBitmap(null) leaves a bitmap-less drawable). */
    static String meret(Kepek k) {
        Bitmap b = ((BitmapDrawable) k.kep.getDrawable()).getBitmap();
        return b == null ? "" : b.getWidth() + "x" + b.getHeight();
    }
}
