/*
 * Turns a styled text pane into a tag editor. Each tag is inserted as a run of its name whose
 * style carries a TagFieldBlob component, so the document's "component" elements are the tags and
 * any other text run is a name being typed. Key presses turn typed text into tags on Enter, remove
 * selected blobs with Backspace or Delete, and steer a suggestion popup, while mouse releases on
 * blobs select them or close them. allTagBlobs and currentlySelectedTagBlobs are shared by every
 * handler and updated alongside the document by the add and remove paths. A placeholder emptyTag
 * stands in while no tags are present.
 */
package utils.swing.components.tags.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicTextUI;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Caret;
import javax.swing.text.ComponentView;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import utils.swing.components.JSmartPopupMenu;
import utils.swing.components.iconnedfields.JSearchTextPane;
import utils.swing.components.tags.Tag;
import utils.swing.customlaf.SHLF;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.switches.oem.OEMSwitches;

public class TagField implements FocusListener, KeyListener, MouseListener {
    /**
     * Reports a minimum and preferred width fixed at SHLF.scale(10), so the enclosing layout sets
     * the width, and a height of at least SHLF.scale(30) even when the document is empty.
     */
    private final CustomTextPane tagField = new CustomTextPane(true) {

        @Override
        public Dimension getMinimumSize() {
            Dimension minimumSize = super.getMinimumSize();
            minimumSize.width = SHLF.scale(10);
            minimumSize.height = Math.max(SHLF.scale(30), minimumSize.height);
            return minimumSize;
        }

        @Override
        public Dimension getPreferredSize() {
            // Same rule as the minimum size: the wrapped content's preferred height is kept only
            // when taller than the scaled floor.
            Dimension minimumSize = super.getPreferredSize();
            minimumSize.width = SHLF.scale(10);
            minimumSize.height = Math.max(SHLF.scale(30), minimumSize.height);
            return minimumSize;
        }
    };

    /**
     * Taken from the look and feel's TextField.font in the constructor; it sets both the pane font
     * and the default style size.
     */
    private final float FONT_SIZE;
    /**
     * Font handed to every TagFieldBlob; it is assigned in the constructor, before any tag can be
     * added.
     */
    private final Font font;
    private final FontMetrics fm;

    /**
     * Blobs highlighted by a mouse release; cleared when the pane itself is pressed or the tags
     * are cleared, and reported through notifyTagSelected.
     */
    private final ArrayList<TagBlob> currentlySelectedTagBlobs = new ArrayList<>();
    /**
     * Every blob made by addTag, appended by the TagFieldBlob constructor in creation order,
     * including the placeholder's blob while it is shown; removeTag takes blobs out.
     */
    private final ArrayList<TagBlob> allTagBlobs = new ArrayList<>();
    private final ArrayList<TagFieldListener> listeners = new ArrayList<>();
    /**
     * Non-null only between startBatchAdd and endBatchAdd; while set, addTag writes here instead
     * of into the pane.
     */
    private DefaultStyledDocument batchDocument;
    private final Color tagBackgroundColor = new Color(230, 235, 240);
    private final Color tagBackgroundColorSelected = new Color(76, 138, 233);

    /**
     * When null, triggerSuggestions never builds a list, so clicks do not open the popup.
     */
    protected TagSuggestListGenerator suggestListGenerator = null;
    /**
     * Set by showSuggestions and cleared by the popup listener when the popup hides or is
     * cancelled; Enter reads the panel's highlighted suggestion only while this is true.
     */
    private boolean showingSuggestions = false;
    private final JSmartPopupMenu suggestionsPopup = new JSmartPopupMenu();
    private final TagSuggestionPanel suggestionsPanel = new TagSuggestionPanel();
    /**
     * Built lazily by triggerSuggestions from the current tags and dropped when the popup closes,
     * so the next trigger rebuilds it.
     */
    private TagSuggestionList suggestionList;

