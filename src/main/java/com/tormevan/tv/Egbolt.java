/*
 * Paints an animated sky backdrop on a Canvas from a weather code, a day/night flag and a wind
 * speed set through beallit. Random positions for clouds, particles and stars are kept in parallel
 * float arrays that elokeszit fills lazily on the first onDraw after a change. Each frame then
 * moves them by the elapsed time and draws layers back to front: gradient, stars or sun/moon,
 * hills, clouds, fog, particles, lightning. The frame loop runs only while indit(true) is in
 * effect and the window is visible.
 */
package com.tormevan.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import java.util.Calendar;
import java.util.Random;

/** Canvas-ra rajzolt, animált időjárás-háttér.
 *  Bemenet: időjárás-kód, nappal/éjszaka, szélerősség. Animál: vonuló felhők, eső/havazás
 *  (szél szerinti dőléssel), zivatar-villanás, éjszakai csillagok+hold, évszakos részecskék. */
public class Egbolt extends View {

    /**
     * kod feeds every weather predicate below; szel is taken as km/h, per beallit's parameter
     * name, and scales cloud drift, particle slant and sideways drift.
     */
    int kod = 1; boolean nappal = true;
    float szel = 8f;
    boolean fut = false;    // csak látható ablaknál pörögjön

    // animációs állapot (egyszer tölti, utána csak mozgatja)
    float[] cloudX, cloudY, cloudSize, cloudSpeed;
    /**
     * Entries at the same index describe one particle; particleAngle is a phase advanced each
     * frame and used for sway, leaf rotation or firefly blinking.
     */
    float[] particleX, particleY, particleSpeed, particleAngle;
    float[] starX, starY, starAngle;
    /**
     * villam counts down the frames of a lightning flash; kovVillam is the wall-clock time in ms
     * of the next flash; elozo is the previous frame's time, with 0 meaning no previous frame.
     */
    int villam = 0; long kovVillam = 0; long elozo = 0;
    float lightningX;

    final Random random = new Random();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path ut = new Path();

    public Egbolt(Context ctx) {
        super(ctx);
        // A hardware layer makes the view render through the GPU, which suits the Path and
        // gradient fills redrawn on every frame.
        setLayerType(View.LAYER_TYPE_HARDWARE, null); // Path+gradientek hardveresen
    }

    /** a hívó állítja az adatot; a tömbök a következő rajzoláskor újraépülnek */
    void beallit(int wmoKod, boolean nappalVan, float szelKmh) {
        kod = wmoKod; nappal = nappalVan; szel = szelKmh;
        // Nulling the arrays makes the next onDraw call elokeszit, so counts are resized for the
        // new code; stars are rebuilt at the same time.
        cloudX = null; particleX = null;  // másik időjáráshoz más sűrűség kellhet
    }

    /** Animáció indítása/leállítása; indításkor azonnal újrarajzol. */
    void indit(boolean l) {
        fut = l;
        // Clearing elozo forces the first dt to 0.033 s, so objects do not jump by the whole
        // paused interval; passing false only stops onDraw from scheduling the next frame.
        if (l) { elozo = 0; invalidate(); }
    }

    static int evszak() { // 0 tavasz, 1 nyár, 2 ősz, 3 tél
        // Calendar months start at 0: Dec–Feb give winter (3), Mar–May spring (0), Jun–Aug summer
        // (1), Sep–Nov autumn (2).
        int m = Calendar.getInstance().get(Calendar.MONTH); // 0=jan
        if (m <= 1 || m == 11) return 3;
        if (m <= 4) return 0;
        if (m <= 7) return 1;
        return 2;
    }
    /**
     * Codes 95 and above count as both rain and thunderstorm, so storms also get rain particles.
     */
    boolean eso()   { return (kod >= 51 && kod <= 67) || (kod >= 80 && kod <= 82) || kod >= 95; }
    boolean ho()    { return (kod >= 71 && kod <= 77) || kod == 85 || kod == 86; }
    boolean zivatar(){ return kod >= 95; }
    boolean kodos() { return kod == 45 || kod == 48; }
    /**
     * Example: code 0 gives 2 clouds, codes 1–2 give 5, anything higher gives 9.
     */
    int felhoDb()   { return kod == 0 ? 2 : (kod <= 2 ? 5 : 9); }

