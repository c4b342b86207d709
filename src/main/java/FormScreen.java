import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every form. One static set of fields drives the form being shown, switching between
 * forms, the transition animation, and queued input, so only one form can be active at a time.
 */
public abstract class FormScreen extends ContainerWidget implements Screen,
                                                                WidgetListener {
    // all forms are children of this class, it coordinates events, transitions
    // and updating



    private static AlpineMain entry = null; // used to create forms based on
    // their id

    // 0 = active, 1 = transition in, 2 = transition out, 3 = about to switch,
    // 4 = switch now
    private int phase = 1;

    /**
     * Kept by doSwitch; the other forms read it to reach the shown form.
     */
    public static FormScreen current = null; // the current form that is being shown to

    // the user

    private static int toFormId = -1; // the id of the form being switched to

    // -- see switchTo()

    private static int toCanvasId = -1;

    /**
     * Bit 1 enables the animation in, bit 2 the animation out, and bit 4 an extra repaint before
     * switching. switchTo resets it to 0.
     */
    private static int flag = 0; // transition effects (on / off)

    private static long elapsedTime = 0; // time elapsed so far in the animation

    private static int percent = 0; // percentage of the animation that has completed

    private static boolean changingPhase = false;

    /**
     * Fixed queue of up to 5 key events. When it is full, further events are dropped.
     */
    private static int[] queuedKeys = new int[5]; // cached events

    private static int[] queuedKeyCodes = new int[5]; // cached events

    /**
     * -1 means the queue is empty; otherwise it holds the index of the newest entry.
     */
    private static int lastQueued = -1; // index of the last cached event

    private boolean storingEvent = false;

    private boolean laidOut = false;

    private Widget pendingFocus = null;

    private static boolean painted; // the form has been painted at least once

    private static boolean transitionDone; // the animation reached its end once


    public static void setApp(AlpineMain entry) {
        FormScreen.entry = entry;
    }


    /**
     * The canvas id that is passed in is ignored, and the stored one is always reset to -1, so a
     * form is always created. Because flag is cleared just above, the branches for bits 2 and 4
     * are not reached and the switch happens on the next update.
     */
    public static final void switchTo(int toFormId, int toCanvasId) {
        FormScreen.toFormId = toFormId;
        FormScreen.toCanvasId = -1;
        FormScreen.flag = 0;
        // When no form is shown yet there is nothing to animate out of, so the switch happens at
        // once.
        if (FormScreen.current == null && FormScreen.toFormId != -1) {
            doSwitch();
        } else {

            // if the forms have effects, pass control off to updateScreen() to
            // process tran., else change form immediately.


            if ((FormScreen.flag & 2) != 0) {
                applyFlags(2);
                FormScreen.current.phase = 2;

            } else if ((FormScreen.flag & 4) != 0) {
                FormScreen.current.phase = 3;
            } else {
                FormScreen.current.phase = 4;
            }
        }
    }

    /**
     * Runs once per frame and advances phase. While transitioning, input is ignored. Only in
     * phase 0 are the queued key and pointer events handed to the form.
     */
    public final void updateScreen(long dt, long now) {

        // transition out: percentage grows from 0 to 100
        if (this.phase == 2) {
            if (painted) {
                // The value is shifted left by 32 and then divided by 100<<16, so the result comes
                // back scaled by 2^16 before toInt.
                percent = FixedMath.toInt((((elapsedTime += dt) * 100L << 16) << 16) / (100L << 16));

                // The phase moves on only on a later frame after percent first reaches 100, so the
                // final frame of the animation gets painted.
                if (percent >= 100 && FormScreen.transitionDone) {
                    percent = 100;
                    if ((FormScreen.flag & 4) != 0) {
                        this.phase = 3;
                    } else {
                        this.phase = 4;
                    }

                } else {
                    if (percent >= 100) {
                        percent = 100;
                        FormScreen.transitionDone = true;
                    }
                    lastQueued = -1;
                    update(dt, now);
                }
            }
            // Repaints every frame while animating out, even before the first paint.
            this.setState(3);
        }

        // repaint once more before switching
        if (this.phase == 3) {
            // Spends two frames in phase 3: the first asks for a repaint, and the second switches.
            if (!changingPhase) {
                setState(3);
                changingPhase = true;
            } else {
                this.phase = 4;
                changingPhase = false;
            }

        }

        if (this.phase == 4) {
            this.doSwitch();
        }

        // transition in: percentage shrinks from 100 to 0
        else if (this.phase == 1) {
            if (painted) {
                elapsedTime += dt;
                // With dt in milliseconds, percent drops by 1 for each elapsed unit; for example,
                // 30 units elapsed gives 70.
                int remaining = 100 - (int)((100L * elapsedTime) / 100);
                percent =
                        (percent > 0 && remaining <= 0) ? 0 : remaining;
                // As with the animation out, the final frame is painted once before input is
                // accepted.
                if (percent < 0 && FormScreen.transitionDone) {
                    percent = 0;
                    lastQueued = -1;
                    this.phase = 0;
                    setState(3);
                } else {
                    if (percent < 0) {
                        percent = 0;
                        FormScreen.transitionDone = true;
                    }

                    lastQueued = -1;
                    update(dt, now);
                }
            }
            this.setState(3);
        }


        if (this.phase == 0) {
            if (lastQueued != -1) {
                // Key events are replayed oldest first, and the queue is then emptied.
                for (int i = 0; i <= lastQueued; i++) {
                    this.onKeyPress(queuedKeys[i], queuedKeyCodes[i]);

                }
                lastQueued =
                        -1;
            }
            while (pointerEvents.size() > 0) {
                Rect event = (Rect)pointerEvents.elementAt(0);
                // The width field stores the kind of event, not a size: 0 is a press, 1 a drag, 2
                // a release.
                switch (event.width) {
                    case 0:
                        this.onPointerPress(event.x, event.y);
                        break;
                    case 1:
                        this.onPointerDrag(event.x, event.y);
                        break;
                    case 2:
                        this.onPointerRelease(event.x, event.y);
                        break;
                }
                pointerEvents.removeElement(event);
            }
            this.update(dt, now);
        }
        // Asks the display to repaint only when something is waiting to be drawn.
        if (this.getState() != 0) {
            Context.display.refresh();
        }
    }


    /**
     * Bit 1 starts the animation in at 100%, and bit 2 starts the animation out at 0%. Both clear
     * painted, so timing starts only after the first frame has been drawn.
     */
    private static final void applyFlags(int flag) {
        if ((flag & 1) != 0) {
            // start the animation at 100%
            FormScreen.elapsedTime = 0;
            FormScreen.percent = 100;
            painted = false;
            transitionDone = false;
        } else if ((flag & 2) != 0) {
            FormScreen.elapsedTime = 0;
            FormScreen.percent = 0;
            painted = false;
            transitionDone = false;
        }
    }

    /**
     * Creates the target form through the registered entry. setApp must have been called before
     * this, or entry is null.
     */
    private static void doSwitch() {
        if (toCanvasId == -1) {
            if (current != null) {
                // Tells the outgoing form that it is leaving, before the new one is created.
                current.broadcast(0);
                current = entry.createScreen(toFormId);
            } else {
                current = entry.createScreen(toFormId);
            }
            // Forms 4 and 17 start a race or shut down and build no form.
            if (current == null) {
                return;
            }
            // initiate the transition. if no fx are in use, go to the next form
            // immediately.

            if ((flag & 1) != 0) {

                applyFlags(1);
                FormScreen.current.phase = 1;
            } else {
                // Without an animation in, the queued input from the old form is discarded, so it
                // does not reach the new one.
                lastQueued = -1;
                pointerEvents.setSize(0);
                percent = 0;
                FormScreen.current.phase = 0;
                current.setState(3);
            }
            Context.display.setScreen(current);

        } else {
            if (current != null) {
                current = null;
            }
            Context.display.setScreen(null);
        }
        // Asks for a collection so the old form's memory is freed before the new one runs.
        System.gc();
    }

    public FormScreen(int width, int height) {
        super(width, height);
        this.focusable = true;
        this.setFocused(true);
    }


    public abstract boolean needsRepaint();

    public abstract void onShow();

    /**
     * Queues a key event only while the form is active. The flag guards against queuing the same
     * event twice.
     */
    public final void keyPressed(int keyBits, int keyCode) {
        if (this.storingEvent || this.phase != 0) {
            return;
        }
        this.storingEvent = true;

        if (lastQueued + 1 < 5) {
            queuedKeys[lastQueued + 1] = keyBits;
            queuedKeyCodes[lastQueued + 1] = keyCode;
            lastQueued++;

        }
        this.storingEvent = false;
    }

    /**
     * Lays out and repaints only when the size actually changed. After that, any focus request
     * held back is applied.
     */
    public final void resize(int width, int height) {
        if (this.bounds.width != width || this.bounds.height != height) {
            this.setSize(width, height);
            this.setState(3);
            Context.display.refresh();
        }

        this.laidOut = true;
        if (this.pendingFocus != null) {
            this.updateSelection(this.pendingFocus);
            this.pendingFocus = null;
        }
    }

    /**
     * Clears the redraw state and marks the frame as painted, which lets the transition timing
     * start.
     */
    public final void paintScreen(Graphics g) {
        paint(g);
        setState(0);
        painted = true;
    }

    public final void requestRepaint() {
        this.setState(3);
    }

    public final void onPress(int x, int y) {
        if (this.phase != 0) {
            return;
        }
        pointerEvents.addElement(new Rect(x, y, 0, 0));
    }

    public final void onDrag(int x, int y) {
        if (this.phase != 0) {
            return;
        }
        pointerEvents.addElement(new Rect(x, y, 1, 0));
    }

    public final void onRelease(int x, int y) {
        if (this.phase != 0) {
            return;
        }
        pointerEvents.addElement(new Rect(x, y, 2, 0));
    }

    /**
     * Before the first layout, scroll positions are not known, so the request is held until
     * resize.
     */
    public final boolean updateSelection(Widget w) {
        if (this.laidOut) {
            return super.updateSelection(w);
        } else {
            // we have called resize, but not paint, we can not reliably make scroll calculations.
            // we will update the selection when it is laidout.
            this.pendingFocus = w;
        }
        return false;
    }

    /**
     * Forms must not receive widget callbacks; reaching this is treated as a programming error.
     */
    public final void onActivated(Widget w) {
        throw new Error(
                "40 - on Nokia 6630 and Samsung D500. Form should not implement IActionListener. See Wiki");
    }

    public final void onSelected(Widget w) {
        throw new Error(
                "40 - on Nokia 6630 and Samsung D500. Form should not implement IActionListener. See Wiki");
    }

    public final void onChanged(Widget w) {
        throw new Error(
                "40 - on Nokia 6630 and Samsung D500. Form should not implement IActionListener. See Wiki");
    }

    /**
     * Shared by all forms. Pointer events are queued here and drained in updateScreen.
     */
    private static Vector pointerEvents = new Vector();

}
