/*
 * Picks the TV or phone screen from Allapot.tv, starts it and closes itself.
 */
package com.tormevan.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Indito – TV-n a Fo, egyebkent a Telefon kepernyot nyitja meg. */
public class Indito extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        startActivity(new Intent(this, Allapot.tv(this) ? Fo.class : Telefon.class));
        // Finishing keeps this empty launcher out of the back stack.
        finish();
    }
}
