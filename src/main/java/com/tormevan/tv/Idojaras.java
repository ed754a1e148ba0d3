/*
 * Downloads a JSON forecast for fixed coordinates over HTTP and keeps the latest response and its
 * time in static fields. It also maps WMO weather codes to emoji and Hungarian labels and derives
 * warnings for today and tomorrow. letolt is shared with the headline refresh in Hirek. figyel
 * works on the parsed object that friss stores in utolso.
 */
package com.tormevan.tv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Idojaras – az ingyenes, regisztracio nelkuli Open-Meteo szolgaltatas.
 */
final class Idojaras {

    // A hely foldrajzi szelessege (SZ) es hosszusaga (H).
    static final double SZ = 47.43, H = 19.2;
    static final String HELY = "Budapest XVIII.";

    /**
     * Set only after a download has parsed without error.
     */
    static long mikor = 0;
    /**
     * Read by Hirek.sav; stays null until friss first succeeds.
     */
    static org.json.JSONObject utolso = null;

    /** Az URL tartalmanak letoltese UTF-8 szovegkent. */
    static String letolt(String cim) throws Exception {
        // Failures such as timeouts (15 s to connect, 20 s to read) throw out to the caller.
        HttpURLConnection conn = (HttpURLConnection) new URL(cim).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("User-Agent", "TormevanOS-TV/0.5");
        InputStream is = conn.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        try {
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        } finally { is.close(); conn.disconnect(); }
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return bo.toString("UTF-8");
    }

    static org.json.JSONObject friss() throws Exception {
        // With a timezone given, the daily arrays start at the local today, so figyel can treat
        // index 0 as today and 1 as tomorrow.
        String url = "https://api.open-meteo.com/v1/forecast?latitude=" + SZ + "&longitude=" + H
            + "&current=temperature_2m,apparent_temperature,relative_humidity_2m,weather_code,"
            + "wind_speed_10m,pressure_msl,is_day"
            + "&daily=weather_code,temperature_2m_max,temperature_2m_min,"
            + "sunrise,sunset,uv_index_max,wind_speed_10m_max"
            + "&timezone=Europe%2FBudapest&forecast_days=6&wind_speed_unit=kmh";
        // If the download or the parse throws, utolso and mikor keep their previous values.
        utolso = new org.json.JSONObject(letolt(url));
        mikor = System.currentTimeMillis();
        return utolso;
    }

    /** WMO idojaraskod -> emoji; ejjel a derult/kisse felhos ikon mas. */
    static String ikon(int k, boolean nappal) {
        // Order matters: 95 and up is tested before the snow range, and everything left from 51
        // upward, such as 80 for showers, gets the rain icon.
        if (k==0) return nappal ? "☀️" : "🌙";
        if (k<=2) return nappal ? "🌤️" : "☁️";
        if (k==3) return "☁️";
        if (k==45 || k==48) return "🌫️";
        if (k>=95) return "⛈️";
        if (k>=71 && k<=77 || k==85 || k==86) return "❄️";
        if (k>=51) return "🌧️";
        return "🌥️";
    }

    static String nev(int k) {
        switch (k) {
            case 0: return "Derült";
            case 1: return "Többnyire derült";
            case 2: return "Részben felhős";
            case 3: return "Borult";
            case 45: case 48: return "Köd";
            case 51: case 53: case 55: return "Szitálás";
            case 56: case 57: return "Ónos szitálás";
            case 61: return "Gyenge eső";
            case 63: return "Eső";
            case 65: return "Erős eső";
            case 66: case 67: return "Ónos eső";
            case 71: return "Gyenge havazás";
            case 73: return "Havazás";
            case 75: return "Erős havazás";
            case 77: return "Hószemcse";
            case 80: case 81: return "Zápor";
            case 82: return "Heves zápor";
            case 85: case 86: return "Hózápor";
            case 95: return "Zivatar";
            case 96: case 99: return "Zivatar jégesővel";
            // Unknown codes give "", which callers can use to skip the label.
            default: return "";
        }
    }

    /**
     * Figyelmeztetesek a mai es holnapi elorejelzesbol (onos eso, zivatar, havazas, fagy, hoseg, szel).
     */
    static String figyel(org.json.JSONObject data) {
        StringBuilder s = new StringBuilder();
        // Any missing key or wrong type ends the loop, keeping only the warnings already appended.
        try {
            org.json.JSONObject d = data.getJSONObject("daily");
            org.json.JSONArray k = d.getJSONArray("weather_code");
            org.json.JSONArray tmin = d.getJSONArray("temperature_2m_min");
            org.json.JSONArray tmax = d.getJSONArray("temperature_2m_max");
            org.json.JSONArray szel = d.getJSONArray("wind_speed_10m_max");
            String[] nap = {
                "Ma", "Holnap"
            };
            // At most today and tomorrow, and fewer if the forecast is shorter.
            for (int i = 0; i < 2 && i < k.length(); i++) {
                int kk = k.getInt(i);
                if (kk==56 || kk==57 || kk==66 || kk==67) s.append("⚠ ").append(nap[i]).append(": ónos eső, csúszós utak!   ");
                if (kk>=95) s.append("⚠ ").append(nap[i]).append(": zivatar várható.   ");
                if (kk==75 || kk==86) s.append("❄ ").append(nap[i]).append(": erős havazás.   ");
                // Several warnings can stack for one day; values are rounded, so a minimum of -5.4
                // shows as -5.
                if (tmin.getDouble(i) <= -5) s.append("🥶 ").append(nap[i]).append(": erős fagy (").append(Math.round(tmin.getDouble(i))).append(" °C).   ");
                if (tmax.getDouble(i) >= 32) s.append("🥵 ").append(nap[i]).append(": hőség (").append(Math.round(tmax.getDouble(i))).append(" °C) – igyatok sok vizet!   ");
                if (szel.getDouble(i) >= 50) s.append("💨 ").append(nap[i]).append(": erős szél (").append(Math.round(szel.getDouble(i))).append(" km/h).   ");
            }
        } catch (Exception e) { }
        return s.toString();
    }
}
