package utils.swing.customlaf;

/**
 * Short name for {@link QuaneVikLookAndFeel}, so scaling reads as SHLF.scale(5).
 */
public class SHLF extends QuaneVikLookAndFeel {
}
