package com.tormevan.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Test helper: starts the stand-in server (stubs/) on a copy of its data folder, and waits on the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class Alap {
    static Process szerver;
    static File adat;

    @BeforeClass public static void szerverIndul() throws Exception {
        adat = Files.createTempDirectory("adat").toFile();
        Path forras = new File("stubs/adat").toPath();
        try (Stream<Path> s = Files.walk(forras)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path cel = adat.toPath().resolve(forras.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(cel); else Files.copy(p, cel, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        szerver = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/Szerver.java", adat.getPath()).inheritIO().start();
        for (long vege = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try (Socket s = new Socket("127.0.0.1", 443)) { return; } catch (Exception e) {
                if (!szerver.isAlive() || System.currentTimeMillis() > vege) fail("a szerver nem indult el");
            }
        }
    }

    @AfterClass public static void szerverAll() throws Exception { szerver.destroy(); szerver.waitFor(); }

    /** The loop of the test before belongs to its own application: it stops, as a new process would. */
    @After public void kapcsolatAll() { Kapcsolat.szal = null; Idojaras.utolso = null; Hirek.orszagos.clear(); Hirek.orszagosMikor = 0; }

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    static void tv() {
        shadowOf((UiModeManager) ctx().getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /** Runs the main thread's work until the condition holds (background threads are real). */
    static void var(String mi, BooleanSupplier f) throws Exception {
        for (long vege = System.currentTimeMillis() + 20000; !f.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > vege) fail("nem történt meg: " + mi);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The views added to the window manager (the incoming-call card among them). */
    static java.util.List<View> ablakok() {
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                ctx().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Every text of a view tree, one per line. */
    static String szovegek(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(szovegek(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** The first view under gyoker whose text is szoveg. */
    static View talal(View gyoker, String szoveg) {
        if (gyoker instanceof TextView && ((TextView) gyoker).getText().toString().equals(szoveg)) return gyoker;
        if (gyoker instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) gyoker).getChildCount(); i++) {
            View v = talal(((ViewGroup) gyoker).getChildAt(i), szoveg);
            if (v != null) return v;
        }
        return null;
    }

    /** Starts the app as a TV and waits for the code the server gives. */
    static Fo tvFo() throws Exception {
        tv();
        Fo fo = Robolectric.buildActivity(Fo.class).setup().get();
        var("párosító kód", () -> Allapot.prefs(ctx()).getString("kod", "").length() == 6);
        return fo;
    }

    /** Pairs this device on the family site and waits until the app knows it. */
    static void parositas() throws Exception {
        parosit(Allapot.prefs(ctx()).getString("kod", ""), "Nappali");
        var("párosítva", () -> Allapot.prefs(ctx()).getBoolean("parositva", false));
    }

    static JSONObject hiv(String url, JSONObject adat, String kulcs) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (kulcs != null) c.setRequestProperty("X-Tv-Kulcs", kulcs);
        if (adat != null) { c.setDoOutput(true); c.getOutputStream().write(adat.toString().getBytes(StandardCharsets.UTF_8)); }
        boolean jo = c.getResponseCode() < 400;
        return new JSONObject(new String((jo ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8));
    }

    /** What the family web site does: pairs the device that shows this code. */
    static JSONObject parosit(String kod, String nev) throws Exception {
        return hiv("https://tv.csalad.example/api/parosit", new JSONObject().put("kod", kod).put("nev", nev), null);
    }

    /** Another device of the family (a phone or a TV), registered and paired over the wire. */
    static class Eszkoz {
        String id, kulcs;
        Eszkoz(String tipus, String nev) throws Exception {
            JSONObject v = Alap.hiv("https://otthoni-szerver.example/api/tv/regisztral", new JSONObject().put("tipus", tipus).put("verzio", "0.5"), null);
            id = v.getString("id"); kulcs = v.getString("kulcs");
            parosit(v.getString("kod"), nev);
        }
        JSONObject hiv(String ut, JSONObject adat) throws Exception {
            if (adat != null) adat.put("id", id);
            return Alap.hiv("https://otthoni-szerver.example" + ut + (adat == null ? (ut.contains("?") ? "&" : "?") + "id=" + id : ""), adat, kulcs);
        }
        JSONObject kuld(String tipus, String szoveg) throws Exception {
            return hiv("/api/tv/m/kuld", new JSONObject().put("tipus", tipus).put("szoveg", szoveg).put("eszkoz", "*"));
        }
    }
}
