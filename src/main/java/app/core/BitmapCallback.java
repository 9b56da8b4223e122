package app.core;

import android.graphics.Bitmap;

/**
 * Callback notified when a bitmap has been fetched.
 */
public interface BitmapCallback {
  
  /**
   * Called when a bitmap has been fetched.
   */
  void onBitmapReady(Bitmap bitmap);
}
