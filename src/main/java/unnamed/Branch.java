/*
 * Abstract single-child element; resolve lets the context resolve this node against its child.
 */
package unnamed;

public abstract class Branch extends Element
{
	Element child;
	public String[] labels;

	Branch(Context context)
	{
		super(1, context);
	}
	
	public abstract Element childAt(int index);

	public final Element resolve()
	{
		return context.resolve(this, child);
	}
}
