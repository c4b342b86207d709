/*
 * Holds child widgets in a Vector and drives them as a group: update passes time to each child
 * whose bounds meet this container's clip area and folds the child's state into this container's
 * through raiseState. Paint then draws only children with a nonzero state, shifted into the inset
 * clip area, and resets every state to 0 afterwards. Focus is tracked as selectedIndex, which
 * starts at the first focusable child added. findNextSelectable and findPreviousSelectable return
 * candidate indices for setSelectedIndex to apply, and previousIndex keeps the last selection
 * after focus is cleared so the search can resume there. paint and update dereference clipBounds,
 * which stays null until setSize builds it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**********************************
 *		ContainerWidget
 **********************************/
public abstract class ContainerWidget extends Widget
{
	/**
	 * Children in insertion order; their position here is the index used by every selection
	 * method.
	 */
	public Vector children = null;
	/**
	 * -1 means no child is selected.
	 */
	public int selectedIndex = -1;
	/**
	 * Filled only when setSelectedIndex(-1) clears a selection, so the find methods can restart
	 * from it.
	 */
	private int previousIndex = -1;

	public ContainerWidget(int x, int y)
	{
		super(x, y);
		children = new Vector();
	}

	/**
	 * The index argument is only stored on the child; the child is always appended at the end. The
	 * first focusable child added becomes selected and focused, and makes this container
	 * focusable.
	 */
	public final void addChild(Widget child, int index)
	{
		children.addElement(child);
		child.setIndex(index);
		if (selectedIndex == -1 && child.isFocusable()) {
			selectedIndex = children.size() - 1;
			child.setFocused(true);
			focusable = true;
		}
	}
	
	public final Widget getChild(int index) {
		return (Widget) children.elementAt(index);
	}
	
	public void paint(Graphics g)
	{
		int state = getState();
		if (state != 0) {
			// States 2 and 3 repaint this container's own background and force every child to
			// state 2 below.
			boolean repaintAll = (getState() == 2 || getState() == 3);
			
			if (repaintAll) {
				// paint ourselves only if requested to
				super.paint(g);
			}
			
			// Moves the origin to the inset area so child bounds are measured from it.
			g.translate(clipBounds.x, clipBounds.y);

			// save my clip
			Rect oldClip = Rect.currentClip(g);

			// clip to my clip
			Rect myClip = clipBounds.intersection(oldClip.x, oldClip.y, oldClip.width, oldClip.height, false);
			// A null intersection means nothing of this container is visible, so no child is
			// painted.
			if (myClip != null)
			{
				Widget child;
				Rect childBounds;

				// paint out each of our children
				for (int i = 0; i < children.size(); i++) {
					// get the child widget
					child = getChild(i);
					childBounds = child.getBounds();

					if (repaintAll) {
						child.setState(2);
					}

					// paint the child if its state is set and it lies within my clip
					if (child.getState() != 0) {
						// The child is drawn only when clipTo returns true; the origin moves to
						// the child's corner and back afterwards.
						if (myClip.clipTo(g, childBounds, true)) {
							g.translate(childBounds.x, childBounds.y);
							child.paint(g);
							g.translate(-childBounds.x, -childBounds.y);
						}
					}
					// Reset whether or not the child was drawn, so an unchanged child is skipped
					// next frame.
					child.setState(0);
				}
			}

			// restore the old clip
			oldClip.applyClip(g);

			g.translate(-clipBounds.x, -clipBounds.y);

			// reset my state after painting
			setState(0);
		}
	}
	
	public void update(long dt, long gt)
	{
		Widget child = null;
		for (int i = 0; i < children.size(); i++) {
			child = getChild(i);
			// Children outside the clip area are not updated at all, so they never raise this
			// container's state.
			if (!clipBounds.intersectsRect(child.getBounds(), false)) {
				continue;
			}
			
			child.update(dt, gt);

			raiseState(child.getState());
		}
	}
	
	public void setSize(int width, int height)
	{
		bounds.width = width;
		bounds.height = height;
		// Clip area is the size minus theme insets, e.g. width 100 with left 4 and right 4 gives x
		// 4, width 92.
		clipBounds = new Rect(theme.left, theme.top, width - theme.left - theme.right, height - theme.top - theme.bottom);
	}
	
