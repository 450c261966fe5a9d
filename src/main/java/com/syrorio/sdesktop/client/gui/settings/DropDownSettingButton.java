/*
 * Turns a fire setting button into a drop-down. A click opens a popup under the button, as wide as
 * the button, with one item per option labelled by toString. Choosing an item sets the value,
 * updates the label to "title: value", and fires the tool action. update pulls the current value
 * from the setting through the same setValue path.
 */
package com.syrorio.sdesktop.client.gui.settings;

import com.syrorio.sdesktop.client.settings.api.AbstractFireSessionSetting;
import com.syrorio.shelp.images.ClientSharedIcons;

import java.awt.Dimension;

import javax.swing.JMenuItem;
import javax.swing.event.ChangeListener;

import utils.swing.components.JSmartPopupMenu;
import utils.swing.images.ImageLoader;

public class DropDownSettingButton<T> extends FireSettingButton<T> {

    /**
     * Items appear in array order; the array is kept as passed.
     */
    final T[] options;

    public DropDownSettingButton(AbstractFireSessionSetting sessionSetting, ChangeListener listener, T[] options) {
        super(sessionSetting, listener);
        this.options = options;
    }

    @Override
    protected void initButtonUI() {
        super.initButtonUI();
        // Replaces whatever icon super.initButtonUI placed on iconLabel with a down arrow.
        iconLabel.setIcon(ImageLoader.getImageIcon(ClientSharedIcons.GLYPH_DOWN_ARROW));
    }

    @Override
    protected void buttonPressed() {
        JSmartPopupMenu menu = new JSmartPopupMenu() {
            @Override
            public Dimension getPreferredSize() {
                Dimension preferredSize = super.getPreferredSize();
                // Only the width is overridden, with the root component's current width; the
                // height stays at the menu's default.
                preferredSize.width = DropDownSettingButton.this.getRootComponent().getWidth();
                return preferredSize;
            }
        };
        for (T option : options) {
            JMenuItem item = new JMenuItem(option.toString());
            item.addActionListener(e -> {
                setValue(option);
                // The value is set before the action fires.
                fireToolActioned();
            });
            menu.add(item);
        }
        menu.show(getRootComponent(), 0, getRootComponent().getHeight());
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
        text.setText(sessionSetting.title + ": " + value);
    }

    @Override
    public void update() {
        // Uses setValue so that the label text is refreshed along with the value.
        setValue((T) ((AbstractFireSessionSetting)sessionSetting).getCurrentValue());
    }
}
