/**********************************
 *		NullStyle
 **********************************/
public final class NullStyle extends Component
{
	/**
	 * Passes null to the Component constructor.
	 */
	public NullStyle()
	{
		super(null);
	}
}
