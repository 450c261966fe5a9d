/*
 * Edits one form-field definition as a row. The row has a header holding the label text, a type
 * selector, optional up and down arrows, an expand toggle, a width slider and a delete icon, and
 * below it a collapsible panel with the settings editor for the chosen type. The combo box index
 * (0 label, 1 text, 2 text area, 3 check box, 4 combo box, 5 radio buttons) drives the rest:
 * updateUIForNewType swaps in the matching ConfigUI, generateUIType builds a CUIField from the
 * header plus that ConfigUI, and loadFrom does the reverse. Clicks on the icon labels go to a
 * ReorderingListener set by the owning list, and edits, type changes and clicks are reported
 * through the shared ChangeListener.
 */
package utils.swing.cui.ui;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import utils.swing.SwingUtil;
import utils.swing.components.SHComboBox;
import utils.swing.components.messagefields.MessageTextField;
import utils.swing.cui.CUIIcons;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.LabelField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.CheckBoxField;
import utils.swing.cui.types.fields.ComboBoxField;
import utils.swing.cui.types.fields.RadioButtonField;
import utils.swing.cui.types.fields.TextAreaField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

/**
 * Acts as its own mouse and key listener, so each handler tells the clicked or hovered label apart
 * by comparing the event source.
 */
public class FieldCreator extends MouseAdapter implements KeyListener
{
   /**
    * Outer panel, with the header in row 0 and configurablePanel in row 1.
    */
   private final GbPanel panel = new GbPanel();

   public GbPanel getRootComponent()
   {
      return panel;
   }

   private MessageTextField labelField;
   private SHComboBox<String> fieldTypeList;
   private JLabel deleteLabel;
   private JLabel expandLabel;
   /**
    * Empty label sized like expandLabel and shown in its place for label fields, so the header
    * columns after it do not shift.
    */
   private JLabel blockFiller;
   private JLabel up;
   private JLabel down;
   private final GbPanel configurablePanel = new GbPanel(new ScaledInsets(3,3,3,3));
   private final ResourceBundle bundle;
   private String[] typeOptions;
   /**
    * Tracks whether configurablePanel is shown. Each click on expandLabel flips it, and a type
    * change does not reset it.
    */
   boolean isExpanded = false;
   /**
    * Settings editor for the current type. It is null while the label type is selected and before
    * any type change, so every use checks it first.
    */
   private ConfigUI configUI;
   /**
    * Gets changed(null) after label edits, type changes, deletes and moves. It is also passed to
    * the width slider, every ConfigUI and every non-label field built here.
    */
   private final AbstractField.ChangeListener listener;

   public FieldCreator(ResourceBundle bundle, boolean allowReordering, AbstractField.ChangeListener listener)
   {
      this.listener = listener;
      this.bundle = bundle;

      initAbstractUI(allowReordering);
   }

   /**
    * Builds a new CUIField on each call from the current header state. An index outside 0 to 5,
    * such as -1 with no selection, yields null. The ConfigUI then copies its settings into the new
    * field, and for AbstractField types the slider percentage is applied last.
    */
   public CUIField generateUIType()
   {
      int selectedType = fieldTypeList.getSelectedIndex();
      CUIField type = null;

      switch (selectedType)
      {
         case 0:
            type = new LabelField(labelField.getText());
            break;
         case 1:
            type = new TextField(labelField.getText(), listener);
            break;
         case 2:
            type = new TextAreaField(labelField.getText(), listener);
            break;
         case 3:
            type = new CheckBoxField(labelField.getText(), listener);
            break;
         case 4:
            type = new ComboBoxField(labelField.getText(), listener);
            break;
         case 5:
            type = new RadioButtonField(labelField.getText(), listener);
            break;
      }

      if (type != null && configUI != null)
      {
         // Save any changes from the configUI
         configUI.saveConfigurationTo(type);
      }

      // Only AbstractField instances carry a width, so other CUIField types ignore the slider.
      if (type instanceof AbstractField)
      {
         ((AbstractField) type).setWidthPercentage(widthSlider.getValuePercentage());
      }

      return type;
   }

