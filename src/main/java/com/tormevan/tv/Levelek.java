/*
 * Builds a scrollable screen that lists the stored letters as cards, newest data read once from
 * Allapot.levelek. Each entry's "olvasott" flag picks the card border, its "ido" is shortened for
 * display and its "tipus" picks a call or message label. All letters are marked read only after
 * the cards are built, so the highlight still shows what was unread when the screen opened.
 */
package com.tormevan.tv;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** A beérkezett levelek kártyákban; az olvasatlanok arany kerettel. */
public class Levelek extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView s=new ScrollView(this);
        // The scroll view takes focus so that the up and down arrow keys named in the hint line
        // can scroll it.
        s.setBackgroundColor(Felulet.HATTER); s.setFocusable(true);
        LinearLayout fo=new LinearLayout(this); fo.setOrientation(LinearLayout.VERTICAL);
        int p=Felulet.dp(this,40); fo.setPadding(p,Felulet.dp(this,28),p,p);
        TextView c=Felulet.szoveg(this,"✉ Levelek Pepeától",40,Felulet.SZOVEG,true);
        c.setPadding(0,0,0,Felulet.dp(this,10)); fo.addView(c);
        fo.addView(Felulet.szoveg(this,"Görgetés: ▲ ▼ nyilak · Vissza: \u2b8c gomb",18,Felulet.HALV,false));

        JSONArray l=Allapot.levelek(this);
        // An empty list gets a placeholder line; the loop below then runs zero times.
        if(l.length()==0){
            TextView u=Felulet.szoveg(this,"Még nincs levél.",30,Felulet.HALV,false);
            u.setPadding(0,Felulet.dp(this,40),0,0); fo.addView(u);
        }
        for(int i=0;i<l.length();i++){
            JSONObject o=l.optJSONObject(i);
            // A missing "olvasott" key counts as unread, because optBoolean falls back to false.
            boolean uj=!o.optBoolean("olvasott");
            LinearLayout k=new LinearLayout(this); k.setOrientation(LinearLayout.VERTICAL);
            // Unread cards get a width-3 ARANY border, read ones a width-1 SZEL border; the corner
            // radius is 24 for both.
            k.setBackground(Felulet.kerek(this,Felulet.KARTYA,uj?3:1,uj?Felulet.ARANY:Felulet.SZEL,24));
            k.setPadding(Felulet.dp(this,24),Felulet.dp(this,16),Felulet.dp(this,24),Felulet.dp(this,16));
            // A value of 16 or more characters is cut to its first 16 and its dashes become dots;
            // shorter values are shown unchanged, dashes included.
            String ido=o.optString("ido"); if(ido.length()>=16) ido=ido.substring(0,16).replace('-','.');
            k.addView(Felulet.szoveg(this,(uj?"🆕 ":"")+ido+("hivas".equals(o.optString("tipus"))?"  ·  📞 hívás":"  ·  ✉ üzenet"),18,Felulet.HALV,false));
            TextView sz=Felulet.szoveg(this,o.optString("szoveg"),34,Felulet.SZOVEG,false); sz.setPadding(0,Felulet.dp(this,6),0,0);
            k.addView(sz);
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=Felulet.dp(this,16);
            fo.addView(k,lp);
        }
        s.addView(fo); setContentView(s);
        Allapot.mindOlvasott(this); // megnyitás után minden levél olvasottnak számít
    }
}
