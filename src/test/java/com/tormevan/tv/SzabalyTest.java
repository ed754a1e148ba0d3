/*
 * Fixed checks of the rules behind the ticker, the weather warnings, the letter store and
 * Allapot.keres. Each check feeds fixed dates or JSON and compares exact strings, so any change to
 * spacing, emoji or wording in those rules fails here.
 */
package com.tormevan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the ticker, the letters and the server calls rest on. */
public class SzabalyTest extends Alap {

    /**
     * Takes the month counted from 1 and turns it into GregorianCalendar's month counted from 0.
     * The nevnapok test below passes 0-based months directly, so its 1 is February.
     */
    static String unnep(int ev, int ho, int nap) { return Hirek.unnep(new GregorianCalendar(ev, ho - 1, nap)); }

    @Test public void nevnapok() {
        assertEquals("Fruzsina", Hirek.nevnap(ctx(), new GregorianCalendar(2026, 0, 1)));
        assertEquals("Elemér", Hirek.nevnap(ctx(), new GregorianCalendar(2026, 1, 28)));
        // 2028 is a leap year, so 29 February is a real date and must have its own expected name.
        assertEquals("Szökőnap", Hirek.nevnap(ctx(), new GregorianCalendar(2028, 1, 29)));
        assertEquals("Szilveszter", Hirek.nevnap(ctx(), new GregorianCalendar(2026, 11, 31)));
    }

    /**
     * Easter 2026 falls on 5 April, so Good Friday is 3 April, Easter Monday is 6 April and Whit
     * Monday is 25 May, 50 days after Easter. Easter 2024 fell on 31 March, which checks the
     * Easter calculation for a second year. 3 May 2026 is the first Sunday of May.
     */
    @Test public void unnepekHusvetbolEsKaracsonyig() {
        assertEquals("✝ Nagypéntek", unnep(2026, 4, 3));
        assertEquals("🐣 Kellemes húsvéti ünnepeket!", unnep(2026, 4, 6));
        assertEquals("🕊 Pünkösd", unnep(2026, 5, 25));
        assertEquals("🐣 Kellemes húsvéti ünnepeket!", unnep(2024, 3, 31));
        assertEquals("💐 Anyák napja", unnep(2026, 5, 3));
        // Two notes on one day are joined by three spaces, a dot and three spaces. The countdown
        // counts 24 − 6 = 18 days.
        assertEquals("🎅 Mikulás   ·   🎄 Szentestéig még 18 nap", unnep(2026, 12, 6));
        assertEquals("🎄 Szentestéig még 1 nap", unnep(2026, 12, 23));
        assertEquals("🎄 Szenteste", unnep(2026, 12, 24));
        // A day with nothing to mark gives the empty string, not null.
        assertEquals("", unnep(2026, 7, 7));
    }

    /**
     * Index 0 of each daily array is today and index 1 is tomorrow. The extreme third day (code
     * 95, −20 to 40 °C, 90 km/h) yields no warning, so only two days are looked at.
     */
    @Test public void idojarasFigyelmeztetesek() throws Exception {
        JSONObject d = new JSONObject().put("daily", new JSONObject()
                .put("weather_code", new JSONArray("[66,0,95]"))
                .put("temperature_2m_min", new JSONArray("[-7.4,10,-20]"))
                .put("temperature_2m_max", new JSONArray("[0,33.2,40]"))
                .put("wind_speed_10m_max", new JSONArray("[10,55,90]")));
        // −7.4 shows as −7 and 33.2 as 33, with no decimals. 55 km/h is warned about while 10 is
        // not. Each warning ends with three spaces.
        assertEquals("⚠ Ma: ónos eső, csúszós utak!   🥶 Ma: erős fagy (-7 °C).   "
                + "🥵 Holnap: hőség (33 °C) – igyatok sok vizet!   💨 Holnap: erős szél (55 km/h).   ", Idojaras.figyel(d));
        // Removing the wind series also removes today's ice and frost warnings, so one missing
        // daily series gives an empty result.
        d.getJSONObject("daily").remove("wind_speed_10m_max");
        assertEquals("", Idojaras.figyel(d));
    }

    /**
     * Even with family news stored, the ticker stays empty while every key in Hirek.KULCS is off.
     * Turning on hCsalad shows the news followed by the separator.
     */
    @Test public void hirsavModulokNelkulUres() {
        for (String k : Hirek.KULCS) Allapot.prefs(ctx()).edit().putBoolean(k, false).apply();
        Allapot.prefs(ctx()).edit().putString("csaladiHir", "Szia").apply();
        assertEquals("", Hirek.sav(ctx()));
        Allapot.prefs(ctx()).edit().putBoolean("hCsalad", true).apply();
        assertEquals("👨‍👩‍👧 Szia        ✦        ", Hirek.sav(ctx()));
    }

    /**
     * Of 101 letters, 100 are kept, newest first, so letter "0" is dropped. olvasatlan reports 100
     * even though each input carried olvasott true.
     */
    @Test public void legfeljebbSzazLevel() throws Exception {
        for (int i = 0; i < 101; i++) Allapot.levelUj(ctx(), new JSONObject().put("szoveg", "" + i).put("olvasott", true));
        JSONArray l = Allapot.levelek(ctx());
        assertEquals(100, l.length());
        assertEquals("100", l.getJSONObject(0).getString("szoveg"));
        assertEquals("1", l.getJSONObject(99).getString("szoveg"));
        assertEquals(100, Allapot.olvasatlan(ctx()));
    }

    /**
     * keres reports failures as JSON instead of throwing. A 401 becomes the message "Hiba 401",
     * while a 403 keeps the server's own message and puts the status in _kod. Registering without
     * verzio still returns a six-digit kod.
     */
    @Test public void keresHibai() throws Exception {
        JSONObject v = Allapot.keres(ctx(), "/csevego/", null, 5);
        assertFalse(v.optBoolean("ok"));
        assertEquals("Hiba 401", v.getString("uzenet"));
        v = Allapot.keres(ctx(), "/api/tv/m/lista?id=1", null, 5);
        assertEquals(403, v.getInt("_kod"));
        assertEquals("Ismeretlen eszköz.", v.getString("uzenet"));
        assertTrue(Allapot.keres(ctx(), "/api/tv/regisztral", new JSONObject().put("tipus", "tv"), 5).getString("kod").matches("\\d{6}"));
    }
}
