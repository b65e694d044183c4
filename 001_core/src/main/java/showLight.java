import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * 
 * Draw a little light object
 *
 */
 
public class showLight extends Canvas
{

	/**
	 * Holds the color for ON state
	 */
	Color m_colorOn = Color.green;

	/**
	 * Holds the color for OFF state
	 */
	 Color m_colorOff = Color.red;

	/**
	 * Holds the color for invalid state
	 */
	Color m_colorInvalid = Color.darkGray;

	/**
	 * On/Off state (true=On, false=Off)
	 */
	boolean m_bOn = false;

	/**
	 * This starts false, so a new light paints in the invalid color until setValue is called.
	 */
	boolean m_bValid = false;

	/**
	 * Constructs a default light.
	 */
	public showLight() 
	{
		super();

		this.setBackground(Color.lightGray);
	}

	/**
	 * Constructs a light with the given RGB colors.
	 */
	public showLight(int colorOn, int colorOff, int colorInvalid)
	{
		super();

		// new Color(int) takes the low 24 bits as RGB and treats the color as opaque.
		m_colorOn = new Color( colorOn);
		m_colorOff = new Color( colorOff);
		m_colorInvalid = new Color( colorInvalid);

		this.setBackground(Color.lightGray);
	}

	public void setValue(boolean on)
	{ 
		m_bOn = on; 
		m_bValid = true;
		repaint();
	}

	public void setValid(boolean bValid)
	{
		m_bValid = bValid;
		repaint();
	}

	@Override
	public void paint(Graphics g)
	{
		Rectangle sz = getBounds();

		if ( m_bValid == true)
		{
			if ( m_bOn) { g.setColor(m_colorOn); }
			else { g.setColor(m_colorOff); }
		}
		else
		{
			g.setColor(m_colorInvalid);
		}

		// The circle's diameter is the height, centered horizontally. For example, width 40 and
		// height 20 gives x=10.
		g.fillOval( (sz.width-sz.height) /2, 0, sz.height, sz.height);
	}
	
    @Override
    public Dimension getMinimumSize()
    {
	return new Dimension(10, 10);
    }
	
    @Override
    public Dimension getPreferredSize()
    {
	return new Dimension(20, 20);
    }
// eo showLight
}
