/*
 * Draws an analogue clock face with twelve ticks and hour, minute and second hands from the
 * current local time, then schedules its own next redraw. The single Paint is shared by onDraw and
 * mutato, so every drawing step sets style, width and colour again before use.
 */
package com.tormevan.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Calendar;

/** Analóg óra. */
public class Ora extends View {
    final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
    public Ora(Context c){super(c);}
    @Override protected void onDraw(Canvas canvas){
        // The 6 px margin keeps the 3 px outer ring inside the view.
        float w=getWidth(), h=getHeight(), r=Math.min(w,h)/2f-6, cx=w/2, cy=h/2;
        // tárcsa
        p.setStyle(Paint.Style.FILL); p.setColor(0x33FFFFFF); canvas.drawCircle(cx,cy,r,p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3); p.setColor(0x88FFFFFF); canvas.drawCircle(cx,cy,r,p);
        // osztásvonalak a számok helyén
        p.setStrokeCap(Paint.Cap.ROUND);
        for(int i=0;i<12;i++){
            double a=2*Math.PI*i/12.0;
            // Every third tick (12, 3, 6, 9) starts at 0.80 of the radius and is thicker; the rest
            // start at 0.88; all end at 0.95.
            float f=i%3==0?0.80f:0.88f;
            p.setStrokeWidth(i%3==0?5:3); p.setColor(0xCCFFFFFF);
            // Angles run clockwise from twelve: x uses sin and y uses minus cos because screen y
            // grows downward.
            canvas.drawLine(cx+(float)Math.sin(a)*r*f, cy-(float)Math.cos(a)*r*f,
                            cx+(float)Math.sin(a)*r*0.95f, cy-(float)Math.cos(a)*r*0.95f, p);
        }
        Calendar t=Calendar.getInstance();
        // Fractions make the hands glide: at 3:30:00 min is 30 and hor is 3.5, so the hour hand
        // sits halfway to 4; HOUR is 0–11, matching the /12 below.
        float sec=t.get(Calendar.SECOND), min=t.get(Calendar.MINUTE)+sec/60f,
              hor=t.get(Calendar.HOUR)+min/60f;
        mutato(canvas,cx,cy,r*0.52f,hor/12f,9,Felulet.NARANCS);   // óramutató
        mutato(canvas,cx,cy,r*0.78f,min/60f,6,0xFF8FC1FF);        // percmutató
        mutato(canvas,cx,cy,r*0.85f,sec/60f,2.5f,0xFFFF8A96);     // másodpercmutató
        p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF); canvas.drawCircle(cx,cy,7,p);
        // Waits until the next whole second, e.g. 750 ms at millisecond 250, so the second hand
        // jumps on the boundary.
        postInvalidateDelayed(1000-(System.currentTimeMillis()%1000));
    }
    /**
     * frac is the share of a full turn, where 0 points straight up and 0.25 to three o'clock.
     */
    void mutato(Canvas c,float cx,float cy,float len,float frac,float vast,int szin){
        double a=2*Math.PI*frac;
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(vast); p.setColor(szin);
        c.drawLine(cx,cy,cx+(float)Math.sin(a)*len, cy-(float)Math.cos(a)*len,p);
    }
}
