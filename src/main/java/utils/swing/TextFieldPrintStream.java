package utils.swing;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A print stream that appends what is printed to a text area. When the text grows past the
 * maximum, the oldest part is dropped and the header put back at the top. With update on, the
 * area scrolls to the newest text.
 */
public class TextFieldPrintStream extends PrintStream {

    private final AreaStream area;

    public TextFieldPrintStream(JTextArea textArea, String header) {
        this(new AreaStream(textArea, header));
    }

    private TextFieldPrintStream(AreaStream area) {
        super(area, true);
        this.area = area;
    }

    public void setUpdate(boolean update) {
        area.update = update;
    }

    /**
     * Maximum characters kept in the area.
     */
    public void setMax(int max) {
        area.max = max;
    }

    private static class AreaStream extends OutputStream {
        private final JTextArea textArea;
        private final String header;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        volatile boolean update = true;
        volatile int max = 100000;

        AreaStream(JTextArea textArea, String header) {
            this.textArea = textArea;
            this.header = header == null ? "" : header;
        }

        @Override
        public synchronized void write(int b) {
            pending.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            pending.write(b, off, len);
        }

        @Override
        public synchronized void flush() {
            if (pending.size() == 0) return;
            final String s = pending.toString();
            pending.reset();
            SwingUtilities.invokeLater(() -> append(s));
        }

        private void append(String s) {
            textArea.append(s);
            int len = textArea.getDocument().getLength();
            if (len > max) {
                String text = textArea.getText();
                int keep = Math.max(0, max * 3 / 4 - header.length());
                textArea.setText(header + text.substring(text.length() - Math.min(keep, text.length())));
            }
            if (update) textArea.setCaretPosition(textArea.getDocument().getLength());
        }
    }
}
