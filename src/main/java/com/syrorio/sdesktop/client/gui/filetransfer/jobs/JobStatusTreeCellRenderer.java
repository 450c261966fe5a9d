/*
 * Renders each node of a file-transfer job tree as an opaque label striped like a table. Job nodes
 * get HTML text: a coloured action word picked from the job kind, followed by the file or
 * directory name. Their icon is picked from the job status code and the failure count. Nodes whose
 * class is exactly Object get only the stripe, and every other node is shown as an error message
 * with an error icon.
 */
package com.syrorio.sdesktop.client.gui.filetransfer.jobs;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.image.ClientBaseIcons;
import com.syrorio.shelp.images.Icons;
import com.syrorio.shelp.images.TechnicianIcons;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;
import utils.swing.images.transofmspecs.OverlaySpec;

public class JobStatusTreeCellRenderer extends DefaultTreeCellRenderer {

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
      int row, boolean hasFocus) {

    // Reuses the default renderer for font, focus and base text, then replaces the background,
    // text and icon below.
    JLabel ret = (JLabel)super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    
    // Without opacity the label would not fill the backgrounds set below.
    ret.setOpaque(true);

    if(!sel) {
      // Odd rows take the alternate table colour and even rows the plain one, so row 3 is shaded
      // and row 4 is not, unless the row is selected.
      if(row % 2 == 1) {
        ret.setBackground(UIManager.getColor("Table.alternateRowColor"));
      } else {
        ret.setBackground(UIManager.getColor("Table.background"));
      }
    } else {
      ret.setBackground(UIManager.getColor("Table.selectionBackground"));
    }

    // Only an exact Object instance matches, not a subclass; such placeholder nodes keep the
    // default text and icon.
    if(value.getClass() == Object.class) {
      return ret;
    } else if(value instanceof FileTransferJob) {
      FileTransferJob job = (FileTransferJob)value;
      JobStatus jobStatus = job.getJobStatus();
      // For an opaque colour, toHexString gives eight digits such as ffaabbcc; the substring(2)
      // below drops the alpha pair so the HTML colour is #aabbcc.
      String fontColor = Integer.toHexString(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST.getRGB());
      if(sel) {
        // Selected rows use a brighter shade of the same colour.
        fontColor = Integer.toHexString(SHStyle.EXAMPLE_TEXT_COLOR_LIGHTEST.brighter().getRGB());
      }
      fontColor = fontColor.substring(2);

      // The job kinds are tested in this order and the first match wins; a job that matches none
      // of them is labelled PUT.
      if(job.isDeleteJob()) {
        ret.setText("<html><font color=\"#" + fontColor + "\">" + Language.get("DELETE") + "</font> " + job.getFileOrDirectoryName());  
      } else if(job.isRenameJob()) {
        ret.setText("<html><font color=\"#" + fontColor + "\">" + Language.get("RENAME_FILE") + "</font> " + job.getFileOrDirectoryName());  
      } else if(job.isCreateJob()) {
        ret.setText("<html><font color=\"#" + fontColor + "\">" + Language.get("CREATE") + "</font> " + job.getFileOrDirectoryName());        
      } else if(job.isGetJob()) {
        ret.setText("<html><font color=\"#" + fontColor + "\">" + Language.get("GET") + "</font> " + job.getFileOrDirectoryName());  
      } else if(job.isMirrorJob()) {
        ret.setText("<html><font color=\"#" + fontColor + "\">" + Language.get("MIRROR") + "</font> " + job.getFileOrDirectoryName());  
      } else {
        ret.setText("<html><font color=\"#" + fontColor + "\">" + Language.get("PUT") + "</font> " + job.getFileOrDirectoryName());
      }
      ret.setHorizontalAlignment(JLabel.LEFT);

      // Status 0 shows pause, 1 play, 2 done and 3 stop; any other code clears the icon.
      switch(jobStatus.status) {
      case 0:
        ret.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_JOB_PAUSE));
        break;
      case 1:
        // A running job gets a warning overlay on its play icon as soon as any failure has been
        // counted.
        if(jobStatus.getFailureCount() == 0) {
          ret.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_JOB_PLAY));
        } else {
          ret.setIcon(ImageLoader.getImageIcon(new OverlaySpec(TechnicianIcons.FILE_TRANSFER_JOB_PLAY, TechnicianIcons.OVERLAY_WARNING)));
        }
        break;
      case 2:
        if(jobStatus.getFailureCount() == 0) {
          ret.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_JOB_DONE));
        } else if(jobStatus.getFailureCount() == jobStatus.files) {
          ret.setIcon(ImageLoader.getImageIcon(Icons.WARNING_DIALOG_SMALL));
        } else {
          ret.setIcon(ImageLoader.getImageIcon(new OverlaySpec(TechnicianIcons.FILE_TRANSFER_JOB_DONE, TechnicianIcons.OVERLAY_WARNING)));
        }
        break;
      case 3:
        ret.setIcon(ImageLoader.getImageIcon(TechnicianIcons.FILE_TRANSFER_JOB_STOP));
        break;
      default:
        ret.setIcon(null);
      }
    } else {
      // Any node that is neither Object nor a job is cast here, so a node of any other type throws
      // ClassCastException.
      JobStatus.ErrorMessage message = (JobStatus.ErrorMessage)value;
      ret.setText(message.getMessage());
      ret.setIcon(ImageLoader.getImageIcon(ClientBaseIcons.ERROR_DIALOG_SMALL));
    }

    return ret;
  }
}
