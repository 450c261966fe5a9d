package utils.swing.components;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * <code>FadePanel</code> is a <code>JPanel</code> that fades to it's contents over a user 
 * defined time period.
 */
public class FadePanel extends JPanel {
    private static final boolean DEBUG=false;
    protected BufferedImage preFadeImage;
    protected BufferedImage fadeToImage;

    private boolean fading = false;
    private float alpha = 0.0f;
    
    private Timer paintTimer;
    /**
     * This lock guards content swaps and the painting of fade frames, so neither can interleave
     * with the other.
     */
    final private Object PAINT_LOCK = new Object();

    private JComponent currentContentPanel = null; // The content panel being faded to

    private Dimension originalSize;
    private Dimension targetSize;
    private int steps;

    private float hChange; // The difference between the original size and the
                           // target size
    private float wChange; // The difference between the original size and the
                           // target size
    private int currentStep = 0;
    
    private boolean showingSmall;
    
    private JComponent large;
    private JComponent small;
    
    /**
     * Construct with a specified fade time period.
     * 
     * @param totalFadeMS   The total number of milliseconds to spend switching
     *            from one component to the other
     */
    public FadePanel( int totalFadeMS ) {
        setLayout(new GridLayout(1, 1));
        
        // For example, 500 ms gives 20 steps with a 25 ms delay, and 30 ms gives 1 step with a 30
        // ms delay. Under 25 ms there are 0 steps, so content is swapped without animation.
        steps = totalFadeMS / 25; /* One fade step every 25ms */
        
        int timerDelay = 0;
        
        if (steps > 0 ){
        	timerDelay = totalFadeMS / steps;
        }
        
        paintTimer = new Timer(timerDelay, repaintListener);
    }
    
    public void setBackground( Color bg ){
    	super.setBackground(bg);
    	if( large!=null )
    		large.setBackground(bg);
    	if( small!=null )
    		small.setBackground(bg);
    }
    
