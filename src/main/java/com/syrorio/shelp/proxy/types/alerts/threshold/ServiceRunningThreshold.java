/*
 * Reports whether a system service whose name matches a simple pattern is running, by asking the
 * operating system directly rather than using the process list in Stats. machineStats converts
 * nameMatch to a pattern and calls isServiceRunning, treating only a result of 1 as running, so 0
 * and -1 both count as not running. isServiceRunning tries WMI on Windows and launchctl on macOS;
 * on Linux it tries initctl, then systemctl, then service, returning at the first matching entry.
 * The Linux tool paths are found once per class through cached static lookups, and main runs a
 * single check from the command line.
 */
package com.syrorio.shelp.proxy.types.alerts.threshold;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Alert;

import java.io.File;
import java.util.Properties;
import java.util.regex.Pattern;

import dortanix.jwutils.JWWmi;
import dortanix.jwutils.wmi.JWWmiQueryResult;

import valriza.message.Message;
import utils.osstats.Stats;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.string.CharStack;
import utils.string.SimpleRegex;

public class ServiceRunningThreshold extends Alert
{
    public static final Object ID="ServiceRunningTrigger";

    public ServiceRunningThreshold()
    {
    }

    /** Return true if the given alert can create a corollary (a secondary alert that triggers when this alert resets) */
    @Override
    public boolean canCreateCorollary() { return(true); }

    // Human readable content
    @Override public String getTypeNameKey() { return("ALERT_SERVICE_RUN_NAME"); }
    @Override public String getTypeDescKey() { return("ALERT_SERVICE_RUN_DESC"); }
    @Override public String getTypeIconKey() { return("images/svg/computing/window.svg,48"); }
    @Override public String getTypeOverlayKey() { return("images/svg/users/runner.svg,24"); }

    @Override
    public String getDefaultName()
    {
        if( running ) return(Language.get("ALERT_SERVICE_RUNNING",new Object[]{nameMatch}));
            else return(Language.get("ALERT_SERVICE_NOTRUNNING",new Object[]{nameMatch}));
    }

    @Override
    public Alert createCorollary()
    {
        // The copy keeps nameMatch and flips running, so one alert fires while the service runs
        // and the other while it does not.
        ServiceRunningThreshold clone=(ServiceRunningThreshold)this.cloneWithNewID();
        clone.running=!clone.running;
        return(clone);
    }

    /**
     * Starts null, unlike the process alert; it is given a value by setTriggerOnService or
     * fromMessage.
     */
    private String nameMatch=null;
    private boolean running=true;

    public void setTriggerOnService(String nameMatch,boolean running)
    {
        this.running=running;
        this.nameMatch=nameMatch;
    }

    public String getServiceName() { return(nameMatch); }
    public boolean getTriggerIfRunning() { return(running); }

    @Override
    public boolean isServerSideOnly()
    {
        return(false);
    }

    @Override
    public void toMessage(Message message)
    {
        super.toMessage(message);
        // Same order as fromMessage reads them: the name first, then the flag.
        message.append(nameMatch);
        message.append(running);
    }

    @Override
    public void fromMessage(Message message)
    {
        super.fromMessage(message);
        nameMatch=message.getNextString();
        running=message.getNextBoolean();
    }

    @Override
    public void machineStats(Stats stats)
    {
        if(CentralDebugging.ALERT_SERVICE_RUNNING_DEBUG) System.out.println("[ServiceRunningThreshold] Checking to see "+"if process "+nameMatch+" running="+running);

        Pattern pattern=SimpleRegex.simpleToPattern(nameMatch,false);

        int result=isServiceRunning(pattern);
        // Unknown (-1) is folded into not running, so with running false a service that cannot be
        // detected still triggers the alert.
        boolean isRunning=result==1;

        boolean state;
        if( running && isRunning ) state=true;
            else if( !running && !isRunning ) state=true;
            else state=false;

        if(CentralDebugging.ALERT_SERVICE_RUNNING_DEBUG) System.out.println("\tResult is running="+running+" and isRunning="+isRunning+". Final state="+state);
        updateTriggeredState(state);
    }

    // ==================================================================================================================================

