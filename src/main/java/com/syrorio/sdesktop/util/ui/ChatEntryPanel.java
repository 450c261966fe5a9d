/*
 * Builds a chat message input: a wrapping text pane inside a scroll pane that grows with its
 * content up to a cap, with either a bell notify button or a send button beside it. Key events on
 * the text pane drive the panel: Enter requests a send, other keys toggle the send button and send
 * throttled typing notices, and key releases and resizes feed the text height into
 * setChatEntHeight, which the scroll pane's size overrides read. The owner receives actions
 * through ChatEntryListener, places getRootComponent, and calls removeEnteredText to take and
 * clear the message.
 */
package com.syrorio.sdesktop.util.ui;

import com.syrorio.shelp.common.Language;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import utils.swing.SwingUtil;
import utils.swing.components.messagefields.MessageTextPane;
import utils.swing.customlaf.SHBorderFactory;
import utils.swing.customlaf.SHButtonUI;
import utils.swing.customlaf.SHStyle;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;
import utils.swing.layout.GbPanel;

public class ChatEntryPanel implements KeyListener, ActionListener {

    /**
     * Callbacks to the owner: typing activity, a send request from Enter or the send button, and a
     * press of the notify button.
     */
    static public interface ChatEntryListener {
        public void notifyKeyTyped();
        public void invokeSendMessage();
        public void invokeNotifyMessage();
    }

    private JPanel mainContentPanel;

    private GbPanel chatEntryPanel;
    protected MessageTextPane chat_ent;
    private int chat_ent_height = 0;
    /**
     * Scaled height cap used by the scroll pane; text taller than this scrolls instead of growing
     * the box.
     */
    private int maxHeight = 0;
    private JButton notifyButton;
    private JButton sendButton;
    private boolean showNotifyButton;
    private ChatEntryListener listener;
    public void setChatEntHeight(int chat_ent_height) {

        // Returning early on an unchanged height keeps the resize listener and the revalidation
        // below from repeating work for the same value.
        if (this.chat_ent_height == chat_ent_height) {
            return;
        }

        this.chat_ent_height = chat_ent_height;
        // The send button is kept as tall as the text pane so the two stay aligned in their row.
        SwingUtil.setHeight(sendButton, this.chat_ent_height);
        chatEntryPanel.revalidate();
        chatEntryPanel.repaint();
        scrollPane.revalidate();
        scrollPane.repaint();
    }
    private JScrollPane scrollPane;

    public ChatEntryPanel(boolean showNotifyButton, ChatEntryListener listener){
        this.listener = listener;
        this.showNotifyButton = showNotifyButton;

        initGraphics();
    }

    public void setBackground(Color color) {
        chatEntryPanel.setBackground(color);

    }

