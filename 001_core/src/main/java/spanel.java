import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Panel;

/**
 * 
 * A simple panel with a fixed width for its preferred and minimum size
 *
 */

public class spanel extends Panel
{
	int w;

	public spanel(int width) 
	{
		w = width;
		// Only the width is fixed; the height always follows the layout's preferred height.
		setSize( w, super.getPreferredSize().height);
		setLayout(new GridLayout(1,1,0,0));
	}
	
    @Override
    public Dimension getMinimumSize()
    {
	return new Dimension(w, super.getPreferredSize().height);
    }
	
    @Override
    public Dimension getPreferredSize()
    {
	return new Dimension(w, super.getPreferredSize().height);
    }
}
