/*
 * Builds a dialog body with a vertical toolbar of page buttons on the left and a CardLayout
 * holding the pages in the centre. Each added page gets a button whose text also serves as its
 * card name, and pressing a button selects it and shows that card. Selection and hover show only
 * through each button's border and background, painted by a button UI that fills its background
 * first. The toolbar stays hidden until a second page is added. reloadProperties has the subclass
 * refresh currentProperties before every page loads from it.
 */
package utils.swing.pagedproperties;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicToolBarUI;

import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;

/**
 * Generic implementation of the properties panel - contains generic gui code 
 * for paged properties.  Emulates the grouped buttons/content look.
 *
 */
public abstract class PropertiesPanel extends JPanel implements MouseListener, PageListener {
    private static final Color BORDER_COLOR = SHStyle.BORDER_COLOR;
    private static final Border empty = SHBorderFactory.createEmptyBorder(6, 6, 6, 6);
    private final Border darkLine = SHBorderFactory.createLineBorder(BORDER_COLOR, 0);
    private final Border lightLine = SHBorderFactory.createLineBorder(SHStyle.SELECTION_BACKGROUND, 0);

    protected JToolBar buttonPanel;
    /**
     * Shared size for every button, taken from the widest preferred width seen so far.
     */
    private Dimension buttonPanelButtonSize = null;
    private final JPanel contentPanel;
    private JButton selectedButton = null;
    /**
     * Kept in the same order as the toolbar's buttons; removePropertiesPage relies on the indexes
     * matching.
     */
    protected final ArrayList<PropertiesPage> panels = new ArrayList<PropertiesPage>();
    protected Properties currentProperties = new Properties();

    /**
     * Called from the constructor, so an override runs during construction and must leave
     * buttonPanel set, since the constructor adds it right away.
     */
    protected void initButtonPanel() {
        buttonPanel = new JToolBar(JToolBar.VERTICAL);
        buttonPanel.setUI( new BasicToolBarUI() );

        buttonPanel.setRollover(true);
        buttonPanel.setBorder(SHBorderFactory.createMatteBorder(0, 0, 0, 1, BORDER_COLOR));
        buttonPanel.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
        buttonPanel.setFloatable(false);
        buttonPanel.setVisible(false);
    }
    
