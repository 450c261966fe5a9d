/*
 * Builds a vertical column of icon buttons, one per profile type, and reports which type the user
 * picks. Each button registers the enclosing object as its mouse listener. Releasing the mouse on
 * a button selects it, clears every other button and passes that button's type to the listener.
 * Entering a button shows a tag with the type's name on the layered pane's popup layer, and
 * leaving it removes the tag. All backgrounds come from the dark-theme flag, which is fixed at
 * construction. The first button starts selected, and a filler below the buttons takes the spare
 * height.
 */
package com.syrorio.shelp.tech.appprofile;

import com.syrorio.profiles.model.ProfileType;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.color.ConfigurableColor;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageHelper;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Holds the root panel, the profile types and the listener, plus the single tooltip tag that is
 * currently shown, if any.
 */
public class ProfileTypePanel implements MouseListener
{

    /** The root component. */
    private GbPanel rootComponent = new GbPanel();
    public JPanel getRootComponent()
    {
        return rootComponent;
    }
    private ProfileType[] profileTypes;
    private ProfileUIListener listener;
    private JPanel tooltip;
    
    public ProfileTypePanel(ProfileUIListener listener,ProfileType[] profileTypes, boolean useDarkTheme)
    {
        // This is assigned before initUI because getLeftBackground and every ButtonPanel
        // constructor read it while the buttons are built.
        this.useDarkTheme = useDarkTheme;
        this.listener = listener;
        this.profileTypes = profileTypes;
        initUI();
        new ConfigurableColor(SELECTED_BUTTON_BACKGROUND, "ProfileTypePanel.ButtonBackground", rootComponent);        
    }
    
    /**
     * Fills the band behind the selected button and is the end colour of that band's fade strips.
     */
    private static final Color SELECTED_BUTTON_BACKGROUND = new Color(169,207,245);
    private boolean useDarkTheme;
    
    
    private static final boolean UI_SHADOW=false;
    private static final boolean UI_BANNER=true;
    
    /**
     * Gives the background for the root, each button, the filler and the outer ends of the
     * selection fades, so these all match in either theme.
     */
    private Color getLeftBackground()
    {
        if (useDarkTheme) return SHStyle.SLACK_STYLE_DARK_BACKGROUND;
        return SHStyle.PANEL_BACKGROUND_MEDIUM;            
    }
    
    private static ImageLoader.BrightnessContrastFilter dimFilter = new ImageLoader.BrightnessContrastFilter(-.4f,-.1f);
    
    /**
     * A fixed-height (70 px) cell that paints its type's icon centred. When selected, it also
     * paints a coloured band behind the icon.
     */
    private class ButtonPanel extends JPanel
    {
        private ProfileType type;
        private Icon unselectedIcon,selectedIcon;
        private boolean selected;
        private int HEIGHT=70;
        
        public ButtonPanel(ProfileType type)
        {
            super(new GridLayout(1,1));
            this.type = type;
            Icon icon = ImageLoader.getImageIcon(type.getIconKey()+",48");
            // In dark theme an unselected button shows the dimmer variant of the icon. In light
            // theme both fields hold the same icon, so selection only changes the band.
            if (useDarkTheme)
            {
                unselectedIcon = ImageLoader.getImageIconDimmer(type.getIconKey()+",48");
            }
            else
            {
                unselectedIcon = icon;
            }
            this.selectedIcon = icon;
            SwingUtil.setHeight(this, HEIGHT);
            setOpaque(true);
            super.setBackground(getLeftBackground());
            // This stores false and requests a repaint. It does not notify the listener.
            setSelected(false);
        }
        
