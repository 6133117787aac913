/*
 * Checks custom views and Glide setup under native graphics. ScrollingTextView stays focused with
 * its marquee after the window loses focus. Each ScrimInsets layout draws nothing until
 * fitSystemWindows gives it insets, then paints its insetForeground only in the inset bands. Glide
 * reads a decode format set through the manifest.
 */
package uk.dralarix.davidoyedepo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void scrollingTextViewKeepsItsMarqueeWithoutFocus() {
    ScrollingTextView view = new ScrollingTextView(context);
    view.setSingleLine();
    view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    // Losing window focus must not stop the marquee, which scrolls only while the view reports
    // focus.
    view.onWindowFocusChanged(false);
    assertTrue(view.isFocused());
    assertEquals(TextUtils.TruncateAt.MARQUEE, view.getEllipsize());
  }

  @Test
  public void scrimInsetsViewsDrawTheirForegroundOverTheInsets() throws Exception {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.insetForeground, "#ffff0000").build();
    for (android.view.ViewGroup view : new android.view.ViewGroup[] {
        new ScrimInsetsFrameLayout(context, attrs), new ScrimInsetsLinearLayout(context, attrs),
        new ScrimInsetsRelativeLayout(context, attrs)}) {
      assertTrue(view.willNotDraw());
      // fitSystemWindows is protected, so it is called through reflection.
      Method fit = view.getClass().getDeclaredMethod("fitSystemWindows", Rect.class);
      fit.setAccessible(true);
      // Rect(0, 10, 0, 5) is a top inset of 10 and a bottom inset of 5; true means the insets were
      // consumed, and drawing is switched on.
      assertEquals(true, fit.invoke(view, new Rect(0, 10, 0, 5)));
      assertTrue(!view.willNotDraw());
      view.layout(0, 0, 40, 40);
      Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
      view.draw(new Canvas(bitmap));
      // y=5 is in the top band (0–10), y=37 is in the bottom band (35–40), and y=20 lies between
      // them, so it stays transparent (0).
      assertEquals(Color.RED, bitmap.getPixel(20, 5));
      assertEquals(Color.RED, bitmap.getPixel(20, 37));
      assertEquals(0, bitmap.getPixel(20, 20));
    }
  }

  @Test
  public void glideAppliesGlideConfigurationFromTheManifest() throws Exception {
    com.bumptech.glide.Glide glide = com.bumptech.glide.Glide.get(context);
    // getDecodeFormat is not public, so reflection reads the format Glide was built with.
    Method format = glide.getClass().getDeclaredMethod("getDecodeFormat");
    format.setAccessible(true);
    assertEquals(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
  }
}