    public void initGraphics(){
        sendButton = new JButton(Language.get("INVITE_SEND"));
        sendButton.setEnabled(false);
        SHButtonUI.makeButtonSegmentedRight(sendButton);

        // The notify button exists only in this mode, so notifyButton stays null otherwise and
        // later uses check for it.
        if (showNotifyButton){
            notifyButton = new JButton(ImageLoader.getImageIcon("images/svg/general/bell.svg,16"));
            notifyButton.setToolTipText(Language.get("CHAT_VISUAL_ALERT_TOOLTIP"));
            notifyButton.setEnabled(false);
            Dimension dim = QuaneVikLookAndFeel.scale(new Dimension(24,24));
            notifyButton.setPreferredSize(dim);
            notifyButton.setMinimumSize(dim);
            notifyButton.setMaximumSize(dim);
            notifyButton.setEnabled(false);
        }


        maxHeight =  QuaneVikLookAndFeel.scale(72);

        chat_ent = new MessageTextPane(Language.get("TYPE_MESSAGE_2")+"...",null);
        chat_ent.setBackground(Color.white);

        // Without the notify button the text pane carries its own line border; with it, only
        // padding is applied.
        if (showNotifyButton){
            chat_ent.setBorder(SHBorderFactory.createEmptyBorder(4,4, 4, 4));
        }else{
            chat_ent.setBorder(SHBorderFactory.createCompoundBorder(SHBorderFactory.createLineBorder(SHStyle.BORDER_COLOR),
                    SHBorderFactory.createEmptyBorder(4, 4, 4, 4)));
        }

        MutableAttributeSet attrs = new SimpleAttributeSet(chat_ent.getParagraphAttributes());
        StyleConstants.setSpaceAbove(attrs, 4);
        StyleConstants.setSpaceBelow(attrs, 4);
        StyleConstants.setLeftIndent(attrs, 2);
        StyleConstants.setRightIndent(attrs, 2);
        StyleConstants.setLineSpacing(attrs, 0.10f);

        chat_ent.setParagraphAttributes(attrs, true);

        // Each resize of the text pane feeds its new height into setChatEntHeight.
        chat_ent.addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                setChatEntHeight(e.getComponent().getHeight());
            }
        });

        scrollPane = new JScrollPane(chat_ent){

            @Override
            public Dimension getPreferredSize() {
                return adjustHeight(super.getPreferredSize());
            }
            @Override
            public Dimension getMinimumSize() {
                return adjustHeight(super.getMinimumSize());
            }

            private Dimension adjustHeight(Dimension dim) {
                // Height follows the text pane but is capped: a 40 pixel pane gives 40, while a
                // 100 pixel pane gives maxHeight (72 before scaling); width comes from the
                // superclass.
                dim.height = Math.min(chat_ent_height, maxHeight);
                return dim;
            }
        };

        // No horizontal scrollbar, so long lines wrap and only vertical scrolling is possible.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(SHBorderFactory.createEmptyBorder());
        chatEntryPanel = new GbPanel();

        // In notify mode the send button is not placed in the layout, which leaves Enter as the
        // way to send.
        if (showNotifyButton){
            chatEntryPanel.add(scrollPane,0,0,1,1,1000,1000,GridBagConstraints.NORTH, GridBagConstraints.BOTH,new Insets(0,0,0,0));
            chatEntryPanel.add(notifyButton,1,0,1,1,0,0, GridBagConstraints.NORTH, GridBagConstraints.NONE,new Insets(4, 4,4,4));
        }else{
            chatEntryPanel.add(scrollPane,0,0,1,1,1000,1000,GridBagConstraints.NORTH, GridBagConstraints.BOTH,new Insets(5, 5,5,0));
            chatEntryPanel.add(sendButton,1,0,1,1,0,1, GridBagConstraints.NORTH, GridBagConstraints.NONE,new Insets(5, 0,5,5));
        }

        chat_ent.addKeyListener(this);
        sendButton.addActionListener(this);
        if (showNotifyButton){
            notifyButton.addActionListener(this);
        }
        // Starts with the notify button disabled; the text pane itself stays enabled, because
        // setEnabled always enables it.
        setEnabled(false);

        mainContentPanel = new JPanel(new BorderLayout());

        mainContentPanel.add(chatEntryPanel, BorderLayout.CENTER);
    }


    /**
     * @return the mainContentPanel
     */
    public JPanel getRootComponent() {
        return mainContentPanel;
    }

    /**
     * Time of the last typing notice; starting at 0 means the first key press always notifies.
     */
    long lastKeyNotificationTimeSent  = 0;
    @Override
    public void keyPressed(KeyEvent e) {



        int keycode = e.getKeyCode();
        if (keycode == KeyEvent.VK_ENTER) {
            // Consuming Enter keeps it from inserting a newline, and an empty pane sends nothing.
            e.consume();
            if (chat_ent.getText().length() > 0) {
                listener.invokeSendMessage();
            }
        }else{
            if (chat_ent.getText().length() > 0) {
                sendButton.setEnabled(true);
            }else{
                sendButton.setEnabled(false);
            }

            // Notify about typing at most once per second
            if ((System.currentTimeMillis() - lastKeyNotificationTimeSent) > 1000) {
                lastKeyNotificationTimeSent = System.currentTimeMillis();
                listener.notifyKeyTyped();
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // After a key changes the text, the pane's preferred height is pushed to the layout so the
        // box grows or shrinks.
        setChatEntHeight(chat_ent.getPreferredSize().height);
    }

    @Override
    public void keyTyped(KeyEvent e) {


    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Compares the event source against each button; notifyButton is null when it is not
        // shown, so only the send branch can match then.
        if (e.getSource() == sendButton){
            listener.invokeSendMessage();
        }else if (e.getSource() == notifyButton){
            listener.invokeNotifyMessage();
        }
    }

    public void setEnabled(boolean b) {
        // The text field stays enabled; use setInputEnabled to change it
        chat_ent.setEnabled(true);
        if (notifyButton != null){
            notifyButton.setEnabled(b);
        }
    }

    public String removeEnteredText() {
        // Takes the text, clears the pane, shrinks the box back to its empty height, disables send
        // and returns focus for the next message.
        String message = (chat_ent.getText());
        chat_ent.clear();
        setChatEntHeight(chat_ent.getPreferredSize().height);
        sendButton.setEnabled(false);
        chat_ent.requestFocusInWindow();
        return message;
    }

    public void setInputEnabled(boolean b) {
        chat_ent.setEnabled(b);
    }

}
