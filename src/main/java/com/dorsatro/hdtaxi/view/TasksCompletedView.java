/*
 * Draws a countdown dial: a filled circle, a ring arc whose sweep is the remaining seconds as a
 * share of the round's total, and the remaining seconds as text in the middle. Callers push the
 * remaining seconds through setProgress, which raises the stored total whenever a larger value
 * arrives and asks for a redraw. Hiding the view clears the total, so the next round's first value
 * becomes its full ring.
 */
package com.dorsatro.hdtaxi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dorsatro.hdtaxi.R;

/**
 * 圆形倒计时：实心圆 + 按剩余秒数比例的圆环 + 中间的秒数
 */
public class TasksCompletedView extends View {
	private float mRadius;// 圆半径
	private float mStrokeWidth;// 圆环宽度
	private Paint mCirclePaint;
	private Paint mRingPaint;
	private Paint mTextPaint;
	private RectF mOval = new RectF();
	private long mTotal = 0;// 本轮倒计时的总秒数（隐藏后重新计）
	private long mProgress = 0;// 剩余秒数

	public TasksCompletedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Defaults are used as given in pixels when the layout leaves an attribute out: a 40 px
		// radius and an 8 px ring.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TasksCompletedView, 0, 0);
		mRadius = a.getDimension(R.styleable.TasksCompletedView_radius, 40);
		mStrokeWidth = a.getDimension(R.styleable.TasksCompletedView_strokeWidth, 8);
		int circleColor = a.getColor(R.styleable.TasksCompletedView_circleColor, Color.WHITE);
		int ringColor = a.getColor(R.styleable.TasksCompletedView_ringColor, Color.RED);
		a.recycle();

		mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCirclePaint.setColor(circleColor);
		mCirclePaint.setStyle(Paint.Style.FILL);
		mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRingPaint.setColor(ringColor);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(mStrokeWidth);
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(ringColor);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// Text height follows the radius, so a 40 px circle gets 20 px digits.
		mTextPaint.setTextSize(mRadius / 2);
	}

	public void setProgress(long seconds) {
		mProgress = seconds;
		// The largest value seen since the last hide is the total, so the first value of a round
		// draws a full ring; after setProgress(60), setProgress(15) sweeps 360 * 15 / 60 = 90
		// degrees.
		if (seconds > mTotal) {
			mTotal = seconds;
		}
		invalidate();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Only this view's own hiding resets the round, not a parent's visibility change.
		if (changedView == this && visibility != VISIBLE) {
			mTotal = 0;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		canvas.drawCircle(cx, cy, mRadius, mCirclePaint);
		// The stroke is centred on the arc path, so adding half its width puts the ring's inner
		// edge on the circle's rim.
		float r = mRadius + mStrokeWidth / 2;
		mOval.set(cx - r, cy - r, cx + r, cy + r);
		// With no total yet, no ring is drawn and the division by zero is avoided.
		if (mTotal > 0) {
			// The sweep starts at -90 degrees, the top of the circle, and grows clockwise.
			canvas.drawArc(mOval, -90, 360f * mProgress / mTotal, false, mRingPaint);
		}
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Ascent is negative and descent positive, so moving the baseline by minus half their sum
		// centres the glyphs on cy.
		canvas.drawText(mProgress + "", cx, cy - (fm.ascent + fm.descent) / 2, mTextPaint);
	}
}
