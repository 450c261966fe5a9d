/*
 * Holds an ordered, editable list of FieldCreator rows in one grid column, with the new-field
 * button panel kept as the last child below them. listOfAllCreatorUIs and the grid rows stay in
 * step, so row i shows list entry i and getFields reads the list to get fields in display order.
 * Each creator reports delete and move clicks back here as its ReorderingListener. Every
 * structural change recomputes which arrows look active.
 */
package utils.swing.cui.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.UIManager;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.layout.GbPanel;

public class FieldListUI implements FieldCreator.ReorderingListener
{
   private final GbPanel panel = new GbPanel();

   public GbPanel getRootComponent()
   {
      return panel;
   }


   private JButton newTypeButton;
   private final ResourceBundle bundle;
   /**
    * Display order of the creators, where each index equals the creator's grid row.
    */
   private final ArrayList<FieldCreator> listOfAllCreatorUIs = new ArrayList<>();
   private final AbstractField.ChangeListener listener;

   public FieldListUI(ResourceBundle bundle, AbstractField.ChangeListener listener)
   {
      this.bundle = bundle;
      this.listener = listener;

      initUI();
   }

   /**
    * The button panel is always the last child, so it is taken off, the new creator takes its row,
    * and the panel is re-added one row lower. For example, with two creators the panel has three
    * children, so the creator goes to row 2 and the button panel to row 3. Creators get weighty 0
    * and the button panel weighty 1, so spare height collects below the list.
    */
   private void addTypeCreateToList(FieldCreator newCreator)
   {
      listOfAllCreatorUIs.add(newCreator);
      setReorderingButtonsState();

      int componentCount = panel.getComponentCount();
      Component paddy = panel.getComponent(componentCount - 1);
      panel.remove(paddy);

      panel.add(newCreator.getRootComponent(), 0, componentCount - 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
      panel.add(paddy, 0, componentCount, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

      newCreator.getRootComponent().setBorder(SHBorderFactory.createMatteBorder(0, 0, 1, 0, SHStyle.BORDER_COLOR));
   }

   /**
    * Leaves the button panel as the only child, so addTypeCreateToList still finds it last.
    * Removing from the end keeps each index valid.
    */
   protected void clearAll()
   {
      for (int i = listOfAllCreatorUIs.size() - 1; i >= 0; i--)
      {
         FieldCreator creator = listOfAllCreatorUIs.remove(i);
         panel.remove(creator.getRootComponent());
      }
   }

   /**
    * Removes a creator from the layout and the list
    */
   @Override
   public void delete(FieldCreator creatorToRemove)
   {
      // Removal is by identity, since FieldCreator does not override equals. The remaining rows
      // are then renumbered 0 to n-1 to close the gap.
      listOfAllCreatorUIs.remove(creatorToRemove);
      panel.remove(creatorToRemove.getRootComponent());
      for (int i = 0; i < listOfAllCreatorUIs.size(); i++)
      {
         panel.getGridBagLayout().setConstraints(listOfAllCreatorUIs.get(i).getRootComponent(), new GridBagConstraints(0, i, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 0, 0, 0), 0, 0));
      }
      setReorderingButtonsState();
      panel.revalidate();
      panel.repaint();
   }

   /**
    * Move the provided index down
    */
   private void moveDown(int currentIndex)
   {
      FieldCreator current = listOfAllCreatorUIs.get(currentIndex);
      FieldCreator belowOne = listOfAllCreatorUIs.get(currentIndex + 1);

      listOfAllCreatorUIs.set(currentIndex + 1, current);
      listOfAllCreatorUIs.set(currentIndex, belowOne);

      panel.getGridBagLayout().setConstraints(current.getRootComponent(), new GridBagConstraints(0, currentIndex + 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 0, 0, 0), 0, 0));
      panel.getGridBagLayout().setConstraints(belowOne.getRootComponent(), new GridBagConstraints(0, currentIndex, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 0, 0, 0), 0, 0));

