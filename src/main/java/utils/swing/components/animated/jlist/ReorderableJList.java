/*
 * Provides an abstract JList whose rows the user reorders by dragging while the other rows slide
 * to their new places. A mouse listener starts a drag once the pointer has moved more than 5
 * pixels, and each time the pointer enters another row it calls the subclass's reorderElements and
 * moves the matching entry in cellBounds, which holds each row's on-screen position in model
 * order. A 33 ms timer steps those stored positions toward the layout's real bounds. While a drag
 * is active, paintComponent copies each row's freshly painted pixels from its real place to its
 * stored one and fills any band left uncovered with the background.
 */
package utils.swing.components.animated.jlist;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.Timer;

import utils.swing.WeakTimerListener;

/**
 * A list that is reorderable via dragging and dropping.
 */
public abstract class ReorderableJList extends JList
{
    /**
     * Model index of the row being dragged, -1 when no drag is active; it follows the row each
     * time the row is moved.
     */
    private int                    currentlyDraggedIndex = -1;

    /**
     * On each timer tick, while the list is displayable, advances the stored positions and
     * repaints; since recalculateCellBounds returns true, every such tick repaints.
     */
    private class RepaintListener implements ActionListener
    {
        public void actionPerformed( ActionEvent e )
        {
            if (isDisplayable() && recalculateCellBounds() )
            {
                repaint();
            }
        }
    }

    /**
     * This field keeps the listener reachable from the list itself, because the timer receives it
     * only through the WeakTimerListener wrapper.
     */
    RepaintListener listener = new RepaintListener();
    /**
     * 33 ms gives about 30 animation steps per second.
     */
    private Timer timer      = new Timer( 33 , new WeakTimerListener( listener , true ) );

    public ReorderableJList()
    {
        init();

    }
    
    /**
     * Disposes this component by stopping the animation timer.
     */
    public void dispose()
    {
        timer.stop();
        timer.removeActionListener( listener );
        
    }

    /**
     * Both constructors call this: one GlobalListener handles mouse, motion and resize events, and
     * the timer starts at once.
     */
    private void init()
    {
        GlobalListener listener = new GlobalListener();
        this.addMouseListener( listener );
        this.addMouseMotionListener( listener );
        this.addComponentListener( listener );
        timer.start();
    }

    public ReorderableJList( AbstractListModel abstractListModel )
    {
        super( abstractListModel );
        init();
    }
    
    /**
     * @see java.lang.Object#finalize()
     */
    protected void finalize() throws Throwable
    {
        dispose();
        super.finalize();
    }

    /**
     * Ignores whether any row actually moved.
     */
    private boolean recalculateCellBounds()
    {
        adjustCellBounds();
        return true;
    }

    /**
     * Finds the current bounds of each cell in the list.
     * 
     * @return the bounds of every cell, in model order
     */
    public ArrayList computeActualCellBounds()
    {
        // Bounds come from the list's current layout, so after reorderElements they give each
        // row's new, final place.
        ArrayList boundsList = new ArrayList();

        for (int i = 0; i < this.getModel().getSize(); i++)
        {
            boundsList.add( this.getCellBounds( i , i ) );
        }

        return boundsList;
    }

    /**
     * Move cells towards their new position.
     * 
     * @return true if any cell was moved
     */
    public boolean adjustCellBounds()
    {
        // Nothing is stored before the first reorder of a drag or after a resize, so there is
        // nothing to animate.
        if (this.cellBounds == null)
            return false;

        boolean changed = false;
        ArrayList targetCellBounds = computeActualCellBounds();

        for (int i = 0; i < cellBounds.size(); i++)
        {
            Rectangle currentBound = (Rectangle) this.cellBounds.get( i );
            Rectangle targetBound = (Rectangle) targetCellBounds.get( i );

            if (currentBound.y != targetBound.y)
            {
                int currentY = currentBound.y;
                int targetY = targetBound.y;

                // Rows move 2 pixels per tick and snap when 1 pixel away, so odd distances never
                // overshoot: from 10 toward 15 the steps are 12, 14, 15.
                if (Math.abs( targetY - currentY ) == 1)
                {
                    currentY = targetY;
                } else if (currentY < targetY)
                {
                    currentY += 2;
                } else
                {
                    currentY -= 2;
                }

                currentBound.y = currentY;
            
                changed = true;
                
            }
        }
        
        return changed;
    }

