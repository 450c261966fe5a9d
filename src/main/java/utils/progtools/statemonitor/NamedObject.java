package utils.progtools.statemonitor;

/**
 * A monitored object with the path name it was found under.
 */
public class NamedObject {
	public final String name;
	public final Object object;

	public NamedObject(String name, Object object) {
		this.name = name;
		this.object = object;
	}
}