	/**
	 * With a selection the search starts just after it; with none it starts at previousIndex
	 * itself. Example: selected 2, children 3 and 4 not focusable, 5 focusable, gives 5. Returns
	 * -1 when nothing is found.
	 */
	public final int findNextSelectable(int num)
	{
		if (previousIndex == -1 && selectedIndex == -1) {
			return -1;
		}
		
		int index = selectedIndex;
		int oldIndex = index != -1 ? index : previousIndex;
		
		if (selectedIndex == -1) {
			index = oldIndex;
		} else {
			index++;
		}
		
		int found = -1;
		for (int i = index; i < children.size(); i++)
		{
			Widget child = (Widget) children.elementAt(i);
			if (child.isFocusable()) {
				found = i;
				break;
			}
		}
		
		if (selectedIndex != -1 && found == oldIndex) {
			found = -1;
		}
	
		return found;
	}

	public final int findPreviousSelectable(int num)
	{
		if (previousIndex == -1 && selectedIndex == -1) {
			return -1;
		}
		
		int index = selectedIndex;
		int oldIndex = index != -1 ? index : previousIndex;
		
		if (selectedIndex == -1) {
			index = oldIndex;
		} else {
			index--;
		}
		
		for (int i = index; i >= 0; i--)
		{
			Widget child = (Widget) children.elementAt(i);
			if (child.isFocusable()) {
				index = i;
				break;
			}
			
			// Set to -1 after each miss so a loop ending without a hit, or never running when the
			// selection is 0, returns -1.
			index = -1;
		}
		
		if (selectedIndex != -1 && index == oldIndex) {
			index = -1;
		}
	
		return index;
	}

	/**
	 * Focuses the new child before unfocusing the old one and raises this container's state from
	 * both. Passing -1 clears the selection and saves it in previousIndex.
	 */
	public final void setSelectedIndex(int index)
	{
		// is our new selection valid?
		Widget newChild;
		if (index != -1)
		{
			newChild = (Widget) children.elementAt(index);
			newChild.setFocused(true);
			raiseState(newChild.getState());
		}

		// deselect our current selection
		if (selectedIndex != -1)
		{
			Widget oldChild = (Widget) children.elementAt(selectedIndex);
			oldChild.setFocused(false);
			raiseState(oldChild.getState());

			// save the old selection if new selection is invalid
			if (index == -1)
				previousIndex = selectedIndex;
		}

		selectedIndex = index;
	}

	/**
	 * Only ever raises the state. Child state 1 or 2 gives 1; state 3 gives 2 when the style's
	 * layer type is 2, else 3. Example: container 0, child 3, no style, gives 3.
	 */
	public final void raiseState(int state)
	{
		if (state == 0) {
			return;
		}
		
		int ourState = getState();
		int newState = 0;
		
		if (state > ourState) {
			switch (state) {
				case 1:
				case 2:
					newState = 1;
					break;
					
				case 3:
					if (style != null && style.getLayerType() == 2) {
						newState = 2;
					} else {
						newState = 3;
					}
					break;
			}
		}
		
		if (newState > ourState) {
			setState(newState);
		}
	}
	
	public final void broadcast(int message)
	{
		for (int i = 0; i < children.size(); i++) {
			((Widget) children.elementAt(i)).broadcast(message);
		}
	}
	
	/**
	 * Recurses into every child; selectedIndex ends at the last child reporting a match, and this
	 * container's focus follows whether any descendant matched.
	 */
	public boolean updateSelection(Widget selection)
	{
		boolean focus = false;
		for (int i = 0; i < children.size(); i++)
		{
			Widget c = (Widget) children.elementAt(i);
			
			boolean sub_focus = c.updateSelection(selection);
			if (sub_focus) {
				selectedIndex = i;
			}
			
			focus |= sub_focus;
		}
		
		if (focus) {
			if (!this.focused) {
				setFocused(true);
			}	
		} else if (this.focused) {
			setFocused(false);
		}
		
		return focus;
	}
}
