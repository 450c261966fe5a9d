/*
 * Launches Remote Support customer processes for testing, driven either by buttons in a Swing
 * window or by commands from a remote test controller. main collects every declared method whose
 * name begins with "test" into the shared tests list, seeds the shared Random, opens the report
 * server and then builds TestUI, which makes one button per collected test. A click copies the
 * customer count and server URL into static fields and starts a Driver thread, which calls
 * runOneTestcase once per customer. runOneTestcase builds a Properties set, lets the chosen test
 * method fill it through configureCustomer, and forks the app with it.
 */
package com.syrorio.tests;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import dortanix.jwutils.JWSystem;
import dortanix.jwutils.swing.JWAutomate;
import dortanix.jwutils.test.JWTestControl;
import dortanix.jwutils.test.JWTestable;
import dortanix.jwutils.test.JWTesting;
import dortanix.updater.JWLaunchProperties;

import valriza.message.Message;
import utils.progtools.Counter;
import utils.swing.aa.AntiAliasingEnforcer;
import utils.swing.customlaf.QuaneVikFrame;
import utils.swing.dialog.glassdialog.SHGlassOptionPane;
import utils.swing.layout.GbPanel;
import utils.swing.listeners.SystemExitWindowListener;

/**
 * Test harness that launches Remote Support customer instances, either from
 * its own UI or on command from a test controller.
 * Every method whose name starts with "test" is picked up as a testcase.
 */
public class CustomerTest
{
    /**
     * Seeded from the clock in main and printed as "[Seed]", so the random test choices and
     * customer names of a run can be traced to that seed. runOneTestcase and configureCustomer
     * need main to have set it first.
     */
    static Random r;
    
    /**
     * Filled once by main before TestUI is built. TestUI adds one button per entry, and
     * runOneTestcase picks from it by name or by random index.
     */
    static ArrayList<Method> tests = new ArrayList();
    /**
     * Per-test run counts keyed by method name, printed before each run.
     */
    static Counter counter = new Counter();
    
    static JWTesting jwa;
    static TestUI testui;
    /**
     * Where test control was handed. When it is non-null, configureCustomer passes it to each
     * customer as INFO_CUST_DEFER.
     */
    static String CONTROL_DEFERRED = null;
    static int overallMachines;
    
    public static void main(String[] args) throws Exception
    {
        AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
        QuaneVikFrame.setLnf();
        
        // getDeclaredMethods returns methods in no guaranteed order, so the button order and the
        // index used for a random pick can differ between JVMs.
        Method[] methods = CustomerTest.class.getDeclaredMethods();
        for(int i=0;i<methods.length;i++)
        {
            String name = methods[i].getName();
            if(name.startsWith("test"))
            {
                System.out.println("[Testcase] "+name.substring("test".length()));
                tests.add(methods[i]);
            }
        }
        long seed = System.currentTimeMillis();
        r = new Random(seed);
        System.out.println("[Seed] "+seed);
        
        // The report server on CU_PORT, passed as jwa to every runOneTestcase call.
        jwa = JWTesting.createReportServer(TestUtils.CU_PORT);

        // Built last so that tests is already full when its constructor adds the test buttons.
        testui = new TestUI();
    }
    
    /**
     * totalMachines and baseurl are written from the UI fields on every click, with baseurl also
     * set on each controller call. Driver and configureCustomer read them on other threads.
     */
    static int totalMachines;
    static String baseurl;
    static Font font;
    static String passw;
    
    /**
     * Window with a manual tab and a test-control tab. As JWTestable it also takes controller
     * commands through call and is told when the controller connection is lost.
     */
    static class TestUI extends JFrame implements ActionListener, JWTestable
    {
        JTabbedPane tabs = new JTabbedPane();
        GbPanel main = new GbPanel();
        
        JTextField jpw = new JTextField();
        JTextField url = new JTextField();
        
        JTextField tchost = new JTextField("localhost");
        
        Insets is = new Insets(3,3,3,3);
        
        /**
         * Next free grid row in the manual tab. Each add helper places its component at H and
         * increments it, so rows appear in call order.
         */
        int H = 0;
        
        GbPanel tcon = new GbPanel();
        
