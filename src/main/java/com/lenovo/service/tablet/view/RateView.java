/*
 * Draws a gray filled circle of the given radius, then a yellow-orange pie wedge over it whose
 * sweep is the rate fraction of a full turn; changeRate stores a new fraction and requests a
 * redraw.
 */
package com.lenovo.service.tablet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class RateView extends View{

	private float radius;
	private float rateValue;
	
	public RateView(Context context) {
		super(context);
	}

	public RateView(Context context, float radius,float rateValue) {
		super(context);
		this.radius = radius;
		this.rateValue = rateValue;
	}

	public void changeRate(float rateValue){
		this.rateValue = rateValue;
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint p = new Paint();
		//画灰色的大圆
		p.setFlags(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.GRAY);
        canvas.drawCircle(radius, radius,radius,p);
        //填充比例值
        p.setColor(Color.rgb(252, 196,73));
        RectF rectF = new RectF(0,0,2*radius,2*radius);
        // A rate of 0.25 gives 90 degrees, swept clockwise from the right edge as a filled wedge
        // because useCenter is true.
        float angle = 360*rateValue;
        canvas.drawArc (rectF, 0,angle,true, p);
	}
	
	
	
	
	
}
