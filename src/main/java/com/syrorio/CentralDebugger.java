package com.syrorio;

import com.syrorio.shelp.util.FixedByteBuffer;
import com.syrorio.utils.os.SystemInfo;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

import dortanix.jwutils.swing.JWAutomate;

import utils.stream.OpenByteArrayOutputStream;
import utils.swing.TextFieldPrintStream;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.customlaf.QuaneVikLookAndFeel;
import utils.swing.images.ImageLoader;

/**
 * The main debugging frame for people to use.
 */
public class CentralDebugger extends QuaneVikFrame
implements ActionListener, WindowListener, KeyListener
{
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM dd (EEE), HH:mm:ss.SSS");                   

	JPanel tracer = new JPanel();
	  JButton trace = new JButton("Trace");
	  JButton heap = new JButton("Memory Dump");
	  JButton tcopy = new JButton("Copy All");
	  JButton sshots = new JButton("SShots");
	  JTextArea tshow = new JTextArea();
	
	JPanel simulation = new JPanel();
	JTextField simname = new JTextField("SimulationOne");
	  JToggleButton record = new JToggleButton("Record");
	  JToggleButton playback = new JToggleButton("Play");
	  JLabel recstatus = new JLabel("");
	  ButtonGroup simgroup = new ButtonGroup();
	    
	JPanel logging = new JPanel();
      JToggleButton sclock = new JToggleButton("Scroll", true);
	  JButton lcopy = new JButton("Copy All");
	  JButton lmark = new JButton("Mark");
      JToggleButton bufA = new JToggleButton("10KB", false);
      JToggleButton bufB = new JToggleButton("100KB", true);
      JToggleButton bufC = new JToggleButton("1MB", false);
      JToggleButton bufD = new JToggleButton("5MB", false);
	  JTextArea logs = new JTextArea();
	  TextFieldPrintStream logstream;
	  
	JPanel logger = new JPanel();
	  JButton log = new JButton("Get Log");
	  
	JPanel switches = new JPanel();
	  JButton apply = new JButton("Apply");
	  
	JPanel counters = new JPanel();
	  JButton update = new JButton("Update");
      JButton reset = new JButton("Reset All");
      JToggleButton updateo = new JToggleButton("(Off)");
      JToggleButton updatef = new JToggleButton("(Fast)");
      JToggleButton updatem = new JToggleButton("(Medium)"); 
      JToggleButton updates = new JToggleButton("(Slow)");
	  
	JTabbedPane pane;
	JTextArea cshow = new JTextArea();
	
	File debugtxt;
	String sysinfo = "(NO SYSTEM INFO)";
	
	HashMap gens = new HashMap();
	HashMap feds = new HashMap();
	
	/**
	 * Holds the most recently constructed debugger. doCountersUpdateAndStop acts only on this one.
	 */
	static CentralDebugger INSTANCE = null;
	
	boolean cutDown;
	
	public CentralDebugger(String dir, String name, boolean cutDown)
	{
		super((cutDown ? "Session Console: " : "CDBG: ")+name);
		
		this.cutDown = cutDown;
		
		INSTANCE = this;
		
		// One trailing separator is removed so the path does not double it. For example "logs/"
		// and "logs" both give "logs/debug.txt".
		if (dir.endsWith(File.separator))
			dir = dir.substring(0, dir.length()-1);
		
		debugtxt = new File(dir+File.separator+"debug.txt");
		
		Field[] fields = CentralDebugging.class.getDeclaredFields();
		
		pane = new JTabbedPane();
		
		getContentPane().add(pane);		

		Object debug = new Object();
		// Bound with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Ctrl+Shift+D works while focus is on
		// any component inside the tabbed pane.
		pane.getInputMap(JTabbedPane.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
		    KeyStroke.getKeyStroke("control shift D"), debug);
		pane.getActionMap().put(debug, new DebugAction());
		
		pane.addTab("Logging", logging);
		pane.addTab("Tracing", tracer);
		
		// In cut-down mode Switches and Counters are hidden until DebugAction reveals them.
		if (!cutDown)
		{
			pane.addTab("Switches", switches);
		}
		if (!cutDown)
		{
			pane.addTab("Counters", counters);
		}
		
		// stuff up the logging to allow for updates
		
		logging.setLayout(new BorderLayout());
		
		JPanel buttons = new JPanel();
		logging.add(BorderLayout.NORTH, buttons);
		logging.add(BorderLayout.CENTER, new JScrollPane(logs));

		OpenByteArrayOutputStream bout = 
		    new OpenByteArrayOutputStream();

		PrintStream pout = new PrintStream(bout);
		
		sysinfo = SystemInfo.getFullInfo();
		
		pout.println(sysinfo);
		
		// A NullPointerException or IOException from the buffer is only printed, so the log view
		// then starts with the system info alone.
		try
        {
            FixedByteBuffer.INSTANCE.writeContentsTo(pout);
        }
		catch (NullPointerException x)
		{
		    x.printStackTrace();
		}
        catch (IOException x)
        {
            x.printStackTrace();
        }
		
		// The view is pre-filled with system info plus the buffered output. The stream created
		// next writes into this same text area.
		logs.setText(new String(
		    bout.getByteArray(), 0, bout.size()));

		bout = null;
		
		String header = sysinfo + "\r\n--- Log follows... ---\r\n" ; 
		logstream = new TextFieldPrintStream(logs, header);
		
		logs.setEditable(false);
		
		buttons.setLayout(new FlowLayout(FlowLayout.LEFT));
		
		// 100KB starts selected, but setMax is only called when a size button is pressed. Until
		// then the stream keeps its own limit.
		buttons.add(bufA);
		buttons.add(bufB);
		buttons.add(bufC);
		buttons.add(bufD);
		buttons.add(sclock);
		buttons.add(lcopy);
		buttons.add(lmark);
		
		ButtonGroup bg = new ButtonGroup();
		
		bg.add(bufA);
		bg.add(bufB); 
		bg.add(bufC); 
		bg.add(bufD);
		
		// stuff up the tracing to allow for updates
		
		tracer.setLayout(new BorderLayout());
		
		JPanel buttons1 = new JPanel();
		tracer.add(BorderLayout.NORTH, buttons1);
		tracer.add(BorderLayout.CENTER, new JScrollPane(tshow));

		tshow.setEditable(false);
		
		buttons1.setLayout(new FlowLayout(FlowLayout.LEFT));

		buttons1.add(heap);
		buttons1.add(trace);
		buttons1.add(tcopy);
		buttons1.add(sshots);
		
		// stuff up the counters to allow for updates
		
		counters.setLayout(new BorderLayout());
		
		JPanel buttons2 = new JPanel();
		counters.add(BorderLayout.NORTH, buttons2);
		counters.add(BorderLayout.CENTER, new JScrollPane(cshow));
		
		// fix the font of the counter panel
		
		cshow.setFont(new Font("Monospaced", Font.PLAIN, 
		    QuaneVikLookAndFeel.scale(12)));
		
		cshow.setEditable(false);
		
		buttons2.setLayout(new FlowLayout());
		buttons2.add(update);
		buttons2.add(reset);
		buttons2.add(updateo);
		buttons2.add(updatef);
		buttons2.add(updatem);
		buttons2.add(updates);
		
		ButtonGroup bg1 = new ButtonGroup();
		
		bg1.add(updateo);
		bg1.add(updatef);
		bg1.add(updatem);
		bg1.add(updates);
		
		// Off starts selected, so the counters do not refresh until a rate is picked or Update is
		// pressed.
		updateo.setSelected(true);
		
		// end of counter stuff up
		
		switches.setLayout(new BorderLayout());
		
		JPanel inner = new JPanel();
		switches.add(BorderLayout.CENTER, 
				new JScrollPane(inner,
						JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
						JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
		
		// Sorting by name gives the switches a stable order, because getDeclaredFields returns
		// fields in no guaranteed order.
		Arrays.sort(fields, new FieldComparator());
		
		int N = 0;
		
		// The public fields are counted first so the grid has exactly one row per public field,
		// holding a label and an editor. Non-public fields are not shown.
		for (int i=0; i<fields.length; i++)
		{
			fields[i].setAccessible(true);
			
			if (Modifier.isPublic(fields[i].getModifiers()))
				N++;
		}
		
		GridLayout gl = new GridLayout(N, 2);
		
		inner.setLayout(gl);
		
		for (int i=0; i<fields.length; i++)
		{
			fields[i].setAccessible(true);
			
			if (Modifier.isPublic(fields[i].getModifiers()))
			{
				inner.add(new JLabel(fields[i].getName()));
				
				// Only primitive boolean fields get a check box. Every other type is shown as its
				// string form in a text field. Both maps are keyed by field name, so apply can
				// pair each editor with its field.
				if (boolean.class.isAssignableFrom(fields[i].getType()))
				{
					JCheckBox cb = new JCheckBox();
					
					inner.add(cb);
					
					gens.put(fields[i].getName(), cb);
					feds.put(fields[i].getName(), fields[i]);
					
					try
					{
						cb.setSelected(((Boolean)fields[i].get(null)).booleanValue());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					JTextField tf = new JTextField();
					
					inner.add(tf);
					
					gens.put(fields[i].getName(), tf);
					feds.put(fields[i].getName(), fields[i]);
					
					try
					{
						tf.setText(""+fields[i].get(null));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
			JPanel buttons3 = new JPanel();
			
			switches.add(BorderLayout.NORTH, buttons3);
			
			buttons3.setLayout(new FlowLayout());
			
			buttons3.add(apply);
			
		// end of switches
			
			simgroup.add(record);
			simgroup.add(playback);
			simulation.setLayout(new FlowLayout(FlowLayout.CENTER));
			simulation.add(simname);
			simulation.add(record);
			simulation.add(playback);
			simulation.add(recstatus);
				
			
		heap.addActionListener(this);
		trace.addActionListener(this);
		tcopy.addActionListener(this);
		sshots.addActionListener(this);
		update.addActionListener(this);
      reset.addActionListener(this);
		updatef.addActionListener(this);
		updatem.addActionListener(this);
		updates.addActionListener(this);
		apply.addActionListener(this);
		sclock.addActionListener(this);
		lcopy.addActionListener(this);
		lmark.addActionListener(this);
		bufA.addActionListener(this);
		bufB.addActionListener(this);
		bufC.addActionListener(this);
		bufD.addActionListener(this);
		record.addActionListener(this);
		playback.addActionListener(this);
		
		addWindowListener(this);
		
		try
        {
            setIconImage(ImageLoader.getAsImage("images/svg/logos/quanevik-blue.svg,48"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
		
		setBounds(0, 0, 640, 480);
		
		setVisible(true);
		
		new UpdateThread().start();
	}
	
	/**
	 * Gets the print stream which the process
	 * can use to log stuff onto the debugger.
	 */
	public PrintStream getPrintStream()
	{
		return logstream;
	}
	
    /**
     * Forcibly turns on all metrics.
     */
    public static void forceMetricsOn()
    {
        CentralDebugging.ALL_METRICS = true;
    }
	
    /**
     * Forcibly turns off all metrics.
     */
    public static void forceMetricsOff()
    {
        CentralDebugging.ALL_METRICS = false;
    }
    
    /**
     * Tells the currently running counters panel to update one last time
     * and stop automatic updates.
     */
    static public void doCountersUpdateAndStop()
    {
        if (INSTANCE != null)
        {
            INSTANCE.updateo.setSelected(true);
            INSTANCE.updatef.setSelected(false);
            INSTANCE.updatem.setSelected(false);
            INSTANCE.updates.setSelected(false);
            INSTANCE.actionPerformed(INSTANCE.update);
        }
    }
	
	class UpdateThread extends Thread
	{
		public void run()
		{
			int N = 0;
			
						while (true)
						{
							try
							{
								// Each loop pass is one 100 ms tick, and N counts ticks since the
								// last refresh. Medium fires at 5 ticks (0.5 s) and slow at 25
								// ticks (2.5 s). Every refresh resets N, so changing mode restarts
								// the count.
								Thread.sleep(100);
							}
							catch (Exception e)
							{
							}
							
							// increment the ticker
							
							N++;
							
							// every tenth of a second
							
							if (updatef.isSelected())
							{
								actionPerformed(update);
								N = 0;
							}
							
							// every half a second
							
							if (updatem.isSelected() && N >= 5)
							{
								actionPerformed(update);
								N = 0;
							}
							
							// every two and a half seconds
							
							if (updates.isSelected() && N >= 25)
							{
								actionPerformed(update);
								N = 0;
							}
						}
			
			
		}
	}

	/*
	 * All actions in this GUI are being executed by ActionEvents
	 */
	
	public void actionPerformed(ActionEvent e)
	{
		Object o = e.getSource();
		
		actionPerformed(o);
	}
	
	class RecordingThread extends Thread
	{
		/**
		 * Counts down for four seconds on the status label. An interruption ends the countdown
		 * without any message.
		 */
		public void run()
		{
			try
			{
				recstatus.setText("Recording in 4...");
				recstatus.repaint();
				Thread.sleep(1000);
				recstatus.setText("Recording in 3...");
				recstatus.repaint();
				Thread.sleep(1000);
				recstatus.setText("Recording in 2...");
				recstatus.repaint();
				Thread.sleep(1000);
				recstatus.setText("Recording in 1...");
				recstatus.repaint();
				Thread.sleep(1000);
				recstatus.setText("Recording now...");
				recstatus.repaint();
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	int MARK = 0;
	
	/**
	 * Dispatches on the identity of the source component, so code can call it directly with a
	 * button, as UpdateThread and doCountersUpdateAndStop do.
	 */
	public void actionPerformed(Object o)
	{
		if (o == sclock)
		{
			logstream.setUpdate(sclock.isSelected());
		}
		else if (o == lcopy)
		{
			String data = logs.getText();	
			
			try
			{
				java.awt.datatransfer.Clipboard clipb =
				java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
				java.awt.datatransfer.StringSelection sel =
				new java.awt.datatransfer.StringSelection(data);
				clipb.setContents(sel, sel);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		else if (o == lmark)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("\r\n");
			sb.append("---------------------------------\r\n");
			// MARK is incremented before use, so marks are numbered 1, 2, 3 in order of presses.
			sb.append("             MARK "+
				(++MARK)+"\r\n");
			sb.append("---------------------------------\r\n");
			sb.append("\r\n");
			
			System.out.println(sb.toString());
		}
		else if (o == bufA)
		{
			// Sizes are decimal: 10KB is 10000, and 5MB is 5000000.
			logstream.setMax(10000);
		}
		else if (o == bufB)
		{
			logstream.setMax(100000);
		}
		else if (o == bufC)
		{
			logstream.setMax(1000000);
		}
		else if (o == bufD)
		{
			logstream.setMax(5000000);
		}
		else if (o == sshots)
		{
			// ask user what file to write to
			
			FileDialog fd = new FileDialog(this);
			
			fd.setMode(FileDialog.SAVE);
			fd.setVisible(true);
			
			// getFiles may not exist on every runtime, so it is looked up
			// by reflection with a fallback to the single selected file.
			
			File[] files;
			
			// If getFiles cannot be called, the single directory and file chosen in the dialog are
			// used instead.
			try
			{
				Method m = fd.getClass().getMethod("getFiles");
				files = (File[]) m.invoke(fd);
			}
			catch (Throwable t)
			{
				files = new File[1];
				files[0] = new File(new File(fd.getDirectory()),fd.getFile());
			}
			
			if (files != null && files.length > 0)
			{
				File parent = files[0].getParentFile();
				String file = files[0].getName();		
				
				System.out.println("Selected file "+files[0]);
				
				Frame[] frames = Frame.getFrames();
				
				// The check ignores case and matches any name ending in "html". "shots" becomes
				// "shots.html", and "shots.HTML" is kept as it is.
				if (!file.toLowerCase().endsWith("html"))
				{
					file = file+".html";
				}
				
				System.out.println("Target file "+file);
				
				File target = new File(parent, file);
				
				System.out.println("Dumping screenshots to "+target);
				
				try
				{
					JWAutomate.dumpScreenshots(frames,
							target, false, 
							new Class[] 
							   {
									JLabel.class, 
									javax.swing.AbstractButton.class,
									Scrollbar.class
							   }
					);
				}
				catch (Exception x)
				{
					x.printStackTrace();
				}
			}
		}
		else if (o == tcopy)
		{
			String data = tshow.getText();	
			
			try
			{
				java.awt.datatransfer.Clipboard clipb =
				java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
				java.awt.datatransfer.StringSelection sel =
				new java.awt.datatransfer.StringSelection(data);
				clipb.setContents(sel, sel);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		else if (o == heap)
		{
			FileDialog fd = new FileDialog(this, "Save Memory Dump", FileDialog.SAVE);
			fd.setVisible(true);
			
			String dir = fd.getDirectory();
			String targetFile = null;
			
			// nothing to do if the dialog was cancelled
			if (dir != null && fd.getFile() != null)
			{
				// The separator is added only when missing, so the directory and file name are
				// always joined by exactly one.
				if (!dir.endsWith(File.separator))
				{
					dir = dir+File.separator;
				}
				
				targetFile = dir+fd.getFile();
			}
			
			if (targetFile != null)
			{
				System.out.println("[MemoryTracking] Dumping heap to '"+targetFile+"' now");

				try
				{
					// The heap dumper is looked up by reflection as it may not be available at runtime.
					
					Class.forName("utils.progtools.HeapDumper").getMethod("dumpHeap", new Class[]{String.class,boolean.class}).invoke((Object)null, new Object[]{targetFile, Boolean.TRUE});
				}
				catch(Throwable t)
				{
					// Catch throwable as it could be NoClassDefFound Error or something.
					t.printStackTrace();
				}
			}
		}
		else if (o == trace)
		{
			StringBuffer sb = new StringBuffer();
			
			try
			{
				// Produces one block per thread: its id and name, one tab-indented "at" line per
				// frame, then a blank line.
				Method method = 
					Thread.class.getMethod("getAllStackTraces");
				Map map = (Map) method.invoke(null);
				Object[] keys = map.keySet().toArray();
				
				for (int i=0; i<keys.length; i++)
				{
					Thread th = (Thread)keys[i];
					StackTraceElement[] stack =
						(StackTraceElement[]) map.get(th);
					sb.append("(id "+CentralDebugging.getThreadID(th)+") "+th.getName()+"\n");
					
					for (int k=0; k<stack.length; k++)
					{
						sb.append("\tat "+stack[k]+"\n");
					}
					
					sb.append("\n");
				}
				
				tshow.setText(sb.toString());
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		else if (o == reset)
		{
			// Metrics are switched on before clearing, so counting resumes from zero.
			CentralDebugging.ALL_METRICS = true;
			CentralDebugging.clearAllMetrics();
		}
		else if (o == update)
		{
			// Every refresh forces metrics on and records a "test" timer before taking the
			// snapshot.
			CentralDebugging.ALL_METRICS = true;
			CentralDebugging.timerStart("test");
			CentralDebugging.timerStop("test");
			HashMap map = CentralDebugging.getMetricsSnapshot();
			Object[] keys = map.keySet().toArray();
			// Keys are sorted so each counter keeps the same line from one refresh to the next.
			Arrays.sort(keys);
			StringBuffer sb = new StringBuffer();
			
			sb.append(sdf.format(new Date()));
			sb.append("\n\n");
			
			for (int i=0; i<keys.length; i++)
			{
				sb.append(keys[i]+" = "+map.get(keys[i]));
				sb.append("\n");
			}
			
			sb.append("\n");
			sb.append(CentralDebugging.getTimerSummary());
			
			cshow.setText(sb.toString());
			cshow.repaint();
		}
		else if (o == apply)
		{
			Object[] keys = feds.keySet().toArray();
			
			for (int i=0; i<keys.length; i++)
			{
				Field field = (Field) feds.get(keys[i]);
				JComponent comp = (JComponent) gens.get(keys[i]);
				
				try
				{
					if (comp instanceof JCheckBox)
					{
						// The Boolean is unboxed by reflection into the primitive boolean field.
						field.set(null, new Boolean(((JCheckBox)comp).isSelected()));
					}
					else
					{
						JTextField tf = (JTextField) comp;
						String val = tf.getText();
						
						if (Long.class.isAssignableFrom(field.getType()))
						{
							field.set(null, new Long(val));
						}
						else if (Integer.class.isAssignableFrom(field.getType()))
						{
							field.set(null, new Integer(val));
						}
						else if (Double.class.isAssignableFrom(field.getType()))
						{
							field.set(null, new Double(val));
						}
						else if (String.class.isAssignableFrom(field.getType()))
						{
							field.set(null, val);
						}
						else if (Float.class.isAssignableFrom(field.getType()))
						{
							field.set(null, new Float(val));
						}
						else if (Short.class.isAssignableFrom(field.getType()))
						{
							field.set(null, new Short(val));
						}
						else if (Character.class.isAssignableFrom(field.getType()))
						{
							// Only the first character of the text is stored.
							field.set(null, new Character(val.charAt(0)));
						}
					}
				}
				catch (Exception x)
				{
					x.printStackTrace();
				}
			}
			
			CentralDebugging.applyDebugSettings();
		}
	}
	
	public void windowActivated(WindowEvent e) {}
	
	public void windowClosed(WindowEvent e) {}

	public void windowClosing(WindowEvent e) {}
	
	public void windowDeactivated(WindowEvent e) {}
	
	public void windowDeiconified(WindowEvent e) {}
	
	public void windowIconified(WindowEvent e) {}
	
	public void windowOpened(WindowEvent e) {}
	
	// our simple sorter which just sorts fields by name

	class FieldComparator implements Comparator
	{	
		public int compare(Object arg0, Object arg1)
		{
			Field f1 = (Field) arg0;
			Field f2 = (Field) arg1;
			
			return f1.getName().compareTo(f2.getName());
		}
	}
	
	class DebugAction extends AbstractAction
	{

		public void actionPerformed(ActionEvent e)
        {
			System.out.println("[CentralDebugger] debugging enabled");
			
			// The extra tabs are added only once, because clearing cutDown makes repeat presses
			// only print. They are appended after Logging and Tracing.
			if (cutDown)
			{
				cutDown = false;
				pane.addTab("Switches", switches);
				pane.addTab("Counters", counters);
			}
        }
	}
	
	ArrayList keys = new ArrayList();
	
	/**
	 * Key codes pile up until any key is released and clears the list, so Shift, Control and D
	 * must all be held down together to match.
	 */
	public void keyPressed(KeyEvent e)
    {
        keys.add(new Integer(e.getKeyCode()));
        
        if (keys.contains(new Integer(KeyEvent.VK_SHIFT)) &&
            keys.contains(new Integer(KeyEvent.VK_CONTROL)) &&
            keys.contains(new Integer(KeyEvent.VK_D)))
        {
            System.out.println("[CentralDebugger] debugging enabled");
            
			if (cutDown)
			{
				cutDown = false;
				pane.addTab("Switches", switches);
				pane.addTab("Counters", counters);
			}
        }
    }

	public void keyReleased(KeyEvent e)
    {
        keys.clear();
    }

	public void keyTyped(KeyEvent e)
    {
        
    }
}
