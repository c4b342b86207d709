/**********************************
 *		WidgetListener
 **********************************/
public interface WidgetListener
{
	/**
	 * Called by Widget when a focusable widget is activated.
	 */
	void onActivated(Widget widget);
	void onSelected (Widget widget);
	void onChanged  (Widget widget);
}
