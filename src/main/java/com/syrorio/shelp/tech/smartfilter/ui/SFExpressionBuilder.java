/*
 * Wraps an SFTextArea in a Swing panel with segmented buttons that switch between plain text
 * search and query (SF) search, plus a status row beneath the field. The builder registers itself
 * as a listener on the area: parse success or failure sets the status icon and message, and, when
 * accepted variables are given, each entered variable is matched against them to offer a closest
 * suggestion with a fix button that replaces it. Mode switches toggle highlighting, show the
 * status row only in SF mode, refocus the area and notify an optional SFExpressionBuilderListener.
 * mark and revert save and restore the field text.
 */
package com.syrorio.shelp.tech.smartfilter.ui;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.tech.access.smartfilter.exceptions.SFParserException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import valriza.progtools.functional.Callback;

import utils.progtools.arrays.ArrayUtils;
import utils.string.FuzzyMatch;
import utils.swing.SwingUtil;
import utils.swing.components.ColorPropagatingPanel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.SHTextFieldBorder;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ColorUtils;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class SFExpressionBuilder implements SFTextArea.SFTextAreaListener, ActionListener {
	
	private final JPanel rootComponent=new ColorPropagatingPanel(new BorderLayout());
	private final JPanel buttonPanel=new JPanel(new GridLayout(1, 2));
	private JButton sfButton, textButton;
	private final SFTextArea area;
	
	private final GbPanel belowPanel=new GbPanel();
	private final JLabel errorLabel=new JLabel(), suggestionLabel=new JLabel();
	private JButton fix;
	private JToggleButton helpButton;
	
	//fields supporting auto-completion
	private final String[] acceptedVariables;
	/**
	 * Both are written by suggestVariables and read by actionPerformed when fix is pressed, so the
	 * fix replaces exactly the text that produced the visible suggestion.
	 */
	private String lastEnteredVariable, mostLikely;
	

	public void clear() {
		area.setText(null);
		area.getRootComponent().repaint();
	}
	
	public SFExpressionBuilder(){
		// With null accepted variables suggestVariables returns at once, so no suggestion or fix
		// button ever appears.
		this(null);
	}
	
	public SFExpressionBuilder(String[] acceptedVariables) {
		this.acceptedVariables=acceptedVariables;
		area=new SFTextArea();
		area.setAcceptedVariables(acceptedVariables);
		// initUI needs area to exist because it borders, lays out and listens to the area's root
		// component; it ends in text mode.
		initUI();
	}
	
	public SFTextArea getSFTextArea() {
		return area;
	}
	
	public void addListener(SFTextArea.SFTextAreaListener l) {
		area.addListener(l);
	}
	
	public JPanel getRootComponent() {
		return rootComponent;
	}
	
	public void initUI() {
		
		area.getRootComponent().setBorder(new SHTextFieldBorder());
		
		area.addListener(this);
		
		this.sfButton=new JButton(ImageLoader.getImageIcon(TechnicianIcons.SEARCH_SF));
		this.textButton=new JButton(ImageLoader.getImageIcon(TechnicianIcons.SEARCH_TEXT));
		
		sfButton.setToolTipText(Language.get("QUERY_SEARCH"));
		textButton.setToolTipText(Language.get("TEXT_SEARCH"));
		
		this.buttonPanel.add(textButton);
		this.buttonPanel.add(sfButton);
		this.buttonPanel.setBorder(SHBorderFactory.createEmptyBorder(0, 0, 0, 8));
		
		SHButtonUI.SegmentedButtonGroup.createSegmentedButtonGroup(textButton, sfButton);
		
		sfButton.addActionListener(this);
		textButton.addActionListener(this);
		
		this.fix=new JButton(Language.get("FIX"));
		helpButton=new JToggleButton(Language.get("HELP"));
		helpButton.addActionListener((e) -> helpButtonListener.call());
		helpButton.setIcon(TechnicianIcons.DOCK_RIGHT.get());
		helpButton.setVisible(false);
		// The status row height is the fix button's preferred height plus a scaled 10 pixels,
		// applied to belowPanel below.
		int height=fix.getPreferredSize().height;

		
		fix.addActionListener(this);
		SHButtonUI.makeButtonNaked(fix);
		
		
		errorLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_DARKER);
		height+=SHLF.scale(10);
		
		belowPanel.setBorder(SHBorderFactory.createEmptyBorder(5, 0, 0, 0));
		belowPanel.add(errorLabel, 0, 0, 1,1, 1,1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		belowPanel.add(suggestionLabel, 1, 0, 1,1, 0,1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new ScaledInsets(0, 10, 0, 10));
		belowPanel.add(fix, 2, 0, 1,1, 0,1, GridBagConstraints.EAST, GridBagConstraints.BOTH);
		belowPanel.add(helpButton, 3, 0, 1,1, 0,1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new ScaledInsets(3, 20, 3, 0));
		
		
		JPanel topPanel=new ColorPropagatingPanel(new BorderLayout());
		topPanel.add(buttonPanel, BorderLayout.WEST);
		topPanel.add(area.getRootComponent(), BorderLayout.CENTER);
		
		rootComponent.add(topPanel, BorderLayout.NORTH);
		rootComponent.add(belowPanel, BorderLayout.SOUTH);
		
		SwingUtil.setHeight(topPanel, SHLF.scale(27));
		SwingUtil.setHeight(belowPanel, height);
		
		// fix button is not visible until unrecognized variable is detected
		fix.setVisible(false);
		// Starting in text mode hides the status row and deselects sfButton until the user or
		// prepareToShow selects SF mode.
		switchToTextMode();
	}
	
	
	//SFTextArea listener methods
	
	@Override
	public void expressionSuccess(String simplified) {
		// A null or empty simplified expression clears the icon instead of showing success, so an
		// empty field shows no status.
		if(simplified!=null && simplified.length()!=0) {
			
			errorLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.SUCCESS));
			errorLabel.setText("");
		} else {
			errorLabel.setIcon(null);
			errorLabel.setText("");
		}
		errorLabel.repaint();
	}

	@Override
	public void expressionFailed(SFParserException e) {
		errorLabel.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FAILURE));
		errorLabel.setText(e.getMessage());
		errorLabel.repaint();
	}

	@Override
	public void variableEntered(String text) {
		
		//autocompletion
		suggestVariables(text);
	}
	
	
	//not needed in this class
	@Override
	public void expressionDone(String expression) {}
	@Override
	public void expressionCancelled() {}
	
	
	
	//auto-completion code

	private void suggestVariables(String lastEnteredVariable) {
		
		//do not show any suggestions at all
		if(acceptedVariables==null) return;
		
		this.lastEnteredVariable=lastEnteredVariable;
		
		// A null variable or an exact, case-sensitive match hides the suggestion and fix button.
		if(lastEnteredVariable==null || ArrayUtils.contains(acceptedVariables, lastEnteredVariable)) {
			suggestionLabel.setVisible(false);
			fix.setVisible(false);
			return;
		}
		
		StringBuilder sb=new StringBuilder(lastEnteredVariable);
		
		// This start value is never compared, because mostLikely being null forces the first
		// candidate to be taken.
		int mostLikelyEditDistance=Integer.MIN_VALUE;
		this.mostLikely=null;
		
		ArrayList<String> preferableMatches=new ArrayList<>();
		for(String possible : acceptedVariables) {
			// Only the candidate is lowercased, so typed "na" prefixes "Name" but "Na" prefixes
			// nothing; with no prefix hits, every accepted variable is ranked instead.
			if(possible.toLowerCase().startsWith(lastEnteredVariable)) {
				preferableMatches.add(possible);
			}
		}
		if(preferableMatches.size()==0) {
			Collections.addAll(preferableMatches, acceptedVariables);
		}
		
		// The strict greater-than keeps the earlier candidate on equal edit distance, so list
		// order breaks ties.
		for(String possible : preferableMatches) {
			int ld=FuzzyMatch.getEditDistanceLD(possible, sb);
			if(mostLikely==null || mostLikelyEditDistance>ld) {
				mostLikely=possible;
				mostLikelyEditDistance=ld;
			}
		}
		
		// mostLikely stays null only when acceptedVariables is empty; then the label and fix
		// button keep whatever state they had.
		if(mostLikely!=null) {
			suggestionLabel.setVisible(true);
			fix.setVisible(true);
			// The message is HTML so nobr keeps it on one line and the suggested name is coloured
			// with the link colour inside the localized DID_MEAN text.
			suggestionLabel.setText(
					"<html><nobr>"+Language.get(
									"DID_MEAN",
									"<font color='"+ColorUtils.colorToHexRGBString(SHStyle.LINK_COLOR)+"'>"+mostLikely+"</font>"
							));
		}
	}
	

	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource()==fix) {
			// Swaps the trailing occurrence of the last entered variable for the best suggestion.
			area.replaceTrailingText(lastEnteredVariable, mostLikely);
		} else if(e.getSource()==sfButton) {
			switchToSFMode();
		} else if(e.getSource()==textButton) {
			switchToTextMode();
		}
	}
	
	
	
	private void switchToTextMode() {
		// Text mode turns off query highlighting and hides the status row, so parse errors are not
		// shown for plain text.
		this.area.setHighlighting(false);
		sfButton.setSelected(false);
		textButton.setSelected(true);
		belowPanel.setVisible(false);
		grabFocus();
		if(expressionBuilderListener!=null) {
			expressionBuilderListener.switchedToTextMode();
		}
	}
	
	private void switchToSFMode() {
		// SF mode enables highlighting and shows the status row; the listener is told only after
		// the UI state has changed.
		this.area.setHighlighting(true);
		sfButton.setSelected(true);
		textButton.setSelected(false);
		belowPanel.setVisible(true);
		grabFocus();
		if(expressionBuilderListener!=null) {
			expressionBuilderListener.switchedToSFMode();
		}
	}
	
	public void grabFocus() {
		area.getRootComponent().requestFocusInWindow();
	}
	
	public String getText() {
		return area.getText();
	}
	
	public boolean isSFMode() {
		return sfButton.isSelected();
	}
	
	/**
	 * Only the button state changes here; highlighting, the status row and the listener follow
	 * when prepareToShow reads it.
	 */
	public void setSFMode(boolean sfMode) {
		sfButton.setSelected(sfMode);
	}
	
	
	/**
	 * Applies the mode chosen through setSFMode.
	 */
	public void prepareToShow() {
		if(sfButton.isSelected()) {
			switchToSFMode();
		} else {
			switchToTextMode();
		}
		
		grabFocus();
	}
	
	/**
	 * Hides only the status row; the selected mode and the field text are left unchanged.
	 */
	public void hide() {
		belowPanel.setVisible(false);
	}
	
	private String previousSearchText;
	
	/**
	 * Snapshot taken here is what revert restores; revert before any mark passes null to setText.
	 */
	public void mark() {
		previousSearchText=area.getText();
	}
	
	public void revert() {
		area.getRootComponent().setText(previousSearchText);
	}
	
	private Callback helpButtonListener;
	
	public void setHelpButtonCallback(Callback listener) {
		// The help button stays hidden until a callback exists, so its action cannot run with a
		// null helpButtonListener.
		helpButton.setVisible(true);
		helpButtonListener=listener;
	}
	
	private SFExpressionBuilderListener expressionBuilderListener;
	
	public void setExpressionBuilderListener(SFExpressionBuilderListener l) {
		expressionBuilderListener=l;
	}
	
	/**
	 * Notified at the end of every mode switch, including the one triggered by prepareToShow.
	 */
	public static interface SFExpressionBuilderListener {
		void switchedToTextMode();
		void switchedToSFMode();
	}

}
