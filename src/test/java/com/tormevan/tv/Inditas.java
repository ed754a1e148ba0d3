package com.tormevan.tv;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the stand-in server, then the app as its host starts it, through
 * Indito, once as a TV and once as a phone. Prints each screen's texts and saves a picture of it
 * under target/. Not part of the test run (its name is no test's).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inditas extends Alap {

    static void mutat(String nev, View v) throws Exception {
        System.out.println("===== " + nev + " =====\n" + szovegek(v));
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream ki = new FileOutputStream("target/" + nev + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, ki); }
        System.out.println("(kép: target/" + nev + ".png)");
    }

    @Test @Config(qualifiers = "w960dp-h540dp-land-xhdpi")
    public void tvKepernyo() throws Exception {
        tv();
        Indito i = Robolectric.buildActivity(Indito.class).setup().get();
        Fo fo = Robolectric.buildActivity(Fo.class, shadowOf(i).getNextStartedActivity()).setup().get();
        var("időjárás és kód", () -> fo.elore.getChildCount() == 5 && fo.parKod.getText().length() == 7);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        mutat("tv", fo.getWindow().getDecorView());
    }

    @Test public void telefonKepernyo() throws Exception {
        Indito i = Robolectric.buildActivity(Indito.class).setup().get();
        Telefon t = Robolectric.buildActivity(Telefon.class, shadowOf(i).getNextStartedActivity()).setup().get();
        var("kód", () -> t.parKod.getText().length() == 7);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        mutat("telefon", t.getWindow().getDecorView());
    }
}
