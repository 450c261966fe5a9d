/*
 * Lets a user edit branding settings: an application name, a support executable name with optional
 * OS and type parts, a logo, a favicon and two header colours. Server values come in through
 * fetchBrandingSettings or setBrandingSettings, which fill the widgets. Edits call saveToServer,
 * which starts a SaveThread that copies every widget value into a new BrandingSettings and sends
 * it through the TechClient. initUI must run before setBrandingSettings, since it creates the
 * widgets that method writes to, and setTechClient must be called before any fetch or save.
 * Uploaded image bytes are held in each ImageDescriptionPanel and are only sent when a save is
 * asked to include images.
 */
package com.syrorio.shelp.tech.admin.subsections.gettingstarted;

import build.BuildConstants;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.tech.admin.BrandingSettings;
import com.syrorio.shelp.tech.admin.subsections.SubSection;
import com.syrorio.shelp.tech.utils.SHStrippedContentPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import utils.files.FileUtil;
import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.color.colorpicker.ColorPicker;
import utils.swing.components.ColorButton;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.components.JSearchTextField;
import utils.swing.components.JWrapLabel;
import utils.swing.components.StrippedContentPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.icons.ICOReader;
import utils.swing.images.ImageHelper;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;
import utils.swing.layout.GbPanelWrapper;

public class AdminBranding extends SubSection{
	
	/**
	 * Each constructor call overwrites this, so it refers to the most recently built instance and
	 * stays null until one is built.
	 */
	public static AdminBranding INSTANCE=null;
	
	/**
	 * Read by SaveThread and fetchBrandingSettings; it is null until setTechClient is called.
	 */
	private TechClient client;
	
	private ColorButton headerWebpageColorButton;
	private ColorButton headerAppColorButton;
	private LogoPanel logoPanel;
	private ImageDescriptionPanel splash;
	private ImageDescriptionPanel fav;
	private JTextField nameField;
	private JCheckBox showTypeBox;
	private JCheckBox showOSBox;
	private JSearchTextField supportNameField;
	private JLabel example;
	
	public AdminBranding(){
		INSTANCE=this;
	}
	
	private ChangeListener changeListener=null;
	private SaveListener saveListener=null;

	
	protected void initUI(){
		
		// These are built before the init*Panel calls below because those methods register these
		// same listener objects on their widgets.
		changeListener=new ChangeListener();
		saveListener=new SaveListener();
		
		GbPanel panel=new GbPanel();
		
		// A 1x1 grid makes the single GbPanel fill the whole root component.
		rootComponent.setLayout(new GridLayout(1, 1));
		rootComponent.add(panel);
		
		StrippedContentPanel r=new SHStrippedContentPanel(panel);

		JPanel p_splash = initSplashPanel();
		JPanel p_name = initNamePanel();
		JPanel p_exe = initExePanel();
		JPanel p_cols = initColoursPanel();
		
		// The panels are built in a different order, but these addContent calls fix the order
		// shown: name, logo, executable, colours.
		r.addContent(p_name, Language.get("BRANDING_NAME"));
		r.addContent(p_splash	, Language.get("BRANDING_LOGO_TITLE"));
		r.addContent(p_exe, Language.get("BRANDING_SUPPORT_EXE"));
		r.addContent(p_cols, Language.get("BRANDING_COLOURS"));
		
		r.addVerticalFiller();
		
		r.setBackgroundColours(true);
	}
	
	/**
	 * Runs a save away from the calling thread, so a slow server call does not block the event
	 * that triggered it.
	 */
	class SaveThread extends Thread{
		private boolean saveImages;

		public SaveThread(boolean saveImages) {
			this.saveImages=saveImages;
		}

