/*
 * Builds the header for one session in the history view: an icon, the session name as wrapping
 * HTML text, the session type, the start date and the duration. A caller picks the public initFor
 * overload that matches the session kind. Each overload first calls the shared private initFor to
 * fill the duration and date labels, then sets the icon, title and type text. The constructor lays
 * out every label once, so initFor only changes text and icons and can be called again for another
 * session.
 */
package com.syrorio.shelp.tech.history;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.images.TechnicianIcons;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.DemoSession;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.osicons.OSIconLoader;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.awt.GridBagConstraints;
import java.text.DateFormat;

import javax.swing.Icon;
import javax.swing.JLabel;

import utils.progtools.TimeUtil;
import utils.swing.components.ColorPropagatingGBPanel;
import utils.swing.components.JWrapLabel;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.ScaledInsets;
import utils.swing.images.ImageLoader;

public class TitlePanel extends ColorPropagatingGBPanel{
    private JLabel osIconLabel = new JLabel();
    /**
     * A wrapping label, so a long HTML title breaks over lines instead of widening the panel.
     */
    private JLabel title = new JWrapLabel();
    private JLabel typeLabel, durationLabel, dateLabel;
    /**
     * Formats the start time as a long date with a medium time, in the default locale.
     */
    private DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);
    private ElapsedTimeFormatter timeFormatter = new ElapsedTimeFormatter();
    
    
    public TitlePanel(){
        super(new ScaledInsets(3, 3, 3, 3));
        
        initUI();
        this.title.setFont(SHStyle.largeFont);
    }
    
    private void initUI(){
        
        // Title
        title.setBorder(SHBorderFactory.createEmptyBorder(3, 0, 3, 3));
        
        // Duration
        this.durationLabel = new JLabel();
        durationLabel.setHorizontalAlignment(JLabel.RIGHT);
        durationLabel.setFont(SHStyle.smallerFont);
        durationLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
        
        // Date start
        this.dateLabel = new JLabel();
        dateLabel.setHorizontalAlignment(JLabel.RIGHT);
        dateLabel.setFont(SHStyle.smallerFont);
        dateLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR_LIGHT);
        
        // Type
        this.typeLabel = new JLabel();
        typeLabel.setFont(SHStyle.smallerFont);
        typeLabel.setForeground(SHStyle.EXAMPLE_TEXT_COLOR);
        
        
        // Layout
        int Y=0;
        add(osIconLabel, 0, Y, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
        add(title, 1, Y, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL);
        add(durationLabel, 2, Y++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
        
        // Row 1: the type label spans two columns, under the icon and the title. The date sits
        // under the duration, right-aligned in column 2.
        add(typeLabel, 0, Y, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new ScaledInsets(0, 3, 3, 3));
        add(dateLabel, 2, Y++, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new ScaledInsets(0, 3, 3, 3));
    }
    
    /**
     * The title is rendered as HTML, so markup characters in a name must show as text; "A<B"
     * becomes "A&lt;B". A null argument becomes the text "null".
     */
    private static String escapeHtml(String text){
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    private void initFor(AbstractSession session){
        // Durations under one second are raised to one second, e.g. 250 ms becomes 1000 ms, so the
        // formatter always gets at least a full second.
        long dur = Math.max(session.getDuration(), 1000);
        this.durationLabel.setText(timeFormatter.getCompleteFormattedTime(TimeUtil.stripMS(dur)));
        this.dateLabel.setText(dateFormatter.format(session.getStartTime()));
    }
    
    public void initFor(DemoSession session){
        initFor((AbstractSession) session);
        
        Icon customerIcon = ImageLoader.getImageIcon(TechnicianIcons.ACCESS_TITLE_DEMO);
        // The "<html>" prefix makes the Swing label render its text as HTML, which lets it wrap.
        // The name is escaped so it cannot add markup of its own.
        this.title.setText("<html>"+escapeHtml(session.getName()));
        this.osIconLabel.setIcon(customerIcon);
        this.typeLabel.setText(Language.get("HISTORY_SESSION_TYPE_DEMO"));
    }
    
    public void initFor(SupportSession session){
        initFor((AbstractSession) session);
        
        Icon customerIcon = ImageLoader.getImageIcon(TechnicianIcons.ACCESS_TITLE_CUSTOMER);
        // The title is the customer's readable name, so the session must have a non-null customer.
        this.title.setText("<html>"+escapeHtml(session.getCustomer().getUsefulHumanReadableName()));
        this.osIconLabel.setIcon(customerIcon);
        this.typeLabel.setText(Language.get("HISTORY_SESSION_TYPE_SUPPORT"));
    }
    
    public void initFor(AccessSession session){
        // The machine must be non-null; it supplies both the OS icon and the title.
        Machine machine = session.getMachine();
        machine.getMachineInfo();
        initFor((AbstractSession)session);
        
        // Unlike the fixed icons used for demo and support sessions, this icon depends on the
        // machine's OS and OS summary.
        Icon osIcon = OSIconLoader.getOSIcon(machine.getOS(), machine.getOsSummary());
        this.title.setText("<html>"+escapeHtml(machine.getMachineName().getName()));
        
        this.osIconLabel.setIcon(osIcon);
        // App tunnel is checked first, so a session that is both an app tunnel and a remote work
        // session is labelled as an app tunnel.
        if (session.isAppTunnelSession()) {
            this.typeLabel.setText(Language.get("HISTORY_SESSION_TYPE_APP_TUNNEL"));
        } else if ( session.isRemoteWorkSession() ) {
            this.typeLabel.setText(Language.get("RW_SESSION"));
        } else {
            this.typeLabel.setText(Language.get("HISTORY_SESSION_TYPE_ACCESS"));
        }
        
        // Requests a new layout and a repaint for the changed text and icon. Only this overload
        // makes these calls.
        this.revalidate();
        this.repaint();
    }
}