    /**
     * Placeholder shown while the field holds no tags; isShowingEmptyTag and mouseReleased match
     * it by identity.
     */
    protected final Tag emptyTag;
    /**
     * When false, most key, mouse, focus and suggestion handlers return without acting.
     */
    private boolean canAssignTags = true;
    /**
     * Also decides whether the pane is editable; Enter creates tags only while this is true.
     */
    private boolean canManageTags = true;
    private final boolean deleteTagsBackspace = false;

    @Override
    public void focusGained(FocusEvent e) {
        // Drops the placeholder as soon as the pane gains focus, so typing starts in an empty
        // field.
        removeTag(emptyTag);
    }

    @Override
    public void focusLost(FocusEvent e) {
        StyledDocument document = tagField.getStyledDocument();
        int length = document.getLength();
        if (length > 0)
            return;

        if (canAssignTags) {
            if (allTagBlobs.size() == 0) {
                //we're empty, show our empty tag.
                addTag(emptyTag);
            }
        }
    }

    /**
     * Caret that paints only while visible, so the field can hide it while a blob is selected and
     * show it again when the pane is pressed.
     */
    private final Caret blankableCaret = new BasicTextUI.BasicCaret() {
        public void paint(Graphics g) {
            if (isVisible()) {
                super.paint(g);
            }
        }
    };

    /**
     * Builds the placeholder, swaps in the blankable caret, sets fonts and listeners, and wires
     * the suggestion panel so that a picked suggestion replaces the name being typed.
     */
    public TagField(boolean useFullTagColours, String newTagText) {
        // The placeholder's background depends on OEMSwitches.DARK_THEME; its name is then set
        // from newTagText.
        emptyTag = new Tag("Add Tag...", OEMSwitches.DARK_THEME ? SHStyle.PANEL_BACKGROUND_DARKEST : SHStyle.PANEL_BACKGROUND_DARKER);
        emptyTag.setName(newTagText);

        //set the caret
        blankableCaret.setBlinkRate(tagField.getCaret().getBlinkRate());
        // The blink rate is copied from the pane's own caret before setCaret replaces it; the new
        // caret starts hidden.
        blankableCaret.setVisible(false);
        tagField.setCaret(blankableCaret);

        //set the tag field base font size
        FONT_SIZE = UIManager.getFont("TextField.font").getSize2D();
        tagField.setFont(UIManager.getFont("TextField.font").deriveFont(FONT_SIZE));

        //set up the tags field
        setStyles();
        tagField.getCaret().setVisible(false);
        tagField.addKeyListener(this);
        tagField.addMouseListener(this);
        tagField.addFocusListener(this);
        // Derived after the pane font is set, so blobs use the same size as the typed text.
        font = tagField.getFont().deriveFont(FONT_SIZE);
        fm = tagField.getFontMetrics(font);

        //set up the tag suggest listener
        suggestionsPanel.addTagSuggestionListener(tag -> {
            // A picked suggestion closes the popup, deletes the partly typed name in the run
            // before the caret, then adds and announces the suggested tag.
            suggestionsPopup.setVisible(false);

            StyledDocument document = tagField.getStyledDocument();
            int caratPosition = tagField.getCaretPosition();

            // When the run before the caret is a tag component there is nothing typed to delete,
            // and the tag is added straight away.
            Element currentlyEditedElement = document.getCharacterElement(caratPosition - 1);
            if (!currentlyEditedElement.getName().equalsIgnoreCase("component")) {
                int start = currentlyEditedElement.getStartOffset();
                int len = currentlyEditedElement.getEndOffset() - currentlyEditedElement.getStartOffset();

                //sometimes, when you click off, this can result in the end offset being above the document length.
                //to fix this, cap the deletion to the max length left from the start.
                int maxLen = document.getLength() - start;
                // Example: a run spanning 5 to 10 in a document of length 9 gives len 5, capped to
                // 4.
                if (len > maxLen)
                    len = maxLen;

                try { // clear out the tag name being edited by removing all characters within the text element.
                    document.remove(start, len);
                    // The caret returns to where the typed name began, so addTag inserts the tag
                    // in its place.
                    tagField.setCaretPosition(start);
                } catch (Throwable t) {
                    t.printStackTrace(); //this shouldn't be possible under most normal usage, but sometimes it can happen.
                }
            }

            addTag(tag);
            notifyTagAdded(tag);
        });
    }

