/*
 * Phone-side controller screen: it shows either a pairing card with a six-digit code or a control
 * panel, chosen in valtozott from the "parositva" flag. The panel holds a call button, a message
 * field with templates, a 3×3 remote grid, app shortcuts, a news-ticker editor and a reply log.
 * Every action goes through kuld, which posts a JSON command on a background thread and reports
 * back by toast. While the screen is visible it registers as Allapot.figyelo and the frissit loop
 * reloads the log every four seconds.
 */
package com.tormevan.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** A család telefonos vezérlője a TV-hez. */
public class Telefon extends Activity implements Allapot.Figyelo {
    /**
     * fo is the root column, vezerlo the panel holding every control card, parKartya the pairing
     * card and naplo the log area rebuilt by naploFrissit.
     */
    LinearLayout fo, vezerlo, parKartya, naplo;
    EditText hir, uzenet;
    TextView parKod, allapot;
    /**
     * True only between onResume and onPause; it decides whether frissit reschedules itself.
     */
    boolean lathato;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Felulet.skala=1f;
        ScrollView s=new ScrollView(this); s.setBackgroundColor(Felulet.HATTER); s.setFillViewport(true);
        fo=new LinearLayout(this); fo.setOrientation(LinearLayout.VERTICAL);
        int p=Felulet.dp(this,16); fo.setPadding(p,0,p,p); s.addView(fo);

        // narancs fejléccsík
        View csik=new View(this); csik.setBackgroundColor(Felulet.NARANCS);
        fo.addView(csik, new LinearLayout.LayoutParams(-1,Felulet.dp(this,3)));

        TextView cim=Felulet.szoveg(this,"TormevanOS · Család",24,Felulet.SZOVEG,true);
        cim.setPadding(0,Felulet.dp(this,16),0,0); fo.addView(cim);
        allapot=Felulet.szoveg(this,"Kapcsolódás…",14,Felulet.HALV,false); fo.addView(allapot);

        // ── PÁROSÍTÁS (ha kell) ──
        parKartya=kartya(this,"🔗 Párosítás");
        parKartya.addView(Felulet.szoveg(this,"Tormevan a tv.csalad.example oldalon beírja ezt a kódot, és adsz egy nevet a telefonodnak:",15,Felulet.HALV,false));
        parKod=Felulet.szoveg(this,"…",44,Felulet.ARANY,true); parKod.setGravity(Gravity.CENTER);
        parKod.setLetterSpacing(0.15f); parKartya.addView(parKod);

        // ── PÁROSÍTVA: a vezérlőasztal ──
        vezerlo=new LinearLayout(this); vezerlo.setOrientation(LinearLayout.VERTICAL); fo.addView(vezerlo);