        public TestUI()
        {
            getContentPane().add(tabs);
            tabs.addTab("Manual Control",new JScrollPane(main));
            tabs.addTab("Test Control",tcon);
            tcon.add(new JLabel("Defer control to"),0,0,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,is);
            tcon.add(tchost,1,0,1,1,1,1,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,is);
            JButton defer = new JButton("Defer Control");
            defer.addActionListener(this);
            tcon.add(defer,1,1,1,1,1,1,GridBagConstraints.EAST,GridBagConstraints.NONE,is);
            // Filler with weights of 100 takes the spare space, so the label, field and button
            // stay at the top left.
            tcon.add(new JPanel(),1,2,1,1,100,100,GridBagConstraints.CENTER,GridBagConstraints.BOTH,is);
          
            // Guess the URL to the update dir
            String upd = JWSystem.getUpdateURL();
            // For example, an update URL ending in ".../x/access/" becomes ".../x/". The next
            // check handles the form without the trailing slash, and after the first strip it no
            // longer matches.
            if(upd.endsWith("access/")) upd = upd.substring(0,upd.length()-"access/".length());
            if(upd.endsWith("access")) upd = upd.substring(0,upd.length()-"access".length());
            url.setText(upd);
            
            main.add(new JLabel("Total Customers"),0,H,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE,is);
            main.add(jpw,1,H,1,1,100,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,is); H++;
            // Defaults to one customer. The field must hold an integer, because actionPerformed
            // parses it for every button.
            jpw.setText("1");
            
            main.add(new JLabel("Server URL"),0,H,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE,is);
            main.add(url,1,H,1,1,100,1,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,is); H++;
            
            // Driver matches this text with contains("Random Mix") and then picks a random test
            // for each customer.
            addButton("Random Mix");
            
            for(int i=0;i<tests.size();i++)
            {
                Method m = tests.get(i);
                addButton(m.getName());
            }
            main.add(new JLabel("Test Controls",JLabel.CENTER),0,H,1,1,1,1,GridBagConstraints.WEST,GridBagConstraints.NONE,is);H++;
            
            // Vertical filler with weighty 1000 absorbs extra height, so the buttons pack at the
            // top.
            main.add(new JPanel(),0,H++,1,1,1,1000,GridBagConstraints.SOUTH,GridBagConstraints.VERTICAL,is);
            
            setBounds(50,50,500,500);
            setVisible(true);
            addWindowListener(new SystemExitWindowListener());
            
            // Off by default. When set, ShareThread hands control away without a click.
            if(JWLaunchProperties.getBooleanProperty("AUTO_DEFER_CONTROL",false))
            {
                System.out.println("[Testing] Will automatically defer test control if possible");
                (new ShareThread()).start();
            }
        }
        
        /**
         * Runs the automatic deferral off the event thread. On success it stores the returned
         * value in CONTROL_DEFERRED and shows it. On IOException it only prints the trace, and
         * control stays local.
         */
        class ShareThread extends Thread
        {
            public void run()
            {
                try
                {
                    CONTROL_DEFERRED = JWTestControl.shareJWT(TestUI.this,TestUtils.TESTCONTROL_MCPORT);
                    SHGlassOptionPane.showMessageDialog(TestUI.this,"Deferring control to "+CONTROL_DEFERRED,"Deferring Control",null,"Close");
                }
                catch(IOException x)
                {
                    x.printStackTrace();
                }
            }
        }
            
        public void addToggleButton(String s, boolean state)
        {
            JToggleButton button = new JToggleButton(s,state);
            button.addActionListener(this);
            main.add(button,1,H++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,is);
        }
        public void addButton(String s)
        {
            JButton button = new JButton(s);
            button.addActionListener(this);
            main.add(button,1,H++,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,is);
        }
        
        public void actionPerformed(ActionEvent e)
        {
            actionPerformed(e.getSource());
        }
        /**
         * Every button is handled here, and its text picks the action. Both fields are read before
         * the Defer Control check, so the count must parse for every button, Defer Control
         * included.
         */
        public void actionPerformed(Object o)
        {
            AbstractButton button = (AbstractButton)o;
            String text = button.getText();
            totalMachines = Integer.parseInt(jpw.getText());
            baseurl = url.getText();
       
            if(text.contains("Defer Control"))
            {
                String host = tchost.getText();
                try
                {
                    // CONTROL_DEFERRED is set only after shareJWT returns. A failed attempt keeps
                    // the previous value and only shows the error.
                    JWTestControl.shareJWT(this,host,TestUtils.TESTCONTROL_PORT);
                    CONTROL_DEFERRED = host;
                    SHGlassOptionPane.showMessageDialog(this,"Deferring control to "+host,"Deferring Control",null,"Close");
                }
                catch(IOException x)
                {
                    SHGlassOptionPane.showMessageDialog(this,"Failed to defer control to "+host
                            +" ("+x+")","Failed to defer control",null,"Close");
                }
                return;
            }
               
            // Runs on a Driver thread, so the sleeps between launches don't block the event
            // thread.
            Driver bg = new Driver(text,button.isSelected());
            bg.start();
        }
        