      setReorderingButtonsState();
      panel.revalidate();
      panel.repaint();
   }

   /**
    * Change the layout constraints to move the provided index up
    */
   private void moveUp(int currentIndex)
   {
      FieldCreator current = listOfAllCreatorUIs.get(currentIndex);
      FieldCreator aboveOne = listOfAllCreatorUIs.get(currentIndex - 1);

      listOfAllCreatorUIs.set(currentIndex - 1, current);
      listOfAllCreatorUIs.set(currentIndex, aboveOne);

      panel.getGridBagLayout().setConstraints(current.getRootComponent(), new GridBagConstraints(0, currentIndex - 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 0, 0, 0), 0, 0));
      panel.getGridBagLayout().setConstraints(aboveOne.getRootComponent(), new GridBagConstraints(0, currentIndex, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new ScaledInsets(0, 0, 0, 0), 0, 0));

      setReorderingButtonsState();

      panel.revalidate();
      panel.repaint();
   }

   /**
    * With three creators, row 0 gets up off and down on, row 1 gets both on, and row 2 gets up on
    * and down off. A single creator gets both off, and an empty list needs nothing.
    */
   private void setReorderingButtonsState()
   {
      // Set the Reordering buttons to disabled as appropriate
      if (listOfAllCreatorUIs.size() == 0)
      {
         return;
      }
      if (listOfAllCreatorUIs.size() == 1)
      {
         listOfAllCreatorUIs.get(0).setReorderingButtonsEnabled(false, false);
         return;
      }
      for (int i = 0; i < listOfAllCreatorUIs.size(); i++)
      {
         if (i == 0)
         {
            listOfAllCreatorUIs.get(i).setReorderingButtonsEnabled(false, true);
         }
         else if (i == listOfAllCreatorUIs.size() - 1)
         {
            listOfAllCreatorUIs.get(i).setReorderingButtonsEnabled(true, false);
         }
         else
         {
            listOfAllCreatorUIs.get(i).setReorderingButtonsEnabled(true, true);
         }
      }
   }

   /**
    * Replaces all rows with one creator per field, in array order. Each creator's deferred focus
    * request runs after its row is added.
    */
   public void initUIForList(CUIField[] allFields)
   {
      clearAll();
      for (CUIField allField : allFields)
      {
         FieldCreator newCreator = new FieldCreator(bundle, true, listener);
         newCreator.loadFrom(allField);
         newCreator.setReorderingListener(this);
         newCreator.requestFocus();
         addTypeCreateToList(newCreator);
      }
   }

   private GbPanel paddingPanel;
   private GbPanel buttonPanel;

   private void initUI()
   {
      newTypeButton = new JButton(bundle.getString("CUI_NEW_FIELD"));
      // Each click appends an empty creator and revalidates so the new row is laid out at once.
      newTypeButton.addActionListener(e ->
      {
         FieldCreator newCreator = new FieldCreator(bundle, true, listener);
         newCreator.setReorderingListener(this);
         newCreator.requestFocus();
         addTypeCreateToList(newCreator);
         panel.revalidate();
         panel.repaint();
      });

      paddingPanel = new GbPanel();
      // Both panels start with the text field background, which setBackground can override later.
      paddingPanel.setBackground(UIManager.getColor("TextField.background"));
      buttonPanel = new GbPanel();
      buttonPanel.setBackground(UIManager.getColor("TextField.background"));
      buttonPanel.add(newTypeButton, 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new ScaledInsets(5, 5, 5, 5));
      buttonPanel.add(paddingPanel, 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);

      // The button panel starts in row 0, and addTypeCreateToList pushes it down one row per
      // creator.
      panel.add(buttonPanel, 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
   }

   @Override
   public void moveUp(FieldCreator typeCreator)
   {
      int index = listOfAllCreatorUIs.indexOf(typeCreator);
      moveUp(index);
   }

   @Override
   public void moveDown(FieldCreator typeCreator)
   {
      int index = listOfAllCreatorUIs.indexOf(typeCreator);
      moveDown(index);
   }

   /**
    * Builds new CUIField objects from each creator's current state, in display order. An empty
    * list yields an empty array.
    */
   public CUIField[] getFields()
   {
      CUIField[] fields = new CUIField[listOfAllCreatorUIs.size()];
      for (int i = 0; i < listOfAllCreatorUIs.size(); i++)
      {
         FieldCreator type = listOfAllCreatorUIs.get(i);
         fields[i] = type.generateUIType();
      }
      return fields;
   }

   /**
    * Recolors only the area around and below the new-field button; the creator rows keep their own
    * colors.
    */
   public void setBackground(Color backgroundColor)
   {
      paddingPanel.setBackground(backgroundColor);
      buttonPanel.setBackground(backgroundColor);
   }
}