		public void run(){
			BrandingSettings s=new BrandingSettings();
			s.appName=nameField.getText().trim();
			s.supportExeFormat=supportNameField.getText().trim();
			// After trimming, a blank entry such as "   " becomes "" and is replaced by
			// BUNDLE_CUSTOMER, so an empty format is never sent.
			if(s.supportExeFormat.trim().length()==0){
				s.supportExeFormat=BuildConstants.BUNDLE_CUSTOMER;
			}
			s.supportExeKeepOS=showOSBox.isSelected();
			s.supportExeKeepType=showTypeBox.isSelected();
			s.webHeaderColor=headerWebpageColorButton.getColor();
			s.supportAppHeaderColor=headerAppColorButton.getColor();
			// Without saveImages the favicon and splash fields are not set here. Only an upload
			// asks for images.
			if(saveImages){
				s.favico=fav.rawData;
				s.splashImagePNG=splash.rawData;	
			}
			
			// Failures, including a TechClient not yet set through setTechClient, are shown in an
			// error dialog. The UI keeps the unsaved values.
			try{
				System.out.println("[AdminBranding] Sending branding settings now...");
				client.saveBrandingSettings(s);
			}catch(Exception e){
				e.printStackTrace();
				SHGlassOptionPane.showErrorDialog(SwingUtil.getRootPaneContainer(rootComponent), Language.get("FAILED_SAVE_MSG"), Language.get("FAILED_SAVE_TITLE"), ImageLoader.getImageIcon("images/svg/dialogs/error.svg,48"), Language.get("CLOSE"));
			}
		}
	}
	
	/**
	 * Each call starts its own thread and returns at once.
	 */
	private void saveToServer(boolean saveImages){
		System.out.println("[AdminBranding] Saving branding to server");
		new SaveThread(saveImages).start();
	}
	
	/**
	 * Text fields save when they lose focus, and checkboxes save on each toggle. Neither path
	 * includes images.
	 */
	class SaveListener implements FocusListener, ActionListener{
		public void actionPerformed(ActionEvent e) {
			saveToServer(false);
		}

		public void focusGained(FocusEvent e) {
		}