    /**
     * Writes the font size, truncated to an int (13.5 becomes 13), and the pane's font family into
     * the default style of the shared default StyleContext.
     */
    private void setStyles() {
        Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        StyleConstants.setFontSize(defaultStyle, (int) FONT_SIZE);
        StyleConstants.setFontFamily(defaultStyle, tagField.getFont().getFamily());
    }

    /**
     * In batch mode appends to the end of the batch document; otherwise inserts at the caret and
     * then moves the caret to the end, so the next typed name follows the last tag.
     */
    public void addTag(Tag tag) {
        if (batchDocument != null) {
            addTag(tag, batchDocument, batchDocument.getLength());
        } else {
            StyledDocument document = tagField.getStyledDocument();
            addTag(tag, document, tagField.getCaretPosition());
            tagField.setCaretPosition(tagField.getDocument().getLength());
        }
    }

    /**
     * Creating the blob registers it in allTagBlobs; the key listener lets keys pressed while a
     * blob holds focus, such as Delete on a selected tag, reach keyPressed.
     */
    private void addTag(Tag tag, StyledDocument document, int position) {
        TagFieldBlob tb = new TagFieldBlob(tag);
        tb.addKeyListener(this);

        // The style's component attribute turns the inserted name into a "component" element drawn
        // as the blob, which is how removeTag and the text helpers tell tags from typed text.
        Style componentStyle = document.addStyle(tag.getTagName(), null);
        StyleConstants.setComponent(componentStyle, tb);

        try {
            document.insertString(position, tag.getTagName(), componentStyle);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    private boolean areTagsSelected() {
        return currentlySelectedTagBlobs.size() > 0;
    }

    public void setCanAssignTags(boolean canAssignTags) {
        this.canAssignTags = canAssignTags;
    }

    public void setCanManageTags(boolean canManageTags) {
        this.canManageTags = canManageTags;
        tagField.setEditable(canManageTags);
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Refreshes the panel with the current list and filters it by the name typed before the caret.
     */
    private void updateSuggestions() {
        suggestionsPanel.setTagSuggestions(suggestionList);
        String enteredText = getEnteredText();
        suggestionsPanel.setFilter(enteredText);
    }

    /**
     * Sizes the popup to the pane's width and a scaled height of 150 and opens it directly below
     * the pane; the listener added here resets the showing flag when the popup closes.
     */
    private void showSuggestions() {
        if (!canAssignTags)
            return;

        showingSuggestions = true;

        suggestionsPopup.setPopupSize(getRootComponent().getWidth(), QuaneVikLookAndFeel.scale(150));
        suggestionsPopup.setFocusable(false);
        suggestionsPopup.setLayout(new GridLayout(1, 1));
        suggestionsPopup.add(suggestionsPanel.getRootComponent());
        suggestionsPopup.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                showingSuggestions = false;
                // Dropping the list only when a generator exists lets triggerSuggestions rebuild
                // it from the tags as they are at that point.
                if (suggestListGenerator != null)
                    suggestionList = null;
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                showingSuggestions = false;
                if (suggestListGenerator != null)
                    suggestionList = null;
            }
        });

        suggestionsPopup.show(getRootComponent(), 0, getRootComponent().getHeight());
    }