        {   // — CSEVEGŐ-INDÍTÓ —
            Button cseveg=Felulet.gomb(this,"💬 Családi csevegő",0xFF8E5CC9,20);
            LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,Felulet.dp(this,64));
            cp.topMargin=Felulet.dp(this,12); vezerlo.addView(cseveg,cp);
            cseveg.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
                startActivity(new Intent(Telefon.this,CsevegoAblak.class)); }});
        }

        // — HÍVOM, GYERE —
        LinearLayout k=kartya(this,null); vezerlo.removeView(k); vezerlo.addView(k);
        Button hiv=Felulet.gomb(this,"📞 Hívom – gyere, kérlek!",Felulet.PIROS,22);
        k.addView(hiv,new LinearLayout.LayoutParams(-1,Felulet.dp(this,76)));

        // — ÜZENET — (+ gomb-sablonok: egy koppra "Kész az ebéd")
        uzenet=new EditText(this); uzenet.setHint("Üzenet a TV-re…"); stilus(uzenet);
        LinearLayout.LayoutParams up=new LinearLayout.LayoutParams(-1,-2); up.topMargin=Felulet.dp(this,12);
        k.addView(uzenet,up);
        HorizontalScrollView gombok=new HorizontalScrollView(this); gombok.setHorizontalScrollBarEnabled(false);
        LinearLayout gsor=new LinearLayout(this); gombok.addView(gsor);
        String[] sablonok={"🍲 Kész az ebéd","⬇️ Megyek le","📞 Hívj fel","🚪 Nyisd ki a kaput","❤️ Szeretlek"};
        // Tapping a template only fills the message field; sending still needs the send button.
        for(final String sz:sablonok){
            Button g=Felulet.gomb(this,sz,Felulet.KARTYA2,14);
            g.setOnClickListener(new View.OnClickListener(){public void onClick(View v){uzenet.setText(sz);}});
            LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(-2,Felulet.dp(this,44));
            gp.setMargins(0,Felulet.dp(this,8),Felulet.dp(this,8),0); gsor.addView(g,gp);
        }
        k.addView(gombok);
        Button kuldB=Felulet.gomb(this,"✉ Üzenet küldése",Felulet.KEK,18);
        LinearLayout.LayoutParams kp=new LinearLayout.LayoutParams(-1,Felulet.dp(this,60));
        kp.topMargin=Felulet.dp(this,10); k.addView(kuldB,kp);

        // — TÁVIRÁNYÍTÓ —
        k=kartya(this,"📱 Távirányító"); vezerlo.removeView(k); vezerlo.addView(k);
        // 3×3-as rács — minden koppintás egy parancs a TV-nek
        GridLayout rac=new GridLayout(this); rac.setColumnCount(3);
        // Each pair is a label and the command word sent as szoveg with type "tavir"; only "ok"
        // gets the KEK colour.
        String[][] racsGombok={{"🔉","hang-"},{"▲","fel"},{"🔊","hang+"},
                            {"◀","bal"},{"OK","ok"},{"▶","jobb"},
                            {"\u2b8c","vissza"},{"▼","le"},{"🔇","nemit"}};
        for(final String[] gg:racsGombok){
            Button bt=Felulet.gomb(this,gg[0],"ok".equals(gg[1])?Felulet.KEK:Felulet.KARTYA2,24);
            bt.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
                v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                // visszajelez is false, so a remote tap shows a toast only when sending fails.
                kuld("tavir",gg[1],false); }});
            GridLayout.LayoutParams gp=new GridLayout.LayoutParams();
            gp.width=Felulet.dp(this,92); gp.height=Felulet.dp(this,68);
            gp.setMargins(Felulet.dp(this,5),Felulet.dp(this,5),Felulet.dp(this,5),Felulet.dp(this,5));
            rac.addView(bt,gp);
        }
        LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-2,-2); rp.gravity=Gravity.CENTER_HORIZONTAL;
        k.addView(rac,rp);
        HorizontalScrollView appok=new HorizontalScrollView(this); appok.setHorizontalScrollBarEnabled(false);
        LinearLayout app=new LinearLayout(this); appok.addView(app);
        // Shortcuts use the same "tavir" type as the grid, with a screen name as the command.
        String[][] ap={{"🏠 Kezdőlap","haza"},{"▶ YouTube","youtube"},{"🖼️ Képek","kepek"},{"🍽️ Asztal","asztal"},{"✉ Levelek","levelek"}};
        for(final String[] a:ap){
            Button bt=Felulet.gomb(this,a[0],Felulet.KARTYA2,14);
            bt.setOnClickListener(new View.OnClickListener(){public void onClick(View v){kuld("tavir",a[1],false);}});
            LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(-2,Felulet.dp(this,44));
            gp.setMargins(0,Felulet.dp(this,8),Felulet.dp(this,8),0); app.addView(bt,gp);
        }
        k.addView(appok);

        // — CSALÁDI HÍR A FUTÓ SÁVBA —
        k=kartya(this,"\ud83d\udc68\u200d\ud83d\udc69\u200d\ud83d\udc67 Családi hír a TV futó sávjába"); vezerlo.removeView(k); vezerlo.addView(k);
        hir=new EditText(this); hir.setHint("pl. Holnap jönnek a lányok 🎉"); stilus(hir); k.addView(hir);
        LinearLayout nsor=new LinearLayout(this);
        Button mehet=Felulet.gomb(this,"📰 Kiteszem",Felulet.KEK,16);
        Button torol=Felulet.gomb(this,"🧹 Levesz",Felulet.KARTYA2,16);
        // Width 0 with weight 1 splits the row equally; the second button copies these params,
        // right margin included.
        LinearLayout.LayoutParams np=new LinearLayout.LayoutParams(0,Felulet.dp(this,54),1);
        np.setMargins(0,Felulet.dp(this,10),Felulet.dp(this,6),0); nsor.addView(mehet,np);
        nsor.addView(torol,new LinearLayout.LayoutParams(np)); k.addView(nsor);

        // — NAPLÓ —
        k=kartya(this,"Válaszok és csengetések"); vezerlo.removeView(k); vezerlo.addView(k);
        naplo=new LinearLayout(this); naplo.setOrientation(LinearLayout.VERTICAL); k.addView(naplo);

        setContentView(s);

        hiv.setOnClickListener(new View.OnClickListener(){public void onClick(View v){kuld("hivas","",true);}});
        kuldB.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // Text is trimmed; a blank message shows a hint and sends nothing, otherwise the field
            // is cleared at once without waiting for the result.
            String sz=uzenet.getText().toString().trim();
            if(sz.length()==0) Toast.makeText(Telefon.this,"Írj üzenetet.",Toast.LENGTH_SHORT).show();
            else { kuld("uzenet",sz,true); uzenet.setText(""); }
        }});
        mehet.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // Blank news is ignored here; taking news down is done by torol, which sends an empty
            // text.
            String sz=hir.getText().toString().trim(); if(sz.length()>0) kuld("hir",sz,true); }});
        torol.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            hir.setText(""); kuld("hir","",true); }});

        Kapcsolat.indit(this);
    }

    /**
     * Makes a rounded card with an optional bold title, appends it to vezerlo once that exists,
     * otherwise to fo, and returns it for filling.
     */
    LinearLayout kartya(Context c, String cim){
        LinearLayout k=new LinearLayout(c); k.setOrientation(LinearLayout.VERTICAL);
        k.setBackground(Felulet.kerek(c,Felulet.KARTYA,1,Felulet.SZEL,22));
        int p=Felulet.dp(c,16); k.setPadding(p,p,p,p);
        if(cim!=null){ TextView t=Felulet.szoveg(c,cim,18,Felulet.SZOVEG,true); t.setPadding(0,0,0,Felulet.dp(c,8)); k.addView(t); }
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=Felulet.dp(c,12);
        (vezerlo!=null?vezerlo:fo).addView(k,lp); return k;
    }
    void stilus(EditText e){ e.setTextColor(Felulet.SZOVEG); e.setHintTextColor(Felulet.HALV); e.setTextSize(17);
        e.setBackground(Felulet.kerek(this,Felulet.HATTER,1,Felulet.SZEL,16));
        int p=Felulet.dp(this,12); e.setPadding(p,p,p,p); e.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); }

    /**
     * Sends id, tipus, szoveg and eszkoz "*" to "/api/tv/m/kuld" off the UI thread. A reply
     * without "ok" yields its "uzenet" (or "hiba"), an exception yields "nincs kapcsolat".
     */
    void kuld(final String tipus,final String szoveg,final boolean visszajelez){
        new Thread(new Runnable(){public void run(){
            String hiba=null;
            try{ JSONObject bo=new JSONObject(); bo.put("id",Allapot.id(Telefon.this)); bo.put("tipus",tipus); bo.put("szoveg",szoveg); bo.put("eszkoz","*");
                JSONObject v=Allapot.keres(Telefon.this,"/api/tv/m/kuld",bo,20); if(!v.optBoolean("ok")) hiba=v.optString("uzenet","hiba"); }
            catch(Exception e){ hiba="nincs kapcsolat"; }
            final String h=hiba;
            // Errors are always shown; success only when visszajelez is set. Either way the log is
            // reloaded afterwards.
            if(visszajelez||h!=null) Allapot.fo.post(new Runnable(){public void run(){
                // Success text depends on tipus: hivas, hir, or anything else as a plain sent
                // note.
                Toast.makeText(Telefon.this, h!=null?"⚠ "+h:("hivas".equals(tipus)?"📞 Hívás elküldve a TV-re":("hir".equals(tipus)?"📰 Kész":"✉ Elküldve")),Toast.LENGTH_SHORT).show();
                naploFrissit(); }});
        }}).start();
    }

    void naploFrissit(){
        // An unpaired phone makes no request and leaves the log as it is.
        if(!Allapot.prefs(this).getBoolean("parositva",false)) return;
        new Thread(new Runnable(){public void run(){
            // A failed request leaves v null; the posted step then returns early, so the old log
            // entries stay on screen.
            JSONObject v=null; try{ v=Allapot.keres(Telefon.this,"/api/tv/m/lista?id="+Allapot.id(Telefon.this),null,15); }catch(Exception e){}
            final JSONObject fv=v;
            Allapot.fo.post(new Runnable(){public void run(){
                if(fv==null||!fv.optBoolean("ok")) return;
                naplo.removeAllViews();
                JSONArray es=fv.optJSONArray("esemenyek");
                // At most the first 15 events are shown, in the order received; a missing array
                // gives an empty log.
                for(int i=0;es!=null&&i<es.length()&&i<15;i++){
                    JSONObject o=es.optJSONObject(i);
                    String mi;
                    // The irany test comes first, so such events show as a doorbell whatever their
                    // tipus; then news, where blank text reads "(levéve)"; then calls and messages
                    // with their reply state from "valasz".
                    if("tormevan".equals(o.optString("irany"))) mi="🔔 Megnyomták a Családi csengőt!";
                    else if("hir".equals(o.optString("tipus"))) mi="📰 Családi hír: "+(o.optString("szoveg").trim().length()>0?o.optString("szoveg"):"(levéve)");
                    else mi=("hivas".equals(o.optString("tipus"))?"📞 ":"✉ ")+o.optString("szoveg")+"\n"+("ok".equals(o.optString("valasz"))?"✅ OK":("kesobb".equals(o.optString("valasz"))?"⏰ Később":"⏳ még nem látta"));
                    LinearLayout k=new LinearLayout(Telefon.this); k.setOrientation(LinearLayout.VERTICAL);
                    k.setBackground(Felulet.kerek(Telefon.this,Felulet.KARTYA2,0,0,14));
                    int pp=Felulet.dp(Telefon.this,10); k.setPadding(pp,pp,pp,pp);
                    k.addView(Felulet.szoveg(Telefon.this,o.optString("ido"),12,Felulet.HALV,false));
                    k.addView(Felulet.szoveg(Telefon.this,mi,15,Felulet.SZOVEG,false));
                    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=Felulet.dp(Telefon.this,8);
                    naplo.addView(k,lp);
                }
            }});
        }}).start();
    }

    /**
     * Reloads the log and re-posts itself every 4000 ms while lathato; onPause clears the flag and
     * removes pending runs, which ends the loop.
     */
    final Runnable frissit=new Runnable(){public void run(){
        naploFrissit(); if(lathato) Allapot.fo.postDelayed(this,4000); }};
    /**
     * valtozott runs at once so the pairing/panel switch matches the stored state before the first
     * refresh.
     */
    @Override protected void onResume(){ super.onResume(); lathato=true; Allapot.figyelo=this; valtozott(); Allapot.fo.post(frissit); }
    /**
     * Clears figyelo only if it still points here, so a listener registered by another screen
     * stays in place.
     */
    @Override protected void onPause(){ super.onPause(); lathato=false; Allapot.fo.removeCallbacks(frissit); if(Allapot.figyelo==this) Allapot.figyelo=null; }
    @Override public void valtozott(){
        boolean kesz=Allapot.prefs(this).getBoolean("parositva",false);
        String kod=Allapot.prefs(this).getString("kod","");
        parKartya.setVisibility(kesz?View.GONE:View.VISIBLE);
        vezerlo.setVisibility(kesz?View.VISIBLE:View.GONE);
        // A six-character code is shown split, e.g. "482913" as "482 913"; any other length shows
        // "…".
        parKod.setText(kod.length()==6?kod.substring(0,3)+" "+kod.substring(3):"…");
        allapot.setText(Allapot.kapcsolat);
    }
}
