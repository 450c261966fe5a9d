package utils.swing.components.tabs;

import java.awt.image.BufferedImage;

import utils.swing.components.tabs.tabs.ScreenShotAbstractTab;

/**
 * One screen of a ScreenShotView: its title, the caller's metadata, its latest screenshot, and
 * the tab showing it.
 */
public class ScreenShotOption<T> {

	private String title;
	private final T metadata;
	private BufferedImage screenshot;
	private boolean selected = false;
	private boolean showClose = true;
	private ScreenShotAbstractTab<T> screenTablePanel;

	public ScreenShotOption(String title, T metadata) {
		this.title = title;
		this.metadata = metadata;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		if (screenTablePanel != null) screenTablePanel.repaint();
	}

	public T getMetadata() {
		return metadata;
	}

	public BufferedImage getScreenshot() {
		return screenshot;
	}

	public void setScreenshot(BufferedImage screenshot) {
		this.screenshot = screenshot;
		if (screenTablePanel != null) screenTablePanel.repaint();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean showClose() {
		return showClose;
	}

	public void setShowClose(boolean showClose) {
		this.showClose = showClose;
	}

	public ScreenShotAbstractTab<T> getScreenTablePanel() {
		return screenTablePanel;
	}

	public void setScreenShotTablePanel(ScreenShotAbstractTab<T> screenTablePanel) {
		this.screenTablePanel = screenTablePanel;
	}
}