   /**
    * Order matters here. The type index is selected first, then updateUIForNewType replaces
    * configUI with a new empty editor for that type, and only after that can the field's settings
    * be loaded into it. Loading earlier would fill an editor that is then thrown away. A field of
    * none of the six classes leaves the previous selection in place.
    */
   public void loadFrom(CUIField field)
   {
      labelField.setText(field.getLabel());
      if (field instanceof LabelField)
      {
         fieldTypeList.setSelectedIndex(0);
      }
      else if (field instanceof TextField)
      {
         fieldTypeList.setSelectedIndex(1);
      }
      else if (field instanceof TextAreaField)
      {
         fieldTypeList.setSelectedIndex(2);
      }
      else if (field instanceof CheckBoxField)
      {
         fieldTypeList.setSelectedIndex(3);
      }
      else if (field instanceof ComboBoxField)
      {
         fieldTypeList.setSelectedIndex(4);
      }
      else if (field instanceof RadioButtonField)
      {
         fieldTypeList.setSelectedIndex(5);
      }

      updateUIForNewType();

      if (configUI != null)
      {
         // Load any configuration info into the configUI
         configUI.loadConfigurationFrom(field);
      }
      if (field instanceof AbstractField)
      {
         widthSlider.setValuePercentage(((AbstractField)field).getWidthPercentage());
      }
   }

   /**
    * Kept in a field so initAbstractUI can register it on the combo box. The listener is notified
    * only after the new ConfigUI is in place.
    */
   final ActionListener actionListener = new ActionListener()
   {
      @Override
      public void actionPerformed(ActionEvent e)
      {
         if (e.getSource() == fieldTypeList)
         {
            updateUIForNewType();
            if (listener != null)
            {
               listener.changed(null);
            }
         }
      }
   };

