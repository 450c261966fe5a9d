/*
 * A JTextField subclass that adds no fields or behavior.
 */
package com.syrorio.shelp.tech.admin.subsections.serversettings;

import javax.swing.JTextField;

public class IgnoreKeyListenerTextField extends JTextField
{
}
