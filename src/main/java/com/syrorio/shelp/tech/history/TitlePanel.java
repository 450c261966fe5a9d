/*
 * Fills a two-row header for a session: an icon, the title, the elapsed duration, the type text
 * and the start date. Each public initFor overload first calls the shared AbstractSession overload
 * for the duration and date, then sets its own icon, title and translated type text. Titles go
 * into an HTML label, so escapeHtml runs on them first to make characters like < and & show as
 * text. Nothing is shown until one of the overloads is called.
 */
package com.syrorio.shelp.tech.history;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.DemoSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.customer.OSIconLoader;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.text.DateFormat;

import javax.swing.Icon;
import javax.swing.JLabel;

import utils.progtools.TimeUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.images.ImageLoader;

/**
 * A panel showing the title details of a session
 */
public class TitlePanel extends ColorPropagatingGBPanel
{

    private JLabel osIconLabel = new JLabel();
    private JLabel title = new JWrapLabel();
    /**
     * Long date with medium time, in the default locale.
     */
    private DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
    private ElapsedTimeFormatter timeFormatter = new ElapsedTimeFormatter();
    private JLabel typeLabel;
    private JLabel durationLabel;
    private JLabel dateLabel;

    /**
     * Constructs a title panel
     * 
     */
    public TitlePanel()
    {
        // Sets up the components first, then switches the title to the large font.
        super(new Insets(3, 3, 3, 3));
        initUI();
        title.setFont(SHStyle.largeFont);
    }

    private void initUI()
    {
        title.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 3, 3));
        durationLabel = new JLabel();
        durationLabel.setHorizontalAlignment(JLabel.RIGHT);
        durationLabel.setFont(SHStyle.smallerFont);
        durationLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);

        dateLabel = new JLabel();
        dateLabel.setHorizontalAlignment(JLabel.RIGHT);
        dateLabel.setFont(SHStyle.smallerFont);
        dateLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);

        typeLabel = new JLabel();
        typeLabel.setFont(SHStyle.smallerFont);
        typeLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        int Y = 0;

        add(osIconLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
        add(title, 1, Y, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
        // Y++ on the last component of each row sends the next additions to the following row.
        add(durationLabel, 2, Y++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);

        // The type text spans the icon and title columns under them, with the date at the
        // right-hand end of the second row.
        add(typeLabel, 0, Y, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 3, 3, 3));
        add(dateLabel, 2, Y++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 3, 3, 3));
    }

    /**
     * Sets the duration and start date from the session
     * 
     * @param session
     */
    private void initFor(AbstractSession session)
    {
        // Sets a floor of one second, so a shorter or zero-length session still gets a non-zero
        // duration.
        long duration = Math.max(session.getDuration(), 1000l);
        durationLabel.setText(timeFormatter.getCompleteFormattedTime(TimeUtil.stripMS(duration)));
        dateLabel.setText(dateFormatter.format(session.getStartTime()));
    }

    /**
     * sets the content from the demo session
     * 
     * @param session
     */
    public void initFor(DemoSession session)
    {
        initFor((AbstractSession) session);
        Icon customerIcon = ImageLoader.getImageIcon("images/svg/general/bullhorn.svg,24");
        // The demo session's name is the title; the customer name is used for support sessions and
        // the machine name for access sessions.
        title.setText("<html>" + escapeHtml(session.getName()));
        osIconLabel.setIcon(customerIcon);
        typeLabel.setText(Language.get("HISTORY_SESSION_TYPE_DEMO"));
    }

    /**
     * sets the content from the support session
     * 
     * @param session
     */
    public void initFor(SupportSession session)
    {
        initFor((AbstractSession) session);
        Icon customerIcon = ImageLoader.getImageIcon("images/svg/general/help.svg,24");
        title.setText("<html>" + escapeHtml(session.getCustomer().getUsefulHumanReadableName()));
        osIconLabel.setIcon(customerIcon);
        typeLabel.setText(Language.get("HISTORY_SESSION_TYPE_SUPPORT"));
    }

    /**
     * sets the content up from the access session
     * 
     * @param session
     */
    public void initFor(AccessSession session)
    {
        // Icon and title come from the machine, and the icon is chosen by the OS base type,
        // variant and summary.
        Machine machine = session.getMachine();
        machine.getMachineInfo();
        initFor((AbstractSession) session);
        Icon osIcon = OSIconLoader.getOSIcon(machine.getOsBaseType(), machine.getOsVariant(), machine.getOsSummary());
        title.setText("<html>" + escapeHtml(machine.getMachineName().getName()));
        osIconLabel.setIcon(osIcon);
        // App tunnel sessions get their own type text; every other access session is labelled as
        // plain access.
        if (session.isAppTunnelSession()) {
            typeLabel.setText(Language.get("HISTORY_SESSION_TYPE_APP_TUNNEL"));
        } else {
            typeLabel.setText(Language.get("HISTORY_SESSION_TYPE_ACCESS"));
        }
        // Revalidates and repaints so the layout picks up the new icon and text.
        revalidate();
        repaint();
    }

    /**
     * Replaces the five HTML-significant characters with entities, so "A<B" becomes "A&lt;B". A
     * null argument becomes the text "null" through String.valueOf. The builder starts at the
     * input length and grows as entities are added.
     */
    private static String escapeHtml(String text)
    {
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

}
