package utils.swing.components.animated.arrow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;

import utils.swing.customlaf.QuaneVikFrame;

/**
 * An indeterminate progress bar implemented using animated arrows. Depending on whether ON or
 * OFF is called, the icon will either represent an infinite progress spinner,
 * or simply be an empty box.
 */
public class ArrowedProgressBar
{
    private Timer                  timer;

    private ArrowDrawer            drawer;
    private Dimension              size = new Dimension( 16 , 16 );

    private int                    FPS  = 25;

    private JComponent             rootComponent = new JComponent()
                                                 {
                                                     public void paintComponent( Graphics g )
                                                     {
                                                         super.paintComponent( g );
                                                         // Arrows are painted only while the timer runs, so a
                                                         // stopped bar paints as an empty box.
                                                         if (timer.isRunning()) {
                                                             paintForeground( (Graphics2D) g );
                                                         }
                                                     }
                                                 };


    /**
     * Returns the component on which an arrowed spinner has been painted. Use this in order
     * to access the actual animated component.
     * 
     * @return the arrowed spinner component.
     */
    public JComponent getRootComponent()
    {
        return rootComponent;
    }
    
    /**
     * Constructs a new progress bar icon using the default foreground color.
     */
    public ArrowedProgressBar()
    {
        this (null);
    }
    
    /**
     * Constructs a new progress bar icon using the specified foreground color.
     * 
     * @param foreground the foreground color to paint the spinner with.
     */
    public ArrowedProgressBar(Color foreground) 
    {
        // One frame every 1000 / 25 = 40 ms.
        timer = new Timer( 1000 / FPS , new RepaintListener( rootComponent ) );
        if (foreground!=null)
        {
            drawer = new ArrowDrawer( false, foreground );
        } else {
            drawer = new ArrowDrawer(  false );
        }
        // All four sizes are pinned to 16x16 so layouts keep the spinner at a fixed size.
        rootComponent.setSize( size );
        rootComponent.setMaximumSize( size );
        rootComponent.setPreferredSize( size );
        rootComponent.setMinimumSize( size );
    }

    /**
     * Turns the spinner OFF.
     */
    public void off()
    {
        timer.stop();
        // The timer no longer repaints once stopped, so this repaint is what clears the last
        // frame; without it the arrows would stay frozen on screen.
        rootComponent.repaint();
    }

    /**
     *  Turns the spinner ON.
     */
    public void on()
    {
        timer.start();
    }

    
    /**
     * Paints the foreground for the animated icon.
     * 
     * @param g the graphics context
     */
    protected void paintForeground( Graphics2D g )
    {
        // Centres the 16x16 box in the component. For example, a width of 40 gives an x offset of
        // 40/2 - 8 = 12.
        int xOffset = ( rootComponent.getWidth() / 2 - size.width / 2);
        int yOffset = ( rootComponent.getHeight() / 2 - size.height / 2);

        // The paint size is the preferred size, which is 16x16 unless a caller changes it.
        drawer.paintForeground( g , xOffset, yOffset, rootComponent.getPreferredSize().width,
            rootComponent.getPreferredSize().height );
    }

    /**
     * A repaint listener that will have the component repainted. Note that 
     * this listener holds a weak reference to the component; when the component is GC:ed, the
     * timer will also be stoppped and the listener removed.
     */
    static class RepaintListener implements ActionListener
    {
        /**
         * Held weakly so the running timer does not keep the component reachable.
         */
        WeakReference reference;

        public RepaintListener( JComponent c )
        {
            reference = new WeakReference( c );
        }

        public void actionPerformed( ActionEvent e )
        {
            JComponent jc = ( (JComponent) reference.get() );
            if (jc!= null)
            {
                // Hidden components are skipped, but the timer keeps firing.
                if (jc.isVisible()) {
                    jc.repaint();
                }
                
            } else {
                // The component has been collected, so the timer stops and this listener detaches
                // itself.
                Timer source = (Timer) e.getSource();
                source.stop();
                source.removeActionListener( this );
            }
        }
    }


    public static void main( String[] args ) throws InterruptedException
    {
        QuaneVikFrame frame = QuaneVikFrame.getTestFrame();
        ArrowedProgressBar bar = new ArrowedProgressBar();
        bar.on();
        JPanel panel = new JPanel(new BorderLayout());
        panel.add("Center", bar.getRootComponent());
        frame.getContentPane().add( panel );
        frame.setVisible( true );
        Thread.sleep( 1000 );
        bar.off();
    }

    /**
     * @param b
     * @see java.awt.Component#setVisible(boolean)
     */
    public void setVisible( boolean b )
    {
        rootComponent.setVisible( b );
    }

    public void setBackground( Color backgroundColor )
    {
        rootComponent.setBackground( backgroundColor );        
    }


}
