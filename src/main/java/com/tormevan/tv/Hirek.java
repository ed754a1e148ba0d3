/*
 * Builds the one-line text of a scrolling ticker from optional modules, each switched by a boolean
 * preference whose key sits in KULCS. sav assembles name days and holidays from a bundled JSON
 * resource and from calendar arithmetic. It adds weather warnings from the forecast cached in
 * Idojaras, a family message stored in preferences, and headline titles cached by orszagosFrissit.
 * sav only reads the cached headlines and weather and never fetches anything, so orszagosFrissit
 * and Idojaras.friss must be called elsewhere to keep them current.
 */
package com.tormevan.tv;

import android.content.Context;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

/**
 * Hirek – a futo hirszalag tartalma: nevnap, unnepek, idojaras-figyelmeztetes,
 * csaladi uzenet es orszagos hirek (RSS-cimek).
 */
final class Hirek {

    /**
     * Filled on the first nevnap call and kept for the life of the process; it is read as twelve
     * month arrays, each indexed by day minus one.
     */
    static JSONArray nevnapok = null;

    /**
     * Holds the last successfully parsed titles and is replaced as a whole, so a failed refresh
     * leaves the previous titles showing.
     */
    static ArrayList<String> orszagos = new ArrayList<String>();
    /**
     * Time of the last successful refresh in milliseconds; the initial 0 makes the first call
     * fetch.
     */
    static long orszagosMikor = 0;

    // Valaszthato RSS-hirforrasok; a "hForras" beallitas indexe erre a listara mutat.
    static final String[] FORRAS_NEV = {
        "Euronews magyar", "Index", "Telex", "Magyar Nemzet"
    };
    /**
     * Parallel to FORRAS_NEV, so the same index must name and locate the same source.
     */
    static final String[] FORRAS_URL = {
        "https://hu.euronews.com/rss",
        "https://index.hu/24ora/rss/",
        "https://telex.hu/rss",
        "https://magyarnemzet.hu/feed/"
    };
    // A szalag moduljainak kapcsoloi; alapertelmezetten mind be van kapcsolva.
    static final String[] KAPCSOLOK = {
        "📅 Névnap és ünnepek",
        "🌦 Időjárás-figyelő",
        "👨‍👩‍👧 Családi hírek Pepeától",
        "📰 Országos hírek"
    };
    /**
     * Parallel to KAPCSOLOK, and be(ctx, i) indexes it, so the order is fixed: 0 name day, 1
     * weather, 2 family, 3 headlines.
     */
    static final String[] KULCS = { "hNevnap", "hIdo", "hCsalad", "hOrszag" };

