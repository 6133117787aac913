/*
 * A LinearLayout that paints the insetForeground drawable over the strips covered by system window
 * insets. Constructors load the drawable; fitSystemWindows saves the insets and enables drawing if
 * a drawable exists; draw paints top, bottom, left and right strips over the children. The
 * drawable's callback is set only while the view is attached.
 */
package uk.dralarix.davidoyedepo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

  private Rect insets;
  private Drawable scrimDrawable;
  private Rect tempBounds = new Rect();

  private OnInsetsCallback insetsCallback;

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  /**
   * Reads the same styleable as ScrimInsetsFrameLayout, so one insetForeground attribute serves
   * all three scrim layouts; drawing stays off until insets arrive.
   */
  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (typedArray == null) {
      return;
    }
    scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    typedArray.recycle();
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    // Super draws the children first so the scrim covers them; translating by scroll pins the
    // strips to the visible area.
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (insets != null && scrimDrawable != null) {
      int saveCount = canvas.save();
      canvas.translate(getScrollX(), getScrollY());

      // With insets top 63 and bottom 126 on a 1920-high view, side strips run from 63 to 1794, so
      // the corners are not painted twice.
      tempBounds.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(tempBounds);
      scrimDrawable.draw(canvas);

      tempBounds.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(tempBounds);
      scrimDrawable.draw(canvas);

      tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
      scrimDrawable.setBounds(tempBounds);
      scrimDrawable.draw(canvas);

      tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrimDrawable.setBounds(tempBounds);
      scrimDrawable.draw(canvas);
      canvas.restoreToCount(saveCount);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect rect) {
    // Stores a copy of the insets and returns true to mark them consumed by this view.
    insets = new Rect(rect);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      // Binding the callback only while attached lets the drawable invalidate this view without
      // holding it after detach.
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public interface OnInsetsCallback {
  }
}
