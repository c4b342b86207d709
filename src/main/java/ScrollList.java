/*
 * Vertical list container that stacks its children, scrolls them inside a viewport inset by the
 * theme, and moves the selection among focusable children in response to keys, held-key repeats
 * and pointer drags or taps. setSize lays the children out in content coordinates; scrolling only
 * changes scrollOffset, and paint later shifts every child's bounds by the difference from
 * viewOffset, so between the two a child's content position is its bounds y plus viewOffset. Key
 * and pointer events go first to the selected child; only when it declines does the list scroll or
 * change selection, telling its listener through setSelection.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollList extends ContainerWidget {

    private int scrollState = 0;

    private boolean fitFirst = true; // if true, first try to lay the items
    // out within the viewport

    private ScrollIndicator scrollBar = null;

    /**
     * The sum of the children's heights after layoutItems; the largest scroll position the clamps
     * below allow is this minus the viewport height.
     */
    private int contentHeight = 0; // total height of the list

    /**
     * Target scroll position in content pixels; it reaches the children only when paint shifts
     * their bounds.
     */
    private int scrollOffset = 0;

    /**
     * Scroll position the children's bounds currently reflect; it equals scrollOffset after each
     * paint, and both go back to 0 in setSize.
     */
    private int viewOffset = 0;

    private boolean loop = false;

    private boolean scrollable = false;

    /**
     * Pixels moved per key step; update and onPointerDrag swap in a temporary value and restore it
     * afterwards.
     */
    private int step = 30; // scrolling speed

    /**
     * Inner area inside the theme insets, in this widget's coordinates; null until setSize first
     * runs, which setFocused checks for.
     */
    private Rect viewport;

    private boolean moved = false;

    /**
     * Holds 0 when no repeat is running; update keeps scrolling while Context.keyState still
     * shares a bit with this value.
     */
    private int repeatKeys; // key held down for repeated scrolling

    /**
     * Repeat clock in the same units as dt: it starts at -400 so the first repeat waits 400 units,
     * then each full 100 units gives one scroll step.
     */
    private int keyTimer;

    /**
     * Last pointer position seen by onPointerPress or onPointerDrag; drag distances are measured
     * from it.
     */
    private int lastX = 0;

    private int lastY = 0;

    private boolean scrolled = false; // scrolled by user at least two pixels in


    /**
     * The fitFirst and loop arguments are ignored; both are always turned on.
     */
    public ScrollList(int width, int height,

                      boolean fitFirst, boolean loop) {
        // The width and height arguments are not used here; the real size arrives through setSize.
        super(-1, -1);
        this.fitFirst = true;
        this.loop = true;
        focusable = true;

    }

    public final void setFocused(boolean focused) {
        super.setFocused(focused);

        // On gaining focus the remembered child is refocused only if it still overlaps the
        // viewport; otherwise the selection is dropped so no off-screen child holds focus.
        if (this.selectedIndex != -1) {
            Widget w = (Widget)this.children.elementAt(this.selectedIndex);
            if (focused) {
                if (this.viewport == null ||
                    this.viewport.intersectsRect(w.getBounds(), true)) {
                    w.setFocused(focused);
                } else {
                    this.setSelectedIndex(-1);
                }
            } else {
                w.setFocused(focused);
            }
        }
        // Repaint request: state 2 when the style's layer type is 2, else state 3; scrollByStep
        // and moveSelection make the same choice.
        if (this.focusable) {
            if (this.style != null &&
                this.style.getLayerType() == 2) {
                this.setState(2);
            } else {
                this.setState(3);
            }
        }
    }

    public final int onKeyPress(int keyState, int keyCode) {
        // Arms repeating before anything else; the branches below clear repeatKeys whenever the
        // press is handled without scrolling.
        startKeyRepeat(keyState);

        // check to see if the currently selected item will propagate
        if (this.selectedIndex != -1) {

            Widget w = getChild(this.selectedIndex);
            // A return of 1 from the child means it did not take the key; anything else stops the
            // list from acting on it.
            if (w.onKeyPress(keyState, keyCode) != 1) {
                // consumed by the child, no repeats
                this.repeatKeys = 0;
                return 0;
            }

            // Bit 0x100 that the selected child passed on reports the list itself as activated.
            if ((keyState & 0x100) != 0) {
                if (this.listener != null) {
                    this.listener.onActivated(this);
                }
                this.repeatKeys = 0;
                return 0;
            }
        }

        // scroll
        if ((keyState & 2) != 0) {
            // Bit 2 steps backward and bit 0x40 steps forward; each returns 0 if the list scrolled
            // or changed selection and 1 otherwise, so the caller can pass an unused key on.
            startKeyRepeat(keyState);

            if (this.scrollByStep(false)) {
                return 0;
            }
            return 1;
        } else if ((keyState & 0x40) != 0) {
            startKeyRepeat(keyState);

            if (this.scrollByStep(true)) {
                return 0;
            }
            return 1;

        } else {
            // Any other key ends a repeat and is reported as not handled.
            this.repeatKeys = 0;
            return 1;
        }

    }

    private void startKeyRepeat(int keystate) {
        this.keyTimer = -400;
        this.repeatKeys = keystate;

    }


    /**
     * Moves one step in the given direction, returns whether the offset or selection changed and
     * asks for a repaint when so. With loop on, the ends wrap first; otherwise it selects the next
     * selectable child, scrolling just enough to show it, or scrolls a fixed step when that child
     * is too far off or there is none.
     */
    public final boolean scrollByStep(boolean forward) {
        boolean changed = false;

        // Wrap case: forward with the last focusable child selected, or nothing selected, while
        // already at the bottom jumps to offset 0 and the first focusable child; backward at the
        // top jumps to the bottom and the last one.
        if (this.loop) {
            int next = 0;
            boolean loopHappened = false;
            if (forward) {
                if ((-1 == this.selectedIndex ||
                     this.findLastFocusable() == this.selectedIndex) &&
                    this.contentHeight - this.viewport.height ==
                    this.scrollOffset) {
                    this.scrollOffset = 0;
                    next = this.findFirstFocusable();
                    loopHappened = true;
                }
            } else if ((-1 == this.selectedIndex ||
                        this.findFirstFocusable() == this.selectedIndex) &&
                       this.scrollOffset == 0) {
                this.scrollOffset = this.contentHeight - this.viewport.height;
                next = this.findLastFocusable();
                loopHappened = true;
            }


            if (loopHappened) {
                if (next != -1) {
                    Widget w = this.getChild(next);
                    Rect r = w.getBounds();
                    // The wrapped-to child is selected only if it overlaps the viewport at the new
                    // offset, its position being bounds y plus viewOffset minus the new
                    // scrollOffset.
                    if (!this.viewport.intersects(r.x + this.viewport.x,
                                                  r.y + this.viewport.y +
                                                  this.viewOffset -
                                                  this.scrollOffset, r.width,
                                                  r.height, true)) {
                        this.setSelection(-1, -1, -1);
                    } else {
                        this.setSelection(next, -1, -1);
                    }
                } else {
                    this.setSelection(-1, -1, -1);
                }

                changed = true;
                if (changed) {
                    if (this.style != null &&
                        this.style.getLayerType() == 2) {
                        this.setState(2);
                    } else {
                        this.setState(3);
                    }
                }
                return changed;
            }
        }

        int next;
        // find the next selectable item in either direction
        if (forward) {
            // The neighbour search starts from the current selection; -1 means no selectable child
            // lies in that direction.
            next = this.findNextSelectable(0);
        } else {
            next = this.findPreviousSelectable(0);
        }

        // No neighbour: scroll by one step, keeping the selection only while its child still
        // overlaps the viewport at the new offset.
        if (next == -1) {
            changed =
                    this.scrollBy(forward ? this.step : -this.step);

            if (changed) {
                if (this.selectedIndex != -1) {
                    Widget selw = this.getChild(this.selectedIndex);
                    Rect selr = selw.getBounds();
                    if (this.viewport.intersects(selr.x + this.viewport.x,
                                                 selr.y +
                                                 this.viewOffset -
                                                 this.scrollOffset +

                                                 this.viewport.y, selr.width,

                                                 selr.height, true)) {
                        this.setSelection(this.selectedIndex, -1, -1);
                    } else {
                        this.setSelection(-1, -1, -1);
                    }
                }
            }

        } else {
            // obtain the bounds of next
            Widget w = this.getChild(next);
            Rect r = w.getBounds();
            // fits compares only the child's size with the viewport; visible and partlyVisible
            // test its position at the current scrollOffset, fully inside or overlapping.
            boolean fits =
                    (this.viewport.contains(0, 0, r.width, r.height, false));
            boolean visible = this.viewport.contains(r.x + this.viewport.x,
                                                     r.y + this.viewOffset -
                                                     this.scrollOffset +

                                                     this.viewport.y,
                                                     r.width, r.height, true);
            boolean partlyVisible;
            if (!visible &&
                !this.viewport.intersects(r.x + this.viewport.x,
                                          r.y + this.viewOffset -
                                          this.scrollOffset +
                                          this.viewport.y, r.width, r.height,
                                          true)) {
                partlyVisible = false;
            } else {
                partlyVisible = true;
            }

            int offset;

            if (visible) {
                this.setSelection(next, -1, -1);
                changed = true;
            } else if (partlyVisible) {
                // Partly visible: a child that fits is aligned to the edge it is entering from, so
                // forward puts its bottom at the viewport bottom and backward its top at the top;
                // a taller child shows its top going forward and its bottom going backward.
                // Example: viewport height 100, forward, content y 180 and height 40 give offset
                // 180 + 40 - 100 = 120.
                if (fits) {
                    if (!forward) {
                        offset = r.y + this.viewOffset;
                    } else {
                        offset = r.y + this.viewOffset + r.height -
                                 this.viewport.height;
                    }
                } else if (forward) {
                    offset = r.y + this.viewOffset;
                } else {
                    offset = r.y + this.viewOffset + r.height -
                             this.viewport.height;
                }
                // Clamp to the scrollable range, 0 to contentHeight minus viewport height.
                if (offset < 0) {
                    offset = 0;
                } else if (offset > this.contentHeight - this.viewport.height) {
                    offset = this.contentHeight - this.viewport.height;
                }
                this.scrollOffset = offset;
                this.setSelection(next, -1, -1);
                changed = true;
            } else {
                // if it fits, move it so it is on the opposte edge, if it does not fit, move it by 1 unit
                int wishOffset, tempOffset;

                // Off screen: tempOffset is the alignment tried now and wishOffset the other edge;
                // for a fitting child going forward, temp brings its bottom to the viewport bottom
                // and wish its top to the top, and a taller child swaps the two.
                if (fits) {
                    if (!forward) {
                        wishOffset =
                                r.y + this.viewOffset + r.height -
                                this.viewport.height;
                        tempOffset = r.y + this.viewOffset;
                    } else {
                        wishOffset = r.y + this.viewOffset;
                        tempOffset =
                                r.y + this.viewOffset + r.height -
                                this.viewport.height;
                    }
                } else {
                    if (forward) {
                        wishOffset =
                                r.y + this.viewOffset + r.height -
                                this.viewport.height;
                        tempOffset = r.y + this.viewOffset;
                    } else {
                        wishOffset = r.y + this.viewOffset;
                        tempOffset =
                                r.y + this.viewOffset + r.height -
                                this.viewport.height;
                    }
                }

                // tempOffset may not lie behind the direction of travel; if it would, it becomes
                // one step past viewOffset, clamped to the range.
                if (forward) {
                    if (tempOffset < this.viewOffset) {
                        tempOffset = this.viewOffset + this.step;
                        if (tempOffset >
                            this.contentHeight - this.viewport.height) {
                            tempOffset =
                                    this.contentHeight - this.viewport.height;
                        }
                    }
                } else if (tempOffset > this.viewOffset) {
                    tempOffset = this.viewOffset - this.step;
                    if (tempOffset < 0) {
                        tempOffset = 0;
                    }
                }
                // is the temp offset is going to fit in this?
                if (Math.abs(tempOffset - this.scrollOffset) <=
                    this.viewport.height) {
                    // Within one viewport height of the current offset: jump straight to
                    // tempOffset and select the child.
                    this.scrollOffset = tempOffset;
                    this.setSelection(next, -1, -1);
                    changed = true;
                } else {
                    // at the moment, the length of the item does not fit within the scroll pane, therefore move by step
                    this.scrollOffset += forward ? this.step : -this.step;

                    // Too far: the offset has moved one step toward the child; clamp it, then
                    // select the child only if wishOffset is now within a viewport height.
                    // Example: viewport 100, offsets at 0, forward to a fitting child at content y
                    // 300 height 40: temp 240 is 240 away, so scroll to 30; wish 300 is still 270
                    // away, so the old selection stays only if it still shows.
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    } else if (this.scrollOffset >
                               this.contentHeight - this.viewport.height) {
                        this.scrollOffset =
                                this.contentHeight - this.viewport.height;
                    }


                    if (Math.abs(wishOffset -
                                 this.scrollOffset) <=
                        this.viewport.height) {
                        this.setSelection(next, -1, -1);
                        changed = true;
                    } else {
                        if (this.selectedIndex != -1) {
                            Widget selw = this.getChild(this.selectedIndex);
                            Rect selr = selw.getBounds();
                            if (this.viewport.intersects(selr.x +
                                                         this.viewport.x,
                                                         selr.y +
                                                         this.viewOffset -
                                                         this.scrollOffset +
                                                         this.viewport.y,
                                                         selr.width,
                                                         selr.height, true)) {
                                changed = true;
                                // currently selected is actually visible within the scroll area, so ok.
                            } else {
                                this.setSelection(-1, -1, -1);
                                changed = true;
                            }
                        } else {
                            this.setSelection(-1, -1, -1);
                            changed = true;
                        }
                    }
                }
            }
        }


        // Repaint request shared by every path that does not wrap.
        if (changed) {
            if (this.style != null &&
                this.style.getLayerType() == 2) {
                this.setState(2);
            } else {
                this.setState(3);
            }
        }
        return changed;
    }


    /**
     * Tells the listener about the new child, or null when clearing, before storing the index; a
     * call with the current index does nothing, so repeated selects send no duplicate events.
     */
    private void setSelection(int next, int offset, int speed) {
        if (this.selectedIndex != next) {

            if (this.listener != null) {
                if (this.selectedIndex != -1) {
                    this.children.elementAt(this.selectedIndex);
                }
                this.listener.onSelected(next == -1
                                         ? null
                                         : (Widget)this.children.elementAt(next));

            }
            this.setSelectedIndex(next);
        }
    }

    /**
     * Scrolls by offsetY with clamping, then keeps the current selection if its child is focusable
     * and fully visible, or else searches the children circularly for one that is, starting at the
     * selection or at index 0 and walking backward for negative offsetY. Pointer drags drive this.
     */
    public final void moveSelection(int offsetY) {
        // offset scroll first


        this.scrollOffset += offsetY;

        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        } else if (this.scrollOffset >
                   this.contentHeight - this.viewport.height) {
            this.scrollOffset = this.contentHeight - this.viewport.height;
        }

        int candidate;

        int start = this.selectedIndex;
        if (this.selectedIndex == -1) {
            start = 0;
        }
        candidate = start;

        // Adding size minus 1 modulo size steps back by one: with 5 children, (2 + 4) % 5 = 1.
        int increment = offsetY < 0 ? this.children.size() - 1 : 1;

        Rect r = this.getChild(candidate).getBounds();
        if (!this.getChild(candidate).isFocusable() ||
            !this.viewport.contains(r.x + this.viewport.x,
                                    r.y + this.viewOffset - this.scrollOffset +
                                    this.viewport.y, r.width, r.height,
                                    true)) {
            // find an item that is actually visible
            candidate = (candidate + increment) % this.children.size();

            while (candidate != start) {
                r = this.getChild(candidate).getBounds();
                if (!this.getChild(candidate).isFocusable() ||
                    !this.viewport.contains(r.x + this.viewport.x,
                                            r.y +
                                            this.viewOffset -
                                            this.scrollOffset +
                                            this.viewport.y, r.width,
                                            r.height, true)) {
                    candidate = (candidate + increment) % this.children.size();
                } else {
                    if (candidate != this.selectedIndex) {
                        this.setSelection(candidate, -1, -1);
                    }
                    break;
                }
            }
            // Back at the start with no focusable child fully visible: drop the selection.
            if (candidate == start && this.selectedIndex != -1) {
                this.setSelection(-1, -1, -1);
            }

        } else {
            // the currently selected item is visible
            if (candidate != this.selectedIndex) {
                this.setSelection(candidate, -1, -1);
            }
        }

        if (this.style != null &&
            this.style.getLayerType() == 2) {
            this.setState(2);
        } else {
            this.setState(3);
        }
    }

    /**
     * Returns false when the content fits the viewport or the offset would not change. With loop
     * on, pushing past an end already reached wraps to the other end; otherwise it stops at the
     * end. Example: contentHeight 300, viewport 100, so max 200: from 190 a step of 30 stops at
     * 200, and the next step from 200 wraps to 0.
     */
    private boolean scrollBy(int offsetY) {
        if (this.contentHeight <= this.viewport.height) {
            return false;
        }

        int offset = this.scrollOffset + offsetY;
        if (offset < 0) {
            offset = ((this.loop && this.scrollOffset == 0)
                      ? (this.contentHeight - this.viewport.height) : 0);
        } else if (offset > this.contentHeight - this.viewport.height) {
            offset = ((this.loop &&
                       this.scrollOffset == this.contentHeight -
                       this.viewport.height) ? (0) : (this.contentHeight -
                    this.viewport.height));
        }
        if (this.scrollOffset == offset) {
            return false;
        }
        this.scrollOffset = offset;
        return true;
    }


    /**
     * Index of the first focusable child, or -1 when there is none; findLastFocusable mirrors it
     * from the end.
     */
    private int findFirstFocusable() {
        for (int i = 0; i < this.children.size(); i++) {
            Widget w = (Widget)this.children.elementAt(i);
            if (w.isFocusable()) {
                return i;
            }
        }
        return -1;
    }

    private int findLastFocusable() {
        for (int j = this.children.size(); --j >= 0;) {
            Widget w = (Widget)this.children.elementAt(j);
            if (w.isFocusable()) {
                return j;
            }
        }
        return -1;
    }


    public final void paint(Graphics g) {
        // update children bounds if the viewoffset changed.

        if (this.viewOffset != this.scrollOffset) {
            // Children move by viewOffset minus scrollOffset, so scrolling from 0 to 40 moves
            // every child's bounds up by 40; afterwards the bounds match scrollOffset, and hit
            // tests add any scroll still pending to agree with them.
            int delta = this.viewOffset - this.scrollOffset;
            for (int i = 0; i < this.children.size(); i++) {
                Rect r = ((Widget)this.children.elementAt(i)).getBounds();
                r.y += delta;
            }
            this.viewOffset = this.scrollOffset;
        }
        super.paint(g);
    }


    /**
     * The elapsed time goes in the first argument. For as long as the repeat key is held, the list
     * scrolls by step multiplied by the number of whole 100-unit intervals that passed, so a
     * lagging frame does not lose any scrolling.
     */
    public final void update(long dt, long now) {
        super.update(dt, now);

        // check the direction pressed and if it is still down.
        if ((Context.keyState & this.repeatKeys) != 0) {
            // time passed so far
            this.keyTimer += dt;
            // Example: armed at -400, frames adding up to 650 leave the timer at 250, giving 2
            // steps and a remainder of 50; one scrollByStep then runs with step 60 instead of two
            // calls with 30.
            if (this.keyTimer > 0) {
                // work out how many times the time has gone over the step
                // down or up

                int steps = this.keyTimer / 100;


                if (steps > 0) {
                    this.keyTimer =
                            this.keyTimer - (steps * 100);

                    // accelerated scrolling, scrollByStep will use the this.step parameter
                    int baseStep = this.step;
                    this.step = (steps * this.step);

                    if ((this.repeatKeys & 2) != 0) {
                        this.scrollByStep(false);
                    } else if ((this.repeatKeys & 0x40) != 0) {
                        this.scrollByStep(true);
                    }

                    this.step = baseStep;
                }
            }

        } else {
            // Key released: stop repeating until the next onKeyPress arms it again.
            this.repeatKeys = 0;
            return;
        }

    }

    /**
     * Both offsets reset because layout puts children back at content positions, keeping bounds
     * and viewOffset consistent.
     */
    public final void setSize(int w, int h) {
        this.scrollOffset = 0;
        this.viewOffset = 0;

        this.bounds.width = w;
        this.bounds.height = h;

        this.viewport = new Rect(this.theme.left,
                                 this.theme.top,
                                 w - this.theme.left - this.theme.right,
                                 h - this.theme.top - this.theme.bottom);
        boolean fits = false;
        this.scrollable = false;

        // Layout is first tried within the viewport height; if the children overflow it, they are
        // laid out again with unbounded height and the list is marked scrollable.
        if (this.fitFirst) {
            // layout the contents
            fits = this.layoutItems(this.viewport.width,
                                    this.viewport.height);
        }

        if (!fits) {
            this.layoutItems(this.viewport.width, Integer.MAX_VALUE);
            this.scrollable = true;
        }

        this.clipBounds =
                new Rect(this.theme.left, this.theme.top,
                         w - this.theme.left - this.theme.right, this.contentHeight);


        // Content shorter than the viewport shrinks the list to fit. Example: h 200 with theme top
        // and bottom of 5 gives viewport height 190; content of 120 makes the height 130 and the
        // viewport 120.
        if (this.bounds.height >
            this.contentHeight + this.theme.top + this.theme.bottom) {
            this.bounds.height = this.contentHeight + this.theme.top + this.theme.bottom;
            this.viewport.height = this.contentHeight;
        }

        // The clip ends at the viewport, not at the content height set just above, so scrolled
        // children are cut off there.
        this.clipBounds.height = this.viewport.height;
    }

    /**
     * Stacks children from y 0 downward, centred horizontally, each sized to the width and to the
     * height still unused; returns false as soon as the total passes h, leaving later children
     * unplaced, which is why setSize runs it again with Integer.MAX_VALUE.
     */
    private boolean layoutItems(int w, int h) {
        this.contentHeight = 0;

        for (int i = 0; i < this.children.size(); i++) {
            Widget child = (Widget)this.children.elementAt(i);
            child.setSize(w, h);
            Rect r = child.getBounds();
            // contentheight is currently the vertical scroll position
            r.y = this.contentHeight;
            // center alignment
            r.x = (w - r.width) / 2;
            this.contentHeight += r.height;
            h = h - r.height;


            if (h < 0) {
                return false;
            }
        }
        return true;
    }

    public final int onPointerPress(int x, int y) {
        // Maps the point into the frame of the children's current bounds: remove the theme inset,
        // then add any scroll paint has not applied yet, scrollOffset minus viewOffset.
        Rect r = new Rect(x - this.theme.left,
                          y - theme.top - this.viewOffset + this.scrollOffset, 1,
                          1);
        if (this.selectedIndex != -1) {
            Widget w = this.getChild(this.selectedIndex);
            Rect wr = w.getBounds();
            // The selected child gets the point in its own coordinates first; a 0 from it means
            // handled, and its state is passed up.
            if (wr.containsRect(r, true)) {
                r.x = r.x - wr.x;
                r.y = r.y - wr.y;
                if (w.onPointerPress(r.x, r.y) == 0) {
                    this.raiseState(w.getState());
                    return 0; // handled by the selected item
                }
            }
        }

        // Otherwise this press may start a drag: clear the scrolled flag and remember the point.
        this.scrolled = false;

        this.lastX = x;
        this.lastY = y;

        return 0;
    }

    public final int onPointerDrag(int pressedX,
                               int pressedY) {

        if (this.selectedIndex != -1) {
            Rect r = new Rect(pressedX - this.theme.left,

                              pressedY - theme.top - this.viewOffset +
                              this.scrollOffset, 1, 1);
            Widget w = this.getChild(this.selectedIndex);
            Rect wr = w.getBounds();
            if (wr.containsRect(r, true)) {
                r.x = r.x - wr.x;
                r.y = r.y - wr.y;
                if (w.onPointerDrag(r.x, r.y) == 0) {

                    this.raiseState(w.getState());
                    return 0; // handled by the selected item
                }
            }
        }

        // Dragging scrolls once the distance from the last point, counted as x plus y difference,
        // passes 15, and keeps scrolling for the rest of the gesture. Example: from (50, 100) to
        // (56, 110) is 16, so moveSelection gets 10.
        if (this.scrolled ||
            Math.abs(this.lastX - pressedX) + Math.abs(this.lastY - pressedY) >
            15) {
            this.scrolled = true;
            int step = this.step;
            this.step = Math.abs(pressedY - this.lastY);
            this.moveSelection(pressedY - this.lastY);
            this.step = step;
            this.lastX = pressedX;
            this.lastY = pressedY;
            return 0;
        }

        // Small movements are reported as not handled.
        return 1;
    }

    public final int onPointerRelease(int pressedX, int pressedY) {
        if (this.selectedIndex != -1) {
            Rect r = new Rect(pressedX - this.theme.left, pressedY - theme.top - this.viewOffset +


                              this.scrollOffset, 1, 1);
            Widget w = this.getChild(this.selectedIndex);
            Rect wr = w.getBounds();
            if (wr.containsRect(r, true)) {
                r.x = r.x - wr.x;
                r.y = r.y - wr.y;
                if (w.onPointerRelease(r.x, r.y) == 0) {
                    this.raiseState(w.getState());
                    return 0; // handled by the selected item
                }
            }
        }


        // select the focusable item under the point unless the list was scrolled
        if (!this.scrolled) {
            // A release with no drag scrolling counts as a tap: the first focusable child under
            // the point is selected and brought into view.
            Rect rect = new Rect(pressedX - this.theme.left,
                                 pressedY - this.theme.top -
                                 this.viewOffset + this.scrollOffset, 1, 1);

            for (int i = 0; i < this.children.size(); i++) {
                Widget child = getChild(i);
                Rect childBounds = child.getBounds();
                if (childBounds.containsRect(rect, true) && child.isFocusable()) {
                    this.setSelection(i, -1, -1);
                    this.updateSelection(child);
                    return 0;
                }
            }
        }
        return 1;
    }

    /**
     * Asks each child whether it holds widg; on a hit records that index, a later hit overriding
     * an earlier one, and shifts scrollOffset so widg's bounds come into view, then focuses the
     * list if any child matched or unfocuses it if none did.
     */
    public final boolean updateSelection(Widget widg) {
        boolean found = false;


        for (int i = 0; i < this.children.size(); i++) {
            Widget w = (Widget)this.children.elementAt(i);
            boolean hit = w.updateSelection(widg);
            found |= hit;

            if (hit) {
                this.selectedIndex = i;

                // ensure the widget comes into view
                Rect b = widg.getBounds();

                // does the item fit within the viewport?
                boolean fits = this.viewport.height > b.height;
                // A widget as tall as the viewport or taller is scrolled so its top reaches the
                // top when it starts below it; a smaller one is scrolled just enough to show its
                // bottom, or its top if it starts above. Example: clip height 100, bounds y 80 and
                // height 40 add 20 to scrollOffset.
                if (!fits) {
                    if (b.y > 0) {
                        this.scrollOffset = this.scrollOffset + b.y;
                    } else if (b.y + b.height < this.clipBounds.height) {
                        this.scrollOffset = this.scrollOffset +
                                            (b.y + b.height - this.clipBounds.height);
                    }
                } else {
                    if (b.y + b.height > this.clipBounds.height) {
                        this.scrollOffset = this.scrollOffset +
                                            (b.y + b.height - this.clipBounds.height);
                    } else if (b.y < 0) {
                        this.scrollOffset = this.scrollOffset + b.y;
                    }
                }

            }
        }

        if (found) {
            // make sure we are focused
            if (!this.focused) {
                this.setFocused(true);
            }
        } else {
            if (this.focused) {
                this.setFocused(false);
            }
        }

        return found;
    }

}