        /**
         * With a height of 70 and buffer 8, the band covers y 8 to 62. Three-pixel strips at y 5
         * to 8 and y 62 to 65 fade from the background into the band and back out.
         */
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHints(ImageHelper.getQualityRenderingHints());
            Icon icon;
            if (selected)
            {
                icon = selectedIcon;
                g2d.setColor(SELECTED_BUTTON_BACKGROUND);
                int buffer= 8;
                g2d.fillRect(0,buffer,getWidth(), getHeight() - (2 * buffer));
                int gradHeight = 3;
                int Y = buffer - gradHeight;
                GradientPaint gp1 = new GradientPaint(0.0f, Y, getLeftBackground(), 0.0f, Y + gradHeight, SELECTED_BUTTON_BACKGROUND);
                // The previous paint is restored in finally, so the gradient does not leak into
                // later painting with this Graphics.
                Paint old = g2d.getPaint();
                try
                {
                    g2d.setPaint(gp1);
                    g2d.fillRect(0,Y,getWidth(),gradHeight);

                    Y = getHeight()-buffer;
                    gp1 = new GradientPaint(0.0f, Y, SELECTED_BUTTON_BACKGROUND, 0.0f, Y + gradHeight, getLeftBackground());
                    g2d.setPaint(gp1);
                    g2d.fillRect(0,Y,getWidth(),gradHeight);
                }
                finally
                {
                    g2d.setPaint(old);
                }
            }
            else icon = unselectedIcon;
            // The icon is centred with integer division. For example, a 48 px icon in a 70 px cell
            // is drawn at y = 11.
            icon.paintIcon(null, g2d, (getWidth()-icon.getIconWidth())/2, (getHeight()-icon.getIconHeight())/2);
        }
        