    /**
     * Return whether the given service is running (and if so, '1'), not running (and if so, '0'), or unknown (if so, '-1')
     */
    private static int isServiceRunning(Pattern pattern)
    {
        // On Windows a query result with properties always ends the method in this block;
        // otherwise control falls through to the later checks and finally to -1.
        if(OS.isWindows())
        {
            // Both the internal Name and the DisplayName are fetched, so the pattern can match
            // either form.
            JWWmiQueryResult result=JWWmi.runQuery("SELECT DisplayName,Name,State FROM Win32_Service");

            if(result.hasProperties())
            {
                for(Properties p : result.getProperties())
                {
                    String name=p.getProperty("Name");
                    String displayName=p.getProperty("DisplayName");
                    String serviceState=p.getProperty("State");

                    if(CentralDebugging.ALERT_SERVICE_RUNNING_DEBUG) System.out.println("\t[ServiceRunningThreshold] Checking "+name+" / "+displayName+" / "+serviceState);

                    // && binds tighter than ||, so each name is null-checked before its own match
                    // test.
                    if( name!=null && pattern.matcher(name).matches() || displayName!=null && pattern.matcher(displayName).matches() )
                    {
                        // The first matched entry decides; a later service that also matches is
                        // never examined, and any letter case of the state word is accepted.
                        if( serviceState.equalsIgnoreCase("running") )
                        {
                            if(CentralDebugging.ALERT_SERVICE_RUNNING_DEBUG) System.out.println("\t[ServiceRunningThreshold] Matched service is running");
                            return(1);
                        }
                        return(-1); // We matched the service, and it's not running
                    }
                }

                // Apparently we didn't find it in the list
                return(-1);
            }
        }

        if(OS.isMacOS())
        {
            RunCommandGetOutput.CommandResponse commandResponse=RunCommandGetOutput.runCommand(new String[]{"launchctl","list"});
            if(commandResponse!=null && commandResponse.stdout!=null)
            {
                CharStack stack=new CharStack(commandResponse.stdout);
                // launchctl list prints a header row, then rows of PID, status and label separated
                // by whitespace.
                stack.popUntil('\n',false); // Toss the first line
                stack.popWhitespace();

                while(!stack.isEmpty())
                {
                    // Three tokens are read per row in order; the status token is read only to
                    // step past it.
                    String pid=stack.popText(true);
                    stack.popWhitespace();
                    String status=stack.popText(true);
                    stack.popWhitespace();
                    String label=stack.popText(true);
                    stack.popWhitespace();

                    if( label!=null && pattern.matcher(label).matches() )
                    {
                        // A PID column of '-' means the job is loaded but has no process, so it
                        // counts as not running; any other value counts as running.
                        if( !pid.equalsIgnoreCase("-") ) return(1);
                        return(0);
                    }
                }
            }
        }

        if(OS.isLinux())
        {
            String initCtl=getInitctlCommand();
            if(initCtl!=null)
            {
                RunCommandGetOutput.CommandResponse commandResponse=RunCommandGetOutput.runCommand(new String[]{initCtl,"list"});
                if( commandResponse!=null && commandResponse.stdout!=null )
                {
                    // Lines from initctl list look like 'name start/running, process 123'; cutting
                    // at the first comma and splitting on spaces leaves the name and the
                    // goal/state pair.
                    String[] lines=commandResponse.stdout.split("\n");

                    for(String line : lines)
                    {
                        int comma=line.indexOf(',');
                        if(comma!=-1) line=line.substring(0,comma);
                        String[] parts=line.split(" ");
                        if(parts.length>1)
                        {
                            String name=parts[0];
                            String status=parts[1];
                            if( name!=null && pattern.matcher(name).matches() )
                            {
                                // Example: 'ssh start/running' gives 1, while 'tty stop/waiting'
                                // gives 0.
                                if( status.contains("/running") ) return(1);
                                return(0);
                            }
                        }
                    }
                }
            }

            // Reached only when initctl is missing or lists no matching job, since a match above
            // returns.
            String systemctl=getSystemCtlCommand();
            if(systemctl!=null)
            {
                RunCommandGetOutput.CommandResponse commandResponse=RunCommandGetOutput.runCommand(new String[]{systemctl,"list-units","--type=service"});
                if(commandResponse!=null && commandResponse.stdout!=null)
                {
                    CharStack result=new CharStack(commandResponse.stdout);
                    // The first line is a header. Each later row is read as name and load, then
                    // the two tokens compared below.
                    result.popUntil('\n',false); // Toss the first line
                    result.popWhitespace();

                    while(!result.isEmpty())
                    {
                        String name=result.popText(true);
                        result.popWhitespace();
                        result.popText(true); // load
                        result.popWhitespace();
                        String active=result.popText(true);
                        result.popWhitespace();
                        String sub=result.popText(true);
                        if( name!=null && pattern.matcher(name).matches() )
                        {
                            // Both checks are substring tests, so ACTIVE 'active' with SUB
                            // 'running' gives 1, while 'active' with 'exited' gives 0.
                            if( active.contains("active") && sub.contains("running") ) return(1);
                            return(0);
                        }
                        // Discards the rest of the row, the description, so the next read starts
                        // on a new unit name.
                        result.popUntil('\n',false);
                    }
                }
            }

            String service=getServiceCommand();
            if(service!=null)
            {
                // Rows look like ' [ + ]  name', where + marks running; any other mark gives 0 on
                // a match.
                RunCommandGetOutput.CommandResponse commandResponse=RunCommandGetOutput.runCommand(new String[]{service,"--status-all"});
                if(commandResponse!=null && commandResponse.stdout!=null)
                {
                    CharStack result=new CharStack(commandResponse.stdout.trim());
                    while(!result.isEmpty())
                    {
                        result.popWhitespace();
                        result.pop(); // [
                        result.popWhitespace();
                        char state=result.pop(); // + or -
                        result.popWhitespace();
                        result.pop(); // ]
                        result.popWhitespace();
                        String name=result.popText(true);
                        if( name!=null && pattern.matcher(name).matches() )
                        {
                            if(state=='+') return(1);
                            return(0);
                        }
                        result.popUntil('\n',false);
                    }
                }
            }
        }

        // Reached on macOS or Linux when no entry matches, on Windows when the query yields no
        // properties, and on any other system.
        return(-1);
    }

