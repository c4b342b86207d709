import javax.microedition.lcdui.Graphics;

public final class Rect {
   public int x = 0, y = 0,
      width = 0, height = 0;
   
   public Rect() {}
   /**
    * A negative width or height is taken as extending left or up, so the stored size is never
    * negative; e.g. (10, 0, -4, 5) becomes x = 6, width = 4.
    */
   public Rect(int x, int y, int width, int height) {
      if(width > 0) {
         this.x = x;
         this.width = width;
      } else {
         this.x = x + width;
         this.width = -width;
      }
      if(height > 0) {
         this.y = y;
         this.height = height;
      } else {
         this.y = y + height;
         this.height = -height;
      }
   }
   
   public Rect(Rect src) {
      this(src.x, src.y, src.width, src.height);
   }
   
   /**
    * Returns intersect status.
    */
   public final boolean intersects(int x, int y, int w, int h, boolean client) {
      // Edges are half-open, so rectangles that only touch do not intersect. With client false
      // this rectangle is treated as sitting at the origin.
      if((client && !(this.x >= x + w || this.x + width <= x ||
         this.y >= y + h || this.y + height <= y)) ||
         (!client && !(0 >= x + w || 0 + width <= x ||
         0 >= y + h || 0 + height <= y)))
        return true;
      else
         return false;
   }
   
   public final boolean intersectsRect(Rect rect, boolean client) {
      return intersects(rect.x, rect.y, rect.width, rect.height, client);
   }
   
   /**
    * Returns intersection area. If intersection is empty, null is returned. Otherwise, returned rectangle
    * area is in full screen coordinates. If client coordinates specified, first input rectangle is
    * converted into full screen coordinates.
    */
   public final Rect intersection(int x, int y, int w, int h, boolean client) {
      // With client false this rectangle is placed at the origin before the overlap is computed.
      int this_x = client ? this.x : 0;
      int this_y = client ? this.y : 0;
      int area_x = this_x < x ? x : this_x;
      int area_y = this_y < y ? y : this_y;
      // Overlap width is the lesser right edge minus the greater left edge; zero or negative means
      // no overlap.
      int area_cx = this_x + width < x + w ? this_x + width - area_x : x + w - area_x;
      int area_cy = this_y + height < y + h ? this_y + height - area_y : y + h - area_y;
      if(area_cx > 0 && area_cy > 0)
         return new Rect(area_x, area_y, area_cx, area_cy);
      else
         return null;
   }
      
   /**
    * Returns if specified rectangle area fits in this area.
    * @param relative Check for relative and not full screen coordinates.   
    */
   public final boolean contains(int x, int y, int w, int h, boolean relative) {
      if((relative && (this.x <= x && this.x + width >= x + w &&
         this.y <= y && this.y + height >= y + h)) ||
         (!relative && (0 <= x && 0 + width >= x + w &&
         0 <= y && 0 + height >= y + h)))
         return true;
      else
         return false;
   }
   
   public final boolean containsRect(Rect rect, boolean relative) {
      // The relative argument is ignored and client coordinates are always used.
      return contains(rect.x, rect.y, rect.width, rect.height, true);
   }
   
   /**
    * Changes clipping area in graphics.
    */
   public final void applyClip(Graphics g) {
      g.setClip(x, y, width, height);
   }
   
   /**
    * Returns true if new clipping rectangle is changed. Notice this is
    * the new clipping rectangle relative to client coordinates. 
    */
   public final boolean clipTo(Graphics g, Rect clip, boolean relative) {
      int clip_x = 0, clip_y = 0;
      int clip_cx = 0, clip_cy = 0;
      if(clip != null) {
         clip_x = clip.x;
         clip_y = clip.y;
         clip_cx = clip.width;
         clip_cy = clip.height;
      } else {
         clip_x = g.getClipX();
         clip_y = g.getClipY();
         clip_cx = g.getClipWidth();
         clip_cy = g.getClipHeight();
      }
      int this_x = this.x;
      int this_y = this.y;
      int area_x = this_x < clip_x ? clip_x : this_x;
      int area_y = this_y < clip_y ? clip_y : this_y;
      int area_cx = this_x + width < clip_x + clip_cx ? this_x + width - area_x : clip_x + clip_cx - area_x;
      int area_cy = this_y + height < clip_y + clip_cy ? this_y + height - area_y : clip_y + clip_cy - area_y;
      if(area_cx > 0 && area_cy > 0) {
         g.setClip(area_x, area_y, area_cx, area_cy);
         return true;
      } else
         return false;
   }
   
   /**
    * Returns current clipping area.
    */
   public final static Rect currentClip(Graphics g) {
       return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
   }
}
