/*
 * Static UI helpers sharing one palette and a global text-size multiplier. kerek builds rounded,
 * optionally outlined fills; allapotos combines two of them into a focus/press-aware background;
 * gomb uses that with vilagosit's lighter colour to make a focusable button that grows on focus;
 * szoveg makes plain labels. All sizes pass through dp or scaled sp.
 */
package com.tormevan.tv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** Felületépítő segédek: paletta, kerekített hátterek, fókuszálható gombok, szövegek.
 *  Kékesszürke-arany téma. */
final class Felulet {

    // paletta
    static final int HATTER = 0xFF0F1A2B, SAV = 0xFF15233A, KARTYA = 0xFF1B2D4B, KARTYA2 = 0xFF28426E;
    /**
     * These constants are the palette used by the helpers below, such as SZEL for the default
     * outline and SZOVEG for button text.
     */
    static final int SZEL = 0xFF2B4170, SZOVEG = 0xFFEEF3FB, HALV = 0xFFA9BCE3;
    static final int KEK = 0xFF4A8CFF, ARANY = 0xFFFFD27A, NARANCS = 0xFFF5A623, PIROS = 0xFFE2556A, ZOLD = 0xFF5FD39A;

    /** szövegméret-szorzó */
    static float skala = 1f;

    static int dp(Context c, float v) {
        // Converts density-independent pixels to whole pixels for the current screen, truncating
        // toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
    }

    /** kerekített, keretes kitöltés */
    static GradientDrawable kerek(Context c, int kitolt, int keretDp, int keretSzin, float sarkokDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(kitolt);
        d.setCornerRadius(dp(c, sarkokDp));
        // A border width of 0 or less leaves the drawable without an outline.
        if (keretDp > 0) d.setStroke(dp(c, keretDp), keretSzin);
        return d;
    }

    /** állapotfüggő háttér: fókuszban/lenyomva világosabb, arany kerettel */
    static StateListDrawable allapotos(Context c, int alapSzin, int fokuszSzin) {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused}, kerek(c, fokuszSzin, 5, ARANY, 28));
        s.addState(new int[]{android.R.attr.state_pressed}, kerek(c, fokuszSzin, 5, ARANY, 28));
        // The empty state set matches everything, so it must stay last; StateListDrawable uses the
        // first matching entry.
        s.addState(new int[]{}, kerek(c, alapSzin, 2, SZEL, 28));
        return s;
    }

    /** fókuszálható gomb, fókuszkor kissé megnő */
    static Button gomb(Context c, String felirat, int alapSzin, float meretSp) {
        Button b = new Button(c);
        b.setText(felirat);
        b.setAllCaps(false);
        b.setTextColor(SZOVEG);
        // skala is read here at creation time, so changing it only affects buttons built
        // afterwards.
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, meretSp * skala);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        // The focused and pressed background uses the base colour lightened by 40 per channel,
        // with a gold border.
        b.setBackground(allapotos(c, alapSzin, vilagosit(alapSzin)));
        b.setFocusable(true);
        // Focusable in touch mode lets the button keep the focus highlight even after touch input.
        b.setFocusableInTouchMode(true);
        b.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean fok) {
                // Focus scales the button to 106% over 120 ms, and losing focus animates it back
                // to 100%.
                v.animate().scaleX(fok ? 1.06f : 1f).scaleY(fok ? 1.06f : 1f).setDuration(120).start();
            }
        });
        return b;
    }

    /** címke/szöveg mérettel és színnel */
    static TextView szoveg(Context c, String felirat, float meretSp, int szin, boolean vastag) {
        TextView t = new TextView(c);
        t.setText(felirat);
        t.setTextColor(szin);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, meretSp * skala);
        if (vastag) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * Example: a channel of 230 becomes 255 after clamping; alpha is always opaque in the result.
     */
    static int vilagosit(int szin) {
        int r = Math.min(255, Color.red(szin) + 40), g = Math.min(255, Color.green(szin) + 40),
                b = Math.min(255, Color.blue(szin) + 40);
        return Color.rgb(r, g, b);
    }

}
