/*
 * Draws a solid core circle and a ring that grows from the core's edge to the view's shorter
 * half-dimension while fading out. A two-second animator drives the ring, repeating and moving
 * progress from 0 to 1. Nothing moves until start() is called. Detaching from the window cancels
 * and drops the animator, so a later start() builds a new one.
 */
package com.rentedex.cmp.m3_base.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扩散动画：中心一个实心圆，外圈一个不断放大、变淡的圆。
 */
public class DiffuseView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = 0xFF3AADFB;
    private int coreColor = 0xFF3AADFB;
    private float progress;
    private ValueAnimator animator;

    public DiffuseView(Context context) {
        super(context);
    }

    public DiffuseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setCoreColor(int coreColor) {
        this.coreColor = coreColor;
        invalidate();
    }

    public void start() {
        // The guard makes repeated start() calls keep a single animator instead of stacking
        // several.
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The core radius is half of the smaller half-dimension: a 200×100 view has cx 100, cy 50
        // and core 25.
        float core = Math.min(cx, cy) / 2f;
        paint.setColor(color);
        // Alpha falls from 255 at progress 0 to 0 at progress 1. It must be set after setColor,
        // because setColor replaces the alpha with the color's own.
        paint.setAlpha((int) (255 * (1 - progress)));
        // The radius grows from core to the smaller half-dimension: with core 25 and
        // half-dimension 50, progress 0.5 gives 25 + 25 × 0.5 = 37.5.
        canvas.drawCircle(cx, cy, core + (Math.min(cx, cy) - core) * progress, paint);
        paint.setColor(coreColor);
        // The core is drawn after the ring so it stays on top. setColor has already restored the
        // color's full alpha.
        canvas.drawCircle(cx, cy, core, paint);
    }
}
