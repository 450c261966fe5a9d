package utils.swing.cui;

/**
 * Marks the program's table of icon specs as the one the CUI screens take their pictures from.
 */
public interface CUIIcons {
}