    /**
     * Animated bounds, one Rectangle per model index; their y values lag behind the layout until
     * adjustCellBounds catches up.
     */
    private ArrayList cellBounds;

    public void paintComponent( Graphics g )
    {
        Graphics g2d = g;
        // The normal paint draws every row at its real place first; the block below moves those
        // pixels.
        super.paintComponent( g );

        if (cellBounds != null && currentlyDraggedIndex != -1)
        {
            // Records which vertical bands the drawn rows cover, from 0 to the list's height.
            Range1D range = new Range1D( 0 , getHeight() );

            ArrayList targetCellBounds = computeActualCellBounds();
            ArrayList clonedBounds = (ArrayList) this.cellBounds.clone();

            for (int i = 0; i < clonedBounds.size(); i++)
            {
                if (i != currentlyDraggedIndex)
                {
                    Rectangle actualBound = ((Rectangle) targetCellBounds.get( i ));
                    Rectangle currentBound = ((Rectangle) clonedBounds.get( i ));

                    int dx = currentBound.x - actualBound.x;
                    int dy = currentBound.y - actualBound.y;

                    // Rows moving up are copied in ascending order: each destination lies above
                    // its source, in space that rows above have already copied out of.
                    if (dy < 0)
                    {
                        g2d.copyArea( actualBound.x , actualBound.y , actualBound.width , actualBound.height ,
                            dx , dy );
                    }

                    // Marks the band at the row's animated place, where its pixels now lie.
                    range.markRange( currentBound.y , currentBound.y + currentBound.height );
                }
            }

            // Cells moving down are copied bottom-up so that no copy overwrites a cell not yet copied
            for (int i = clonedBounds.size() - 1; i >= 0; i--)
            {
                if (i != currentlyDraggedIndex)
                {
                    Rectangle actualBound = ((Rectangle) targetCellBounds.get( i ));
                    Rectangle currentBound = ((Rectangle) clonedBounds.get( i ));                    

                    int dx = currentBound.x - actualBound.x;
                    int dy = currentBound.y - actualBound.y;

                    

                    if (dy > 0)
                    {
                        g2d.copyArea( actualBound.x , actualBound.y , actualBound.width , actualBound.height ,
                            dx , dy );
                    }

                }
            }

            // The dragged row is repainted at its real place with the clip limited to its bounds,
            // covering any copied pixels there.
            Rectangle actualBound = ((Rectangle) targetCellBounds.get( currentlyDraggedIndex ));
            range.markRange( actualBound.y , actualBound.y + actualBound.height );
            g2d.setClip( actualBound.x, actualBound.y,  actualBound.width , actualBound.height );
            super.paintComponent(g);
            g2d.translate( 0 , 0 );
            g2d.setClip( null );            
            
            // Bands that no row covers still hold stale pixels, so they are filled with the
            // background colour across the full width.
            Range1D.Range [] unmarkedRanges= range.getUnmarkedRanges();
            for (int i = 0; i < unmarkedRanges.length; i++)
            {
                Range1D.Range r = unmarkedRanges[i];
                
                g2d.setColor( this.getBackground() );
                g2d.fillRect( 0 , r.start , this.getWidth(), r.end-r.start  );
            }
            
            
        }
    }

    /**
     * Must move the model element at fromIndex to toIndex; the list then moves its stored bounds
     * the same way and relies on both orders staying in step.
     */
    protected abstract void reorderElements( int fromIndex , int toIndex );

    /**
     * A global listener that drags and drops items.
     */
    class GlobalListener extends MouseAdapter implements MouseMotionListener, ComponentListener
    {
        private boolean dragActive;
        private Point   origin;

        /**
         * Euclidean distance from the press point; for example dx 3 and dy 4 give exactly 5, which
         * does not start a drag.
         */
        private boolean sufficientMove( Point where )
        {
            int dx = Math.abs( origin.x - where.x );
            int dy = Math.abs( origin.y - where.y );

            return Math.sqrt( dx * dx + dy * dy ) > 5;
        }