		public void focusLost(FocusEvent e) {
			saveToServer(false);
		}
	}
	/**
	 * A JTextField's key listeners can run before the typed character reaches the document, so
	 * listening to keyReleased as well lets the example catch up once the key is let go.
	 */
	class ChangeListener implements KeyListener, ActionListener{
		public void actionPerformed(ActionEvent e) {
			updateSupportExeExample();
		}
		public void keyTyped(KeyEvent e) {
			updateSupportExeExample();
		}
		public void keyPressed(KeyEvent e) {
			updateSupportExeExample();
		}
		public void keyReleased(KeyEvent e) {
			updateSupportExeExample();
		}
	}
	/**
	 * Both buttons start white until setBrandingSettings applies the server colours, and one
	 * ColourButtonListener serves both.
	 */
	private JPanel initColoursPanel() {
		ColourButtonListener listener=new ColourButtonListener();
		ColorPropagatingGBPanel panel=new ColorPropagatingGBPanel();
		panel.setBorder( SHBorderFactory.createEmptyBorder(10, 20, 10, 20) );
		headerWebpageColorButton=new ColorButton(Color.white, Language.get("COLOR_WEBSITE_HEADER"));
		headerAppColorButton=new ColorButton(Color.white, Language.get("SUPPORT_HEADER"));
		headerWebpageColorButton.addActionListener(listener);
		headerAppColorButton.addActionListener(listener);
		
		panel.add(headerWebpageColorButton, 0,0, 1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
		panel.add(headerAppColorButton, 1,0, 1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL);
		
		return panel;
	}

	private JPanel initExePanel() {
		JPanel panel=new JPanel();
		GbPanelWrapper wrapper=new GbPanelWrapper( panel, new ScaledInsets(3,3,3,3) );
		
		JLabel supportNameLabel=new JLabel( Language.get("BRANDING_SUPPORT_NAME") );
		supportNameField=new JSearchTextField( BuildConstants.BUNDLE_CUSTOMER );
		showOSBox=new JCheckBox( Language.get("BRANDING_SHOW_OS") );
		showTypeBox=new JCheckBox( Language.get("BRANDING_SHOW_TYPE") );
		example=new JLabel();
		example.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
		
		
		// Y is the grid row. It moves on only after the last item of a row: the name field spans
		// columns 1–2, the checkboxes share row 1, and the example spans both columns below them.
		int Y=0;
		wrapper.add(supportNameLabel, 0, Y, 1,1, 0,0, GridBagConstraints.EAST, GridBagConstraints.BOTH);
		wrapper.add(supportNameField, 1, Y++, 2,1, 100,0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		
		wrapper.add(showOSBox, 1, Y, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		wrapper.add(showTypeBox, 2, Y++, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		wrapper.add(example, 1, Y++, 2,1, 2,0, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		
		// Each checkbox gets both listeners, so a toggle updates the example and also triggers a
		// save.
		supportNameField.addKeyListener(changeListener);
		showOSBox.addActionListener(changeListener);
		showTypeBox.addActionListener(changeListener);
		
		supportNameField.addFocusListener(saveListener);
		showOSBox.addActionListener(saveListener);
		showTypeBox.addActionListener(saveListener);
		
		return panel;
	}
	
	
	/**
	 * Example: with "acme" typed, OS checked and type unchecked, the label reads
	 * "acme-windows32.exe". An empty field shows BUNDLE_CUSTOMER instead. The text is not trimmed
	 * here, unlike in SaveThread.
	 */
	private void updateSupportExeExample(){
		StringBuilder s=new StringBuilder();
		if(supportNameField.getText().length()>0){
			s.append(supportNameField.getText());
		}else{
			s.append(BuildConstants.BUNDLE_CUSTOMER);
		}
		
		if(showOSBox.isSelected()){
			s.append("-windows32");
		}
		
		if(showTypeBox.isSelected()){
			s.append("-online");
		}
		
		s.append(".exe");
		
		example.setText( Language.get("EXAMPLE") + ": " + s.toString() );
	}
	
	
	private JPanel initNamePanel() {
		JPanel panel=new JPanel();
		GbPanelWrapper wrapper=new GbPanelWrapper( panel, new ScaledInsets(3,3,3,3) );
		
		nameField=new JTextField();
		// The name is saved only when the field loses focus, not on each keystroke.
		nameField.addFocusListener(saveListener);
		wrapper.add(nameField, 0, 0, 1,1, 1,1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		return panel;
	}
	
	public boolean checkIfValid(){
		return true;
	}

	/**
	 * Null name or format values leave the fields as they are. A null splash image skips the
	 * preview and leaves the previous one in place.
	 */
	public void setBrandingSettings(BrandingSettings settings){
		if(settings.appName!=null) {
			nameField.setText(settings.appName);	
		}
		if(settings.supportExeFormat != null) {
			supportNameField.setText(settings.supportExeFormat);
		}
		
		showOSBox.setSelected(settings.supportExeKeepOS);
		showTypeBox.setSelected(settings.supportExeKeepType);
		
		if(settings.splashImagePNG!=null){
			// ImageIO.read returns null for an unreadable format. loadSplash then throws on
			// getWidth, which is caught here and shows UNKNOWN for both labels.
			ByteArrayInputStream bin=new ByteArrayInputStream(settings.splashImagePNG);
			try{
				BufferedImage logo = ImageIO.read( bin );
				loadSplash(settings.splashImagePNG.length, logo);
			}catch(Throwable t){
				t.printStackTrace();
				splash.sizeLabel.setText( Language.get("UNKNOWN") );	
				splash.dimensionsLabel.setText( Language.get("UNKNOWN") );
			}
		}
		// The favicon bytes are decoded without a null check. Anything thrown sets both favicon
		// labels to UNKNOWN.
		try{
			byte[] favIco=settings.favico;
			loadICO(favIco);
		}catch(Throwable t){
			fav.sizeLabel.setText( Language.get("UNKNOWN") );	
			fav.dimensionsLabel.setText( Language.get("UNKNOWN") );
		}
		
		// Called last so the example label reflects the name and checkbox values applied above.
		headerWebpageColorButton.setColor(settings.webHeaderColor);
		headerAppColorButton.setColor(settings.supportAppHeaderColor);
		updateSupportExeExample();
		logoPanel.repaint();
	}
	
	/**
	 * Size is shown in whole KB by integer division. Example: 1500 bytes shows 1, and anything
	 * under 1024 bytes shows 0.
	 */
	private void loadSplash(long length, BufferedImage logo) {
		splash.imagePanel.setImage( logo );
		splash.dimensionsLabel.setText(logo.getWidth()+" x "+logo.getHeight()+" "+Language.get("PIXELS"));
		splash.sizeLabel.setText((length/1024)+" "+Language.get("KBYTES"));
	}
	
	/**
	 * File variant, used on upload. The file's byte length feeds the size label.
	 */
	private void loadICO(File favFile) throws IOException{
		ICOReader.ImageList imageList=ICOReader.readIcoFile(favFile);
		loadImageList(imageList, favFile.length());	
	}
	
	/**
	 * Byte variant, used for data that setBrandingSettings receives from the server.
	 */
	private void loadICO(byte[] data) throws IOException{
		ICOReader.ImageList imageList=ICOReader.readIcoFile(data);
		loadImageList(imageList, data.length);	
	}

	/**
	 * Lists the sizes the icon contains in the order 16, 24, 32, 48, joined by " , ". Example:
	 * with only 16 and 32 present, the label is "16 x 16 , 32 x 32 " followed by the pixels word.
	 */
	private void loadImageList(ICOReader.ImageList imageList, long length) {
		StringBuilder sizes=new StringBuilder();
		if(imageList.image16!=null){
			sizes.append( sizes.length()>0?" , ":"" ).append("16 x 16");
		}
		if(imageList.image24!=null){
			sizes.append( sizes.length()>0?" , ":"" ).append("24 x 24");
		}
		if(imageList.image32!=null){
			sizes.append( sizes.length()>0?" , ":"" ).append("32 x 32");
		}
		if(imageList.image48!=null){
			sizes.append( sizes.length()>0?" , ":"" ).append("48 x 48");
		}
		if(sizes.length()>0){
			fav.dimensionsLabel.setText( sizes+" "+Language.get("PIXELS") );
		}else{
			fav.dimensionsLabel.setText( Language.get("UNKNOWN") );	
		}
		fav.sizeLabel.setText(
				(length/1024)+" "+Language.get("KBYTES")
				);
		
		// Only the 16x16 image is previewed. If the icon has none, the preview is cleared, because
		// LogoPanel draws nothing for a null image.
		fav.imagePanel.setImage( imageList.image16);
	}

	//logo and favicon previews, each with its size details and an upload button
	private JPanel initSplashPanel() {
		JPanel panel=new ColorPropagatingPanel();
		
		GbPanelWrapper wrapper=new GbPanelWrapper(panel, new ScaledInsets(3,3,3,3));
		
		logoPanel=new LogoPanel();
		FavIcoPanel favPanel=new FavIcoPanel();
		
		splash=new ImageDescriptionPanel(logoPanel, false, Language.get("BRANDING_LOGO_DESC") );
		fav=new ImageDescriptionPanel(favPanel, true, Language.get("BRANDING_FAVICON_DESC") );
		
		int Y=0;
		wrapper.add(splash.rootComponent, 0,Y++, 1,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		wrapper.add(fav.rootComponent, 0,Y++, 1,1, 1,0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		
		return panel;
	}

	/**
	 * Pairs a preview with size and dimension labels and an upload button. isICO selects icon
	 * handling or raster image handling.
	 */
	class ImageDescriptionPanel implements ActionListener{
		private JLabel sizeHeading;
		private JLabel sizeLabel;
		private JLabel dimensionsHeading;
		private JLabel dimensionsLabel;
		private LogoPanel imagePanel;
		
		private JButton uploadNewSplashButton;
		
		public GbPanel rootComponent=new ColorPropagatingGBPanel();
		
		/**
		 * Set only by an upload in actionPerformed, never by setBrandingSettings. SaveThread sends
		 * it when images are included.
		 */
		byte[] rawData=null;
		private boolean isICO;
		
		public ImageDescriptionPanel(LogoPanel logoPanel, boolean isICO, String description){
			this.isICO=isICO;
			this.imagePanel=logoPanel;
			imagePanel.setBorder( SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR) );
			
			sizeHeading=new JLabel( Language.get("BRANDING_SIZE") );
			sizeLabel=new JLabel();
			
			dimensionsHeading=new JLabel( Language.get("BRANDING_DIMENSIONS") );
			dimensionsLabel=new JLabel();
			
			uploadNewSplashButton=new JButton( Language.get("BRANDING_UPLOAD_IMAGE") );
			uploadNewSplashButton.addActionListener(this);
			
			sizeHeading.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
			dimensionsHeading.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);

			int Y=0;

			
			GbPanel rightPanel=new GbPanel(new ScaledInsets(3,3,3,3));
			rightPanel.setBorder( SHBorderFactory.createEmptyBorder(0,5,0, 0) );
			rightPanel.setBackground(SHStyle.PANEL_BACKGROUND_DARKER);
			
			dimensionsHeading.setHorizontalAlignment(SwingConstants.RIGHT);
			sizeHeading.setHorizontalAlignment(SwingConstants.RIGHT);
			
			// The "<html>" prefix makes the label render its text as HTML.
			JLabel descriptionLabel=new JWrapLabel( "<html>"+description );
			
			rightPanel.add(descriptionLabel, 0, Y++, 2,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			
			rightPanel.add(dimensionsHeading, 0, Y, 1,1, 0,0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
			rightPanel.add(dimensionsLabel, 1, Y++, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			
			rightPanel.add(sizeHeading, 0, Y, 1,1, 0,0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
			rightPanel.add(sizeLabel, 1, Y++, 1,1, 1,0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
			
			rightPanel.add(uploadNewSplashButton, 1, Y++, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(10, 3, 3, 3));
			

			// The preview keeps its fixed size with zero weight, and the text column on the right
			// takes all the extra space.
			rootComponent.add(logoPanel, 0, 0, 1,1, 0,0, GridBagConstraints.NORTH, GridBagConstraints.BOTH);
			rootComponent.add(rightPanel, 1, 0, 1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
			
		}

		public void actionPerformed(ActionEvent e) {
			// The button is disabled while the chooser and decoding run, so a second click cannot
			// start another upload. The finally block turns it back on.
			uploadNewSplashButton.setEnabled(false);
			try{
				String[] extensions;
				if(isICO){
					extensions=new String[]{"ico"};
				}else{
					extensions=new String[]{"jpg","jpeg","gif","png"};
				}
				File file=SafeJFileChooser.pickFile(uploadNewSplashButton, extensions);
				if(file!=null){
					if(isICO){
						// The icon is decoded before the bytes are stored. A file that fails to
						// decode throws first, so rawData and the server keep their previous
						// values.
						loadICO(file);
						rawData=FileUtil.readFile(file);
						saveToServer(true);
					}else{
						BufferedImage read=ImageIO.read(file);
						// Raster images are scaled down to fit a scaled 850x300 box and re-encoded
						// as PNG. Whatever the input format, the stored data is PNG, and the size
						// label shows the PNG byte count.
						read=ImageHelper.scaleDownToFitInside(read, QuaneVikLookAndFeel.scale(850), QuaneVikLookAndFeel.scale(300), true);
						ByteArrayOutputStream bout=new ByteArrayOutputStream();
						ImageIO.write(read, "png", bout);
						byte[] pngData=bout.toByteArray();
						loadSplash(pngData.length, read);
						rawData=pngData;
						saveToServer(true);
					}
				}
			}catch(IOException e1){
				e1.printStackTrace();
			}finally{	
				uploadNewSplashButton.setEnabled(true);
			}	
		}
	}
	
	/**
	 * A favicon preview is a 300x16 strip, using the same drawing as the logo.
	 */
	class FavIcoPanel extends LogoPanel{
		
		
		FavIcoPanel() {
			super();
		}
		
		public Dimension getDesiredSize(){
			return QuaneVikLookAndFeel.scale(new Dimension(300, 16));
		}
	}
	
	/**
	 * Preferred, minimum and maximum sizes all return getDesiredSize, so layouts cannot stretch or
	 * shrink the preview.
	 */
	class LogoPanel extends JPanel{
		
		
		private BufferedImage image;
		
		public LogoPanel() {
		}
		
		public void setImage(BufferedImage image) {
			this.image = image;
			repaint();
		}
		
		public Dimension getPreferredSize(){
			return getDesiredSize();
		}
		public Dimension getMinimumSize(){
			return getDesiredSize();
		}
		public Dimension getMaximumSize(){
			return getDesiredSize();
		}
		
		protected Dimension getDesiredSize(){
			return QuaneVikLookAndFeel.scale(new Dimension(300, 120));
		}
		
		/**
		 * Images that fit are centred unscaled. Larger ones keep their aspect ratio, and when both
		 * sides are too big the height branch runs last and decides the size. Example: a 600x600
		 * image in a 300x120 inner area first becomes 300x300, then 120x120 at x=90.
		 */
		public void paint(Graphics g){
			this.setBackground( SHStyle.PANEL_BACKGROUND_WHITE );
			super.paint(g);
			if(image!=null){
				Insets insets = this.getInsets();
				int width=this.getWidth()-insets.left-insets.right;
				int height=this.getHeight()-insets.top-insets.bottom;
				
				int imageWidth=image.getWidth();
				int imageHeight=image.getHeight();
				
				// Example: a 100x50 image in a 300x120 inner area is drawn at (100,35) at its own
				// size.
				if(imageWidth<=width && imageHeight<=height){	//draw exactly no scaling	
					int x=insets.left + ((width-imageWidth)/2);
					int y=insets.top + ((height-imageHeight)/2);
					
					g.drawImage(image, x, y, null);
				}else{
					//calculate new image size
					int targetWidth=0;
					int targetHeight=0;
					double ratio=(double)imageWidth/imageHeight;
					int x=0;
					int y=0;
					if(imageWidth>width){
						targetWidth=width;
						// Example: a 600x100 image has a ratio of 6, so it becomes 300x50, centred
						// vertically at y=35.
						targetHeight=(int)(targetWidth/ratio);
						x=insets.left;
						y=insets.top + ((height-targetHeight)/2);
					}
					if(imageHeight>height){
						targetHeight=height;
						targetWidth=(int)(targetHeight*ratio);
						y=insets.top;
						x=insets.left + ((width-targetWidth)/2);
					}
					g.drawImage(image, x, y, targetWidth, targetHeight, null);
				}
			}
		}
	}

	public void setTechClient(TechClient client) {
		this.client=client;
	}

	public String getTitle() {
		return Language.get("ADMIN_BRANDING");
	}

	/**
	 * Branding is not carried in ServerConfig. It travels through fetchBrandingSettings and
	 * SaveThread instead, so this method and saveTo do nothing.
	 */
	public void loadFrom(ServerConfig config) {
		
		
	}

	public void saveTo(ServerConfig config) {
		
		
	}

	/**
	 * The server call blocks the calling thread. Any exception, including one from a client that
	 * was never set, passes to the caller before any widget changes.
	 */
	public void fetchBrandingSettings() throws Exception{
		
		BrandingSettings settings=client.fetchBrandingSettings();
		setBrandingSettings( settings );
		
	}
	
	public boolean insertDefaultPadding(){
		return false;
	}

	/**
	 * Opens a colour picker seeded with the clicked button's colour. The colour is applied and
	 * saved, without images, only when the dialog returns true.
	 */
	class ColourButtonListener implements ActionListener{

		public void actionPerformed(ActionEvent e) {
			ColorButton button=(ColorButton) e.getSource();
			
			ColorPicker cp=new ColorPicker( Language.DEFLANG );
			cp.setPreferredSize( QuaneVikLookAndFeel.scaledDimension(500, 270) );
			cp.setExpertControlsVisible(true);
			cp.setHSBControlsVisible(false);
			
			cp.setColor(button.getColor());
			
			if(
					SHGlassOptionPane.showOkCancelPanelDialog(
							SwingUtil.getRootPaneContainer(rootComponent),
							cp, 
							Language.get("PICK_COLOUR"), 
							Language.get("PICK_COLOUR"), 
							Language.get("CANCEL")) ){
				
				
				button.setColor( cp.getColor() );
				button.repaint();
				saveToServer(false);
			}
		}
		
		
	}
	
	
	
	
}
