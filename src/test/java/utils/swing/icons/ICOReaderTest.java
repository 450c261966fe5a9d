package utils.swing.icons;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import utils.swing.color.ConfigurableColor;
import utils.swing.color.colorpicker.ColorPicker;

/**
 * The favicon the administration's branding screen previews is read back as it was drawn.
 */
public class ICOReaderTest {

	@Test
	public void sixteenBitIconShowsOpaqueInItsColours() throws Exception {
		int size = 16, bmp = 40 + size * size * 2 + size * 4;
		ByteBuffer ico = ByteBuffer.allocate(6 + 16 + bmp).order(ByteOrder.LITTLE_ENDIAN);
		ico.putShort((short) 0).putShort((short) 1).putShort((short) 1);
		ico.put((byte) size).put((byte) size).put((byte) 0).put((byte) 0).putShort((short) 1).putShort((short) 16).putInt(bmp).putInt(22);
		ico.putInt(40).putInt(size).putInt(size * 2).putShort((short) 1).putShort((short) 16).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
		for (int i = 0; i < size * size; i++) {
			ico.putShort((short) (31 << 10 | 16 << 5)); // orange in 5-5-5; the AND mask after it stays all clear
		}
		ICOReader.ImageList images = ICOReader.readIcoFile(ico.array());
		assertEquals(Integer.toHexString(0xFFF88000), Integer.toHexString(images.image16.getRGB(0, 0)));
		assertEquals(Integer.toHexString(0xFFF88000), Integer.toHexString(images.image16.getRGB(15, 15)));
	}

	@Test
	public void maskedPixelOfSixteenBitIconIsTransparent() throws Exception {
		int size = 16, bmp = 40 + size * size * 2 + size * 4;
		ByteBuffer ico = ByteBuffer.allocate(6 + 16 + bmp).order(ByteOrder.LITTLE_ENDIAN);
		ico.putShort((short) 0).putShort((short) 1).putShort((short) 1);
		ico.put((byte) size).put((byte) size).put((byte) 0).put((byte) 0).putShort((short) 1).putShort((short) 16).putInt(bmp).putInt(22);
		ico.putInt(40).putInt(size).putInt(size * 2).putShort((short) 1).putShort((short) 16).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
		ico.put(22 + 40 + size * size * 2 + 4, (byte) 0x80); // second mask row (y 14), first pixel
		ICOReader.ImageList images = ICOReader.readIcoFile(ico.array());
		assertEquals(0, images.image16.getRGB(0, 14) >>> 24);
		assertEquals(0xFF, images.image16.getRGB(1, 14) >>> 24);
		assertEquals(0xFF, images.image16.getRGB(0, 13) >>> 24);
	}

	@Test
	public void pngEntryIsReadAsItsPicture() throws Exception {
		BufferedImage picture = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				picture.setRGB(x, y, 0xFF2060A0);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		ByteBuffer ico = ByteBuffer.allocate(6 + 16 + png.size()).order(ByteOrder.LITTLE_ENDIAN);
		ico.putShort((short) 0).putShort((short) 1).putShort((short) 1);
		ico.put((byte) 32).put((byte) 32).put((byte) 0).put((byte) 0).putShort((short) 1).putShort((short) 32).putInt(png.size()).putInt(22);
		ico.put(png.toByteArray());
		ICOReader.ImageList images = ICOReader.readIcoFile(ico.array());
		assertEquals(Integer.toHexString(0xFF2060A0), Integer.toHexString(images.image32.getRGB(0, 0)));
		assertEquals(Integer.toHexString(0xFF2060A0), Integer.toHexString(images.image32.getRGB(31, 31)));
	}

	// ConfigurableColor, beside the icons among the Swing utilities, has no test class of its own.
	@Test
	public void colourPickedInTheColourWindowIsWrittenIntoTheRegisteredColour() throws Exception {
		Color colour = new Color(0x102030);
		new ConfigurableColor(colour, "picked colour", new JPanel());
		SwingUtilities.invokeAndWait(() -> {
			ConfigurableColor.showConfigurationUI();
			try {
				JList<?> list = (JList<?>) field("list");
				for (int i = 0; i < list.getModel().getSize(); i++) {
					if (String.valueOf(list.getModel().getElementAt(i)).equals("picked colour")) list.setSelectedIndex(i);
				}
				((ColorPicker) field("cp")).setColor(new Color(0xA0B0C0));
				((JFrame) field("configUI")).dispose();
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(0xFFA0B0C0, colour.getRGB());
	}

	private static Object field(String name) throws ReflectiveOperationException {
		java.lang.reflect.Field field = ConfigurableColor.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}
}