    // Legfeljebb 15 percenkent letolti a valasztott forras elso 8 cimet.
    static void orszagosFrissit(Context ctx) {
        if (!be(ctx, 3)) return;
        // For example, after a success at 10:00, calls before 10:15 return here; failures never
        // update orszagosMikor, so they are retried on every call.
        if (System.currentTimeMillis() - orszagosMikor < 15L * 60000) return;
        int kiv = Allapot.prefs(ctx).getInt("hForras", -1);
        // The default -1 means no source has been chosen yet.
        if (kiv < 0 || kiv >= FORRAS_URL.length) return;
        try {
            String xml = Idojaras.letolt(FORRAS_URL[kiv]);
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(xml));
            ArrayList<String> uj = new ArrayList<String>();
            boolean belul = false;
            int esem = p.getEventType();
            while (esem != XmlPullParser.END_DOCUMENT && uj.size() < 8) {
                // belul is set only by an item start, so the channel's own title before the first
                // item is skipped.
                if (esem == XmlPullParser.START_TAG && "item".equals(p.getName())) {
                    belul = true;
                } else if (esem == XmlPullParser.START_TAG && belul && "title".equals(p.getName())) {
                    String cim = p.nextText().trim();
                    if (cim.length() > 0) uj.add(cim);
                    // Clearing the flag keeps only the first title of each item.
                    belul = false;
                }
                esem = p.next();
            }
            // An empty or unparsable feed leaves both the list and the timestamp unchanged.
            if (uj.size() > 0) { orszagos = uj; orszagosMikor = System.currentTimeMillis(); }
        } catch (Exception e) { }       // halozati vagy formatum hiba: a regi cimek maradnak
    }

    static boolean be(Context ctx, int i) {
        // A missing preference counts as on.
        return Allapot.prefs(ctx).getBoolean(KULCS[i], true);
    }

    static String nevnap(Context ctx, Calendar c) {
        try {
            if (nevnapok == null) {
                InputStream is = ctx.getResources().openRawResource(R.raw.nevnapok);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                is.close();
                nevnapok = new JSONArray(bo.toString("UTF-8"));
            }
            // MONTH is zero-based and matches the outer array index, while DAY_OF_MONTH starts at
            // 1, hence nap - 1 below.
            int ho = c.get(Calendar.MONTH), nap = c.get(Calendar.DAY_OF_MONTH);
            // Handled before the lookup, so the table needs no entry for 29 February.
            if (ho == Calendar.FEBRUARY && nap == 29) return "Szökőnap";
            // A missing entry or a read failure falls into the catch and returns "", which sav
            // then leaves out.
            return nevnapok.getJSONArray(ho).getString(nap - 1);
        } catch (Exception e) { return ""; }
    }

    /** Husvetvasarnap datuma a Gergely-naptar szerint. */
    static Calendar husvet(int ev) {
        // Integer steps compute Easter Sunday; for example, 2024 gives a=10, b=20, c=24, h=4, l=5,
        // m=0, so 123/31 = 3 and 123%31+1 = 31, which is 31 March.
        int a = ev % 19, b = ev / 100, c = ev % 100;
        int d = b / 4, e = b % 4, f = (b + 8) / 25, g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30, i = c / 4, k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7, m = (a + 11 * h + 22 * l) / 451;
        int honap = (h + l - 7 * m + 114) / 31;
        int nap = (h + l - 7 * m + 114) % 31 + 1;
        // honap is one-based, while GregorianCalendar months start at 0.
        return new GregorianCalendar(ev, honap - 1, nap);
    }

    static String unnep(Calendar c) {
        // ho is made one-based so the fixed dates below read as calendar months.
        int ho = c.get(Calendar.MONTH) + 1, nap = c.get(Calendar.DAY_OF_MONTH), ev = c.get(Calendar.YEAR);
        String u = "";
        if (ho==1&&nap==1) u="🎆 Boldog új évet!";
        else if (ho==2&&nap==14) u="💝 Valentin-nap";
        else if (ho==3&&nap==8) u="💐 Nőnap";
        else if (ho==3&&nap==15) u="🇭🇺 Nemzeti ünnep";
        else if (ho==5&&nap==1) u="🌷 A munka ünnepe";
        else if (ho==8&&nap==20) u="🇭🇺 Államalapítás ünnepe";
        else if (ho==10&&nap==23) u="🇭🇺 Nemzeti ünnep";
        else if (ho==11&&nap==1) u="🕯 Mindenszentek";
        else if (ho==12&&nap==6) u="🎅 Mikulás";
        else if (ho==12&&nap==24) u="🎄 Szenteste";
        else if (ho==12&&(nap==25||nap==26)) u="🎄 Boldog karácsonyt!";
        else if (ho==12&&nap==31) u="🥂 Szilveszter";
        // The movable feasts are checked after the fixed dates and overwrite u, so they win when
        // both fall on the same day.
        Calendar he = husvet(ev);
        // Days are compared by day of year; in 2024 Easter is day 91, so Good Friday is 89 and the
        // Pentecost days are 140 and 141.
        int na = c.get(Calendar.DAY_OF_YEAR), hn = he.get(Calendar.DAY_OF_YEAR);
        if (na==hn-2) u="✝ Nagypéntek";
        else if (na==hn||na==hn+1) u="🐣 Kellemes húsvéti ünnepeket!"; // husvetvasarnap es husvethetfo
        else if (na==hn+49) u="🕊 Pünkösd";
        else if (na==hn+50) u="🕊 Pünkösd";
        // The first Sunday of May is the only Sunday with nap of at most 7, and this overrides 1
        // May when both coincide.
        if (ho==5 && c.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY && nap<=7) u="💐 Anyák napja";
        // Appended rather than replaced; for example, on 6 December the text becomes the Mikulás
        // greeting, the separator, then 18 days.
        if (ho==12 && nap<24) { int h=24-nap; u += (u.length()>0?"   ·   ":"")+"🎄 Szentestéig még "+h+" nap"; }
        return u;
    }

    /** A szalag teljes szovege: nevnap, unnep, idojaras, csaladi uzenet, orszagos hirek. */
    static String sav(Context ctx) {
        StringBuilder s = new StringBuilder();
        Calendar now = Calendar.getInstance();
        if (be(ctx,0)) {
            String nn = nevnap(ctx, now);
            if (nn.length()>0) s.append("🌸 Ma ").append(nn).append(" névnapja").append("        ✦        ");
            // The clone keeps now unchanged for the holiday check below.
            Calendar holnap = (Calendar) now.clone();
            holnap.add(Calendar.DAY_OF_MONTH, 1);
            String hn = nevnap(ctx, holnap);
            if (hn.length()>0) s.append("Holnap: ").append(hn).append("        ✦        ");
            String u = unnep(now);
            if (u.length()>0) s.append(u).append("        ✦        ");
        }
        // Stays silent until a forecast has been fetched at least once.
        if (be(ctx,1) && Idojaras.utolso != null) {
            String f = Idojaras.figyel(Idojaras.utolso);
            if (f.length()>0) s.append(f).append("        ✦        ");
        }
        if (be(ctx,2)) {
            String cs = Allapot.prefs(ctx).getString("csaladiHir", "").trim();
            if (cs.length()>0) s.append("👨‍👩‍👧 ").append(cs).append("        ✦        ");
        }
        if (be(ctx,3)) {
            // Until a source is chosen, a prompt is shown in place of the titles.
            if (Allapot.prefs(ctx).getInt("hForras", -1)<0)
                s.append("📰 Hírforrás: válaszd ki a ⚙ Beállításban").append("        ✦        ");
            else
                for (String h : orszagos) s.append("📰 ").append(h).append("        ✦        ");
        }
        // Every segment ends with the separator; with all modules off or empty, the result is "".
        return s.toString();
    }
}
