/*
 * Shows a screen over a scrolling three-layer landscape, with a highlighted title, soft key labels
 * in a bottom bar and an intro animation. Outside the intro, the state value drives painting:
 * paint draws only when it is nonzero, draws labels only for 2 or 3, then resets it to 0, so each
 * change must raise it again. While animating, update slides the layers in and advances the shared
 * scroll time, paint adds a logo and a blinking prompt, and a key or tap after the prompt appears
 * calls listener.onActivated. Otherwise input goes to the selected child first, then to the soft
 * keys, navigation and the fire key.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoftKeyScreen extends FormScreen
{
    private String leftLabel;
    private String rightLabel;
    private int leftFormId, rightFormId;
    private boolean leftEnabled, rightEnabled;
    /**
     * Font height plus top and bottom padding of 2 each; the soft key bar at the bottom of the
     * screen is this tall.
     */
    private int bottomBarHeight;
    private Insets padding = new Insets( 2, 2, 2, 2 );
    private Image frontTile, midTile, topTile;
    private int topTileY = 0, midTileY = 0, frontTileY = 0, bgY = 0;

    /**
     * Static, so every screen scrolls its landscape from the same time. update lowers it while
     * animating, and the draw methods divide it by 50, 40 and 30, so the top, middle and front
     * layers move 1/50, 1/40 and 1/30 px per ms.
     */
    public static long animationTime;

    private String centerText;
    Component softKeyBar;
    private Font font;
    /**
     * Measured once in the constructor; stays 0 when centerText is null.
     */
    private int centerTextWidth;
    private Component centerHighlight;

    boolean animating = false;
    /**
     * Milliseconds since animating began, summed from update's dt; it times the slide-in, the logo
     * and the prompt.
     */
    private long elapsedTime = 0;

    Image logoTopImage;
    Image logoBottomImage;

    public SoftKeyScreen(int width, int height, String centerText, Font centerFont, Component highlightBar)
    {
        super(width, height);
        bottomBarHeight = centerFont.getHeight() + padding.top + padding.bottom;
        frontTile = AlpineMain.frontForestImage;
        midTile = AlpineMain.backForestImage;
        topTile = AlpineMain.mountainImage;
        this.centerText = centerText;
        font = centerFont;
        if( centerText != null )
            centerTextWidth = font.stringWidth( centerText );
        this.centerHighlight = highlightBar;
    }

    private void drawBackground( Graphics g )
    {
        // The sky gradient stops at bgY, 50 px below the top of the mountain row, and the layers
        // drawn next cover what lies below it.
        ImageUtil.drawGradient( g, 0, 0, bounds.width, bgY, 0x1234ff, 0x9abcff, 2, 0x10 );
        int y = topTileY;
        // The start x is the scroll offset modulo the tile width. Java keeps the sign, so with a
        // negative animationTime it lies up to one tile left of 0 and the row reaches the left
        // edge. For example, an offset of -20 with a 64 px tile draws tiles at -20, 44, 108 and
        // on.
        for( int x = FixedMath.toInt( ( animationTime << 16 ) / 50 ) % topTile.getWidth(); x < bounds.width; x += topTile.getWidth() )
            ImageUtil.drawPatch( g, topTile, 0, 0, topTile.getWidth(), topTile.getHeight(), x, y, 0 );
        g.setColor( 0xd8e4e8 );
        // Fills from under the mountain row down past the bottom; anything outside the clip is not
        // drawn.
        g.fillRect( 0, y + topTile.getHeight(), bounds.width, bounds.height );

        // Drawn after the fill, so the middle row covers the top part of it.
        y = midTileY;
        for( int x = FixedMath.toInt( ( animationTime << 16 ) / 40 ) % midTile.getWidth(); x < bounds.width; x += midTile.getWidth() )
            ImageUtil.drawPatch( g, midTile, 0, 0, midTile.getWidth(), midTile.getHeight(), x, y, 0 );
        g.setColor( 0xffffff );
        g.fillRect( 0, y + midTile.getHeight(), bounds.width, y + midTile.getHeight() - bottomBarHeight );
    }

    public final void paint( Graphics g )
    {
        // The intro branch ignores the state and never resets it, so it draws on every paint while
        // needsRepaint reports true.
        if( animating )
        {
            drawBackground( g );
            drawFrontTiles( g );
            // The logo only appears after limitTime. update sets limitTime to 2000 when animating
            // starts and it begins at -1, so the limitTime > 0 test keeps the logo hidden before
            // the first update.
            if( elapsedTime > limitTime && limitTime > 0 )
            {
                // The top logo half ends just below a third of the height and the bottom half
                // starts just above it, so the two meet near y = height / 3.
                ImageUtil.drawPatch( g, logoTopImage, 0, 0, logoTopImage.getWidth(), logoTopImage.getHeight(), bounds.width / 2, bounds.height / 3 + 3, Graphics.BOTTOM | Graphics.HCENTER );
                ImageUtil.drawPatch( g, logoBottomImage, 0, 0, logoBottomImage.getWidth(), logoBottomImage.getHeight(), bounds.width / 2 - 2, bounds.height / 3 - 2, Graphics.TOP | Graphics.HCENTER );
            }
            // The bit 0x200 of the elapsed milliseconds flips every 512 ms, making the prompt
            // blink. It starts 500 ms after the logo appears.
            if( elapsedTime > limitTime + 500 && ( elapsedTime & 0x200 ) != 0 && limitTime > 0 )
            {
                AlpineMain.mediumFont.drawString( g, AlpineMain.labels[ 8 ], bounds.width / 2, bounds.height - AlpineMain.mediumFont.getHeight(), Graphics.HCENTER, 0 );
            }
            // Restores the full screen clip for whatever paints next.
            g.setClip( bounds.x, bounds.y, bounds.width, bounds.height );
            return;
        }
        // State 0 means nothing changed, so the frame already on screen is left as it is.
        if( getState() == 0 )
            return;
        // State 1 redraws only the title and the children, with no background or labels.
        if( getState() == 1 )
        {
            drawCenterText( g );
        }
        else if( simpleMode )
        {
            // simpleMode draws a full-screen gradient in place of the tile layers.
            ImageUtil.drawGradient( g, 0, 0, bounds.width, bounds.height, 0x1234ff, 0x9abcff, 2, 0x10 );
            drawCenterText( g );
            drawLabels( g );
        }
        else
        {
            drawBackground( g );
            drawFrontTiles( g );
            drawCenterText( g );
            drawLabels( g );
        }
        // Resets the state, so the next paint draws nothing until a change raises it again.
        setState( 0 );
        g.setClip( bounds.x, bounds.y, bounds.width, bounds.height );
    }

    /**
     * Draws the front row after drawBackground, so it covers the middle and top layers; it is
     * drawn only when frontTile is set.
     */
    private void drawFrontTiles( Graphics g )
    {
        if( frontTile != null )
        {
            int y = frontTileY;
            for( int x = FixedMath.toInt( ( animationTime << 16 ) / 30 ) % frontTile.getWidth(); x < bounds.width; x += frontTile.getWidth() )
                ImageUtil.drawPatch( g, frontTile, 0, 0, frontTile.getWidth(), frontTile.getHeight(), x, y, 0 );
        }
    }

    private void drawLabels( Graphics g )
    {
        // lastState holds the state recorded by drawCenterText earlier in the same paint, so
        // labels are drawn only for states 2 and 3.
        if( lastState == 2 || lastState == 3 )
        {
            // Saves the caller's clip, which is restored at the end after drawing has been limited
            // to the bottom bar.
            Rect r = Rect.currentClip( g );
            g.setClip( bounds.x, bounds.y + bounds.height - bottomBarHeight, bounds.width, bottomBarHeight );

            if( leftLabel != null )
            {
                if( softKeyBar != null )
                {
                    // Starts 10 px left of the screen and is labelWidth plus 20 wide, so its left
                    // end lies off screen. Both bar pieces are sized from labelWidth, the wider of
                    // the two labels.
                    softKeyBar.paint( g, -10, bounds.height - bottomBarHeight + 1, labelWidth + 10 + 10, font.getHeight() + 2, 0, false );
                }
                font.drawString( g, leftLabel, bounds.x + padding.left, bounds.y + bounds.height - bottomBarHeight + padding.top + font.getDescent(), Graphics.TOP | Graphics.LEFT, 0 );
            }
            if( rightLabel != null )
            {
                if( softKeyBar != null )
                {
                    // Starts labelWidth plus 10 from the right edge and is labelWidth plus 15
                    // wide, so it runs 5 px past the right edge.
                    softKeyBar.paint( g, bounds.width - 10 - labelWidth, bounds.height - bottomBarHeight + 1, labelWidth + 10 + 5, font.getHeight() + 2, 0, false );
                }
                // Right-aligned one pixel inside the right padding.
                font.drawString( g, rightLabel, bounds.x + bounds.width - padding.right - 1, bounds.y + bounds.height - bottomBarHeight + padding.top + font.getDescent(), Graphics.TOP | Graphics.RIGHT, 0 );
            }
            r.applyClip( g );
        }
    }

    private void drawCenterText( Graphics g )
    {
        if( centerText != null )
        {
            int width = font.stringWidth( "W" );
            // Needs centerHighlight set whenever centerText is. The highlight sits above
            // clipBounds.y, right-aligned with the clip's right edge, and is the text width plus
            // two widths of "W"; the text starts one "W" in, leaving that margin on each side.
            // With "W" 8 px, text 60 px and a right edge at 200, the highlight spans 132 to 200
            // and the text 140 to 192.
            centerHighlight.paint( g, clipBounds.x + clipBounds.width - centerTextWidth - width * 2, clipBounds.y - ( font.getHeight() + font.getDescent() ), centerTextWidth + width * 2, font.getHeight() << 1, 0, false );
            font.drawString( g, centerText, clipBounds.x + clipBounds.width - centerTextWidth - width, clipBounds.y - ( font.getHeight() / 2 ), Graphics.VCENTER, 0 );
        }
        // Recorded here, so drawLabels later in the same paint decides from the state this paint
        // started with.
        lastState = getState();
        super.paint( g );
    }

    private int lastState;

    public final void setSize( int width, int height )
    {
        super.setSize( width, height );
        // The content area starts with a 10 % inset on each side; a width of 240 gives x 24 and
        // width 192.
        clipBounds.x = width / 10;
        clipBounds.y = height / 10;
        clipBounds.width = width - width * 2 / 10;
        clipBounds.height = height - height * 2 / 10;
        // Keeps room above the content for the title highlight, which drawCenterText places above
        // clipBounds.y.
        if( clipBounds.y < font.getHeight() + font.getDescent() )
            clipBounds.y = font.getHeight() + font.getDescent() + 2;
        // Keeps the content 2 px clear of the soft key bar.
        if( clipBounds.y + clipBounds.height + bottomBarHeight > height )
            clipBounds.height = height - clipBounds.y - bottomBarHeight - 2;
        // Holds the width at 120: a 128 px screen gives x 4 and width 120, and a screen narrower
        // than 120 gets a negative x with the width still 120.
        if( clipBounds.width < 120 )
        {
            clipBounds.x = ( width - 120 ) / 2;
            clipBounds.width = width - 2 * clipBounds.x;
        }
        // The front row shows at most a third of the height. The middle row sits half a front tile
        // above the bottom, its top no higher than mid-screen. The top row rests on the middle
        // one, no higher than a third of the height. update repeats this layout on each frame
        // before adding its slide offsets.
        frontTileY = height - ( ( height / 3 > frontTile.getHeight() ) ? frontTile.getHeight() : height / 3 );
        midTileY = height - frontTile.getHeight() / 2 - midTile.getHeight();
        if( midTileY < height / 2 )
            midTileY = height / 2;
        topTileY = midTileY - topTile.getHeight();
        if( topTileY < height / 3 )
            topTileY = height / 3;
        bgY = topTileY + 50;
        int center = -1;
        selectedIndex = -1;
        // The first focusable child becomes selected; every child except the first with index 1 is
        // sized to the content area here.
        for( int i = 0; i < children.size(); i++ )
        {
            Widget comp = getChild( i );
            if( selectedIndex == -1 && comp.isFocusable() )
            {
                selectedIndex = i;
            }
            if( comp.getIndex() == 1 && center < 0 )
                center = i;
            else
                comp.setSize( clipBounds.width, clipBounds.height );
        }
        // The first child with index 1 is sized last, and the content area moves down by half its
        // unused height, so that child is vertically centered.
        if( center >= 0 )
        {
            Widget comp = getChild( center );
            comp.setSize( clipBounds.width, clipBounds.height );
            clipBounds.y += ( clipBounds.height - comp.getBounds().height ) / 2;
            if( selectedIndex == -1 && comp.isFocusable() )
            {
                selectedIndex = center;
                comp.setFocused( true );
                focusable = true;
            }
        }
        // State 3 makes the next paint draw everything, labels included.
        setState( 3 );
    }

    public final int onPointerDrag( int x, int y )
    {
        // Coordinates become relative to the content area, then theme insets are removed. Only the
        // selected child is hit-tested, with a 1 by 1 rectangle at the point, and it gets
        // coordinates local to its bounds. A return of 0 means handled, and the child's state is
        // raised so its change is repainted; 1 means unused.
        x -= clipBounds.x;
        y -= clipBounds.y;
        if( selectedIndex != -1 )
        {
            Rect r = new Rect( x - theme.left, y - theme.top, 1, 1 );
            Widget comp;
            Rect compRect = ( comp = getChild( selectedIndex ) ).getBounds();
            if( compRect.containsRect( r, true ) )
            {
                r.x -= compRect.x;
                r.y -= compRect.y;
                if( comp.onPointerDrag( r.x, r.y ) == 0 )
                {
                    raiseState( comp.getState() );
                    return 0;
                }
            }
        }
        return 1;
    }

    public final int onPointerPress( int x, int y )
    {
        x -= clipBounds.x;
        y -= clipBounds.y;
        // Once the intro prompt can show, any tap activates the screen before a child sees it.
        if( elapsedTime > limitTime + 500 && limitTime > 0 )
        {
            listener.onActivated( this );
            return 0;
        }
        // Same hit test on the selected child as in onPointerDrag.
        Rect r = new Rect( x - theme.left, y - theme.top, 1, 1 );
        if( selectedIndex != -1 )
        {
            Widget comp;
            Rect compRect = ( comp = getChild( selectedIndex ) ).getBounds();
            if( compRect.containsRect( r, true ) )
            {
                r.x -= compRect.x;
                r.y -= compRect.y;
                if( comp.onPointerPress( r.x, r.y ) == 0 )
                {
                    raiseState( comp.getState() );
                    return 0;
                }
            }
        }
        if( leftLabel != null || rightLabel != null )
        {
            // Back to screen coordinates to test the bar; a tap exactly at width / 2 matches
            // neither key. Codes -6 and -7 are passed with bits 0x2000 and 0x4000.
            x += clipBounds.x;
            y += clipBounds.y;
            if( y >= bounds.height - bottomBarHeight )
            {
                // a tap on the soft key bar acts like the matching soft key
                if( leftLabel != null && x < bounds.width / 2 )
                    onKeyPress( 0x2000, -6 );
                else if( rightLabel != null && x > bounds.width / 2 )
                    onKeyPress( 0x4000, -7 );
            }
        }
        return 1;
    }

    public final int onPointerRelease( int x, int y )
    {
        // Same hit test as onPointerDrag, for releases.
        x -= clipBounds.x;
        y -= clipBounds.y;
        if( selectedIndex != -1 )
        {
            Rect r = new Rect( x - theme.left, y - theme.top, 1, 1 );
            Widget comp;
            Rect compRect = ( comp = getChild( selectedIndex ) ).getBounds();
            if( compRect.containsRect( r, true ) )
            {
                r.x -= compRect.x;
                r.y -= compRect.y;
                if( comp.onPointerRelease( r.x, r.y ) == 0 )
                {
                    raiseState( comp.getState() );
                    return 0;
                }
            }
        }
        return 1;
    }

    private int labelWidth = 0;

    public final int onKeyPress( int keyState, int keyCode )
    {
        int oldIndex = selectedIndex;
        // During the intro every key is consumed; a key activates the screen only after the prompt
        // appears.
        if( animating )
        {
            if( elapsedTime > limitTime + 500 && limitTime > 0 && listener != null )
            {
                listener.onActivated( this );
            }
            return 0;
        }
        Widget comp = null;
        // soft keys reach the selected child only when enabled for it
        if( selectedIndex != -1 && ( ( keyState & 0x2000 ) == 0 || leftEnabled ) && ( ( keyState & 0x4000 ) == 0 || rightEnabled ) )
        {
            comp = getChild( selectedIndex );
            // A child returning 0 has used the key, and its state is raised so the change is
            // repainted.
            if( comp.onKeyPress( keyState, keyCode ) == 0 )
            {
                raiseState( comp.getState() );
                return 0;
            }
        }
        if( listener != null )
        {
            // Bits 0x2000 and 0x4000 are the left and right soft keys. They switch to the
            // configured screen when a form id is set, and -1 means none.
            if( ( keyState & 0x2000 ) != 0 && leftFormId >= 0 )
            {
                switchTo( leftFormId, 0 );
                return 0;
            }
            else if( ( keyState & 0x4000 ) != 0 && rightFormId >= 0 )
            {
                switchTo( rightFormId, 0 );
                return 0;
            }
        }
        // Bit 0x2 moves the selection back and bit 0x40 forward; when neither finds a child, the
        // key falls through to the fire check.
        int nextIndex = -1;
        if( ( keyState & 0x2 ) != 0 )
            nextIndex = findPreviousSelectable( 0 );
        else if( ( keyState & 0x40 ) != 0 )
            nextIndex = findNextSelectable( 0 );
        if( nextIndex != -1 )
        {
            setSelectedIndex( nextIndex );
            Widget selected = getChild( selectedIndex );
            comp = getChild( selectedIndex );
            if( oldIndex != -1 )
            {
                Widget old = getChild( oldIndex );
            }
            // As in the soft key branch, a screen without a listener only moves the selection.
            if( listener != null )
                listener.onSelected( selected );
            return 0;
        }
        // Bit 0x100 activates the screen unless keysLocked is set; a return of 1 means the key
        // went unused.
        if( listener != null && ( keyState & 0x100 ) != 0 && !keysLocked )
        {
            listener.onActivated( this );
            return 0;
        }
        return 1;
    }

    public boolean keysLocked = false;

    public final void onShow()
    {
        setState( 3 );
    }

    /**
     * Asks for a repaint on every frame only while the intro runs.
     */
    public final boolean needsRepaint()
    {
        return animating;
    }

    public final void setLabels( String left, String right )
    {
        // Passes the current form ids and enabled flags back in, so a side whose label was cleared
        // before still has form id -1.
        setLabelsAndKeys( left, right, leftFormId, rightFormId, leftEnabled, rightEnabled );
    }

    public final void setLabelsAndKeys( String left, String right, int leftFormId, int rightFormId, boolean leftEnabled, boolean rightEnabled )
    {
        leftLabel = null;
        rightLabel = null;
        // A missing label also clears its form id, so a soft key without a label never switches
        // screens.
        this.leftFormId = -1;
        this.rightFormId = -1;
        this.leftEnabled = leftEnabled;
        this.rightEnabled = rightEnabled;
        if( left != null )
        {
            this.leftFormId = leftFormId;
            leftLabel = left;
        }
        if( right != null )
        {
            this.rightFormId = rightFormId;
            rightLabel = right;
        }
        // labelWidth is the wider of the two labels, so both bar pieces in drawLabels share one
        // size.
        labelWidth = 0;
        if( leftLabel != null )
            labelWidth = font.stringWidth( leftLabel );
        int w;
        if( rightLabel != null && ( w = font.stringWidth( rightLabel ) ) > labelWidth )
            labelWidth = w;
        // State 2 repaints with the new labels.
        setState( 2 );
    }

    public boolean simpleMode = false;

    /**
     * Stays -1 until the first update while animating; paint, onPointerPress and onKeyPress test
     * limitTime > 0, so the logo, prompt and activation stay off until then.
     */
    private long limitTime = -1;

    /**
     * Recomputes the resting layer positions from bounds.height on each call, then moves the
     * layers below them during the first 1500 ms.
     */
    public final void update( long dt, long now )
    {
        super.update( dt, now );
        if( animating )
        {
            int h = bounds.height;
            elapsedTime += dt;
            // Counts down, so the tile offsets go negative and the rows scroll.
            animationTime -= dt;
            frontTileY = h - ( ( h / 3 > frontTile.getHeight() ) ? frontTile.getHeight() : h / 3 );
            midTileY = h - frontTile.getHeight() / 2 - midTile.getHeight();
            if( midTileY < h / 2 )
                midTileY = h / 2;
            topTileY = midTileY - topTile.getHeight();
            if( topTileY < h / 3 )
                topTileY = h / 3;
            bgY = topTileY + 50;
            // Sets the logo time to 2000 ms after the intro began.
            limitTime = 2000;
            // the layers slide in from the bottom one after another, 500 ms each
            if( elapsedTime < 500 )
            {
                // The top layer rises from h below its rest to its rest; with h = 320 and 250 ms
                // elapsed it is 160 px low, while the other layers wait off screen at h.
                topTileY += h * ( 500 - elapsedTime ) / 500;
                bgY = topTileY + 50;
                midTileY = h;
                frontTileY = h;
                return;
            }
            else if( elapsedTime < 1000 )
            {
                // The middle layer then moves from h to its rest over the next 500 ms; with h =
                // 320, rest at 200 and 750 ms elapsed it is 60 px low, at 260.
                midTileY += ( h - midTileY ) * ( 1000 - elapsedTime ) / 500;
                frontTileY = h;
                return;
            }
            else if( elapsedTime < 1500 )
                frontTileY += ( h - frontTileY ) * ( 1500 - elapsedTime ) / 500;
        }
    }
}
