import javax.microedition.lcdui.Graphics;

/**
 * A style that paints a widget's box: the base of NullStyle, BorderWidget, FramePanel and
 * TiledFill. The inner Component, when given, is painted first, under this one.
 */
public class Component
{
    protected Component inner = null;

    public Component(Component inner)
    {
        this.inner = inner;
    }

    /**
     * 2 means the style paints the whole box; 3 means what lies behind must be painted too.
     */
    public int getLayerType()
    {
        // With no inner style nothing is painted here, so what lies behind must be painted (3);
        // otherwise the inner style decides.
        return inner != null ? inner.getLayerType() : 3;
    }

    public void paint(Graphics g, int x, int y, int w, int h, int region, boolean focused)
    {
        if (inner != null)
            inner.paint(g, x, y, w, h, region, focused);
    }
}
