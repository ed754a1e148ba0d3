/*
 * Checks that the launcher picks the screen by UI mode. On a TV, Indito starts Fo and finishes
 * itself; otherwise it starts Telefon. Either screen then shows the pairing code from the server.
 */
package com.tormevan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Start: the launcher opens the TV screen on a TV and the phone screen elsewhere. */
public class InditoTest extends Alap {
    @Test public void tvnFoTelefononTelefon() throws Exception {
        tv();
        Indito i = Robolectric.buildActivity(Indito.class).setup().get();
        Intent k = shadowOf(i).getNextStartedActivity();
        assertEquals(Fo.class.getName(), k.getComponent().getClassName());
        assertTrue(i.isFinishing());
        Fo fo = Robolectric.buildActivity(Fo.class, k).setup().get();
        // parKod shows the six-digit code as three digits, a space and three digits, so seven
        // characters means the registration has come back.
        var("kód", () -> fo.parKod.getText().length() == 7);
    }

    /**
     * There is no tv() call here, so the UI mode is not television and Indito takes the phone
     * path.
     */
    @Test public void telefononTelefon() throws Exception {
        Indito i = Robolectric.buildActivity(Indito.class).setup().get();
        Intent k = shadowOf(i).getNextStartedActivity();
        assertEquals(Telefon.class.getName(), k.getComponent().getClassName());
        Telefon t = Robolectric.buildActivity(Telefon.class, k).setup().get();
        var("kód", () -> t.parKod.getText().length() == 7);
    }
}