    /**
     * Returns the text of the run just before the caret, or an empty string at position 0, after a
     * tag component, or when the read fails.
     */
    private String getEnteredText() {
        int caratPosition = tagField.getCaretPosition();
        if (caratPosition == 0)
            return "";

        StyledDocument document = tagField.getStyledDocument();

        Element currentlyEditedElement = document.getCharacterElement(caratPosition - 1);
        if (currentlyEditedElement.getName().equalsIgnoreCase("component")) {
            return "";
        } else {
            int start = currentlyEditedElement.getStartOffset();
            int len = currentlyEditedElement.getEndOffset() - currentlyEditedElement.getStartOffset();

            try {
                return document.getText(start, len);
            } catch (BadLocationException e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * Steps run in order: delete selected blobs, swallow caret movement keys, guard Backspace,
     * commit a name on Enter, otherwise open suggestions; Backspace and Delete are handled first
     * only while blobs are selected.
     */
    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE || e.getKeyCode() == KeyEvent.VK_DELETE) {
            if (areTagsSelected()) {
                // Consumed even when tags cannot be assigned, so the key never edits the document
                // while blobs are selected.
                e.consume();
                if (!canAssignTags)
                    return;
                for (TagBlob tag : currentlySelectedTagBlobs)
                    removeTag(tag);
                return;
            }
        }

        // Caret movement keys are always consumed, so the caret moves only by clicking or typing;
        // Up and Down move the suggestion highlight instead.
        if (e.getKeyCode() == KeyEvent.VK_LEFT ||
                e.getKeyCode() == KeyEvent.VK_RIGHT ||
                e.getKeyCode() == KeyEvent.VK_UP ||
                e.getKeyCode() == KeyEvent.VK_DOWN ||
                e.getKeyCode() == KeyEvent.VK_HOME ||
                e.getKeyCode() == KeyEvent.VK_END ||
                e.getKeyCode() == KeyEvent.VK_PAGE_UP ||
                e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
            e.consume();
            if (e.getKeyCode() == KeyEvent.VK_UP) {
                suggestionsPanel.decrementSelection();
            } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                suggestionsPanel.incrementSelection();
            }
            return;
        }

        // With no typed text before the caret the key is consumed, so Backspace cannot erase a tag
        // component; a non-empty name is left to normal deletion.
        if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            if (!canAssignTags)
                return;
            String enteredText = getEnteredText();
            if (enteredText.length() > 0) {
                return;
            } else {
                e.consume();
                return;
            }
        }

        // Enter while blobs are selected skips this branch and goes to the else branch below.
        if (e.getKeyCode() == KeyEvent.VK_ENTER && !areTagsSelected()) {
            if (!canManageTags)
                return;
            e.consume();
            TagSuggestionList.TagSuggestion selectedSuggestion = null;
            if (showingSuggestions) {
                selectedSuggestion = suggestionsPanel.getSelectedSuggestion();
            }

            int caratPosition = tagField.getCaretPosition();
            // At position 0 nothing can have been typed, so without a suggestion there is nothing
            // to commit.
            if (selectedSuggestion == null && caratPosition == 0)
                return;

            // The typed name is removed from the document before the checks below, so a blank or
            // duplicate entry is erased rather than kept.
            String text = removeText();
            if (text == null && selectedSuggestion == null)
                return;
            try {
                // A highlighted suggestion takes the place of the typed text.
                if (selectedSuggestion != null)
                    text = selectedSuggestion.tag.getTagName();

                // Example: "  red " trims to "red"; the duplicate check below compares names case
                // sensitively, so an existing "Red" does not block it.
                text = text.trim();
                if (text.length() == 0)
                    return;

                //see if this duplicates any existing tag
                for (Tag existingTag : getAllTags())
                    if (existingTag.getTagName().equals(text))
                        return;

                //see if this has a matching tag suggestion
                Tag tag = null;
                // A suggestion with the same name supplies its own Tag object instead of a new
                // one; it is taken out of the list, and the popup closes once the list is empty.
                if (suggestionList != null) {
                    for (TagSuggestionList.TagSuggestion suggestion : suggestionList.getOrderedTags()) {
                        Tag suggestedTag = suggestion.tag;
                        if (suggestedTag.getTagName().equals(text)) {
                            tag = suggestedTag;
                            suggestionList.remove(suggestedTag);
                            if (suggestionList.size() == 0)
                                suggestionsPopup.setVisible(false);
                            else
                                updateSuggestions();
                        }
                    }
                }
                if (tag == null) { //no tag = generate new.
                    // Otherwise a new tag is made with the painter's default background.
                    tag = new Tag(text, TagPainter.getDefaultTagBackground());
                }

                addTag(tag);
                notifyTagAdded(tag);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            // Any other key, or Enter while blobs are selected, opens the popup if it is not
            // already showing.
            if (!showingSuggestions) {
                if (!canAssignTags)
                    return;
                showSuggestions();
            }
        }
    }