    /**
     * Fog codes 45 and 48 also satisfy this, so fog gets the overcast sky and dimmed hills.
     */
    boolean borus() { return kod >= 3; }   // borult/köd → szürkébb, sötétebb ég

    void elokeszit(int w, int h) {
        // felhők a felső sávban
        int fd = felhoDb();
        cloudX = new float[fd]; cloudY = new float[fd]; cloudSize = new float[fd]; cloudSpeed = new float[fd];
        for (int i = 0; i < fd; i++) {
            // Starting x spans −0.15w to 1.15w, so some clouds begin partly off screen.
            cloudX[i] = random.nextFloat() * w * 1.3f - w * 0.15f;
            cloudY[i] = h * (0.05f + random.nextFloat() * 0.35f);
            cloudSize[i] = h * (0.12f + random.nextFloat() * 0.14f);
            cloudSpeed[i] = 0.4f + random.nextFloat() * 0.8f;
        }
        // részecskék: eső/havazás, különben évszak szerinti levél/szirom/szentjánosbogár
        int pd;
        if (eso()) {
            // Heavier or stormy rain gets 260 drops, lighter rain 150; the season only matters
            // when there is neither rain nor snow.
            pd = (zivatar() || (kod >= 63 && kod <= 65) || kod == 67 || kod >= 81) ? 260 : 150;
        } else if (ho()) {
            pd = 170;
        } else if (evszak() == 2) {
            pd = 26;  // ősz: levelek
        } else if (evszak() == 0) {
            pd = 30;  // tavasz: szirmok
        } else if (evszak() == 1 && !nappal) {
            pd = 28;  // nyári éjszaka: szentjánosbogarak
        } else {
            pd = 0;   // tiszta kép
        }
        particleX = new float[pd]; particleY = new float[pd]; particleSpeed = new float[pd]; particleAngle = new float[pd];
        for (int i = 0; i < pd; i++) {
            particleX[i] = random.nextFloat() * w;
            particleY[i] = random.nextFloat() * h;
            particleSpeed[i] = 0.6f + random.nextFloat() * 0.8f;
            // 6.28 is roughly 2π, giving each particle a random starting phase.
            particleAngle[i] = random.nextFloat() * 6.28f;
        }
        // csillagok éjszakára
        starX = new float[90]; starY = new float[90]; starAngle = new float[90];
        for (int i = 0; i < 90; i++) {
            starX[i] = random.nextFloat() * w;
            // Stars are placed only in the top 60% of the height, above the hills.
            starY[i] = random.nextFloat() * h * 0.6f;
            starAngle[i] = random.nextFloat() * 6.28f;
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        // Before layout the width is 0; returning here also skips rescheduling, so the loop waits
        // for another invalidate.
        if (w == 0) return;
        if (cloudX == null || particleX == null) elokeszit(w, h);

        long most = System.currentTimeMillis();
        // Example: frames 50 ms apart give dt 0.05; a 2 s stall is capped at 0.1, so objects never
        // leap more than a tenth of a second's travel.
        float dt = (elozo == 0) ? 0.033f : Math.min(0.1f, (most - elozo) / 1000f);
        elozo = most;

        // --- háttérgradiens: éj sötétkék, nap világoskék, zivatar szürke, évszak szerinti alja ---
        int sev = evszak();
        int eg1, eg2;
        // Night is checked first and storm before rain, because storm codes also pass eso().
        if (!nappal) { eg1 = 0xFF070F24; eg2 = borus() ? 0xFF1A2438 : 0xFF1B2D55; }     // éj
        else if (zivatar()) { eg1 = 0xFF2A3346; eg2 = 0xFF4A5468; }       // zivatar
        else if (eso() || borus()) { eg1 = 0xFF4E6481; eg2 = 0xFF8FA3BA; }// eső/borult
        else if (ho()) { eg1 = 0xFF7F95B4; eg2 = 0xFFD6E1EE; }            // hó
        else {
            eg1 = sev == 3 ? 0xFF4E86D6 : 0xFF2F7FE0;                      // tél/többi kék ég
            // Clear daytime sky: winter gets its own top colour, and the bottom colour differs for
            // autumn, winter and the other seasons.
            eg2 = sev == 2 ? 0xFFF3C58B : sev == 3 ? 0xFFCFE3F7 : 0xFF9ED2FF; // ősz/tél/többi
        }
        // A new gradient spanning the full height is built every frame; the shader is cleared
        // afterwards so later fills use plain colours.
        paint.setShader(new LinearGradient(0, 0, 0, h, eg1, eg2, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, paint);
        paint.setShader(null);

        // --- csillagok (éjszaka, csak tiszta égen) és hold ---
        if (!nappal) {
            if (!borus()) {
                for (int i = 0; i < starX.length; i++) {
                    starAngle[i] += dt * 1.5f;
                    // Alpha oscillates between 10 and 230; radii cycle 1.6, 2.6, 3.6 by index.
                    int a = (int) (120 + 110 * Math.sin(starAngle[i]));
                    paint.setColor(Color.argb(a, 255, 255, 255));
                    c.drawCircle(starX[i], starY[i], 1.6f + (i % 3), paint);
                }
            }
            // hold + sarló-árnyék
            paint.setColor(0xFFF3F0D8);
            c.drawCircle(w * 0.82f, h * 0.16f, h * 0.06f, paint);
            paint.setColor(eg1);
            // A slightly offset, smaller disc in the sky's top colour covers part of the moon,
            // leaving a crescent.
            c.drawCircle(w * 0.82f + h * 0.025f, h * 0.15f, h * 0.055f, paint);
        } else if (!borus() || kod == 3) {
            // nap + korona; borús égen csak a 3-as kódnál
            float sx = w * 0.82f, sy = h * 0.17f, sr = h * 0.075f;
            // The glow fades from semi-transparent to fully transparent at 3.2 times the sun
            // radius.
            paint.setShader(new RadialGradient(sx, sy, sr * 3.2f,
                    0x66FFE9A8, 0x00FFE9A8, Shader.TileMode.CLAMP));
            c.drawCircle(sx, sy, sr * 3.2f, paint);
            paint.setShader(null);
            paint.setColor(borus() ? 0xCCFFF2C4 : 0xFFFFE27A); // borúsan tompa korong
            c.drawCircle(sx, sy, sr, paint);
        }

        // --- tájsziluett 2 sávban (évszak-színezéssel) ---
        int tavoli, kozeli;
        if (sev == 3) { tavoli = 0xFFE8F0F8; kozeli = 0xFFC9D8E8; }       // tél: hófedte
        else if (sev == 2) { tavoli = 0xFFB8692E; kozeli = 0xFF8E4A22; }  // ősz: rozsda/barna
        else if (sev == 0) { tavoli = 0xFF6DBE5A; kozeli = 0xFF4C9F44; } // tavasz: friss zöld
        else { tavoli = 0xFF3F9A4A; kozeli = 0xFF2D7A3A; }                 // nyár: sűrű zöld
        // Night dims hill colours to 35% and 30%, overcast or rain to 75% and 70%.
        if (!nappal) { tavoli = sotetit(tavoli, 0.35f); kozeli = sotetit(kozeli, 0.30f); }
        else if (borus() || eso()) { tavoli = sotetit(tavoli, 0.75f); kozeli = sotetit(kozeli, 0.70f); }
        // The far hill band is a curve across 70–86% of the height, closed down to the bottom
        // edge; the near band below is drawn over it.
        ut.reset(); ut.moveTo(0, h * 0.80f);
        ut.cubicTo(w * 0.25f, h * 0.70f, w * 0.45f, h * 0.86f, w * 0.70f, h * 0.76f);
        ut.cubicTo(w * 0.85f, h * 0.71f, w * 0.95f, h * 0.78f, w, h * 0.75f);
        ut.lineTo(w, h); ut.lineTo(0, h); ut.close();
        paint.setColor(tavoli);
        c.drawPath(ut, paint);
        ut.reset(); ut.moveTo(0, h * 0.90f);
        ut.cubicTo(w * 0.30f, h * 0.82f, w * 0.60f, h * 0.95f, w, h * 0.86f);
        ut.lineTo(w, h); ut.lineTo(0, h); ut.close();
        paint.setColor(kozeli);
        c.drawPath(ut, paint);

        // --- felhők: a szél jobbra sodorja őket ---
        float cloudDrift = 6f + szel * 1.6f; // szélerősség gyorsítja a felhőket
        int felhoSzin = !nappal ? 0x55B8C4DA : (zivatar() ? 0xEE59647A : (eso() || borus()) ? 0xDDC3CDD9 : 0xEEFFFFFF);
        for (int i = 0; i < cloudX.length; i++) {
            cloudX[i] += cloudSpeed[i] * cloudDrift * dt;
            // Once a cloud is fully past the right edge it restarts just left of the screen at a
            // new height, keeping its size and speed.
            if (cloudX[i] - cloudSize[i] * 2f > w) {
                cloudX[i] = -cloudSize[i] * 2f;
                cloudY[i] = h * (0.05f + random.nextFloat() * 0.35f);
            }
            felho(c, cloudX[i], cloudY[i], cloudSize[i], felhoSzin);
        }

        // --- köd-réteg (kód 45/48): az alsó sávot párába vonja ---
        if (kodos()) {
            paint.setColor(0x66E6EBF2);
            c.drawRect(0, h * 0.45f, w, h, paint);
        }

        // --- részecske-animáció: eső/hó/levél/szirom + szél-ferdítés ---
        float szelDir = Math.min(0.6f, szel / 60f); // szél szerinti dőlés
        for (int i = 0; i < particleX.length; i++) {
            if (eso()) {
                particleY[i] += h * 1.3f * particleSpeed[i] * dt;
                particleX[i] += h * 1.3f * particleSpeed[i] * dt * szelDir;
                // Drops leaving the bottom restart above the top, with x spread from −0.2w to w so
                // the slant still covers the left edge.
                if (particleY[i] > h) { particleY[i] = -20; particleX[i] = random.nextFloat() * w * 1.2f - w * 0.2f; }
                paint.setColor(0x99DCE8F5);
                paint.setStrokeWidth(2.2f);
                c.drawLine(particleX[i], particleY[i], particleX[i] - 14 * szelDir, particleY[i] - 22, paint);
            } else if (ho()) {
                particleAngle[i] += dt * 1.2f;
                particleY[i] += h * 0.12f * particleSpeed[i] * dt;
                // This sideways step is in pixels per frame, not scaled by dt.
                particleX[i] += (float) Math.sin(particleAngle[i]) * 0.6f + szel * 0.03f;
                if (particleY[i] > h) { particleY[i] = -10; particleX[i] = random.nextFloat() * w; }
                paint.setColor(0xEEFFFFFF);
                c.drawCircle(particleX[i], particleY[i], 2.5f + particleSpeed[i] * 3f, paint);
            } else if (sev == 2) {
                // ősz: színes levelek a szélben
                particleAngle[i] += dt * 2.0f;
                particleY[i] += h * 0.08f * particleSpeed[i] * dt;
                float levelDir = 20f + szel * 2.2f;
                particleX[i] += levelDir * dt + (float) Math.sin(particleAngle[i]) * 1.2f;
                // Leaves leaving the bottom or the right restart above the top with x from −100 to
                // w−100.
                if (particleY[i] > h || particleX[i] > w + 20) { particleY[i] = -20; particleX[i] = random.nextFloat() * w - 100; }
                paint.setColor(i % 3 == 0 ? 0xFFE0702B : i % 3 == 1 ? 0xFFD9A321 : 0xFFB3471E);
                c.save();
                c.rotate((float) Math.toDegrees(particleAngle[i]), particleX[i], particleY[i]);
                c.drawOval(particleX[i] - 9, particleY[i] - 5, particleX[i] + 9, particleY[i] + 5, paint);
                c.restore();
            } else if (sev == 0) {
                // tavasz: rózsaszín/fehér szirmok szálingózva
                particleAngle[i] += dt * 1.6f;
                particleY[i] += h * 0.05f * particleSpeed[i] * dt;
                particleX[i] += (szel + 12f) * dt + (float) Math.sin(particleAngle[i]) * 0.8f;
                if (particleY[i] > h || particleX[i] > w + 20) { particleY[i] = -20; particleX[i] = random.nextFloat() * w - 80; }
                paint.setColor(i % 2 == 0 ? 0xEEFFC1D9 : 0xEEFFFFFF);
                c.drawOval(particleX[i] - 6, particleY[i] - 4, particleX[i] + 6, particleY[i] + 4, paint);
            } else if (sev == 1 && !nappal) {
                // nyári éjszaka: szentjánosbogár-pötty villogva
                particleAngle[i] += dt * 2.5f;
                particleX[i] += (float) Math.cos(particleAngle[i] * 0.7f) * 0.8f;
                particleY[i] += (float) Math.sin(particleAngle[i]) * 0.5f;
                // Fireflies stay in the lower band: any that drift above 0.6h are moved back to
                // between 0.6h and 0.95h.
                if (particleY[i] < h * 0.6f) particleY[i] = h * 0.6f + random.nextFloat() * h * 0.35f;
                int a = (int) (140 + 110 * Math.sin(particleAngle[i] * 2));
                paint.setColor(Color.argb(a, 210, 255, 120));
                c.drawCircle(particleX[i], particleY[i], 3.5f, paint);
            }
        }

        // --- zivatar villanás ---
        if (zivatar()) {
            // kovVillam starts at 0, so the first storm frame flashes at once; later flashes
            // follow 4–11 s apart.
            if (most > kovVillam) {
                villam = 9;
                lightningX = w * (0.15f + random.nextFloat() * 0.7f);
                kovVillam = most + 4000 + random.nextInt(7000);
            }
            if (villam > 0) {
                // Example: villam 9 gives alpha 144, falling by 16 per frame to 16 over nine
                // frames, about 450 ms at the 50 ms frame delay.
                int a = villam * 16;
                paint.setColor(Color.argb(a, 255, 255, 255));
                c.drawRect(0, 0, w, h, paint);
                // The bolt shows only while villam is 9–6, four frames; its six jagged segments
                // are re-randomised each frame.
                if (villam > 5) {
                    paint.setColor(0xFFFFF7C2);
                    paint.setStrokeWidth(4f);
                    float x = lightningX, y = h * 0.2f;
                    for (int seg = 0; seg < 6; seg++) {
                        float nx = x + (random.nextFloat() - 0.5f) * 60, ny = y + h * 0.09f;
                        c.drawLine(x, y, nx, ny, paint);
                        x = nx; y = ny;
                    }
                }
                villam--;
            }
        }

        // újrarajzolás kb. 20 fps-sel, amíg fut és látható
        if (fut && getWindowVisibility() == View.VISIBLE) postInvalidateDelayed(50);
    }

    /**
     * A cloud is a flat oval plus three overlapping circles, all sized from s and placed relative
     * to (x, y).
     */
    void felho(Canvas c, float x, float y, float s, int szin) {
        paint.setColor(szin);
        c.drawOval(x - s * 1.1f, y - s * 0.25f, x + s * 1.1f, y + s * 0.35f, paint);
        c.drawCircle(x - s * 0.45f, y - s * 0.1f, s * 0.42f, paint);
        c.drawCircle(x + s * 0.15f, y - s * 0.28f, s * 0.55f, paint);
        c.drawCircle(x + s * 0.65f, y - s * 0.05f, s * 0.38f, paint);
    }

    /**
     * Each RGB channel is multiplied by f and alpha becomes opaque; example: a channel of 200 with
     * f 0.35 becomes 70.
     */
    static int sotetit(int szin, float f) {
        int r = (int) (Color.red(szin) * f);
        int g = (int) (Color.green(szin) * f);
        int b = (int) (Color.blue(szin) * f);
        return Color.rgb(r, g, b);
    }
}