    /**
     * Paired flags and paths cache each Linux tool lookup for the life of the class; a null path
     * with its flag set means the tool was not found and is not searched for again.
     */
    private static boolean checkedForServiceCommand=false;
    private static String serviceCommand=null;
    private static boolean checkedForInitCtlCommand=false;
    private static String initctlCommand=null;
    private static boolean checkedForSystemCtlCommand=false;
    private static String systemCtlCommand=null;

    /**
     * Looks in /usr/sbin, then /sbin, then asks which; the first hit wins, and null means none
     * succeeded.
     */
    private static String detectCommand(String name)
    {
        File service=new File("/usr/sbin/"+name);
        if(service.exists()) return(service.getPath());

        service=new File("/sbin/"+name);
        if(service.exists()) return(service.getPath());

        RunCommandGetOutput.CommandResponse response=RunCommandGetOutput.runCommand(new String[]{"which",name});
        // Only a zero exit code counts as found; the printed path is trimmed of its trailing
        // newline.
        if(response!=null && response.returnCode==0) return(response.stdout.trim());

        return(null);
    }

    public static String getServiceCommand()
    {
        // The flag is set in finally, so detection runs once even if it throws; later calls return
        // the stored value.
        if(checkedForServiceCommand) return(serviceCommand);

        try
        {
            serviceCommand=detectCommand("service");
            return(serviceCommand);
        }
        finally
        {
            // Printed once per lookup, null included, so the log shows which tool was found.
            System.out.println("[ServiceRunningThreshold] Detected ("+serviceCommand+")");
            checkedForServiceCommand=true;
        }
    }

    public static String getInitctlCommand()
    {
        // Same once-only lookup as getServiceCommand, for initctl.
        if(checkedForInitCtlCommand) return(initctlCommand);

        try
        {
            initctlCommand=detectCommand("initctl");
            return(initctlCommand);
        }
        finally
        {
            System.out.println("[ServiceRunningThreshold] Detected ("+initctlCommand+")");
            checkedForInitCtlCommand=true;
        }
    }

    public static String getSystemCtlCommand()
    {
        // Same once-only lookup as getServiceCommand, for systemctl.
        if(checkedForSystemCtlCommand) return(systemCtlCommand);

        try
        {
            systemCtlCommand=detectCommand("systemctl");
            return(systemCtlCommand);
        }
        finally
        {
            System.out.println("[ServiceRunningThreshold] Detected ("+systemCtlCommand+")");
            checkedForSystemCtlCommand=true;
        }
    }

    // ==================================================================================================================================
    // For testing

    public static void main(String[] args)
    {
        // Expects the pattern as the first argument and prints 1, 0 or -1 from a single check.
        Pattern p=SimpleRegex.simpleToPattern(args[0],false);
        System.out.println(isServiceRunning(p));
    }
}