    /**
     * Deletes the run just before the caret and returns its text, leaving the caret where the run
     * began; returns null after a tag component, for an empty run, or on failure.
     */
    private String removeText() {
        StyledDocument document = tagField.getStyledDocument();
        int caratPosition = tagField.getCaretPosition();

        Element currentlyEditedElement = document.getCharacterElement(caratPosition - 1);
        if (currentlyEditedElement.getName().equalsIgnoreCase("component")) {
            return null;
        } else {
            int start = currentlyEditedElement.getStartOffset();
            int len = currentlyEditedElement.getEndOffset() - currentlyEditedElement.getStartOffset();
            if (len == 0)
                return null;

            //sometimes, when you click off, this can result in the end offset being above the document length.
            //to fix this, cap the deletion to the max length left from the start.
            int maxLen = document.getLength() - start;
            if (len > maxLen)
                len = maxLen;

            try { // clear out the tag name being edited by removing all characters within the text element.
                String text = document.getText(start, len);
                document.remove(start, len);
                tagField.setCaretPosition(start);
                return text;
            } catch (Throwable t) {
                t.printStackTrace(); //this shouldn't be possible under most normal usage, but sometimes it can happen.
            }
        }
        return null;
    }

    /**
     * Finds the first blob whose tag equals the given tag and removes it; does nothing when none
     * matches.
     */
    protected void removeTag(Tag tag) {
        TagBlob blob = null;
        for (TagBlob tagBlob : allTagBlobs)
            if (tagBlob.getTag().equals(tag)) {
                blob = tagBlob;
                break;
            }
        if (blob != null)
            removeTag(blob);
    }

