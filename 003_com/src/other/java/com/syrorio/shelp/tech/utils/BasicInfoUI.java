/*
 * Shows a hardware summary for one machine as pairs of right-aligned titles and wrapping value
 * labels: model, serial, processors, memory, disks and two firmware rows. initUI lays out the
 * fixed grid once; initFor fills the values from a BasicInfo and can be called again, since labels
 * are overwritten and the disk rows are rebuilt each time. The two firmware titles are chosen in
 * initFor from the BasicInfo subclass for the platform. main opens a test frame filled with the
 * local machine's info.
 */
package com.syrorio.shelp.tech.utils;

import com.syrorio.shelp.common.Language;

import java.awt.GridBagConstraints;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import utils.osstats.linux.LinuxBasicInfo;
import utils.osstats.osx.OSXBasicInfo;
import utils.osstats.types.BasicInfo;
import utils.osstats.types.DiskConfig;
import utils.osstats.types.MemoryConfig;
import utils.osstats.types.ProcessorConfig;
import utils.osstats.windows.WindowsBasicInfo;
import utils.progtools.DataUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapTextPaneLabel;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.layout.GbPanel;

public class BasicInfoUI
    {
    /**
     * Titles go in column 1 with zero horizontal weight and values in column 2 with weight 1, so
     * the values take any extra width.
     */
    private GbPanel rootComponent = new ColorPropagatingGBPanel(
            new ScaledInsets(3, 3, 3, 3));

    public GbPanel getRootComponent()
        {
        return this.rootComponent;
        }

    private JWrapTextPaneLabel modelLabel = new JWrapTextPaneLabel(true);

    private JWrapTextPaneLabel processorLabel = new JWrapTextPaneLabel(true);

    private JWrapTextPaneLabel memoryLabel = new JWrapTextPaneLabel(true);

    private JWrapTextPaneLabel serialLabel = new JWrapTextPaneLabel(true);
    
    /**
     * Nested grid holding one wrapping label per disk; cleared and refilled by each initFor.
     */
    private GbPanel disksPanel = new GbPanel(new ScaledInsets(3, 3, 3, 3));

    private JWrapTextPaneLabel biosLabel1 = new JWrapTextPaneLabel(true);

    private JWrapTextPaneLabel biosLabel2 = new JWrapTextPaneLabel(true);

    /**
     * Both firmware titles stay empty until initFor, because their wording depends on the
     * platform.
     */
    private JLabel biosTitle1;

    private JLabel biosTitle2;

    public BasicInfoUI()
        {
        initUI();
        }

    /**
     * @wbp.parser.entryPoint
     */
    public void initUI()
        {
        JLabel modelTitle = new JLabel(Language.get("HARDWARE_MODEL"));
        JLabel serialTitle = new JLabel(Language.get("HARDWARE_SERIAL"));
        JLabel processorsTitle = new JLabel(Language.get("HARDWARE_PROCESSORS"));
        JLabel memoryTitle = new JLabel(Language.get("HARDWARE_MEMORY"));
        JLabel disksTitle = new JLabel(Language.get("HARDWARE_DISKS"));
        this.biosTitle1 = new JLabel();
        this.biosTitle2 = new JLabel();

        modelTitle.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        modelTitle.setHorizontalAlignment(SwingConstants.RIGHT);

        serialTitle.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        serialTitle.setHorizontalAlignment(SwingConstants.RIGHT);

        processorsTitle.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        processorsTitle.setHorizontalAlignment(SwingConstants.RIGHT);

        memoryTitle.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        memoryTitle.setHorizontalAlignment(SwingConstants.RIGHT);

        disksTitle.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        disksTitle.setHorizontalAlignment(SwingConstants.RIGHT);

        this.biosTitle1.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        this.biosTitle1.setHorizontalAlignment(SwingConstants.RIGHT);

        this.biosTitle2.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        this.biosTitle2.setHorizontalAlignment(SwingConstants.RIGHT);

        // Y is raised only after each value is added, so a title and its value share a row: model
        // 0, serial 1, processors 2, memory 3, disks 4, firmware 5 and 6.
        int Y = 0;

        this.rootComponent.add(modelTitle, 1, Y, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
        this.rootComponent.add(this.modelLabel, 2, Y++, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        this.rootComponent.add(serialTitle, 1, Y, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
        this.rootComponent.add(this.serialLabel, 2, Y++, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        // The 20 unit top inset on the processor row and the first firmware row separates the
        // identity, hardware and firmware groups.
        this.rootComponent.add(processorsTitle, 1, Y, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new ScaledInsets(20, 3, 3, 3));
        this.rootComponent.add(this.processorLabel, 2, Y++, 1, 1,         1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new ScaledInsets(20, 3, 3, 3));

        this.rootComponent.add(memoryTitle, 1, Y, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
        this.rootComponent.add(this.memoryLabel, 2, Y++, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

        this.rootComponent.add(disksTitle, 1, Y, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
        this.rootComponent.add(this.disksPanel, 2, Y++, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new ScaledInsets(0, 0, 0, 0));

        this.rootComponent.add(this.biosTitle1, 1, Y, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new ScaledInsets(20, 3, 3, 3));
        this.rootComponent.add(this.biosLabel1, 2, Y++, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new ScaledInsets(20, 3, 3, 3));

        this.rootComponent.add(this.biosTitle2, 1, Y, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL);
        this.rootComponent.add(this.biosLabel2, 2, Y++, 1, 1, 1, 0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        }

    /**
     * A null info leaves whatever was shown before untouched.
     */
    public void initFor(BasicInfo basicInfo)
        {
        if (basicInfo == null)
            {
            return;
            }

        // Builds "name (manufacturer, identifier)", leaving out the parenthesis when both trailing
        // parts are null and the comma when either is.
        StringBuilder modelTextBuffer = new StringBuilder();

        if (basicInfo.computerModelName != null)
            {
            modelTextBuffer.append(basicInfo.computerModelName.trim());
            }

        if (basicInfo.computerModelManufacturer != null
                || basicInfo.computerModelIdentifier != null)
            {
            modelTextBuffer.append(" (");

            if (basicInfo.computerModelManufacturer != null)
                {
                modelTextBuffer.append(basicInfo.computerModelManufacturer.trim());
                }

            if (basicInfo.computerModelIdentifier != null)
                {
                if (basicInfo.computerModelManufacturer != null)
                    {
                    modelTextBuffer.append(", ");
                    }

                modelTextBuffer.append(basicInfo.computerModelIdentifier.trim());
                }

            modelTextBuffer.append(")");
            }

        String modelText = modelTextBuffer.toString();

        // The serial is removed from the model text and leftover punctuation is tidied. Example:
        // name Book, manufacturer M, identifier S1 and serial S1 give "Book (M, S1)", then "Book
        // (M, )", then "Book (M)".
        if (basicInfo.serial != null)
            {
            modelText = modelText.replace(basicInfo.serial, "");
            }

        modelText = modelText.replace("(,", "(");
        modelText = modelText.replace(", )", ")");
        modelText = modelText.replace("()", "");

        this.modelLabel.setText(modelText);

        // Name and speed come from the first processor config only; the first number in
        // parentheses is the processor count, so two processors of four cores read "speed name (2,
        // 4 cores, 64bit)", with the speed left out when unknown.
        if (basicInfo.getProcessorCount() > 0)
            {
            ProcessorConfig config = basicInfo.processorConfig[0];
            StringBuilder result = new StringBuilder();

            String speed = getProcessorSpeed(config);

            if (speed != null)
                {
                result.append(speed).append(" ");
                }

            result.append(config.processorName);
            result.append(" (");
            result.append(basicInfo.getProcessorCount());

            if (config.coreCount > 0)
                {
                result.append(", ").append(config.coreCount);

                if (config.coreCount == 1)
                    {
                    result.append(" core");
                    }
                else
                    {
                    result.append(" cores");
                    }
                }

            if (config.is64bit)
                {
                result.append(", 64bit");
                }
            else
                {
                result.append(", 32bit");
                }

            result.append(")");

            this.processorLabel.setText(result.toString());
            }
        else
            {
            this.processorLabel.setText("");
            }
        
        this.serialLabel.setText(basicInfo.serial);

        this.memoryLabel.setText(getMemorySummary(basicInfo.memoryConfig));

        this.disksPanel.removeAll();
        
        int Y = 0;
        
        // Each disk line is size, then type, then a comma and device name, then a parenthesised
        // disk and media name. When device name and disk are equal only the media name is added,
        // so the same name is not shown twice.
        for (DiskConfig config : basicInfo.diskConfig)
            {
            StringBuilder label = new StringBuilder();
            
            label.append(DataUtil.getSensibleSize(config.capacityBytes));
            
            if (config.type != null) label.append(" ").append(config.type);
            if (config.deviceName != null) label.append(", ").append(config.deviceName);
            
            if (config.disk != null || config.mediaName != null)
                {
                label.append(" (");
                
                if (config.deviceName != null && 
                        config.disk != null && 
                        config.deviceName.equals(config.disk))
                    {
                    label.append(config.mediaName);
                    }
                else if (config.disk == null)
                    {
                    label.append(config.mediaName);
                    }
                else if (config.mediaName == null)
                    {
                    label.append(config.disk);
                    }
                else
                    {
                    label.append(config.disk).append(", ").append(config.mediaName);
                    }
                
                label.append(")");
                }
            
            JWrapTextPaneLabel diskLabel = new JWrapTextPaneLabel(true);
            
            diskLabel.setText(label.toString());
            
            this.disksPanel.add(diskLabel, 0, Y++, 1, 1, 1, 0, 
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
            }
        
        this.disksPanel.revalidate();   

        this.biosLabel1.setText(basicInfo.getBiosNameAndVendor());
        this.biosLabel2.setText(basicInfo.getBiosVersion());

        // Windows and Linux get BIOS and release date titles, OS X gets boot ROM and SMC-style
        // version titles, and any other type keeps the titles from the previous call.
        if (basicInfo instanceof WindowsBasicInfo || basicInfo instanceof LinuxBasicInfo)
            {
            this.biosTitle1.setText(Language.get("HARDWARE_BIOS"));
            this.biosTitle2.setText(Language.get("HARDWARE_RELEASE_DATE"));
            }
        else if (basicInfo instanceof OSXBasicInfo)
            {
            this.biosTitle1.setText(Language.get("HARDWARE_BOOT_ROM"));
            this.biosTitle2.setText(Language.get("HARDWARE_SMV_VERSION"));
            }

        this.rootComponent.repaint();
        }

    /**
     * A speed of exactly zero returns null so the processor line leaves the speed out.
     */
    public String getProcessorSpeed(ProcessorConfig processorConfig)
        {
        double speedHz = processorConfig.processorSpeedHz;

        if (speedHz == 0)
            {
            return null;
            }

        return DataUtil.getSensibleSpeed(speedHz);
        }

    /**
     * Sums capacity per key of type plus formatted speed, keeping the order in which each key
     * first appears. Example: 4 GB DDR4 at speed s, 2 GB DDR3 with no speed and 8 GB DDR4 at speed
     * s give "12 GB DDR4 s, 2 GB DDR3", sizes formatted by DataUtil.
     */
    public String getMemorySummary(MemoryConfig[] allMemory)
        {
        ArrayList<MemoryConfig> configs = new ArrayList<MemoryConfig>();

        for (MemoryConfig config : allMemory)
            {
            configs.add(config);
            }

        // Reversing and then taking from the end visits the modules in their original order while
        // removals stay cheap.
        Collections.reverse(configs);

        StringBuilder summary = new StringBuilder();

        while (configs.size() > 0)
            {
            String key = null;

            MemoryConfig config = configs.remove(configs.size() - 1);

            long size = config.capacityBytes;

            // The key is built exactly like newKey below, so equal type and speed always match;
            // Objects.equals also groups modules whose type is null.
            key = config.type;

            if (config.speedHz > 0)
                {
                key = key + " " + DataUtil.getSensibleSpeed(config.speedHz);
                }

            /**
             * look for any config in the configs list
             * that has the same key...
             */

            for (int i = configs.size() - 1; i >= 0; i--)
                {
                MemoryConfig newConfig = configs.get(i);
                
                String newKey;

                if (newConfig.speedHz > 0)
                    {
                    newKey = newConfig.type + " "
                            + DataUtil.getSensibleSpeed(newConfig.speedHz);
                    }
                else
                    {
                    newKey = newConfig.type;
                    }

                if (Objects.equals(newKey, key))
                    {
                    size = size + newConfig.capacityBytes;
                    configs.remove(i);
                    }
                }

            if (summary.length() > 0)
                {
                summary.append(", "); 
                }
            
            summary.append(DataUtil.getSensibleSize(size)).append(" ").append(
                    key);
            }

        return summary.toString();
        }

    /**
     * Test harness: loads translations, shows the panel in a test frame and fills it from the
     * machine it runs on.
     */
    public static void main(String[] args) throws IOException
        {
        Language.loadTranslations();
        JFrame frame = QuaneVikFrame.getTestFrame();
        BasicInfoUI infoUI = new BasicInfoUI();
        frame.getContentPane().add(infoUI.getRootComponent());
        frame.setVisible(true);

        BasicInfo info = BasicInfo.getBasicInfo();
        infoUI.initFor(info);
        }
    }
