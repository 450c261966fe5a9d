package com.kitfox.svg;

/**
 * Singleton for globally sharing an SVGUniverse.
 */
public class SVGCache
{
    /**
     * One universe is created at class load and shared by every caller. The private constructor
     * prevents any other instance.
     */
    private static final SVGUniverse svgUniverse = new SVGUniverse();

    private SVGCache()
    {
    }

    /**
     * Get the SVG Universe cacheing SVG diagrams globally in the application.
     */
    public static SVGUniverse getSVGUniverse()
    {
        return svgUniverse;
    }
}
