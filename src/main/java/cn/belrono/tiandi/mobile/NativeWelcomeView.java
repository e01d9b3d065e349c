/*
 * Draws a decorative welcome background: a radial gradient, a fixed field of dots, and four rings
 * of rays that expand and fade. While animating, each frame schedules the next only if the view is
 * actually visible. Visibility combines the host flag, attachment, shown state, window visibility
 * and window focus. The listener hears only changes in that combined value. When animation is off,
 * one fixed frame is drawn.
 */
package cn.belrono.tiandi.mobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

final class NativeWelcomeView extends View {
  
  /**
   * Decided once at construction, so later changes to the animator or accessibility settings have
   * no effect on this view.
   */
  private final boolean animate;
  
  /**
   * Detaching resets this to false, so the host must call hostActive(true) again after the view is
   * reattached.
   */
  private boolean hostActive = false;
  
  private boolean lastVisible = false;
  
  private final VisibilityListener listener;
  
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  
  private final long started = SystemClock.elapsedRealtime();
  
  NativeWelcomeView(Context context, VisibilityListener listener) {
    super(context);
    this.listener = listener;
    AccessibilityManager accessibilityManager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    // No animation when animators are off or touch exploration is on.
    this.animate = ValueAnimator.areAnimatorsEnabled()
        && (accessibilityManager == null || !accessibilityManager.isTouchExplorationEnabled());
    // The view is pure decoration.
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }
  
  private void publishVisibility() {
    // Only transitions are reported, so repeated callbacks with the same result stay silent.
    boolean visible = actuallyVisible();
    if (this.lastVisible != visible) {
      this.lastVisible = visible;
      this.listener.changed(visible);
    } 
  }
  
  boolean actuallyVisible() {
    return this.hostActive && isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE && hasWindowFocus();
  }
  
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    publishVisibility();
  }
  
  protected void onDetachedFromWindow() {
    // Cleared before super runs, so the listener hears false while the view is still attached.
    this.hostActive = false;
    publishVisibility();
    super.onDetachedFromWindow();
  }
  
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float width = getWidth();
    float height = getHeight();
    // The gradient is rebuilt on every draw so it always matches the current size.
    this.paint.setShader(new RadialGradient(0.5F * width, 0.35F * height, Math.max(width, height), new int[] { -15316141, -16378078 }, null, Shader.TileMode.CLAMP));
    canvas.drawRect(0.0F, 0.0F, width, height, this.paint);
    this.paint.setShader(null);
    this.paint.setColor(-5584700);
    // Dot positions come from modular arithmetic, so the layout is the same on every frame. For
    // example, i = 1 sits at 73/101 of the width and 43/97 of the height, with alpha 109 and
    // radius 1.7.
    for (int i = 0; i < 37; i++) {
      this.paint.setAlpha(i * 29 % 150 + 80);
      canvas.drawCircle(i * 73 % 101 / 101.0F * width, i * 43 % 97 / 97.0F * height, (i % 3) * 0.5F + 1.2F, this.paint);
    } 
    this.paint.setAlpha(255);
    long elapsed = 950L;
    if (this.animate)
      elapsed = SystemClock.elapsedRealtime() - this.started; 
    int[] colors = { -11139, -6691126, -4666630, -935216 };
    for (int ring = 0; ring < 4; ring++) {
      float phase;
      if (this.animate) {
        // Each ring is 530 ms later in a 2600 ms cycle, so at elapsed 0 ring 1 has phase 530/2600
        // ≈ 0.20. As the phase grows, the radius widens from 7% to 31% of the shorter side and the
        // alpha falls from 205 to 0.
        phase = ((elapsed + (ring * 530)) % 2600L) / 2600.0F;
      } else {
        phase = 0.46F;
      } 
      float centerX = width * (0.16F + ring * 0.225F);
      float centerY = height * ((ring % 2) * 0.14F + 0.18F);
      float radius = Math.min(width, height) * (0.07F + phase * 0.24F);
      this.paint.setColor(colors[ring]);
      this.paint.setAlpha(Math.max(0, (int)((1.0F - phase) * 205.0F)));
      this.paint.setStrokeWidth(getResources().getDisplayMetrics().density * 1.5F);
      for (int ray = 0; ray < 20; ray++) {
        double angle = Math.PI * 2 * ray / 20.0D;
        float x = centerX + (float)Math.cos(angle) * radius;
        // Rays sink by phase² × 3.5% of the height, so the drop speeds up late in the cycle.
        float y = centerY + (float)Math.sin(angle) * radius + phase * phase * height * 0.035F;
        // Each ray is a short inward tick, one tenth of the radius long, ending in a dot.
        canvas.drawLine(x - (float)Math.cos(angle) * radius * 0.1F, y - (float)Math.sin(angle) * radius * 0.1F, x, y, this.paint);
        canvas.drawCircle(x, y, 2.5F, this.paint);
      } 
    } 
    this.paint.setAlpha(255);
    // The loop stops by itself once the view is not visible, and it restarts from invalidate in
    // hostActive(true) or when the window regains focus.
    if (this.animate && actuallyVisible())
      postInvalidateOnAnimation(); 
  }
  
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    publishVisibility();
    if (hasFocus)
      invalidate(); 
  }
  
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    publishVisibility();
  }
  
  void hostActive(boolean hostActive) {
    this.hostActive = hostActive;
    publishVisibility();
    if (hostActive)
      invalidate(); 
  }
  
  interface VisibilityListener {
    void changed(boolean visible);
  }
}
