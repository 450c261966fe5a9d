// Stand-in for the Sliding Layout library (aurelienribon.slidinglayout, no registry serves it): side a component slides in from or out to.
package aurelienribon.slidinglayout;

public enum SLSide {
	LEFT, RIGHT, TOP, BOTTOM
}
