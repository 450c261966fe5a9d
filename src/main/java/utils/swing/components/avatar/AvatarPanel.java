package utils.swing.components.avatar;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import utils.swing.components.animated.arrow.ArrowAnimatedIcon;
import utils.swing.customlaf.SHStyle;

/**
 * Shows a technician's avatar, or a default image when there is none. With a change listener the
 * avatar can be changed by clicking it and choosing an image file, and removed with the remove
 * icon shown at its top right; the listener gets the new image as PNG bytes (empty when removed).
 */
public class AvatarPanel extends JPanel {

    public interface AvatarChangeListener {
        void avatarChanged(byte[] imageBytes);
    }

    private final int width;
    private final int height;
    private final Image defaultImage;
    private final AvatarChangeListener listener;
    private final Icon removeIcon;
    private Image avatar;
    private boolean loading = false;
    private boolean drawBorder = true;

    public AvatarPanel(int width, int height, Image avatar, Image defaultImage, AvatarChangeListener listener) {
        this(width, height, avatar, defaultImage, listener, null);
    }

    public AvatarPanel(int width, int height, Image avatar, Image defaultImage, AvatarChangeListener listener, Icon removeIcon) {
        this.width = width;
        this.height = height;
        this.avatar = avatar;
        this.defaultImage = defaultImage;
        this.listener = listener;
        this.removeIcon = removeIcon;
        setOpaque(false);
        if (listener != null) {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (!isEnabled()) return;
                    if (removeIcon != null && avatar() != null && e.getX() >= getWidth() - removeIcon.getIconWidth()
                            && e.getY() <= removeIcon.getIconHeight()) {
                        setAvatar(null);
                        listener.avatarChanged(new byte[0]);
                    } else {
                        chooseImage();
                    }
                }
            });
        }
    }

    private Image avatar() {
        return avatar;
    }

    /**
     * Image bytes as stored; empty or unreadable bytes show the default image.
     */
    public void setAvatarImage(byte[] imageBytes) {
        Image image = null;
        if (imageBytes != null && imageBytes.length > 0) {
            try {
                image = ImageIO.read(new ByteArrayInputStream(imageBytes));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setAvatar(image);
    }

    public void setAvatarImage(Image image) {
        setAvatar(image);
    }

    /**
     * Shows the busy icon until an image is set.
     */
    public void setAvatarLoading() {
        loading = true;
        repaint();
    }

    public void setDrawBorder(boolean drawBorder) {
        this.drawBorder = drawBorder;
        repaint();
    }

    private void setAvatar(Image image) {
        avatar = image;
        loading = false;
        repaint();
    }

    private void chooseImage() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Images", ImageIO.getReaderFileSuffixes()));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File file = chooser.getSelectedFile();
        try {
            BufferedImage read = ImageIO.read(file);
            if (read == null) return;
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(read, 0, 0, width, height, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(scaled, "png", out);
            setAvatar(scaled);
            listener.avatarChanged(out.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) return super.getPreferredSize();
        Insets i = getInsets();
        return new Dimension(width + i.left + i.right, height + i.top + i.bottom);
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Color bg = getBackground();
        if (bg != null && isBackgroundSet()) {
            g.setColor(bg);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        Insets i = getInsets();
        int x = i.left + (getWidth() - i.left - i.right - width) / 2;
        int y = i.top + (getHeight() - i.top - i.bottom - height) / 2;
        if (loading) {
            Icon busy = ArrowAnimatedIcon.INSTANCE;
            busy.paintIcon(this, g, x + (width - busy.getIconWidth()) / 2, y + (height - busy.getIconHeight()) / 2);
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        Image image = avatar != null ? avatar : defaultImage;
        if (image != null) g2.drawImage(image, x, y, width, height, this);
        if (drawBorder) {
            g2.setColor(SHStyle.BORDER_COLOR);
            g2.drawRect(x, y, width - 1, height - 1);
        }
        if (removeIcon != null && avatar != null && listener != null && isEnabled())
            removeIcon.paintIcon(this, g2, getWidth() - removeIcon.getIconWidth(), 0);
        g2.dispose();
    }
}
