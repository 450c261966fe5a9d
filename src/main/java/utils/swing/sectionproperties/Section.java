package utils.swing.sectionproperties;

import javax.swing.Icon;
import javax.swing.JComponent;

/***********************************************************
  * A section shown in an AllSectionsPanel
 ***********************************************************/
public interface Section
{
	/***********************************************************
	 * Get the large icon
	 ***********************************************************/
	Icon getLargeIcon();
	
	/***********************************************************
	 * Get the name of the section
	 ***********************************************************/
	String getSectionName();
	
	/***********************************************************
	 * Get the root component
	 ***********************************************************/
	JComponent getRootComponent();
	
	/***********************************************************
	 * Set the cell that displays this section
	 ***********************************************************/
	void setSectionCell(AllSectionsPanel.SectionCell cell);
	
	/***********************************************************
	 * Set whether this section is valid and complete
	 ***********************************************************/
	void setIsValidAndComplete(boolean isValidAndComplete);
	
	/***********************************************************
	 * Get the icon to display the current error
	 ***********************************************************/
	Icon getErrorIcon();
}
