package utils.swing.components;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * A NoContentsInfoPanel whose no-contents view can be clicked to show the contents.
 */
public class NoContentsInfoClickPanel extends NoContentsInfoPanel {

    private boolean showingContents = false;

    public NoContentsInfoClickPanel(String noContentsText, Icon noContentsImage) {
        super(noContentsText, noContentsImage, false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (!showingContents) handleClick();
            }
        });
    }

    /**
     * Shows the contents.
     */
    protected void handleClick() {
        setHasContents(true);
    }

    @Override
    public void setHasContents(boolean hasContents) {
        showingContents = hasContents;
        setCursor(hasContents ? null : Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        super.setHasContents(hasContents);
    }
}
