/*
 * Loads a static map image of a transaction's location into this rounded image view. Whenever the
 * transaction is set, the view is laid out, or an animation is marked done, loadImage builds a
 * request URL from the delegate's base URL, the coordinates and the current view size. It then
 * starts a background bitmap download with this view as consumer and caching off. While
 * setAnimationProgress is in effect, no request is made.
 */
package com.lorlemex.core.comp;

import android.content.Context;
import android.util.AttributeSet;

import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.util.App;

public class LocationImageView extends com.lorlemex.core.comp.MintRoundedImageView {
  TxnDto transaction;
  /**
   * Set between setAnimationProgress and setAnimationDone; it blocks loadImage meanwhile, so a
   * layout during an animation starts no download.
   */
  private boolean animationProgress = false; 
  
  public LocationImageView(Context context) {
      super(context);
  }
  
  public LocationImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
  }
  
  public LocationImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
  }
  
  public TxnDto getTransaction() {
    return transaction;
  }
  
  public void setTransaction(TxnDto transaction) {
    this.transaction = transaction;
    loadImage();
  }
  
  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Every layout pass starts a new download for the current size.
    loadImage();
  }
  
  private void loadImage() {
    if (transaction != null && transaction.hasLocation() && !animationProgress) {
      int w = getWidth();
      int h = getHeight();
      // Coordinates joined by a comma, e.g. 10.5 and 20.25 give "10.5,20.25", used both as the map
      // center and for the marker.
      String temp = transaction.getLatitudeDouble() + ","
        + transaction.getLongitudeDouble();
      String url = App.getDelegate().getBaseUrl() + "maps/api/staticmap?";
      url += "center=" + temp + "&";
      url += "zoom=10&";
      // Size is the view's current pixel width and height, so the request follows the laid-out
      // size.
      url += "size=" + w + "x" + h + "&";
      url += "scale=2&";
      url += "sensor=false&";
      url += "markers=color:red%7Clabel:M;%7C" + temp;
      url += "&markers=size:tiny";
      MintUtils.RequestDescriptor rd = new MintUtils.RequestDescriptor();
      rd.consumer = this;
      rd.url = url;
      rd.cache = false;
      MintUtils.downloadBitmapInBackground(rd);
    }
  }
  
  public void setAnimationProgress() {
    animationProgress = true;
  }

  public void setAnimationDone() {
    animationProgress = false;
    if (transaction != null && transaction.hasLocation()) {
      loadImage();
    }
  }
}
