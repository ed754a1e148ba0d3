/*
 * Holds static state shared by the TV activities and wraps one private SharedPreferences file. The
 * server base, device id and request key are read from that file on every call rather than cached.
 * Received messages are stored there as one JSON array string, newest first: levelUj prepends,
 * olvasatlan counts and mindOlvasott marks entries, and levelUj then notifies the single listener
 * on the main thread through jelez. keres and kep make blocking HTTP requests, so callers run them
 * on a worker thread.
 */
package com.tormevan.tv;

/** Közös állapot és segédek: kapcsolat-állapot, szerver, helyben tárolt üzenetek, HTTP. */
final class Allapot {
    static final String VERZIO = "0.5";
    static final String ALAP_SZERVER = "https://otthoni-szerver.example";

    interface Figyelo { void valtozott(); }

    /**
     * Single listener slot: assigning it replaces any earlier listener, and jelez reaches only
     * whichever one is set when the posted task runs.
     */
    static Figyelo figyelo;
    static String kapcsolat = "Kapcsolódás…";
    /**
     * Main-looper handler that worker threads post UI work to; AsztalNezo also drives its polling
     * loop through it.
     */
    static final android.os.Handler fo = new android.os.Handler(android.os.Looper.getMainLooper());

    static void jelez() { // biztonságosan főszálra dobja a frissítést
        // The null check runs inside the posted task, so a listener cleared between posting and
        // running is skipped.
        fo.post(new Runnable() { public void run() { if (figyelo != null) figyelo.valtozott(); } });
    }

    static android.content.SharedPreferences prefs(android.content.Context c) {
        return c.getSharedPreferences("pepeaos-tv", android.content.Context.MODE_PRIVATE);
    }

    static String szerver(android.content.Context c) { return prefs(c).getString("szerver", ALAP_SZERVER); }

    // --- helyben tárolt üzenetek ---
    static org.json.JSONArray levelek(android.content.Context c) {
        // A missing key parses as an empty array, and corrupt stored JSON also yields an empty
        // array, so callers never get null.
        try { return new org.json.JSONArray(prefs(c).getString("levelek", "[]")); }
        catch (Exception e) { return new org.json.JSONArray(); }
    }

    static void levelUj(android.content.Context c, org.json.JSONObject obj) {
        try {
            org.json.JSONArray l = levelek(c);
            org.json.JSONArray u = new org.json.JSONArray();
            // Mutates the caller's object: every new message starts unread, whatever flag it
            // arrived with.
            obj.put("olvasott", false);
            u.put(obj);
            // Keeps at most 99 older entries behind the new one, so the list never exceeds 100;
            // with 100 stored, the oldest falls off.
            for (int i = 0; i < l.length() && i < 99; i++) u.put(l.get(i));
            prefs(c).edit().putString("levelek", u.toString()).apply();
        } catch (Exception e) { }
        // Runs even when the write above failed.
        jelez();
    }

    static int olvasatlan(android.content.Context c) {
        org.json.JSONArray l = levelek(c); int db = 0;
        // An entry without the flag counts as unread because optBoolean defaults to false.
        for (int i = 0; i < l.length(); i++) if (!l.optJSONObject(i).optBoolean("olvasott")) db++;
        return db;
    }

    static void mindOlvasott(android.content.Context c) {
        try {
            org.json.JSONArray l = levelek(c);
            // getJSONObject throws on a non-object entry, which aborts before saving and leaves
            // storage unchanged; no jelez follows, so listeners are not told.
            for (int i = 0; i < l.length(); i++) l.getJSONObject(i).put("olvasott", true);
            prefs(c).edit().putString("levelek", l.toString()).apply();
        } catch (Exception e) { }
    }

    static boolean tv(android.content.Context c) {
        try {
            android.app.UiModeManager um = (android.app.UiModeManager) c.getSystemService(android.content.Context.UI_MODE_SERVICE);
            // TV UI mode wins first; otherwise a leanback feature or a missing touchscreen also
            // counts as TV, and any exception gives false.
            if (um != null && um.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) return true;
            android.content.pm.PackageManager pm = c.getPackageManager();
            return pm.hasSystemFeature("android.software.leanback")
                || !pm.hasSystemFeature("android.hardware.touchscreen");
        } catch (Exception e) { return false; }
    }

    static String id(android.content.Context c) { return prefs(c).getString("id", ""); }

    // --- kép-letöltés (autentikációval) ---
    static android.graphics.Bitmap kep(android.content.Context c, String path) throws Exception {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(szerver(c) + path).openConnection();
        conn.setConnectTimeout(15000); conn.setReadTimeout(30000);
        conn.setRequestProperty("X-Tv-Kulcs", prefs(c).getString("kulcs", ""));
        // Any status but 200 yields null, while network errors propagate; decodeStream also
        // returns null for data it cannot decode.
        if (conn.getResponseCode() != 200) { conn.disconnect(); return null; }
        java.io.InputStream in = conn.getInputStream();
        android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeStream(in);
        in.close(); conn.disconnect();
        return b;
    }

    // --- HTTP segéd (a szerver TV-végpontjai) ---
    static org.json.JSONObject keres(android.content.Context c, String ut, org.json.JSONObject adat, int timeoutSec) throws Exception {
        java.net.HttpURLConnection conn =
                (java.net.HttpURLConnection) new java.net.URL(szerver(c) + ut).openConnection();
        conn.setConnectTimeout(15000);
        // timeoutSec sets only the read timeout; connecting is capped at 15 s, e.g. timeoutSec 15
        // gives 15000 ms for both.
        conn.setReadTimeout(timeoutSec * 1000);
        conn.setRequestProperty("Accept", "application/json");
        String tvKulcs = prefs(c).getString("kulcs", "");
        // No key stored means the header is left off entirely.
        if (tvKulcs.length() > 0) conn.setRequestProperty("X-Tv-Kulcs", tvKulcs);
        // A non-null body switches to POST; with adat null the request stays a GET.
        if (adat != null) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            java.io.OutputStream out = conn.getOutputStream();
            try {
                out.write(adat.toString().getBytes("UTF-8"));
            } finally { out.close(); }
        }
        int kod = conn.getResponseCode();
        // For 4xx/5xx the body is read from the error stream so server JSON errors still parse;
        // that stream can be null, hence the check below.
        java.io.InputStream is = kod >= 400 ? conn.getErrorStream() : conn.getInputStream();
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        if (is != null) {
            byte[] tmp = new byte[8192];
            int n;
            try {
                while ((n = is.read(tmp)) > 0) bo.write(tmp, 0, n);
            } finally { is.close(); }
        }
        conn.disconnect();
        // Bytes are gathered whole before decoding so UTF-8 characters split across reads stay
        // intact.
        String szoveg = bo.toString("UTF-8");
        org.json.JSONObject valasz;
        try {
            valasz = new org.json.JSONObject(szoveg);
        } catch (Exception e) {
            // A non-JSON or empty body becomes ok false with a generic message, e.g. an HTML error
            // page on status 502 gives "Hiba 502".
            valasz = new org.json.JSONObject();
            valasz.put("ok", false);
            valasz.put("uzenet", "Hiba " + kod);
        }
        // The HTTP status is always attached under _kod, overwriting any server field of that
        // name.
        valasz.put("_kod", kod);
        return valasz;
    }
}
