/*
 * Paints a border over a component's box: after the base class paint, it may fill the box with the
 * colour table's last entry, then draws the enabled edges of a given thickness, each edge taking
 * the next colour from the table. A negative colour entry turns the matching fill or edge off. The
 * constructor sets the edges to the bottom one and the thickness to 1, and builds the table that
 * paint reads.
 */
import javax.microedition.lcdui.Graphics;

public final class BorderWidget extends Component {
   // I. Data Member
   // ________________________________________________________________
   private int[] colors = null;
   private int[] extraColors = null;
   private int sides = 0;
   private int thickness = 0;
   
   public BorderWidget(Component container, int[] color_table, int sides, int thickness) {
      super(container);
      
      this.sides = Graphics.BOTTOM;
      this.thickness = 1;
      
      // A table of at least two entries is kept by reference, not copied; a shorter one is copied
      // into a new two-entry array whose missing slots get 0xFF00FF.
      if(2 <= color_table.length)
         this.colors = color_table;
      else { 
         this.colors = new int[2];
         for(int i = 0; i < color_table.length; i++)
            this.colors[i] = color_table[i];
         for(int i = color_table.length ; i < this.colors.length; i++)
            this.colors[i] = 0xFF00FF;
      }
   }
   
   public final int getLayerType() { 
      return inner != null ? inner.getLayerType() : 2; 
   }

   public final void paint(Graphics g, int x, int y, int w, int h, int region, boolean focused) {      
      super.paint(g, x, y, w, h, region, focused);
      
      int[] color_table = colors;
      
      // Paint border
      if(inner == null && colors[colors.length - 1] >= 0) {
         g.setColor(color_table[color_table.length - 1]);
         g.fillRect(x, y, w, h);
      }
      int index = 0;
      boolean top_on = false, bottom_on = false;
      if(((sides & Graphics.TOP) != 0) && color_table[0] >= 0) {
         g.setColor(color_table[index++]);
         g.fillRect(x, y, w, thickness);
         top_on = true; 
      } // if(top)
      // Colours are taken in the order top, bottom, left, right, so with top off the bottom edge
      // uses entry 0; the right edge reads the current index without advancing it.
      if(((sides & Graphics.BOTTOM) != 0) && color_table[index] >= 0) {
         g.setColor(color_table[index++]);
         g.fillRect(x, y + h - thickness, w, thickness);
         bottom_on = true; 
      } // if(bottom)
      if(((sides & Graphics.LEFT) != 0) && color_table[index] >= 0) {
         g.setColor(color_table[index++]);
         if(!top_on && !bottom_on)
            g.fillRect(x, y, thickness, h);
         else {
            // Next to a drawn top or bottom, the left edge is drawn as one-pixel columns, each
            // starting one pixel lower and ending one higher than the last, so the corners meet on
            // a diagonal; e.g. thickness 1 with top on gives one column from y + 1 of height h -
            // 1.
            for(int i = 0 ; i < thickness; i++) 
               g.fillRect(x + i, y + i * (top_on ? 1 : 0) + (top_on ? 1 : 0), 
                  1, h - i * ((top_on ? 1 : 0) + (bottom_on ? 1 : 0)) - 1);
         }
      }
      if(((sides & Graphics.RIGHT) != 0) && color_table[index] >= 0) {
         g.setColor(color_table[index]);
         if(top_on || bottom_on) {
            for(int i = 0 ; i < thickness; i++) 
               g.fillRect(x + w - i - 1, y + i * (top_on ? 1 : 0), 
                  1, h - i * ((top_on ? 1 : 0) + (bottom_on ? 1 : 0)) - (bottom_on ? 1 : 0));
         } else
            g.fillRect(x + w - thickness, y, thickness, h);
      } // if(right)
   }
}
