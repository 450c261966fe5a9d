package com.syrorio.shelp.tech.admin.subsections;

import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.listeners.ValidationKeyListener;

import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.sectionproperties.Section;

/**
 * Base class for subsections of the admin panel
 */
public abstract class SubSection implements ValidationKeyListener.ValidationInterface{

   
    /**
     * AdminSection places this panel in its row and, unless insertDefaultPadding returns false,
     * replaces its border.
     */
    public JPanel getRootComponent() {
        return rootComponent;
    }

    protected JPanel rootComponent = new ColorPropagatingPanel();

    /**
     * The default border applied around content in the subsection.
     */
    protected final static Border DEFAULT_BORDER = SHBorderFactory.createEmptyBorder(5, 5, 5, 5);
    /**
     * The default padding around subsection content.
     */
    public final static ScaledInsets DEFAULT_INSETS = new ScaledInsets(5, 5, 5, 5);

    /**
     * initUI runs from here, before subclass field initializers and before defaultTextFieldBorder
     * is assigned. Inside initUI, subclass fields and that border are still unset, while the
     * labels and rootComponent declared here already exist.
     */
    public SubSection(){
        this.validateListener=new ValidationKeyListener(this);
        initUI();
        
        this.defaultTextFieldBorder=UIManager.getBorder("TextField.border");
    }
    
    protected TechClient techClient;

    protected ValidationKeyListener validateListener;

    /**
     * The parent section for this subsection
     */
    protected Section section;

    /**
     * The save listener that's tied to the main admin panel - used to tell the admin panel to
     * save when one of the sections in this subsection changes....
     */
    protected AdminSection.RequestSaveListener saveListener;
    
    public void setRequestSaveListener(AdminSection.RequestSaveListener listener){
        this.saveListener=listener;
    }

    public void setSection(Section section) {

        this.section = section;

    }

    public boolean forceSave() {

        return false;

    }
    
    /**
     * Some panels adjust themself based on the value of something else (in same panel or another panel)
     * This method is called on all subsections by the section container after loading from the config.
     */
    public void checkEnabled(){
        
    }

    /**
     * Called to setup the UI at construction time
     */
    protected abstract void initUI();

    public abstract String getTitle();
    
    
    /**
     * Some sections may choose to display something on the right hand side of the title
     * label
     * @return the right hand title, or null for none; expected to be overridden in the section 
     */
    protected String getRightTitle(){
        return null;
    }

    public abstract void loadFrom(ServerConfig currentProperties);

    public abstract void saveTo(ServerConfig currentProperties);

    /**
     * Returning false keeps AdminSection from setting the 10/15/10/15 empty border on the root
     * component.
     */
    public boolean insertDefaultPadding() {

        return true;

    }

    public void overrideBorderForSubSection() {

    }

    /**
     * Returning true stops AdminSection from adding the filler panel beneath the subsections.
     */
    public boolean grabAllVerticalSpace() {
        return false;
    }

    public void saveComplete(ServerConfig currentProperties) {

    }
    
    /**
     * Requires setSection first; AdminSection.initUI calls it for every subsection.
     */
    public void contentChanged(boolean isValid){
        section.setIsValidAndComplete(isValid);
    }

    public void setTechClient(TechClient techClient) {

        this.techClient = techClient;

    }

    /**
     * The default text field border from the look and feel
     */
    protected Border defaultTextFieldBorder;
    
    /**
     * Gets a list of components that are invalid, used by checkIfValid()
     * 
     * @return the invalid components, or null if this section does no validation
     */
    protected ArrayList<JComponent> checkAndMarkValid(){
        return null;
    }
    /**
     * Override checkAndMarkValid() to validate this section; otherwise it will always be
     * considered valid
     * @return true if subsections has valid content.. Sets border of suspect subcomponents to red
     */
  
    public boolean checkIfValid(){
        
        // A null result means no validation, so the section is valid. An empty list is also valid.
        // This never restores a border; components not listed keep their current one.
        ArrayList<JComponent> list=checkAndMarkValid();
        
        if (list!=null){
            
            for(JComponent comp:list){
                comp.setBorder(SHStyle.TEXTFIELDBORDER_RED);
            }
            
            return list.size()==0;
        }else{
            return true;
        }

    }
    
    protected static boolean isValidPortField(String portText) {

        return isValidPortField(portText,false);

    }
    /**
     * With multiple set, parts are split on commas and trimmed. For example, " 80, 8080" is valid,
     * "80,,443" fails on the empty part, and "80," passes because split drops trailing empty
     * strings.
     */
    protected static boolean isValidPortField(String portText,boolean multiple) {

          String[] list;
          
          if (multiple){
              list=portText.split(",");
          }else{
              
              list=new String[]{portText};  
          }

        try {

            for (String part:list) {

                String port = part.trim();

                if (port.length() == 0) {
                    return false;
                }

                // Non-numeric text throws and is caught below as invalid. A leading plus is
                // accepted, so "+80" passes.
                int portNumber = Integer.parseInt(port);

                // Allowed range is 1 to 65535, so "0" and "65536" fail.
                if (portNumber < 1 | portNumber > 65535) {
                    return false;
                }
            }

            return true;

        } catch (Exception ex) {
            return false;
        }

    }

    protected JLabel leftTitleLabel=new JLabel();
    public JLabel getRightTitleLabel(){
        return rightTitleLabel;
    }
    

    public JLabel getLeftTitleLabel() {
        return leftTitleLabel;
    }
    
    /**
     * Both labels are created at declaration, so AdminSection can read them right after
     * construction.
     */
    protected JLabel rightTitleLabel=new JLabel();
    
    protected void updateTitleLabels(){
        
        if (leftTitleLabel==null) return;
        
        leftTitleLabel.setText(getTitle());
        
        // A null right title leaves the label's previous text in place.
        if (rightTitleLabel!=null && getRightTitle()!=null){
            rightTitleLabel.setText(getRightTitle());
        }
        
        leftTitleLabel.repaint();
        rightTitleLabel.repaint();
        
    }
    
    protected void setRightTitleNormal(){
        rightTitleLabel.setForeground(UIManager.getColor("Label.foreground"));
        rightTitleLabel.repaint();
    }
    protected void setRightTitleGreen(){
        rightTitleLabel.setForeground(SHStyle.OK_TEXT_COLOR);
        rightTitleLabel.repaint();
    }
    
    protected void setRightTitleYellow(){
        rightTitleLabel.setForeground(SHStyle.WARNING_TEXT_COLOR);
        rightTitleLabel.repaint();
    }
    protected void setRightTitleRed(){
        rightTitleLabel.setForeground(SHStyle.ERROR_TEXT_COLOR);
        rightTitleLabel.repaint();
    }
    
    protected void setRightTitleIcon(ImageIcon icon){
        rightTitleLabel.setIcon(icon);
        rightTitleLabel.repaint();
    }
    

}
