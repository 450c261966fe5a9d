/*
 * Declares a JFrame subclass that adds no members of its own.
 */
package utils.swing.frame;

import javax.swing.JFrame;

public class FullFrame extends JFrame
{
}
