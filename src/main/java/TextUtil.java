/*
 * Breaks a string into lines that fit a width in a Font and draws a run of those lines centered.
 * wrapText walks the text word by word, joining words onto a line while they fit, starting a new
 * line when one does not, and calling splitWord to cut a word wider than the line into pieces.
 * drawLines takes the resulting array and draws the part that fits the given height, clamping the
 * first line so the window stays inside the array.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextUtil
{
    public static final String[] wrapText( final Font font, final String text, final int[] clip, final int maxLineWidth )
    {
        // clip[2] is the line width, and a fifth entry, when present, is taken off it; fewer than
        // four entries or a width of 0 or less throws.
        if( clip.length < 4 || clip[ 2 ] <= 0 )
            throw new IllegalArgumentException();

        int breaker = -1, space = 0, sep = 0, start = 0;
        final int length = text.length();
        int wrapWidth = 0;
        String wrapStr = null;
        final StringBuffer paragraph = new StringBuffer();
        final Vector lines = new Vector();
        // Font padding is removed from both sides, so only the gap itself counts between joined
        // words.
        final int spaceWidth = font.stringWidth( " " ) - font.getPadding() - font.getPadding();
        final int itemWidth = clip[ 2 ];
        final int maxWidth = ( clip.length > 4 ) ? clip[ 2 ] - clip[ 4 ] : itemWidth;

        // breaker starts at -1 so the loop runs at least once; it ends after the word that reaches
        // the end of the text. An empty string gives an empty array.
        for( ; breaker < length; )
        {
            // the not sign '\u00ac' forces a line break
            sep = text.indexOf( '\u00ac', start );
            space = text.indexOf( ' ', start );
            breaker = -1;
            if( space != -1 )
                breaker = space;
            if( sep != -1 && ( breaker == -1 || sep < breaker ) )
                breaker = sep;
            // With no space or break mark left, the rest of the text is the last word.
            if( breaker == -1 )
                breaker = text.length();
            if( start != breaker )
            {
                wrapStr = text.substring( start, breaker ); // get word
                int wrapStrWidth = font.stringWidth( wrapStr );
                // A word joins a line while the line plus a space plus the word fits; a line's
                // first word must be narrower than maxWidth. For maxWidth 100, space 4 and words
                // of 40 and 50, both share a line at 94, and a next word of 10 px starts a new
                // line since 108 exceeds 100.
                if( wrapWidth > 0 && wrapWidth + spaceWidth + wrapStrWidth <= maxWidth || wrapWidth == 0 && wrapStrWidth < maxWidth )
                {
                    if( wrapWidth > 0 )
                    {
                        paragraph.append( ' ' );
                        wrapWidth += spaceWidth;
                    }
                    paragraph.append( wrapStr );

                    // A word that ended at a break mark closes the line right after it.
                    if( breaker != sep )
                    {
                        wrapWidth += wrapStrWidth;
                    }
                    else
                    {
                        lines.addElement( paragraph.toString() );
                        paragraph.setLength( 0 );
                        wrapWidth = 0;
                    }
                }
                else
                {
                    if( paragraph.length() > 0 )
                        lines.addElement( paragraph.toString() );
                    // A word too wide for any line is cut; every piece but the last becomes its
                    // own line, and the last piece starts the next line.
                    if( wrapStrWidth > maxWidth )
                    {
                        String[] split = splitWord( font, wrapStr, maxWidth, 0 );
                        for( int i = 0; i < split.length - 1; i++ )
                            lines.addElement( split[ i ] );
                        wrapStr = split[ split.length - 1 ];
                        wrapStrWidth = font.stringWidth( wrapStr );
                    }
                    if( breaker != sep )
                    {
                        paragraph.setLength( 0 );
                        paragraph.append( wrapStr );
                        wrapWidth = wrapStrWidth;
                    }
                    else
                    {
                        lines.addElement( wrapStr );
                        paragraph.setLength( 0 );
                        wrapWidth = 0;
                    }
                }
            }
            else if( breaker == sep ) // paragraph
            {
                // Reached when a break mark directly follows a space or another mark; words still
                // in paragraph are flushed with it.
                lines.addElement( paragraph.toString() ); // empty line
                paragraph.setLength( 0 );
                wrapWidth = 0;
            }
            start = breaker + 1;

            // The last word leaves breaker equal to length, so leftover text is emitted once here
            // and the loop ends.
            if( breaker == length && paragraph.length() > 0 ) // last line
                lines.addElement( paragraph.toString() );
        }

        final String[] lineArray = new String[ lines.size() ];
        lines.copyInto( lineArray );
        return lineArray;
    }

    private static String[] splitWord( final Font font, String str, final int maxWidth, final int level )
    {
        // Strings shorter than two characters are returned whole, which ends the recursion.
        if( str == null || str.length() < 2 )
            return new String[] { str };
        int width = font.stringWidth( str );
        if( width > maxWidth )
        {
            // First guess of the cut from the width ratio: 20 characters 200 px wide with maxWidth
            // 80 give 19 * 80 / 200 = 7 characters on the left.
            final int wordBreak = ( ( str.length() - 1 ) * maxWidth ) / width;
            final StringBuffer left = new StringBuffer( str.substring( 0, wordBreak ) );
            final StringBuffer right = new StringBuffer( str.substring( wordBreak ) );
            // The guess is then corrected: a narrow left part gains characters, a wide one loses
            // them until it fits, keeping at least one.
            width = font.stringWidth( left.toString() );
            if( width < maxWidth )
            {
                for( ; width < maxWidth; width = font.stringWidth( left.toString() ) )
                {
                    left.append( right.charAt( 0 ) );
                    right.deleteCharAt( 0 );
                }
                // The loop overshoots by one character, so the last one is handed back, unless it
                // is the only one: a character wider than the line stands alone on it.
                if( left.length() > 1 )
                {
                    right.insert( 0, left.charAt( left.length() - 1 ) );
                    left.deleteCharAt( left.length() - 1 );
                }
            }
            else
                for( ; width > maxWidth && left.length() > 1; width = font.stringWidth( left.toString() ) )
                {
                    right.insert( 0, left.charAt( left.length() - 1 ) );
                    left.deleteCharAt( left.length() - 1 );
                }

            // If the rest fits, two pieces are returned; otherwise the rest is split again and its
            // pieces follow the left part.
            if( ( width = font.stringWidth( right.toString() ) ) < maxWidth )
                return new String[] { left.toString(), right.toString() };

            final String[] remainder = splitWord( font, right.toString(), maxWidth, level );
            final String[] lines = new String[ remainder.length + 1 ];
            lines[ 0 ] = left.toString();
            for( int i = 0; i < remainder.length; i++ )
                lines[ i + 1 ] = remainder[ i ];
            return lines;
        }
        else
            return new String[] { str };
    }

    public static final int drawLines( final Graphics g, final Font font, final String[] lines, int firstLine, int x, int y, final int w, final int h, final int anchor, final int state )
    {
        if( lines == null || lines.length <= 0 )
            return -1;
        final int lineCount = lines.length;
        int visibleLines = h / font.getHeight();
        if( firstLine > lineCount - visibleLines )
            firstLine = lineCount - visibleLines;
        if( firstLine < 0 )
            firstLine = 0;
        // x moves to the middle of w, and each line is drawn horizontally centered there.
        x += ( w >> 1 );
        for( int i = firstLine; i < lineCount && i < visibleLines + firstLine; i++ )
        {
            font.drawString( g, lines[ i ], x, y, Graphics.TOP | Graphics.HCENTER, 0 );
            y += font.getHeight();
        }
        // Returns the clamped first line; -1 comes back only when there are no lines.
        return firstLine;
    }
}
