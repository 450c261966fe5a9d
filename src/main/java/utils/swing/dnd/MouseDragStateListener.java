package utils.swing.dnd;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Allows you to respond to dragging the mouse. Note you should not mix this with clicking
 * 
 * So, if you call
 * 
 * <pre><code>
 * component.addMouseListener(new MouseDragStateListener()
 * {
 *    protected void startedDrag(MouseEvent e)
 *    {
 *       startClickPoint = e.getPoint();
 *    }
 *    
 *    protected void finishedDrag()
 *    {
 *       startClickPoint = null;
 *       layoutWindow();
 *    }
 * });
 * component.addMouseMotionListener(new MouseMotionAdapter()
 * {
 *    public void mouseDragged(MouseEvent e)
 *    {
 *       doDrag(e.getPoint());
 *    }
 * });
 * </code></pre>
 * 
 * doDrag will be called whenever the position of the mouse changes
 * 
 * finishedDrag will be called when you let go of the mouse <I>or</I> click elsewhere
 * 
 * startedDrag will be called when the mouse is first dragged; for that this listener
 * must also be added with addMouseMotionListener
 * 
 */
public abstract class MouseDragStateListener extends MouseAdapter
{
	/**
	 * True from the first drag event until the next press, release or click, so startedDrag and
	 * finishedDrag each fire once per drag.
	 */
	boolean amDragging = false;


	protected abstract void startedDrag(MouseEvent e);
	protected abstract void finishedDrag();


	@Override
	public void mouseClicked(MouseEvent e)
	{
		if(amDragging)
			finishedDrag();
		amDragging = false;
	}


	/**
	 * A press that arrives while still dragging, with no release seen, also ends that drag.
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		if(amDragging)
			finishedDrag();
		amDragging = false;
	}


	@Override
	public void mouseReleased(MouseEvent e)
	{
		if(amDragging)
			finishedDrag();
		amDragging = false;
	}


	/**
	 * Only called if this listener is also added with addMouseMotionListener. MouseAdapter
	 * implements the motion interface.
	 */
	@Override
	public void mouseDragged(MouseEvent e)
	{
		// Only the first drag event after a press starts a drag. Later ones just keep the flag
		// set.
		if(!amDragging)// so we know what state we are in
			startedDrag(e);
		amDragging = true;
	}
}
