package dortanix.jwutils.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the launcher test framework's UI automation: finds components by their text (in
 * the given component, then in every window, so popups and dialogs count) and works them on the
 * event thread; dumps screenshots of windows to an HTML page.
 */
public class JWAutomate {

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
		}
	}

	public static void sleepMins(double mins) {
		sleep((long) (mins * 60000));
	}

	private static Component find(Component c, Predicate<Component> p) {
		if (c.isShowing() && p.test(c))
			return c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				Component found = find(child, p);
				if (found != null)
					return found;
			}
		return null;
	}

	private static Component findAnywhere(Component root, Predicate<Component> p, String what) {
		Component found = root == null ? null : find(root, p);
		for (Window w : Window.getWindows())
			if (found == null)
				found = find(w, p);
		if (found == null)
			throw new IllegalStateException("No " + what + " is showing");
		return found;
	}

	private static void onEventThread(Runnable r) {
		try {
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeAndWait(r);
		} catch (InterruptedException | InvocationTargetException x) {
			throw new IllegalStateException(x);
		}
	}

	private static void click(final Component c) {
		onEventThread(() -> ((AbstractButton) c).doClick());
	}

	public static void hitButton(Component root, final String text) {
		click(findAnywhere(root, c -> c instanceof AbstractButton && !(c instanceof JMenuItem) && text.equals(((AbstractButton) c).getText()), "button " + text));
	}

	/** Clicks the button with that tool tip */
	public static void hitButtonTT(Component root, final String tip) {
		click(findAnywhere(root, c -> c instanceof AbstractButton && tip.equals(((AbstractButton) c).getToolTipText()), "button " + tip));
	}

	public static void hitMenu(Component root, final String text) {
		click(findAnywhere(root, c -> c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()), "menu item " + text));
	}

	/** Selects the tab with that title and returns the tab's component */
	public static Component hitTab(Component root, final String title) {
		final JTabbedPane tabs = (JTabbedPane) findAnywhere(root, c -> c instanceof JTabbedPane && ((JTabbedPane) c).indexOfTab(title) >= 0, "tab " + title);
		onEventThread(() -> tabs.setSelectedIndex(tabs.indexOfTab(title)));
		return tabs.getComponentAt(tabs.indexOfTab(title));
	}

	/** Selects the first entry of a list or combo box whose text contains the match */
	public static void hitList(Component root, final String match) {
		final Component list = findAnywhere(root, c -> indexIn(c, match) >= 0, "list entry " + match);
		onEventThread(() -> {
			if (list instanceof JList)
				((JList<?>) list).setSelectedIndex(indexIn(list, match));
			else
				((JComboBox<?>) list).setSelectedIndex(indexIn(list, match));
		});
	}

	private static int indexIn(Component c, String match) {
		ListModel<?> model = c instanceof JList ? ((JList<?>) c).getModel() : c instanceof JComboBox ? ((JComboBox<?>) c).getModel() : null;
		for (int i = 0; model != null && i < model.getSize(); i++)
			if (String.valueOf(model.getElementAt(i)).contains(match))
				return i;
		return -1;
	}

	/** Lays out the component and all inside it, also when it is not showing */
	public static void layoutComponent(Component c) {
		c.doLayout();
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				layoutComponent(child);
	}

	/**
	 * Writes a page with a screenshot of each frame (and of the parts of JWAutomatable components),
	 * each followed by the texts of its components of the given classes.
	 *
	 * @param includeHidden also frames that are not showing
	 */
	public static void dumpScreenshots(Frame[] frames, File target, boolean includeHidden, Class<?>[] textClasses) throws IOException {
		File dir = new File(target.getPath() + "_files");
		dir.mkdirs();
		StringBuilder html = new StringBuilder("<html><body>");
		int n = 0;
		for (Frame f : frames)
			if (includeHidden || f.isShowing())
				n = dump(f, dir, html, n, textClasses);
		try (FileWriter out = new FileWriter(target)) {
			out.write(html.append("</body></html>").toString());
		}
	}

	private static int dump(Component c, File dir, StringBuilder html, int n, Class<?>[] textClasses) throws IOException {
		if (c.getWidth() > 0 && c.getHeight() > 0) {
			BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
			c.paintAll(img.getGraphics());
			File png = new File(dir, "shot" + (++n) + ".png");
			ImageIO.write(img, "PNG", png);
			html.append("<h2>").append(c.getName()).append("</h2><img src=\"").append(dir.getName()).append('/').append(png.getName()).append("\"><ul>");
			texts(c, html, textClasses);
			html.append("</ul>");
		}
		if (c instanceof JWAutomatable && ((JWAutomatable) c).grabScreenShotsOfChildren())
			for (Component child : ((JWAutomatable) c).getChildComponents())
				n = dump(child, dir, html, n, textClasses);
		return n;
	}

	private static void texts(Component c, StringBuilder html, Class<?>[] textClasses) {
		for (Class<?> cls : textClasses)
			if (cls.isInstance(c)) {
				String text = c instanceof JLabel ? ((JLabel) c).getText() : c instanceof AbstractButton ? ((AbstractButton) c).getText() : c.getClass().getSimpleName();
				html.append("<li>").append(cls.getSimpleName()).append(": ").append(text).append("</li>");
			}
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				texts(child, html, textClasses);
	}
}
