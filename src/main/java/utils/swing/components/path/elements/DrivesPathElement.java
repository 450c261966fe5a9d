package utils.swing.components.path.elements;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * The first step of a path: the list of drives (volumes) of the browsed machine, shown as the
 * computer icon.
 */
public class DrivesPathElement extends PathElement {
	private final FTPVolume[] volumes;

	public DrivesPathElement(FTPVolume[] volumes) {
		this.volumes = volumes;
	}

	public FTPVolume[] getVolumes() {
		return volumes;
	}

	public Icon getIcon() {
		return UIManager.getIcon("FileView.computerIcon");
	}

	public String getText() {
		return "";
	}
}
