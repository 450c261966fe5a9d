package utils.swing.cui.types;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utils.swing.cui.types.fields.CheckBoxField;
import utils.swing.cui.types.fields.ComboBoxField;
import utils.swing.cui.types.fields.FileChooserField;
import utils.swing.cui.types.fields.RadioButtonField;
import utils.swing.cui.types.fields.TextAreaField;
import utils.swing.cui.types.fields.TextField;

/**
 * Builds fields back from the XML that their toXML wrote: one CUIField element per field, its type
 * attribute naming the kind of field.
 */
public class CUIFieldRepository {

	public static CUIField fieldFromXML(Element element) {
		String type = element.getAttribute("type");
		switch (type) {
		case "textfield":
			return TextField.fromXML(element, null);
		case TextAreaField.TEXTAREAFIELD_TYPE:
			return TextAreaField.fromXML(element, null);
		case CheckBoxField.CHECKBOX_TYPE:
			return CheckBoxField.fromXML(element, null);
		case RadioButtonField.RADIOBUTTON_TYPE:
			return RadioButtonField.fromXML(element, null);
		case FileChooserField.FILECHOOSER_TYPE:
			return FileChooserField.fromXML(element, null);
		case ComboBoxField.COMBOBOX_TYPE:
			return ComboBoxField.fromXML(element, null);
		case LabelField.LABEL_TYPE:
			return LabelField.fromXML(element, null);
		default:
			System.out.println("[CUIFieldRepository] Unknown field type " + type);
			return null;
		}
	}

	/**
	 * The fields in the given XML, in order. XML that does not parse gives no fields.
	 */
	public static CUIField[] fieldsFromXML(String xml) {
		ArrayList<CUIField> fields = new ArrayList<>();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader("<CUIFields>" + xml + "</CUIFields>"))).getDocumentElement();
			NodeList list = root.getElementsByTagName("CUIField");
			for (int i = 0; i < list.getLength(); i++) {
				CUIField field = fieldFromXML((Element) list.item(i));
				if (field != null) {
					fields.add(field);
				}
			}
		}
		catch (Exception e) {
			System.out.println("[CUIFieldRepository] Unable to read fields: " + e);
		}
		return fields.toArray(new CUIField[0]);
	}
}