        public void mousePressed( MouseEvent e )
        {
            origin = e.getPoint();
        }

        public void mouseReleased( MouseEvent e )
        {
            // Only the drag flag and index are cleared; cellBounds stays, so the timer keeps
            // stepping positions toward the final layout.
            if (dragActive)
            {
                dragActive = false;
                currentlyDraggedIndex = -1;
            }
        }

        public void mouseDragged( MouseEvent e )
        {
            if (dragActive == false && sufficientMove( e.getPoint() ))
            {
                // The dragged row is the one under the original press point, not under the current
                // pointer.
                currentlyDraggedIndex = locationToIndex( origin );
                dragActive = true;
            }

            if (dragActive)
            {
                int targetIndex = locationToIndex( e.getPoint() );

                if (targetIndex != currentlyDraggedIndex)
                {
                    // Stored before the first reorder, so the entries hold the rows' old positions
                    // and the rows animate from there.
                    if (cellBounds == null)
                        cellBounds = computeActualCellBounds();

                    reorderElements( currentlyDraggedIndex , targetIndex );
                    // Mirrors the model move: dragging row 2 to 3 puts row 3's old bounds at index
                    // 2, and that row then slides up to row 2's place.
                    Object o = cellBounds.remove( currentlyDraggedIndex );
                    cellBounds.add( targetIndex , o );

                    currentlyDraggedIndex = targetIndex;

                    // Trigger repaint:
                    revalidate();
                    repaint();
                }
            }
        }

        public void mouseMoved( MouseEvent e )
        {
        }

        /**
         * @param e
         * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
         */
        public void componentResized( ComponentEvent e )
        {
            // A resize invalidates the stored positions; they are captured again at the next
            // reorder.
            cellBounds = null;
        }

        /**
         * @param e
         * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
         */
        public void componentMoved( ComponentEvent e )
        {
        }

        /**
         * @param e
         * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
         */
        public void componentShown( ComponentEvent e )
        {
        }

        /**
         * @param e
         * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
         */
        public void componentHidden( ComponentEvent e )
        {
        }

    }

    /**
     * Wrapped in an ArrayList because the list returned by Arrays.asList has a fixed size and
     * cannot remove or insert, as reorderElements needs.
     */
    static final private List TEST_DATA = new ArrayList(
        Arrays
            .asList( "Africa" , "America" , "Australia" , "Antartica and other things" , "Europe" , "Asia" , "Greenland" , "China" , "Timbuktu" ) );

    public static void main( String[] args ) throws InterruptedException
    {
        JFrame f = new JFrame();
        f.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

        AbstractListModel model = new AbstractListModel()
        {
            public int getSize()
            {
                return TEST_DATA.size();
            }

            public Object getElementAt( int index )
            {
                return TEST_DATA.get( index );
            }

        };

        // The model reads TEST_DATA directly, so moving an element in it reorders the list's rows.
        ReorderableJList list = new ReorderableJList( model )
        {
            protected void reorderElements( int fromIndex , int toIndex )
            {
                Object o = TEST_DATA.remove( fromIndex );
                TEST_DATA.add( toIndex , o );
            }
        };

        list.setCellRenderer( new DefaultListCellRenderer()
        {
            public Component getListCellRendererComponent( JList list , Object value , int index ,
                boolean sel , boolean focus )
            {
                Component c = super.getListCellRendererComponent( list , value , index , sel , focus );

                Color bg = c.getBackground();
                // Even rows are blended two thirds of the way toward their own colour: a white
                // background of 255 gives (220 + 510) / 3 = 243 in each channel.
                if (index % 2 == 0)
                {
                    int GRAY = 220;                    
                    c.setBackground( new Color( ( ( GRAY + bg.getRed() * 2 ) / 3 ), 
                        ( ( GRAY + bg.getGreen() * 2 ) / 3 ), 
                        ( ( GRAY + bg.getBlue() * 2 ) / 3 ) ) );
                    ((JComponent)c).setOpaque( true );
                }

                return c;
            }
        } );

        f.getContentPane().add( new JScrollPane( list ) );
        f.pack();
        f.setVisible( true );

    }

}