        @Override
        public String getTestableAppName()
        {
            return TestUtils.APP_RS_CUST_TEST;
        }
        @Override
        public void call(String str, Message m) throws IOException
        {
            try
            {
                baseurl = url.getText();
                if(str.contains(TestUtils.RSC_CMD_startCustomer))
                {
                    runOneTestcase(jwa,"testCustomer");
                }
            }
            catch(Exception x)
            {
                IOException tmp = new IOException("Failed "+x);
                tmp.initCause(x);
                throw tmp;
            }
        }
        
        @Override
        public void testControlConnectionFailed()
        {
            System.out.println("[Testing] JWTestControl connection failed, exiting");
            try
            {
                JWTesting.reportFail("JWTestControl connection failed to CustomerTest","");
            }
            catch(Throwable t)
            {
                t.printStackTrace();
            }
            System.exit(1); // force an exit
        }
    }
    
    /**
     * Launches totalMachines customers one at a time, 2.5 s apart. With a count of 3, launches
     * start at about 2.5, 5 and 7.5 s. For "Random Mix" each launch picks a random test; otherwise
     * mode is the test method name itself. A failure stops the remaining launches. Either way it
     * then waits 20 s and prints the finish line.
     */
    static class Driver extends Thread
    {
        String mode;
        boolean sel;
        public Driver(String mode, boolean sel)
        {
            this.mode = mode;
            this.sel = sel;
        }
        public void run()
        {
            try
            {
                if(mode.contains("Random Mix"))
                {
                    for(int i=0;i<totalMachines;i++)
                    {
                        Thread.sleep(2500);
                        runOneTestcase(jwa,null);
                    }
                }
                else{
                    for(int i=0;i<totalMachines;i++)
                    {
                        Thread.sleep(2500);
                        runOneTestcase(jwa,mode);
                    }
                }
            }
            catch(Throwable t)
            {
                t.printStackTrace();
            }
            
            JWAutomate.sleep(20000); // wait 20 seconds after finish
            
            System.out.println("[Testing] All Testing FINISHED");
        }
    }
    
    /**
     * Runs one test chosen by case-insensitive name, or a random one when name is null. The order
     * matters: prepareTestInstance sets up props, the test method then adds its settings to the
     * same props, and only then is Remote Support forked with them. A test method must be an
     * instance method taking one Properties argument, since it is invoked on a new CustomerTest
     * with props.
     */
    public static void runOneTestcase(JWTesting jwa, String name) throws Exception
    {
        Method method = null;
        if(name != null)
        {
            // Run a specific test
            for(int i=0;i<tests.size();i++)
            {
                method = tests.get(i);
                if(method.getName().equalsIgnoreCase(name))
                    break;
            }
        }
        else
        {
            // Run a RANDOM test
            int choice = r.nextInt(tests.size());
            method = tests.get(choice);
        }
        // substring(4) drops the "test" prefix. The count is read before the increment, so a first
        // run prints x0.
        System.out.println("[Testing] running testcase "+method.getName().substring(4)+" (already run x"+counter.getInt(method.getName(),0)+")");
        counter.add(method.getName(),1.0);
        
        Properties props = new Properties();
        props.setProperty("TEST_AM_TESTING","true");
        jwa.prepareTestInstance(props);
        method.invoke(new CustomerTest(),props);
        
        JWSystem.forkVirtualApp("Remote Support",props,new String[0]);
    }
    
    public void configureCustomer(Properties props, boolean http)
    {
        // Replace the scheme of the base URL with http or udp
        String tmp = baseurl.substring(baseurl.indexOf(':'));
        if(http) tmp = "http"+tmp;
        else tmp = "udp"+tmp;
        System.out.println("URL will be "+tmp);
        props.setProperty("INFO_CUST_URL",tmp);
        props.setProperty("INFO_CUST_NAME","Test Customer "+Math.abs(r.nextInt()));
        
        if(CONTROL_DEFERRED != null) props.setProperty("INFO_CUST_DEFER",CONTROL_DEFERRED);
    }

    /**   ######################## Child Processes / Tests ######################## */
    
    //Basic Customer Test
    public void testCustomer(Properties props) // HTTP
    {
        // main picks this method up through its "test" prefix. It configures HTTP and reports an
        // attempt to the harness, passing 120000 as the last argument.
        configureCustomer(props,true);
        JWTesting.reportAttempt("Remote Support Customer Join Queue","",120000);
    }
}