    protected PropertiesPanel() {
        System.out.println("[PropertiesPanel] Initialising...");
        initButtonPanel();

        contentPanel = new JPanel();
        contentPanel.setLayout(new CardLayout());
        //size the content borders to match the button spacing
        contentPanel.setBorder(SHBorderFactory.createEmptyBorder(2, 0, 0, 0));
        //Set panel border to 0, so that the content area has it, and that only
        // this one is sized to the button spacing
        setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 0));
        setLayout(new BorderLayout(0, 0));
        add(buttonPanel, BorderLayout.WEST);
        add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * Finds the button by the page's index in panels, so it only matches while the toolbar holds
     * nothing but page buttons in insertion order.
     */
    public void removePropertiesPage(PropertiesPage tagsPage) {
        int index = panels.indexOf(tagsPage);
        if (index >= 0) {
            buttonPanel.remove(index);
            panels.remove(tagsPage);
            contentPanel.remove(tagsPage);
        }
    }
    
    public void addPropertiesPage(String test, Icon icon, Icon errorIcon, PropertiesPage target) {
        panels.add(target);

        // Checked before the new page reaches contentPanel, so a count above zero means this is at
        // least the second page: the first add leaves the toolbar hidden and the second shows it.
        if (contentPanel.getComponentCount() > 0) {
            buttonPanel.setVisible(true);
        }

        JButton button = new JButton (test, icon);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setBorder(empty);
        target.setIcon(button, icon, errorIcon);
        button.setUI(new BasicButtonUI() {
            @Override
            public void paint(Graphics g, JComponent c) {
                g.setColor(c.getBackground());
                g.fillRect(0, 0, c.getBounds().width, c.getBounds().height);
                super.paint(g, c);
            }
        } );
        button.addMouseListener(this);
        buttonPanel.add(button);
        //If we haven't recorded the preferred size yet, or we've just added a button
        //with a preferred size bigger than what we know about, set all previously
        //added buttons
        if (buttonPanelButtonSize == null || (button.getPreferredSize().width > buttonPanelButtonSize.width)) {
            buttonPanelButtonSize = button.getPreferredSize();

            for (int i = 0; i < buttonPanel.getComponentCount(); i++) {
                Component component =  buttonPanel.getComponent(i);
                if (component instanceof JButton) {
                    component.setPreferredSize (buttonPanelButtonSize);
                    component.setMinimumSize(buttonPanelButtonSize);
                    component.setMaximumSize(buttonPanelButtonSize);
                }
            }
        } else {
            button.setPreferredSize (buttonPanelButtonSize);
            button.setMinimumSize(buttonPanelButtonSize);
            button.setMaximumSize(buttonPanelButtonSize);
        }

        // The button's text is the card name, so two pages with the same title would share one
        // name.
        contentPanel.add(target, button.getText());
        // The first page is selected; later pages only get the unselected look.
        if (contentPanel.getComponentCount() == 1) {
            selectButton(button);
        } else {
            drawBorder(button);
        }
    }

    /**
     * Pressing the already selected button returns early; otherwise the old button goes back to
     * the unselected border, background and default foreground.
     */
    private void selectButton(JButton button) {
        //Unselect previous
        if (selectedButton != null) {
            if (button == selectedButton) {
                return;
            }
            selectedButton.setSelected(false);
            drawBorder(selectedButton);
            selectedButton.setForeground(UIManager.getColor ("Button.foreground"));
        }
        button.setSelected(true);
        button.setForeground(Color.white);
        selectedButton = button;
        drawBorder(button);
        buttonPanel.repaint();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        //do nothing here
    }

    private void drawBorder(JButton button) {
        if (button.isSelected()) {
            button.setBorder(lightLine);
            button.setBackground(SHStyle.SELECTION_BACKGROUND);
        } else {
            button.setBorder(empty);
            button.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
        }
        button.repaint();
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // Hover changes only unselected buttons, giving them a dark outline and a hand cursor;
        // mouseExited restores them through drawBorder.
        if (e.getSource() instanceof JButton) {
            JButton button = (JButton) e.getSource();
            if (!button.isSelected()) {
                button.setBackground(SHStyle.PANEL_BACKGROUND_WHITE);
                button.setBorder(darkLine);
                button.setCursor (Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if (e.getSource() instanceof JButton) {
            JButton button = (JButton) e.getSource();
            if (!button.isSelected()) {
                drawBorder(button);
                button.setCursor (Cursor.getDefaultCursor());
            }
        }
    }

    /**
     * Selection happens on press rather than click; the cast relies on addPropertiesPage
     * registering this listener on page buttons.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        JButton button = (JButton) e.getSource();
        selectButton(button);
        CardLayout contentCardLayout = (CardLayout) contentPanel.getLayout();
        contentCardLayout.show(contentPanel, button.getText());
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        //do nothing at the moment...
    }

    @Override
    public void contentChanged(boolean enableSave) {
        if (enableSave) {
            // Check all other pages to see if the save button should still be enabled
            for (PropertiesPage panel : panels) {
                if (!panel.checkIfValid()) {
                    // Found invalid content on a different page
                    return;
                }
            }
        }
        
    }

    public void reloadProperties() {
        // loadProperties runs first so that each page's load sees the refreshed currentProperties.
        loadProperties();
        for (PropertiesPage page : panels) {
            try {
                page.load(currentProperties);
            } catch (Throwable t) {
                // Don't let a misbehaving page stop the reload, print the trace and continue
                t.printStackTrace();
            }
        }
    }

    protected abstract void loadProperties();
}
