/*
 * Draws the bar's current progress value with a percent sign, centred in white size-30 text over
 * the normal progress bar. Every constructor calls setupPaint, so the paint is ready before the
 * first onDraw.
 */
package org.elmetra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarWithCaption extends ProgressBar{
	private Paint mPaint = null;
	private Rect mBounds = new Rect();
	
	public ProgressBarWithCaption(Context tContext) {
		super(tContext);
		setupPaint();
	}
	
	public ProgressBarWithCaption(Context tContext,AttributeSet attributeSet){
		super(tContext,attributeSet);
		setupPaint();
	}
	public ProgressBarWithCaption(Context tContext,AttributeSet attributeSet,int defStyle){
		super(tContext,attributeSet,defStyle);
		setupPaint();
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
				
		String tCaption = String.valueOf(this.getProgress()) + "%";
		
		// This measures the caption into the reused mBounds rect, so no new Rect is made on each
		// draw.
		mPaint.getTextBounds(tCaption, 0, tCaption.length(), mBounds);
		
		// Subtracting the text bounds' centre centres the text in the view. For example, with
		// width 200 and bounds centerX 25, x is 100 - 25 = 75.
		canvas.drawText(tCaption, getWidth() / 2 - mBounds.centerX(),
			      getHeight() / 2 - mBounds.centerY(), mPaint);
	}
	
	private void setupPaint(){
		mPaint = new Paint();
	    mPaint.setColor(Color.WHITE);
	    mPaint.setTextSize(30);
	}
}