        /**
         * This only stores the flag and repaints. Keeping exactly one button selected is done by
         * mouseReleased.
         */
        public void setSelected(boolean selected)
        {
            this.selected = selected;
            repaint();
        }
    }
    
    
    /**
     * Inits the ui.
     */
    private void initUI()
    {
        rootComponent.setBorder(SHBorderFactory.createMatteBorder(0,0,0,1,SHStyle.BORDER_COLOR));
        rootComponent.setBackground(getLeftBackground());
        // Y counts grid rows. Because of the post-increment, Y equals 1 only after the first
        // button is added, so only that button starts selected. An empty array yields just the
        // filler, with nothing selected.
        int Y = 0;
        for (ProfileType type : profileTypes)
        {
            ButtonPanel buttonPanel = new ButtonPanel(type);
            buttonPanel.addMouseListener(this);
            rootComponent.add(buttonPanel, 0,Y++,1,1,1,0,GridBagConstraints.CENTER, GridBagConstraints.BOTH);
            if (Y ==1) buttonPanel.setSelected(true);
        }
        
        JPanel filler = new JPanel();
        filler.setBackground(getLeftBackground());
        // Only the filler has a nonzero second weight, so extra height goes to it and the buttons
        // stay packed at the top.
        rootComponent.add(filler, 0,Y++,1,1,1,1,GridBagConstraints.CENTER, GridBagConstraints.BOTH);
    }
    
    @Override
    public void mouseClicked(MouseEvent e)
    {
    }
    @Override
    public void mousePressed(MouseEvent e)
    {
    }
    @Override
    public void mouseReleased(MouseEvent e)
    {
        // Selection happens on release, not on click. The filler is skipped by the instanceof
        // checks. Releasing on the already-selected button still calls the listener again.
        if (e.getSource() instanceof ButtonPanel)
        {
            ButtonPanel bp = (ButtonPanel)e.getSource();
            for (Component c : rootComponent.getComponents())
            {
                if (c instanceof ButtonPanel)
                {
                    if (c == bp)
                    {
                        bp.setSelected(true);
                    }
                    else
                    {
                        ((ButtonPanel)c).setSelected(false);
                    }
                }
            }
            rootComponent.repaint();
            listener.showAppsOfType(bp.type);
        }
    }
    
    /**
     * Only ButtonPanels register this listener, so setShowToolTip can cast the event source.
     */
    @Override
    public void mouseEntered(MouseEvent e)
    {
        setShowToolTip(true,e);
    }
    
    /**
     * Any previous tag is removed before a new one is added, so at most one tag sits on the pane.
     * Hiding reads no event, which is why mouseExited passes null.
     */
    private void setShowToolTip(final boolean showIt, final MouseEvent e)
    {
        JLayeredPane pane = SwingUtil.getRootPane(rootComponent).getLayeredPane();
        
        if (showIt)
        {
            ButtonPanel button = (ButtonPanel)e.getSource();
            
            if (tooltip!=null)
            {
                pane.remove(tooltip);
            }
            
            tooltip = new TagPanel(button.type.getName());
            
            Point p = new Point();
            
            // The tag starts 15 px inside the button's right edge, so it overlaps the column. Its
            // width is the pane width minus that offset, taken in button coordinates before
            // conversion.
            p.x = button.getWidth()-15;
            tooltip.setSize(pane.getWidth()-p.x,50);
            // This centres the 50 px tag on the button. For a 70 px button, y = 35 - 25 = 10.
            p.y = (button.getHeight()/2) - tooltip.getHeight()/2 ;
            
            p = SwingUtilities.convertPoint(button, p, pane);
            
            
            tooltip.setLocation(p.x,p.y);
            
            // The popup layer keeps the tag above the regular content of the layered pane.
            pane.add(tooltip,JLayeredPane.POPUP_LAYER);
    
            pane.repaint();
        }
        else if (tooltip!=null)
        {
            pane.remove(tooltip);
            tooltip = null;
            pane.repaint();
        }
    }
    
    @Override
    public void mouseExited(MouseEvent e)
    {
        setShowToolTip(false,null);
    }
    
    class ToolTipFrame extends JPanel
    {
        
    }
    
    /**
     * Paints a tag shape holding the type name into an offscreen image, adds a shadow, and draws
     * the result. The label is never added to a container, so it is sized and painted by hand.
     */
    class TagPanel extends JPanel
    {
        private String text;
        private JLabel label;
        
        public TagPanel(String text)
        {
            this.text = text;
            this.label = new JLabel(text);
        }
        
        public void paintComponent(Graphics g)
        {
            // The shape is 50 px wider than the text, capped at the panel width, and then inset by
            // 25 px in each direction. Example: text 80 px wide in a wide 50 px tall panel gives
            // originalW 130, w 105 and h 25.
            float requiredWidth = 50 + SwingUtilities.computeStringWidth(g.getFontMetrics(), text);
            final float originalW =  Math.min(getWidth(),requiredWidth);
            final float originalH = getHeight();
            
            final float w =originalW -25;
            final float h =originalH -25;
            
            float arc = 3;
            
            Graphics2D g2d= (Graphics2D)g;
            g2d.setStroke(new BasicStroke(1,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
                       
            // Tag outline with a pointed left end and rounded corners
            GeneralPath path = new GeneralPath();
            // The path starts at the left point (0, h/2) and rises to the top edge at x = h/2. It
            // then runs along the top, down the right side and back along the bottom, rounding
            // each bend by arc.
            path.moveTo(0,h/2f);
            path.lineTo(h/2f - arc, arc);
            path.quadTo(h/2f,0f,(h/2f) + arc,0f);
            path.lineTo(w-1-arc,0f);
            path.quadTo(w-1,0,w-1,arc);
            path.lineTo(w-1,h-1-(2 * arc));
            path.quadTo(w-1, h - 1, w -1 -arc,h-1);
            path.lineTo(h/2f + arc,h-1);
            path.quadTo(h/2f, h-1, h/2f - arc, h-1-arc);
            path.closePath();
            
            
            BufferedImage image = new BufferedImage((int)originalW, (int)originalH,BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            SwingUtil.setRenderingHints(graphics);           

            float targetHeight= (originalH-h)/2f;
            
            // This offsets the shape by half the 25 px inset on each axis (12.5 px), centring it
            // in the image.
            graphics.translate((originalW-w)/2f, targetHeight);
            
            graphics.setPaint(SHStyle.BORDER_COLOR_LIGHT);
            graphics.fill(path);
            graphics.setPaint(SHStyle.BORDER_COLOR);
            graphics.draw(path);
            
            graphics.setPaint(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);

            // Without an explicit size the unparented label would stay at zero size.
            label.setSize(label.getPreferredSize());
            AffineTransform oldTransform = graphics.getTransform();
            
            try
            {
                // The text starts 15 px into the shape and is centred on h, one pixel higher. The
                // transform is then restored.
                graphics.translate(15,h/2-label.getHeight()/2-1);
                label.paint(graphics);
            }
            finally
            {
                graphics.setTransform(oldTransform);
            }
            
            
            // The image's Graphics is disposed before the image is handed to the shadow helper.
            graphics.dispose();
            
            BufferedImage shadow = ImageHelper.applyShadow(image, 50, -47, -47,
                    Color.BLACK, 0.10f);

            g2d.drawImage(shadow, 0, 0, null);
        }
    }

}