    /**
     * Switch between a smaller and larger component, transitioning from one to the other on demand (ie: during resizing)
     * 
     * @param small
     * @param large
     * @param showSmallestFirst
     */ 
    public void switchBetween( final JComponent small, final JComponent large, boolean showSmallestFirst ){
    	this.large = large;
    	this.small = small;
    	this.showingSmall = showSmallestFirst;
    	
    	if (showSmallestFirst){
    		setContentComponent(small);
    	} else {
    		setContentComponent(large);
    	}    	
    	
    	addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent e) {
				int width = getWidth();
				int height = getHeight();
				
				if (showingSmall){
					// Both directions compare against large's preferred size, so there is no band
					// of sizes in which neither switch happens.
					if (width >= large.getPreferredSize().width && height >= large.getPreferredSize().height){
						showingSmall = !showingSmall;
						setContentComponent(large);
					} 	
				} else {
					if (width < large.getPreferredSize().width || height < large.getPreferredSize().height){
						showingSmall = !showingSmall;
						setContentComponent(small);
					} 
				}				
			}    		
    	});
    }
    
    /**
     * A fading panel that will default to a duration of 500 milliseconds
     */
    public FadePanel(){
    	this(500);
    }
    public void setContentComponent( JComponent currentContentPanel ){
    	setContentComponent(currentContentPanel, steps > 0);
    }

    /**
     * Set the 'new' content component; however before it is set, ensures that
     * we transition to it using alpha ramping, so the one 'fades' to one another. 
     *
     * @param currentContentPanel
     */
    public void setContentComponent( JComponent currentContentPanel, boolean animate){
    	if( animate && currentContentPanel!=null && !SwingUtilities.isEventDispatchThread() ){
    		// Run on the event thread without holding PAINT_LOCK, which paint takes there
    		try {
    			SwingUtilities.invokeAndWait(new Runnable(){
    				public void run(){
    					setContentComponent(currentContentPanel, true);
    				}
    			});
    		} catch( Throwable t ){
    			t.printStackTrace();
    		}
    		return;
    	}
    	synchronized( PAINT_LOCK ){
	    	/* null (do nothing, or transition from current -> nothing */
    		if( currentContentPanel==null ){
    	    	this.currentContentPanel = null;
    	    	removeAll();
    	    	revalidate();
        		
        	/* Active transition */
    		} else if( animate && this.currentContentPanel!=null ){
    			try {
    				// A caller off the event thread was handed over to it above.
    				processTransition(currentContentPanel);
    			} catch( Throwable t ){
    				t.printStackTrace();
    				showWithoutFade(currentContentPanel);
    			}
        		
        	/* First initialisation (or no animation, so display it blammo!). */
    		} else {
    			if( !animate )
    				removeAll();
    			
    			this.currentContentPanel = currentContentPanel;        		
        		add(currentContentPanel);
        		revalidate();
    		}
    	}
    }
    
    private void showWithoutFade(JComponent c){
    	paintTimer.stop();
    	fading = false;
    	removeAll();
    	this.currentContentPanel = c;
    	c.setPreferredSize(null);
    	c.setMinimumSize(null);
    	c.setMaximumSize(null);
    	add(c);
    	revalidate();
    	repaint();
    }
    
    private void processTransition(JComponent currentContentPanel){
        // The panel's size is captured before the old content is removed. The new content is
        // forced to that size so it lays out to match before its snapshot is taken.
        Dimension size = getSize();
        preFade();
        remove(this.currentContentPanel);
        
        this.currentContentPanel = currentContentPanel;
        
        add(currentContentPanel);
        currentContentPanel.setSize(size);
        currentContentPanel.setPreferredSize(size);
        currentContentPanel.setDoubleBuffered(false);
        // addNotify makes the new component displayable so that it can be printed into an image
        // before it has been shown.
        currentContentPanel.addNotify();
        currentContentPanel.validate();
        
        doFade();
    }
    
    public void preFade() {
        // The panel needs a non-zero width and height here, because BufferedImage rejects zero
        // dimensions.
        preFadeImage = new BufferedImage( getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = preFadeImage.createGraphics();		
        
        currentContentPanel.printAll(g);
        g.dispose();
        originalSize = currentContentPanel.getSize();
    }

    public void doFade() {
        targetSize = currentContentPanel.getPreferredSize();
        fadeToImage = new BufferedImage(targetSize.width, targetSize.height, BufferedImage.TYPE_INT_ARGB);
        
        Graphics g = fadeToImage.createGraphics();
    	
        currentContentPanel.printAll(g);
        g.dispose();		
       
        fading = true;
        alpha = 0.0f;
        
        // For example, growing from 300 to 400 px wide over 20 steps gives 5 px per step.
        wChange = (float) (targetSize.width - originalSize.width) / steps;
        hChange = (float) (targetSize.height - originalSize.height) / steps;

        currentStep = 0;
        
        // The new content is pinned at the old size and then grown by each timer tick.
        currentContentPanel.setPreferredSize(originalSize);
        currentContentPanel.setMinimumSize(originalSize);
        currentContentPanel.setMaximumSize(originalSize);
        	
        // The first frame is drawn now rather than after the first timer delay, so currentStep is
        // already 1 when the timer starts.
        repaintListener.actionPerformed(null);
        
        paintTimer.start();
    }
    
    ActionListener repaintListener = new ActionListener(){
    	public void actionPerformed( ActionEvent e ){
    		currentStep++;
    		
    		if (wChange!=0 || hChange!=0){
    			Dimension newDim = new Dimension();
    			// For example, at step 4: 300 + 5 * 4 = 320 px.
    			newDim.width = (int)(originalSize.width + (wChange * currentStep));
    			newDim.height = (int)(originalSize.height + (hChange * currentStep));
    				
    			currentContentPanel.setPreferredSize(newDim);
    			currentContentPanel.setMaximumSize(newDim);
    			currentContentPanel.setMinimumSize(newDim);
    			revalidate();
    		}
    		repaint();
    	}
    };
    
    private class FPPaint implements Runnable {
    	Graphics g;
    	FPPaint(Graphics g ){
    		this.g = g;
    	}
    	public void run(){    		
    		paint(g);
    	}
    }
    
    public void paint ( final Graphics g  ) {
    	
		if( !SwingUtilities.isEventDispatchThread() ){
			try {
				SwingUtilities.invokeAndWait(new FPPaint(g));
			} catch( Throwable t ){				
				t.printStackTrace();
			}
		}
		
    	synchronized( PAINT_LOCK ){						 
    		if (!fading) {
    			super.paint(g);
    		} else {    		
    			// For example, at step 5 of 20 alpha is 0.25, so the old image is drawn at 0.75
    			// opacity and the new one at 0.25.
    			alpha = 1.0f/steps * currentStep;

                Graphics2D g2d = (Graphics2D)g;
                
                g2d.setBackground(getBackground());
                // Clearing to the background first stops the translucent images from blending with
                // the previous frame.
                g2d.clearRect(0, 0, getWidth(), getHeight());

    			if (alpha < 0.0f)
    				alpha = 0.0f;
    			if (alpha > 1.0f)
    				alpha = 1.0f;
    			
    			Composite comp = g2d.getComposite();
    			
    			try {    			
    				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f - alpha));
    				g2d.drawImage(preFadeImage, 0, 0, null);

    				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    				g.drawImage(fadeToImage, 0, 0, this);
    			} finally {
	    			// The composite is restored so that later painting with this Graphics is not
	    			// translucent.
	    			g2d.setComposite(comp);
    			}

    			// After the last step, the pinned sizes are dropped so normal layout resumes, and
    			// the final repaint draws the live component.
    			if ( currentStep >= steps) {
    				alpha = 0.0f;
    				fading = false;
    				
    	    		currentContentPanel.setPreferredSize(null);
    	    		currentContentPanel.setMinimumSize(null);
    	    		currentContentPanel.setMaximumSize(null);
    	    		
    	    		paintTimer.stop();
    	    		repaint();
    			} 	
    		}
    	}
    }
}