    /**
     * Drops the blob from allTagBlobs, then walks the document for the component element holding
     * this exact blob, notifies listeners before deleting that element's text, and stops at the
     * first match.
     */
    protected void removeTag(TagBlob tag) {
        allTagBlobs.remove(tag);

        Element element;
        ElementIterator iterator = new ElementIterator(tagField.getStyledDocument());
        while ((element = iterator.next()) != null) {
            AttributeSet as = element.getAttributes();
            if (element.getName().equals("component") && StyleConstants.getComponent(as) == tag) {
                try {
                    notifyTagRemoved(tag.getTag());
                    tagField.getStyledDocument().remove(element.getStartOffset(), element.getEndOffset() - element.getStartOffset());
                    return;
                } catch (BadLocationException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (!canAssignTags)
            return;
        if (suggestionList != null) {
            if (e.getKeyCode() == KeyEvent.VK_LEFT ||
                    e.getKeyCode() == KeyEvent.VK_RIGHT ||
                    e.getKeyCode() == KeyEvent.VK_UP ||
                    e.getKeyCode() == KeyEvent.VK_DOWN ||
                    e.getKeyCode() == KeyEvent.VK_HOME ||
                    e.getKeyCode() == KeyEvent.VK_END ||
                    e.getKeyCode() == KeyEvent.VK_PAGE_UP ||
                    e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
                return;
            }
            updateSuggestions();
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {

    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (!canAssignTags)
            return;
        if (e.getSource().equals(tagField)) {
            blankableCaret.setVisible(true);
            if (currentlySelectedTagBlobs != null) {
                for (TagBlob blob : currentlySelectedTagBlobs)
                    blob.setSelected(false);
                currentlySelectedTagBlobs.clear();
            }
            notifyTagSelected();
            tagField.repaint();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (!canAssignTags)
            return;
        if (!e.getSource().equals(tagField)) {
            if (e.getSource() instanceof JComponent) {
                JComponent component = (JComponent) e.getSource();
                // Focus moves to the clicked blob, so its key listener passes Delete and Backspace
                // on to keyPressed.
                component.requestFocusInWindow();
            }
            blankableCaret.setVisible(false);
            TagBlob selectedBlob = (TagBlob) e.getSource();
            if (currentlySelectedTagBlobs != null) {
                ArrayList<TagBlob> removals = new ArrayList<>();
                // A close click removes a blob only if it was already selected; every other
                // selected blob is deselected.
                for (TagBlob blob : currentlySelectedTagBlobs) {
                    if (blob == selectedBlob) {
                        if (selectedBlob.isClosePressed(e.getPoint()) && canAssignTags) { //they want to remove us
                            removals.add(selectedBlob); //we'll remove it later so the for loop doesn't blow up
                        }
                    } else {
                        blob.setSelected(false);
                    }
                }
                // Cleared before the removals so the clicked blob can be selected again below if
                // it survived.
                currentlySelectedTagBlobs.clear();
                for (TagBlob removal : removals)
                    removeTag(removal);
            }
            // Clicking the placeholder requests focus for the pane, whose focusGained handler
            // removes the placeholder, and opens the suggestions.
            if (selectedBlob.getTag() == emptyTag) {
                tagField.requestFocusInWindow();
                triggerSuggestions();
            } else {
                // A blob just removed by its close button is no longer in allTagBlobs, so it is
                // not selected again.
                if (allTagBlobs.contains(selectedBlob)) {
                    selectedBlob.setSelected(true);
                    currentlySelectedTagBlobs.add(selectedBlob);
                }
                notifyTagSelected();
            }
            tagField.repaint();
            e.consume();
        } else { //they selected the entire tag field
            triggerSuggestions();
        }
    }

    /**
     * Builds the suggestion list on first use from the current tags, shows and refreshes the popup
     * when it has entries, and otherwise drops the empty list so it is rebuilt next time.
     */
    private void triggerSuggestions() {
        if (!canAssignTags)
            return;
        if (suggestionList == null && suggestListGenerator != null) {
            suggestionList = suggestListGenerator.generateSuggestionList(getAllTags());
        }
        if (suggestionList != null && suggestionList.size() > 0) {
            if (!showingSuggestions) {
                showSuggestions();
            }
            updateSuggestions();
        } else {
            suggestionList = null;
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }

    public JComponent getRootComponent() {
        return tagField;
    }

    /**
     * Starts collecting tags into a fresh detached document; pair with endBatchAdd.
     */
    public void startBatchAdd() {
        batchDocument = new DefaultStyledDocument();
    }

    /**
     * Installs the collected document in the pane in one step, moves the caret to its end, and
     * leaves batch mode.
     */
    public void endBatchAdd() {
        tagField.setDocument(batchDocument);
        tagField.setCaretPosition(tagField.getDocument().getLength());
        batchDocument = null;
    }

    /**
     * Replaces all tags, returning early when asked to clear a field that shows only the
     * placeholder, or when the new array equals the current one.
     */
    public void setTags(Tag[] tags) {
        Tag[] existingTags = getAllTags();
        if (existingTags != null && tags != null) {
            if (tags.length == 0) { //they want to erase all tags
                if (isShowingEmptyTag())
                    return; //theyre already erased
            } else {
                // Arrays.equals compares with Tag.equals element by element and in order, so the
                // same tags in another order still rebuild the field.
                if (Arrays.equals(getAllTags(), tags)) //check if we're adding the same tags we already have.
                    return; //dont make changes
            }
        }

        // Clearing without the placeholder empties allTagBlobs first, so only the new tags are
        // counted below.
        clearTags(false);
        if (tags != null) {
            startBatchAdd();
            try {
                for (Tag tag : tags) {
                    // Null tags and tags whose UUID is -1 are skipped; for example {null, t} adds
                    // only t.
                    if (tag == null || tag.getTagUUID() == -1)
                        continue;
                    addTag(tag);
                }
            } finally {
                // Runs even if an add throws, so the pane always receives the batch document and
                // batch mode ends.
                endBatchAdd();
            }
        }
        // Runs after batch mode has ended, so the placeholder goes into the pane's document at the
        // caret.
        if (allTagBlobs.isEmpty()) { //add the empty tag
            addTag(emptyTag);
        }
    }

    private boolean isShowingEmptyTag() {
        // True only when the sole blob holds the placeholder itself, compared by identity.
        return allTagBlobs.size() == 1 && allTagBlobs.get(0).getTag() == emptyTag;
    }

    /**
     * Erases all document text and both blob lists without notifying listeners; with addEmptyTag
     * it then shows the placeholder, unless the placeholder is already the only tag, in which case
     * nothing changes.
     */
    public void clearTags(boolean addEmptyTag) {
        if (addEmptyTag && isShowingEmptyTag())
            return;
        try {
            tagField.getStyledDocument().remove(0, tagField.getStyledDocument().getLength());
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
        if (currentlySelectedTagBlobs != null)
            currentlySelectedTagBlobs.clear();
        allTagBlobs.clear();
        if (addEmptyTag) {
            addTag(emptyTag);
        }
    }

    public void setBackground(Color color) {
        tagField.setBackground(color);
    }

    /**
     * Blob that shares the field's font, reports mouse events to the field, sets the default
     * cursor and registers itself in allTagBlobs when constructed.
     */
    private class TagFieldBlob extends TagBlob {
        public TagFieldBlob(Tag tag) {
            super(tag, font);
            addMouseListener(TagField.this);
            setCursor(Cursor.getDefaultCursor());
            allTagBlobs.add(this);
        }
    }


    /**
     * A JSearchTextPane that, when lineWrap is set, installs WrapEditorKit so text and embedded
     * components wrap onto new rows; veritcallyMiddle centres the section view vertically.
     */
    public static class CustomTextPane extends JSearchTextPane {
        /**
         * create a JTextPane which affords us the ability to line-wrap.
         */
        private final boolean veritcallyMiddle;
        private final boolean lineWrap;

        public CustomTextPane(boolean lineWrap) {
            this(lineWrap, false, "");
        }

        public CustomTextPane(boolean lineWrap, boolean veritcallyMiddle, String areaMessage) {
            super(areaMessage);
            this.lineWrap = lineWrap;
            this.veritcallyMiddle = veritcallyMiddle;
            if (lineWrap)
                setEditorKit(new WrapEditorKit());
        }

        /**
         * When line-wrapping, defers to the default behaviour; otherwise tracks the viewport width only while the
         * preferred width fits inside the parent.
         */
        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Example without wrapping: a preferred width of 300 in a parent 250 wide returns
            // false, so the pane keeps its width and scrolls.
            if (lineWrap)
                return super.getScrollableTracksViewportWidth();
            else
                return getParent() == null || getUI().getPreferredSize(this).width <= getParent().getSize().width;
        }

        /**
         * Editor kit whose only change is supplying WrapColumnFactory for its views.
         */
        private class WrapEditorKit extends StyledEditorKit {
            private final ViewFactory defaultFactory = new WrapColumnFactory();

            @Override
            public ViewFactory getViewFactory() {
                return defaultFactory;
            }
        }

        /**
         * Content and component elements get views whose horizontal minimum is 0, sections get a
         * centred or plain vertical BoxView, and any other or unnamed element falls back to
         * LabelView.
         */
        private class WrapColumnFactory implements ViewFactory {

            @Override
            public View create(Element element) {
                String kind = element.getName();
                if (kind != null) {
                    if (kind.equals(AbstractDocument.ContentElementName)) {
                        return new WrapLabelView(element);
                    } else if (kind.equals(AbstractDocument.ParagraphElementName)) {
                        return new ParagraphView(element);
                    } else if (kind.equals(AbstractDocument.SectionElementName)) {
                        if (veritcallyMiddle) {
                            return new CenteredBoxView(element, View.Y_AXIS);
                        } else {
                            return new BoxView(element, View.Y_AXIS);
                        }
                    } else if (kind.equals(StyleConstants.ComponentElementName)) {
                        return new WrapComponentView(element);
                    } else if (kind.equals(StyleConstants.IconElementName)) {
                        return new IconView(element);
                    }
                }

                // default to text display
                return new LabelView(element);
            }

        }

        /**
         * Vertical box that shifts every child down by half the space left over after the standard
         * layout.
         */
        static class CenteredBoxView extends BoxView {
            public CenteredBoxView(Element elem, int axis) {
                super(elem, axis);
            }

            @Override
            protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
                super.layoutMajorAxis(targetSpan, axis, offsets, spans);
                // textBlockHeight ends as the span of the last child; for example targetSpan 100
                // with spans {20, 30} gives 30 and an offset of 35 added to each child.
                int textBlockHeight = 0;
                for (int span : spans)
                    textBlockHeight = span;
                int offset = (targetSpan - textBlockHeight) / 2;
                for (int i = 0; i < offsets.length; i++) {
                    offsets[i] += offset;
                }
            }
        }

        /**
         * Component view with a horizontal minimum of 0, so an embedded tag blob can move to the
         * next row instead of widening the line.
         */
        static class WrapComponentView extends ComponentView {
            public WrapComponentView(Element elem) {
                super(elem);
            }

            @Override
            public float getMinimumSpan(int axis) {
                switch (axis) {
                    case View.X_AXIS:
                        return 0;
                    case View.Y_AXIS:
                        return super.getMinimumSpan(axis);
                    default:
                        // Only the X and Y axes are accepted.
                        throw new IllegalArgumentException("Invalid axis: " + axis);
                }
            }
        }

        /**
         * Text view with the same zero horizontal minimum, letting a long typed name break across
         * rows.
         */
        private static class WrapLabelView extends LabelView {
            public WrapLabelView(Element element) {
                super(element);
            }

            @Override
            public float getMinimumSpan(int axis) {
                switch (axis) {
                    case View.X_AXIS:
                        return 0;
                    case View.Y_AXIS:
                        return super.getMinimumSpan(axis);
                    default:
                        throw new IllegalArgumentException("Invalid axis: " + axis);
                }
            }
        }
    }

    /**
     * Returns the tags in allTagBlobs order, which includes the placeholder while it is shown.
     */
    public Tag[] getAllTags() {
        ArrayList<Tag> allTags = new ArrayList<>();
        for (TagBlob blob : allTagBlobs) {
            allTags.add(blob.getTag());
        }
        return allTags.toArray(new Tag[0]);
    }

    public int[] getAllTagIDs() {
        // Tag UUIDs in the same order as getAllTags.
        int[] result = new int[allTagBlobs.size()];
        for (int i = 0; i < allTagBlobs.size(); i++)
            result[i] = allTagBlobs.get(i).getTag().getTagUUID();
        return result;
    }

    public void addTagListener(TagFieldListener listener) {
        // A listener already present by equals is not added twice.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void notifyTagAdded(Tag tag) {
        // Called by Enter and by suggestion picks once the tag is in the document; removal notices
        // come from removeTag before the element is deleted.
        for (TagFieldListener listener : listeners)
            listener.tagAddedToTagField(tag);
    }

    public void notifyTagRemoved(Tag tag) {
        for (TagFieldListener listener : listeners)
            listener.tagRemovedFromTagField(tag);
    }

    public void notifyTagSelected() {
        // Collects the selected tags once, and each listener gets its own array from toArray.
        ArrayList<Tag> allTags = new ArrayList<>();
        for (TagBlob blob : currentlySelectedTagBlobs) {
            allTags.add(blob.getTag());
        }
        for (TagFieldListener listener : listeners)
            listener.tagFieldSelectionChanged(allTags.toArray(new Tag[0]));
    }

    public boolean isVisible() {
        return getRootComponent().isVisible();
    }

    /**
     * Supplies suggestions given the tags already in the field; called only when no list is
     * cached.
     */
    public interface TagSuggestListGenerator {
        TagSuggestionList generateSuggestionList(Tag[] currentTags);
    }
}
