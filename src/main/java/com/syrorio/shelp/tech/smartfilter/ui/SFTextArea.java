package com.syrorio.shelp.tech.smartfilter.ui;

import com.syrorio.shelp.tech.access.smartfilter.SFParser;
import com.syrorio.shelp.tech.access.smartfilter.exceptions.SFParserException;
import com.syrorio.shelp.tech.access.smartfilter.tokenizer.SFToken;
import com.syrorio.shelp.tech.access.smartfilter.tokenizer.SFTokenizer;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import utils.progtools.arrays.ArrayUtils;
import utils.swing.customlaf.SHStyle;

/**
 * One-line editor for a smart filter expression. After every edit the text is parsed and the
 * listeners told whether it parses and which variable is being typed at the end. With
 * highlighting on, operators, strings, numbers and variables are coloured, and variables that
 * are not accepted show in the error colour. Enter reports the expression as done, Escape as
 * cancelled.
 */
public class SFTextArea {

	public static interface SFTextAreaListener {
		/** simplified is the parsed expression as text, empty when nothing is entered. */
		void expressionSuccess(String simplified);

		void expressionFailed(SFParserException e);

		/** The variable the text ends with, or null when it ends with anything else. */
		void variableEntered(String text);

		void expressionDone(String expression);

		void expressionCancelled();
	}

	private static final Color OPERATOR_COLOR = SHStyle.LINK_COLOR;
	private static final Color VALUE_COLOR = new Color(0, 128, 0);
	private static final Color VARIABLE_COLOR = new Color(142, 73, 246);

	private final JTextPane textPane = new JTextPane();
	private final ArrayList<SFTextAreaListener> listeners = new ArrayList<>();
	private String[] acceptedVariables;
	private boolean highlighting = false;

	public SFTextArea() {
		textPane.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "sfDone");
		textPane.getInputMap().put(KeyStroke.getKeyStroke("ESCAPE"), "sfCancel");
		textPane.getActionMap().put("sfDone", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (SFTextAreaListener l : new ArrayList<>(listeners)) l.expressionDone(getText());
			}
		});
		textPane.getActionMap().put("sfCancel", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (SFTextAreaListener l : new ArrayList<>(listeners)) l.expressionCancelled();
			}
		});
		textPane.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				textChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				textChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				// Style changes only; the text is the same.
			}
		});
	}

	public JTextPane getRootComponent() {
		return textPane;
	}

	public void addListener(SFTextAreaListener l) {
		listeners.add(l);
	}

	/** Variables outside this list are marked; null marks none. */
	public void setAcceptedVariables(String[] acceptedVariables) {
		this.acceptedVariables = acceptedVariables;
		textChanged();
	}

	public void setHighlighting(boolean highlighting) {
		this.highlighting = highlighting;
		textChanged();
	}

	public void setEditable(boolean editable) {
		textPane.setEditable(editable);
	}

	public void setText(String text) {
		textPane.setText(text);
	}

	public String getText() {
		return textPane.getText();
	}

	/**
	 * Replaces the end of the text when it is trailing, as when a typed variable is corrected.
	 */
	public void replaceTrailingText(String trailing, String replacement) {
		String text = getText();
		if (trailing != null && replacement != null && text.endsWith(trailing)) {
			setText(text.substring(0, text.length() - trailing.length()) + replacement);
		}
	}

	/**
	 * Styles cannot change while the document reports an edit, so the work runs afterwards on the
	 * event thread.
	 */
	private void textChanged() {
		SwingUtilities.invokeLater(this::update);
	}

	private void update() {
		String text = getText();
		colour(text);

		for (SFTextAreaListener l : new ArrayList<>(listeners)) {
			l.variableEntered(getTrailingVariable(text));
			if (text.trim().isEmpty()) {
				l.expressionSuccess("");
			} else {
				try {
					l.expressionSuccess(SFParser.parse(text).toString());
				} catch (SFParserException e) {
					l.expressionFailed(e);
				}
			}
		}
	}

	private static String getTrailingVariable(String text) {
		if (text.isEmpty() || Character.isWhitespace(text.charAt(text.length() - 1))) return null;
		LinkedList<SFToken> tokens = tokenize(text);
		// The last token is the end marker.
		if (tokens == null || tokens.size() < 2) return null;
		SFToken last = tokens.get(tokens.size() - 2);
		return last.isVariable() ? last.sequence : null;
	}

	private static LinkedList<SFToken> tokenize(String text) {
		SFTokenizer tokenizer = new SFTokenizer();
		try {
			tokenizer.tokenize(text);
		} catch (SFParserException e) {
			return null;
		}
		return tokenizer.getTokens();
	}

	private void colour(String text) {
		StyledDocument doc = textPane.getStyledDocument();
		doc.setCharacterAttributes(0, text.length(), new SimpleAttributeSet(), true);
		if (!highlighting) return;
		LinkedList<SFToken> tokens = tokenize(text);
		if (tokens == null) return;
		// Token positions count from the first non-blank character.
		int offset = text.length() - text.replaceAll("^\\s+", "").length();
		for (SFToken token : tokens) {
			Color colour;
			if (token.isOperator()) {
				colour = OPERATOR_COLOR;
			} else if (token.isVariable()) {
				colour = acceptedVariables == null || ArrayUtils.contains(acceptedVariables, token.sequence) ? VARIABLE_COLOR : SHStyle.ERROR_TEXT_COLOR;
			} else if (token.isValue()) {
				colour = VALUE_COLOR;
			} else {
				continue;
			}
			SimpleAttributeSet style = new SimpleAttributeSet();
			StyleConstants.setForeground(style, colour);
			doc.setCharacterAttributes(offset + token.getIndexInString(), token.toString().length(), style, true);
		}
	}
}