   /**
    * Discards the current settings editor and builds a new empty one for the selected type, so
    * settings entered for the old type are lost on a switch. Label fields (index 0) get no editor,
    * no expand icon and no width slider, and blockFiller fills the expand icon's slot. revalidate
    * makes the layout pick up the swapped child.
    */
   protected void updateUIForNewType()
   {
      configurablePanel.removeAll();
      int selectedType = fieldTypeList.getSelectedIndex();

      widthSlider.getRootComponent().setVisible(selectedType != 0);

      switch (selectedType)
      {
         case 0: // Label
            configUI = null;
            expandLabel.setVisible(false);
            blockFiller.setVisible(true);
            break;
         case 1: // TextField
            configUI = new TextFieldConfigUI(bundle, listener);
            configurablePanel.add(configUI.getRootComponent(), 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            expandLabel.setVisible(true);
            blockFiller.setVisible(false);
            break;
         case 2: // TextArea
            configUI = new TextAreaConfigUI(bundle, listener);
            configurablePanel.add(configUI.getRootComponent(), 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            expandLabel.setVisible(true);
            blockFiller.setVisible(false);
            break;
         case 3: // Checkbox
            configUI = new CheckBoxConfigUI(bundle, listener);
            configurablePanel.add(configUI.getRootComponent(), 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            expandLabel.setVisible(true);
            blockFiller.setVisible(false);
            break;
         case 4: // Combobox
            configUI = new ComboBoxConfigUI(bundle, listener);
            configurablePanel.add(configUI.getRootComponent(), 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            expandLabel.setVisible(true);
            blockFiller.setVisible(false);
            break;
         case 5: // Radio Buttons
            configUI = new RadioButtonsConfigUI(bundle, listener);
            configurablePanel.add(configUI.getRootComponent(), 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
            expandLabel.setVisible(true);
            blockFiller.setVisible(false);
            break;
         default:
            break;
      }
      configurablePanel.revalidate();
   }

   /**
    * Shows the arrows as active or dimmed by swapping icons; the labels keep their mouse listener
    * either way. up and down are null when reordering was not allowed, hence the checks.
    */
   public void setReorderingButtonsEnabled(boolean canGoUp, boolean canGoDown)
   {
      if (up != null)
      {
         if (canGoUp)
         {
            up.setIcon(ImageLoader.getImageIcon(CUIIcons.TINY_UP));
         }
         else
         {
            up.setIcon(ImageLoader.getImageIconDisabled(CUIIcons.TINY_UP));
         }
      }
      if (down != null)
      {
         if (canGoDown)
         {
            down.setIcon(ImageLoader.getImageIcon(CUIIcons.TINY_DOWN));
         }
         else
         {
            down.setIcon(ImageLoader.getImageIconDisabled(CUIIcons.TINY_DOWN));
         }
      }
   }

   /**
    * Created in initAbstractUI. It must exist before generateUIType, loadFrom or
    * updateUIForNewType run, since all three read it.
    */
   private WidthSlider widthSlider;


   /**
    * Builds every component and lays out the header left to right by incrementing X, so the column
    * of each later item depends on whether the arrow column was added. The constructor calls it
    * after bundle and listener are set, because both are read here.
    */
   public void initAbstractUI(boolean allowReordering)
   {
      JLabel labelLabel = new JLabel(bundle.getString("CUI_LABEL"));
      labelField = new MessageTextField(bundle.getString("CUI_LABEL_MESSAGE"), null);
      labelField.addKeyListener(this);

      widthSlider = new WidthSlider(bundle, listener);
      // Stays hidden until updateUIForNewType selects a non-label type.
      widthSlider.getRootComponent().setVisible(false);

      // The order of these names and of the icons below must match the indexes 0 to 5 used in
      // generateUIType, loadFrom and updateUIForNewType.
      typeOptions = new String[]{bundle.getString("CUI_TYPE_LABEL"),
         bundle.getString("CUI_TYPE_TEXT"),
         bundle.getString("CUI_TYPE_TEXTAREA"),
         bundle.getString("CUI_TYPE_CHECKBOX"),
         bundle.getString("CUI_TYPE_COMBOBOX"),
         bundle.getString("CUI_TYPE_RADIOBUTTONS")};

      Icon[] icons = new Icon[]{ImageLoader.getImageIcon(CUIIcons.CUI_TYPE_LABEL),
         ImageLoader.getImageIcon(CUIIcons.CUI_TYPE_TEXT),
         ImageLoader.getImageIcon(CUIIcons.CUI_TYPE_TEXTAREA),
         ImageLoader.getImageIcon(CUIIcons.CUI_TYPE_CHECKBOX),
         ImageLoader.getImageIcon(CUIIcons.CUI_TYPE_COMBOBOX),
         ImageLoader.getImageIcon(CUIIcons.CUI_TYPE_RADIOBUTTONS)};


      JLabel typeLabel = new JLabel(bundle.getString("CUI_TYPE"));
      fieldTypeList = new SHComboBox<>(typeOptions);
      fieldTypeList.setIconInterface(row -> icons[row]);
      fieldTypeList.addActionListener(actionListener);

      SwingUtil.setWidth(labelField, QuaneVikLookAndFeel.scale(200));
      SwingUtil.setWidth(fieldTypeList, QuaneVikLookAndFeel.scale(200));

      // Stays null without reordering, and is added to the header only in that case.
      GbPanel upDownButtons = null;
      if (allowReordering)
      {
         upDownButtons = new GbPanel();

         up = new JLabel(ImageLoader.getImageIcon(CUIIcons.TINY_UP));
         down = new JLabel(ImageLoader.getImageIcon(CUIIcons.TINY_DOWN));

         up.setBorder(SHBorderFactory.createEmptyBorder(2, 2, 2, 2));
         down.setBorder(SHBorderFactory.createEmptyBorder(2, 2, 2, 2));

         up.addMouseListener(this);
         down.addMouseListener(this);

         upDownButtons.add(up, 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
         upDownButtons.add(down, 0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE);
      }

      expandLabel = new JLabel(CUIIcons.EXPAND_BOX.get());
      expandLabel.addMouseListener(this);
      expandLabel.setVisible(false);

      blockFiller = new JLabel();
      blockFiller.setMinimumSize(expandLabel.getPreferredSize());
      blockFiller.setPreferredSize(expandLabel.getPreferredSize());

      // The delete icon starts dimmed and shows at full strength only while hovered.
      deleteLabel = new JLabel(ImageLoader.getImageIconDisabled(CUIIcons.DELETE_FILTER));
      deleteLabel.addMouseListener(this);

      // Matching the slider's preferred height keeps the header row at least that tall even while
      // the slider is hidden.
      SwingUtil.setHeight(deleteLabel, widthSlider.getRootComponent().getPreferredSize().height);

      GbPanel headerPanel = new GbPanel(new ScaledInsets(5,5,5,5));
      int X=0;
      int Y=0;
      headerPanel.add(labelLabel, X++, Y, 1,1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(5, 15, 5, 5));
      headerPanel.add(labelField, X++, Y, 1,1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
      headerPanel.add(typeLabel, X++, Y, 1,1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(5, 15, 5, 5));
      headerPanel.add(fieldTypeList, X++, Y, 1,1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
      if (allowReordering)
      {
         headerPanel.add(upDownButtons, X++, Y, 1,1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3, 10, 3, 10));
      }
      headerPanel.add(expandLabel, X++, Y, 1,1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 0));
      headerPanel.add(blockFiller, X++, Y, 1,1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(0, 0, 0, 0));
      headerPanel.add(widthSlider.getRootComponent(), X++, Y, 1,1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, new ScaledInsets(3, 10, 3, 3));
      // The large horizontal weight gives this cell the leftover width, pushing the delete icon to
      // the right edge.
      headerPanel.add(deleteLabel, X++, Y++, 1,1, 1000, 1, GridBagConstraints.EAST, GridBagConstraints.NONE);

      Y=0;
      panel.add(headerPanel, 0, Y++, 1, 1, 100, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
      panel.add(configurablePanel, 0, Y++, 1,1, 100, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);


      // Settings start collapsed to match isExpanded being false.
      configurablePanel.setVisible(false);

      panel.addMouseListener(this);
   }

   /**
    * Delete, up and down pass this creator to reorderingListener, which must be set before any of
    * them are clicked, and then report a change. Expand toggles configurablePanel and swaps the
    * expand and contract icons.
    */
   @Override
   public void mouseClicked(MouseEvent e)
   {
      if (e.getSource() == deleteLabel)
      {
         reorderingListener.delete(this);
         listener.changed(null);
      }
      else if (e.getSource() == expandLabel)
      {
         if (isExpanded)
         {
            expandLabel.setIcon(ImageLoader.getImageIcon(CUIIcons.EXPAND_BOX));
            configurablePanel.setVisible(false);
         }
         else
         {
            expandLabel.setIcon(ImageLoader.getImageIcon(CUIIcons.CONTRACT_BOX));
            configurablePanel.setVisible(true);
         }
         expandLabel.repaint();
         isExpanded = !isExpanded;
      }
      else if (e.getSource() == up)
      {
         reorderingListener.moveUp(this);
         listener.changed(null);
      }
      else if (e.getSource() == down)
      {
         reorderingListener.moveDown(this);
         listener.changed(null);
      }
   }

   /**
    * Hover feedback: a hand cursor on each clickable label, and the full-strength delete icon.
    */
   @Override
   public void mouseEntered(MouseEvent e)
   {
      if (e.getSource() == deleteLabel)
      {
         deleteLabel.setIcon(CUIIcons.DELETE_FILTER.get());
         deleteLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      }
      else if (e.getSource() == expandLabel)
      {
         expandLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      }
      else if (e.getSource() == up)
      {
         up.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      }
      else if (e.getSource() == down)
      {
         down.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      }
   }

   @Override
   public void mouseExited(MouseEvent e)
   {
      if (e.getSource() == deleteLabel)
      {
         deleteLabel.setIcon(ImageLoader.getImageIconDisabled(CUIIcons.DELETE_FILTER));
         deleteLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
      else if (e.getSource() == expandLabel)
      {
         expandLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
      else if (e.getSource() == up)
      {
         up.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
      else if (e.getSource() == down)
      {
         down.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
   }

   /**
    * Deferred with invokeLater because callers request focus before the row is added to its panel.
    * The request then runs after the current event finishes.
    */
   public void requestFocus()
   {
      SwingUtilities.invokeLater(() -> labelField.requestFocusInWindow());
   }

   /**
    * Implemented by the list that owns the creators. Each method receives the creator whose icon
    * was clicked.
    */
   interface ReorderingListener
   {
      void delete(FieldCreator creator);
      void moveUp(FieldCreator creator);
      void moveDown(FieldCreator creator);
   }

   private ReorderingListener reorderingListener;
   public void setReorderingListener(ReorderingListener listener)
   {
      reorderingListener = listener;
   }

   @Override
   public void keyTyped(KeyEvent e)
   {

   }

   @Override
   public void keyPressed(KeyEvent e)
   {

   }

   /**
    * Reports a change on each key release in the label field, the only component registered for
    * keys, by which time the field's text has been updated.
    */
   @Override
   public void keyReleased(KeyEvent e)
   {
      if (listener != null)
      {
         listener.changed(null);
      }
   }
}
