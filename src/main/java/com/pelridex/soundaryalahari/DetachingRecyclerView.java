/*
 * A RecyclerView that drops its adapter when it leaves the window, so a reattached view shows
 * nothing until an adapter is set again.
 */
package com.pelridex.soundaryalahari;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView
  extends RecyclerView {

   public DetachingRecyclerView(Context context) {
      super(context);
   }

   public DetachingRecyclerView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   @Override
   public void onDetachedFromWindow() {
      // Release the adapter and its views when detached
      super.onDetachedFromWindow();
      // Passing true removes and recycles the current item views instead of keeping them.
      this.swapAdapter(null, true);
   }
}
