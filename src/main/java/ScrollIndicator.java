/**
 * The scroll bar of a ScrollList; only its type is used.
 */
public final class ScrollIndicator
{
}
