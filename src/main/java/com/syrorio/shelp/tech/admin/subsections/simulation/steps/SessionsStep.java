/*
 * Holds the settings of one sessions simulation step in package-visible fields. A Swing
 * configuration panel edits those fields, and a Message carries them. getTypeConfigurationPanel
 * returns a panel whose getComponent must run before finishAndSave, because getComponent creates
 * the text fields and combo boxes that finishAndSave reads. getComponent maps stored values onto
 * combo-box indexes, and finishAndSave maps the chosen indexes back into stored values. toMessage
 * and fromMessage write and read the same fields in one fixed order, and main round-trips a step
 * through them and prints the result. loadScreen turns the stored image bytes into a small icon
 * for the picker button.
 */
package com.syrorio.shelp.tech.admin.subsections.simulation.steps;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.tech.admin.subsections.simulation.SimulationStep;
import com.syrorio.shelp.tech.admin.subsections.simulation.SimulationStepConfigPanel;

import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.files.FileUtil;
import valriza.message.Message;
import utils.swing.SafeJFileChooser;
import utils.swing.SwingUtil;
import utils.swing.components.messagefields.MessageTextField;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageHelper;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class SessionsStep implements SimulationStep {

	/**
	 * These are the values finishAndSave stores in fpsdelay for update-rate choices 0 to 3.
	 * getComponent maps any other stored value onto one of these choices by range.
	 */
	private static final int FPS_1 = 1000;
	private static final int FPS_7 = 142;
	private static final int FPS_22 = 45;
	private static final int FPS_MAX = 0;
	
	/**
	 * These are the defaults of a new step, shown by the panel until finishAndSave replaces them.
	 * fromMessage overwrites all nine fields.
	 */
	int count = 1;
	double mins = 1;
	double quitMins = 5;
	String match = "";
	int coldepth = 16;
	int fpsdelay = 45;
	int ttype = -1;
	int screenActivity;
	/**
	 * Raw bytes of the picked image file, null until a file is chosen or read from a Message.
	 * loadScreen shows a fallback icon whenever these bytes cannot be turned into an image.
	 */
	byte[] imageData;
	
	// serialization format version written first by toMessage
	private static final int VERSION = 1;
	
	/**
	 * Returns the field unchanged. The panel only ever stores 2, 5, 20, 40 or 80 here, though the
	 * setter accepts any value.
	 */
	public int getPercentScreenChangePerSecond() {
		return screenActivity;
	}
	
	public byte[] getImageData() {
		return imageData;
	}
	
	public int getColdepth() {
		return coldepth;
	}

	public int getFpsDelay() {
		return fpsdelay;
	}

	public int getTransportType() {
		return ttype;
	}
	
	public int getCount() {
		return count;
	}

	public double getQuitMins() {
		return quitMins;
	}

	public double getMins() {
		return mins;
	}

	public void setCount(int count) { this.count = count; }

	public void setMins(double mins) { this.mins = mins; }

	public void setQuitMins(double quitMins) { this.quitMins = quitMins; }

	public void setMatch(String match) { this.match = match; }

	public void setScreenActivity(int screenActivity) { this.screenActivity = screenActivity; }

	public void setColdepth(int coldepth) { this.coldepth = coldepth; }

	public void setFpsdelay(int fpsdelay) { this.fpsdelay = fpsdelay; }

	public void setTransportType(int ttype) { this.ttype = ttype; }

	public void setImageData(byte[] imageData) { this.imageData = imageData; }

	public String getMatch() {
		return match;
	}

	@Override
	public String getTypeOverlayKeyNoSize() {
		return null;
	}

	@Override
	public String getTypeIconKeyNoSize() {
		return "images/svg/technology/screen.svg";
	}

	@Override
	public String getTypeNameKey() {
		return "STEP_SESSIONS_NAME";
	}

	@Override
	public String getTypeDescKey() {
		return "STEP_SESSIONS_DESC";
	}

	@Override
	@SuppressWarnings("serial")
	public SimulationStepConfigPanel getTypeConfigurationPanel() {
		// The panel reads and writes this step's fields directly, so nothing changes until
		// finishAndSave runs.
		return new SimulationStepConfigPanel<SessionsStep>(this) {
			JTextField countf;
			JTextField minsf;
			JTextField quitf;
			MessageTextField matchf;
			JComboBox colors;
			JComboBox updates;
			JComboBox types;
			JComboBox activity;
			JButton screen;
			
			public JComponent getComponent() {
				GbPanel panel = new GbPanel(new ScaledInsets(5,5,5,5));
				// Y is the grid row. Each label goes in column 0 and its editor in column 1 of the
				// same row, and then Y advances.
				int Y = 0;
				
				JLabel countl = new JLabel(Language.get("STEP_SESSIONS_COUNT"));
				panel.add(countl,0,Y,1,1,100,100,GridBagConstraints.EAST,GridBagConstraints.NONE);
				countf = new JTextField(8);
				panel.add(countf,1,Y,1,1,100,100,GridBagConstraints.WEST,GridBagConstraints.NONE);
				Y++;
				
				JLabel minsl = new JLabel(Language.get("STEP_SESSIONS_MINS"));
				panel.add(minsl,0,Y,1,1,100,100,GridBagConstraints.EAST,GridBagConstraints.NONE);
				minsf = new JTextField(8);
				panel.add(minsf,1,Y,1,1,100,100,GridBagConstraints.WEST,GridBagConstraints.NONE);
				Y++;
				
				JLabel quitl = new JLabel(Language.get("SESSION_STEP_QUIT"));
				panel.add(quitl,0,Y,1,1,100,100,GridBagConstraints.EAST,GridBagConstraints.NONE);
				quitf = new JTextField(8);
				panel.add(quitf,1,Y,1,1,100,100,GridBagConstraints.WEST,GridBagConstraints.NONE);
				Y++;
				
				JLabel matchl = new JLabel(Language.get("STEP_SESSIONS_MATCH"));
				panel.add(matchl,0,Y,1,1,100,100,GridBagConstraints.EAST,GridBagConstraints.NONE);
				matchf = new MessageTextField(20,Language.get("STEP_SESSIONS_EXAMPLE"),null) { };
				panel.add(matchf,1,Y,1,1,100,100,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);
				Y++;
				
				
				JLabel activityl = new JLabel(Language.get("STEP_ACTIVITY"));
				panel.add(activityl,0,Y,1,1,100,100,GridBagConstraints.EAST,GridBagConstraints.NONE);
				activity = new JComboBox();
				activity.addItem(Language.get("STEP_ACTIVITY_1"));
				activity.addItem(Language.get("STEP_ACTIVITY_2"));
				activity.addItem(Language.get("STEP_ACTIVITY_3"));
				activity.addItem(Language.get("STEP_ACTIVITY_4"));
				activity.addItem(Language.get("STEP_ACTIVITY_5"));
				panel.add(activity,1,Y,1,1,100,100,GridBagConstraints.WEST,GridBagConstraints.NONE);
				Y++;
				
				JLabel screenl = new JLabel(Language.get("STEP_SESSIONS_SCREEN"));
				panel.add(screenl,0,Y,1,1,100,100,GridBagConstraints.EAST,GridBagConstraints.NONE);
				screen = new JButton();
				panel.add(screen,1,Y,1,1,100,100,GridBagConstraints.WEST,GridBagConstraints.NONE);
				Y++;
				
				colors = new JComboBox();
				updates = new JComboBox();
				types = new JComboBox();
				colors.addItem(Language.get("COL_LOW"));
				colors.addItem(Language.get("COL_MEDIUM"));
				colors.addItem(Language.get("COL_HIGH"));
				colors.addItem(Language.get("COL_FULL"));
				updates.addItem(Language.get("UPDATES_MINIMAL"));
				updates.addItem(Language.get("UPDATES_LOW"));
				updates.addItem(Language.get("UPDATES_HIGH"));
				updates.addItem(Language.get("UPDATES_MAX"));
				types.addItem(Language.get("CONNTYPE_ANY"));
				types.addItem(Language.get("CONNTYPE_HTTP"));
				types.addItem(Language.get("CONNTYPE_TCP"));
				types.addItem(Language.get("CONNTYPE_SUDP"));
				types.addItem(Language.get("CONNTYPE_DTCP"));
				types.addItem(Language.get("CONNTYPE_DUDP"));
				
				colors.setSelectedIndex(3);
				updates.setSelectedIndex(3);
				types.setSelectedIndex(1);
				
				JLabel l_colors = new JLabel(Language.get("COLOR_FIDELITY"));
				JLabel l_updates = new JLabel(Language.get("UPDATE_RATE"));
				JLabel l_types = new JLabel(Language.get("CONNECTION_TYPE"));				
				panel.add(l_colors,0,Y,1,1,100,100,GridBagConstraints.EAST,GridBagConstraints.NONE);
				panel.add(colors,1,Y,1,1,100,100,GridBagConstraints.WEST,GridBagConstraints.NONE);
				Y++;
				panel.add(l_updates,0,Y,1,1,100,100,GridBagConstraints.EAST,GridBagConstraints.NONE);
				panel.add(updates,1,Y,1,1,100,100,GridBagConstraints.WEST,GridBagConstraints.NONE);
				Y++;
				panel.add(l_types,0,Y,1,1,100,100,GridBagConstraints.EAST,GridBagConstraints.NONE);
				panel.add(types,1,Y,1,1,100,100,GridBagConstraints.WEST,GridBagConstraints.NONE);
				
				Y++;
				// The empty panel in the last row has weights far above every other cell's 100. It
				// therefore takes the extra space, and the rows above stay packed together.
				panel.add(new JPanel(),1,Y,1,1,10000,10000,GridBagConstraints.CENTER,GridBagConstraints.BOTH);
				
				SwingUtil.setSizesToWidest(new JComponent[] { activity, colors, updates, types });
				
				countf.setText(count + "");
				minsf.setText(mins + "");
				quitf.setText(quitMins + "");
				matchf.setText(match);
				
				// Zero is tested first, so an unset value selects index 2, which saves back as 20.
				// Negative values fall into the <=2 branch and select index 0. Values above 80
				// match no branch and keep the first item, which a JComboBox selects when it is
				// first added. A value of 30, for example, selects index 3 and saves back as 40.
				if (screenActivity==0) {
					activity.setSelectedIndex(2);
				}
				else if (screenActivity<=2) {
					activity.setSelectedIndex(0);
				}
				else if (screenActivity<=5) {
					activity.setSelectedIndex(1);
				}
				else if (screenActivity<=20) {
					activity.setSelectedIndex(2);
				}
				else if (screenActivity<=40) {
					activity.setSelectedIndex(3);
				}
				else if (screenActivity<=80) {
					activity.setSelectedIndex(4);
				}
				
				screen.setIcon(loadScreen(imageData));
				
				final JComponent fpanel = panel;
				
				// A cancelled chooser returns null and changes nothing. If reading the file
				// throws, imageData is never assigned, so the data and the icon both keep their
				// old state.
				screen.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						File chosen = SafeJFileChooser.pickFile(fpanel);
						if (chosen!=null) {
							try {
								imageData = FileUtil.readFile(chosen);
								screen.setIcon(loadScreen(imageData));
							} catch (Exception x) { x.printStackTrace(); }
						}
					}
				});
				
				
				// Every stored depth lands on some choice. For example, 16 is above 9 but not
				// above 254, so it selects index 2, and finishAndSave saves that as 16 again; 255
				// round-trips the same way through index 3.
				if (coldepth>254) {
					colors.setSelectedIndex(3);
				} else if (coldepth>9) {
					colors.setSelectedIndex(2);
				} else if (coldepth>5) {
					colors.setSelectedIndex(1);
				} else {
					colors.setSelectedIndex(0);
				}
				
				// The <5 test comes before the >=FPS_7 test, so small delays, including FPS_MAX's
				// 0, select index 3. The default 45 falls through to index 2, which saves back as
				// FPS_22, also 45.
				if (fpsdelay >= FPS_1) {
					updates.setSelectedIndex(0);
				} else if (fpsdelay < 5) {
					updates.setSelectedIndex(3);
				} else if (fpsdelay >= FPS_7) {
					updates.setSelectedIndex(1);
				} else {
					updates.setSelectedIndex(2);
				}
				
				// Each known code selects the item whose index finishAndSave turns back into that
				// same code. Unknown codes select index 0, which saves as -1.
				if (ttype==-1) {
					types.setSelectedIndex(0);
				} else if (ttype==4) {
					types.setSelectedIndex(1);
				} else if (ttype==2) {
					types.setSelectedIndex(2);
				} else if (ttype==1) {
					types.setSelectedIndex(3);
				} else if (ttype==0) {
					types.setSelectedIndex(4);
				} else if (ttype==5) {
					types.setSelectedIndex(5);
				} else {
					types.setSelectedIndex(0);
				}
				
				return panel;
			}
			
			// Unparsable number text keeps that field's previous value; the other fields are
			// still saved.
			public void finishAndSave() {
				try {
					count = Integer.parseInt(countf.getText().trim());
				} catch (Exception x) { x.printStackTrace(); }
				try {
					mins = Double.parseDouble(minsf.getText().trim());
				} catch (Exception x) { x.printStackTrace(); }
				try {
					quitMins = Double.parseDouble(quitf.getText().trim());
				} catch (Exception x) { x.printStackTrace(); }
				// Everything from here shares one try block. An exception stops the remaining
				// mappings and leaves their fields as they were.
				try {
					match = matchf.getText().trim();
					// The pattern is wrapped in asterisks: "abc" becomes "*abc*". An empty field
					// becomes "*", because the first wrap already makes it end with one. After
					// saving, match is therefore never empty, and getSummary uses the specific
					// form.
					if (!match.startsWith("*")) match = "*" + match;
					if (!match.endsWith("*")) match = match + "*";
					
					int index = activity.getSelectedIndex();
					
					// An index outside 0 to 4, such as -1 when nothing is selected, keeps the
					// previous screenActivity.
					if (index==0) {
						screenActivity = 2;
					} else if (index==1) {
						screenActivity = 5;
					} else if (index==2) {
						screenActivity = 20;
					} else if (index==3) {
						screenActivity = 40;
					} else if (index==4) {
						screenActivity = 80;
					}

					index = colors.getSelectedIndex();
					// The field is preset to 16, so an index outside 0 to 3 still saves a value.
					coldepth = 16;
					if (index==0) {
						coldepth = 5;
					} else if (index==1) {
						coldepth = 9;
					} else if (index==2) {
						coldepth = 16;
					} else if (index==3) {
						coldepth = 255;
					}

					index = updates.getSelectedIndex();
					// The field is preset to FPS_22, so an index outside 0 to 3 still saves a
					// value.
					fpsdelay = FPS_22;
					if (index==0) {
						fpsdelay = FPS_1;
					} else if (index==1) {
						fpsdelay = FPS_7;
					} else if (index==2) {
						fpsdelay = FPS_22;
					} else if (index==3) {
						fpsdelay = FPS_MAX;
					}
					
					// The field is preset to 2, so an index outside 0 to 5 still saves a value.
					ttype = 2;
					index = types.getSelectedIndex();
					if (index==0) {
						ttype = -1;
					} else if (index==1) {
						ttype = 4;
					} else if (index==2) {
						ttype = 2;
					} else if (index==3) {
						ttype = 1;
					} else if (index==4) {
						ttype = 0;
					} else if (index==5) {
						ttype = 5;
					}
				
				} catch (Exception x) { x.printStackTrace(); }
				
			}
		};
	}
	
	/**
	 * Any exception gives the upload icon instead. That includes null data, because
	 * ByteArrayInputStream throws on a null array. A readable image is scaled down to fit inside
	 * 192 by 48 pixels.
	 */
	public Icon loadScreen(byte[] imageData) {
		try {
			Image image = ImageIO.read(new ByteArrayInputStream(imageData));
			BufferedImage bimg = ImageHelper.scaleDownToFitInside(ImageHelper.toBufferedImageARGB(image), 192, 48);
			return new ImageIcon(bimg);
		}
		catch (Exception x) {
			return ImageLoader.getImageIcon("images/svg/computing/file-upload.svg,48");
		}
	}

	@Override
	public String getSummary() {
		// Trimming means a match of only spaces uses the all-sessions summary.
		if (match.trim().length()>0) {
			return Language.get("STEP_SESSIONS_SUMMARY_SPECIFIC", count, match);
		}
		return Language.get("STEP_SESSIONS_SUMMARY_ALL", count);
	}

	@Override
	public Message toMessage() {
		// Fields are appended after VERSION in exactly the order fromMessage reads them. Adding or
		// moving a field here requires the same change there.
		Message m = new Message(2);
		m.append(VERSION);
		m.append(count);
		m.append(mins);
		m.append(match);
		m.append(quitMins);
		m.append(coldepth);
		m.append(fpsdelay);
		m.append(ttype);
		m.append(imageData);
		m.append(screenActivity);
		return m;
	}
	
	public static SessionsStep fromMessage(Message m) {
		SessionsStep ws = new SessionsStep();
		@SuppressWarnings("unused")
		int version = m.getNextInt();
		ws.count = m.getNextInt();
		ws.mins = m.getNextDouble();
		ws.match = m.getNextString();
		ws.quitMins = m.getNextDouble();
		ws.coldepth = m.getNextInt();
		ws.fpsdelay = m.getNextInt();
		ws.ttype = m.getNextInt();
		ws.imageData = m.getNextByteArray();
		ws.screenActivity = m.getNextInt();
		return ws;
	}
	
	/**
	 * Sets distinct negative values, passes the step through toMessage and fromMessage, and prints
	 * the fields. Any mismatch in field order shows up as a value printed in the wrong place.
	 */
	public static void main(String [] args) {
		SessionsStep step = new SessionsStep();
		step.count = -100;
		step.mins = -101;
		step.quitMins = -102;
		step.coldepth = -103;
		step.fpsdelay = -104;
		step.ttype = -105;
		step.screenActivity = -106;
		step.match = "*matchy matchertons*";
		step = SessionsStep.fromMessage(step.toMessage());
		System.out.println(step.count);
		System.out.println(step.mins);
		System.out.println(step.quitMins);
		System.out.println(step.coldepth);
		System.out.println(step.fpsdelay);
		System.out.println(step.ttype);
		System.out.println(step.screenActivity);
		System.out.println(step.match);
	}

	

}
