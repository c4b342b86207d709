/*
 * Fills a box by repeating one rectangular region of an image, with tiles aligned to a grid
 * anchored at the untranslated origin of the graphics context. The constructor fixes that region,
 * defaulting to the whole image and cutting it to the image bounds. paint works out how many tiles
 * are needed in each direction and draws each one, trimming the first and last tile of every row
 * and column to the box.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledFill extends Component {
   // I. Layer Members
   // ________________________________________________________________
   private Image image = null;
   private Rect area = null;
   public final int getLayerType() { return 2; }
   
   public TiledFill(Component container, Image image, Rect area) {
      // Initialize Image
      // ________________________________________________________________
      super(null);      
      this.image = image;
      
      // Set patch area
      // _________________________________________________________________
      this.area = area;
      if(this.area == null)
         this.area = new Rect(0, 0, image.getWidth(), image.getHeight());
      this.area = this.area.intersection(0, 0, image.getWidth(), 
         image.getHeight(), true);
   }
   
   public final void paint(Graphics g, int x, int y, int w, int h,
                           int region, boolean focused) {
      // Check horizontal count
      // _________________________________________________________________ 
      int hcount = w % area.width != 0 ? w / area.width + 1 : w / area.width;
      int vcount = h % area.height != 0 ? h / area.height + 1 : h / area.height;
      
      // Check paint clip.
      // __________________________________________________________________
      int clip_x, clip_y;
      // Negated absolute left edge of the box; reduced modulo the tile width and made
      // non-positive, it is how far before the box the first tile starts, e.g. an absolute edge of
      // 10 with width 16 gives -10 and one of -10 gives -6; a tile is added when that shift leaves
      // a gap.
      clip_x = -x - g.getTranslateX();
      clip_y = -y - g.getTranslateY();
      if(clip_x != 0) {
         // Modulo clip with maximum size.
         clip_x %= area.width;
         if(clip_x > 0)
            clip_x -= area.width;
         // Check if additional patch needed.
         if(hcount * area.width + clip_x < w)
            hcount += 1;
      }
      if(clip_y != 0) {
         // Modulo clip with maximum size.
         clip_y %= area.height;
         if(clip_y > 0)
            clip_y -= area.height;
         // Check if additional patch needed.
         if(vcount * area.height + clip_y < h) 
            vcount += 1;
      }
      
      // Repeat Paint
      // __________________________________________________________________
      int dx, dy, dw, dh, ox, oy, ow, oh;
      dx = dy = dw = dh = ox = oy = ow = oh = 0;
      for(int r = 0; r < vcount; r++) {
         // Vertical patch size
         oy = area.y;
         oh = area.height;
         dy = y + r * area.height + clip_y;
         // The first row starts its source at the offset and shrinks by it, so nothing is drawn
         // above y; the last row's height is cut to what remains of h.
         if(r == 0) {
            oy -= clip_y;
            oh += clip_y;
            dy -= clip_y;
         }
         if(r == vcount - 1) 
            oh = h - (dy - y);

         // Horizontal paint
         for(int c = 0; c < hcount; c++) {
            // Horizontal patch size
            ox = area.x;
            ow = area.width;
            // E.g. w = 40, width 16, clip_x = -10: four columns at x, x + 6, x + 22 and x + 38
            // with widths 6, 16, 16 and 2.
            dx = x + c * area.width + clip_x;
            if(c == 0) {
               ox -= clip_x;
               ow += clip_x;
               dx -= clip_x;
            }
            if(c == hcount - 1)
               ow = w - (dx - x);
            
            // Draw patch
            ImageUtil.drawPatch(g, image, ox, oy, ow, oh, dx, dy, 
               Graphics.TOP | Graphics.LEFT);
         }
      }
   }
} // class TiledFill
