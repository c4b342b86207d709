/**
 * Places its children side by side, giving each a share of the width inside the theme's left and
 * right insets equal to its weight as a percentage, with the last slot taking whatever rounding
 * left over. Example: an inner width of 101 with weights 50 and 50 gives 50 and 51. Each child is
 * sized to the full height passed in; the layout's own height becomes the tallest child plus the
 * top and bottom insets, and the constructor's w and h are not used.
 */
public final class ProportionalLayout extends ContainerWidget {
    private int count; // number of items

    private int weights[]; // weight percentage

    private int sizes[]; // computed widths


    public ProportionalLayout(int w, int h, int ws[]) {
        super(-1, -1);
        this.count = ws.length;
        this.weights = ws;
        this.sizes = new int[ws.length];
    }


    public final void setSize(int w, int h) {
        // resize all the children and set their bounds.
        int sw = w - this.theme.left - theme.right;
        int last = sw;
        int maxHeight = 0;
        int x = 0;
        Widget child;
        for (int i = 0; i < this.count && i < this.children.size(); i++) {
            int width = 0;
            if (i == this.count - 1) {
                width = last;
            } else {
                width = (sw * this.weights[i]) / 100;
                last -= width;
            }
            this.sizes[i] = width;
            if ((child = (Widget) this.children.elementAt(i)) != null) {
                child.setSize(width, h);
                child.setBoundsX(x, 0);
                int ch = child.getBounds().height;
                if (ch > maxHeight)
                    maxHeight = ch;

            }
            x = x + width;
        }

        this.bounds.width = w;
        this.bounds.height = maxHeight + this.theme.top + this.theme.bottom;
        this.clipBounds =
                new Rect(this.theme.left,
                         this.theme.top,
                         sw,
                         h - this.theme.top - this.theme.bottom);
    }
}
