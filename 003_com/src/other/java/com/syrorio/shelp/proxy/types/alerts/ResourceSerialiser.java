/*
 * Maps string tags to alert, alert-location and resource-container classes, and uses that map to
 * write and read them through Message. The static initialiser fills two shared lookup maps from
 * three constant tables, and for each enabled alert class it also files one sample instance under
 * its category. Serialising writes the tag first and then lets the object append its own fields.
 * Deserialising reads the tag, creates an instance through its no-argument constructor and then
 * has it read its own fields, so both sides must keep the same order.
 */
package com.syrorio.shelp.proxy.types.alerts;

import com.syrorio.shelp.proxy.alerts.AlertCategory;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.AlertLocation;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.proxy.types.VersionType;
import com.syrorio.shelp.proxy.types.alertlocs.AllMachinesAloc;
import com.syrorio.shelp.proxy.types.alertlocs.MachineFilterAloc;
import com.syrorio.shelp.proxy.types.alertlocs.ServerSideAloc;
import com.syrorio.shelp.proxy.types.alertlocs.StaticListAloc;
import com.syrorio.shelp.proxy.types.alerts.threshold.AntiVirusThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.CPUThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.DiskHealthThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.DiskSpaceThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.FileAccessibleThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.FileLengthThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.FileModifiedThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.FirewallThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.MemoryUsageThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.ProcCpuUsageThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.ProcMemoryUsageThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.ProcRunningThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.ServiceRunningThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.TcpAccessibleThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.TimerEventSource;
import com.syrorio.shelp.proxy.types.alerts.threshold.ToolboxDatapointThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.WebsiteAccessibleThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.WebsiteResponseTimeThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.WindowsEventLogThreshold;
import com.syrorio.shelp.proxy.types.alerts.threshold.WindowsRegistryThreshold;

import java.util.ArrayList;
import java.util.HashMap;

import utils.message.Message;
import utils.switches.Switches;

public class ResourceSerialiser extends VersionType {

    /**
     * Flat triples of category, tag and class, read three elements at a time. The order within
     * each category sets the order of the sample instances in that category's list.
     */
    private static final Object[] ALERT_MAPPINGS = {
            AlertCategory.NONE, "BasicAlert", BasicAlert.class,
            AlertCategory.MACHINE_RESOURCES, "CPUTrigger", CPUThreshold.class,
            AlertCategory.MACHINE_RESOURCES, "DiskSpaceTrigger", DiskSpaceThreshold.class,
            AlertCategory.MACHINE_RESOURCES, MemoryUsageThreshold.ID, MemoryUsageThreshold.class,
            AlertCategory.MACHINE_RESOURCES, DiskHealthThreshold.ID, DiskHealthThreshold.class,
            AlertCategory.MACHINE_PROCESSES, ProcCpuUsageThreshold.ID, ProcCpuUsageThreshold.class,
            AlertCategory.MACHINE_PROCESSES, ProcMemoryUsageThreshold.ID, ProcMemoryUsageThreshold.class,
            AlertCategory.MACHINE_PROCESSES, ProcRunningThreshold.ID, ProcRunningThreshold.class,
            AlertCategory.MACHINE_PROCESSES, AntiVirusThreshold.ID, AntiVirusThreshold.class,
            AlertCategory.MACHINE_PROCESSES, FirewallThreshold.ID, FirewallThreshold.class,
            AlertCategory.MACHINE_PROCESSES, ServiceRunningThreshold.ID, ServiceRunningThreshold.class,
            AlertCategory.NETWORK, TcpAccessibleThreshold.ID, TcpAccessibleThreshold.class,
            AlertCategory.NETWORK, WebsiteAccessibleThreshold.ID, WebsiteAccessibleThreshold.class,
            AlertCategory.NETWORK, WebsiteResponseTimeThreshold.ID, WebsiteResponseTimeThreshold.class,
            AlertCategory.FILE, FileAccessibleThreshold.ID, FileAccessibleThreshold.class,
            AlertCategory.FILE, FileLengthThreshold.ID, FileLengthThreshold.class,
            AlertCategory.FILE, FileModifiedThreshold.ID, FileModifiedThreshold.class,
            AlertCategory.FILE, WindowsEventLogThreshold.ID, WindowsEventLogThreshold.class,
            AlertCategory.FILE, WindowsRegistryThreshold.ID, WindowsRegistryThreshold.class,
            AlertCategory.SCHEDULE, TimerEventSource.ID, TimerEventSource.class,
            AlertCategory.CUSTOM, ToolboxDatapointThreshold.ID, ToolboxDatapointThreshold.class
    };

    /**
     * Flat pairs of tag and class, read two elements at a time.
     */
    private static final Object[] ALERT_LOCATION_MAPPINGS = {
            AllMachinesAloc.ID, AllMachinesAloc.class,
            ServerSideAloc.ID, ServerSideAloc.class,
            StaticListAloc.ID, StaticListAloc.class,
            MachineFilterAloc.ID, MachineFilterAloc.class
    };

    /**
     * Flat pairs of tag and class for resource containers, read two elements at a time.
     */
    private static final Object[] RESOURCE_MAPPINGS = new Object[]{
            "LocatedAlert", LocatedAlert.class,
            "ServerEvent", ServerEvent.class
    };

    /**
     * One map serves all three tables, so tags must be unique across them; a repeated tag would
     * replace the earlier class here while both classes keep that tag in classesToTags.
     */
    static HashMap<String, Class<? extends Alert>> tagsToClasses = new HashMap<String, Class<? extends Alert>>();

    static HashMap<Class<? extends Alert>, String> classesToTags = new HashMap<>();

    /**
     * Holds one sample instance per alert class that was registered, grouped by category and
     * filled only during static initialisation.
     */
    static HashMap<AlertCategory, ArrayList<Alert>> alertCategories = new HashMap<>();

    static {

        for (int i = 0; i < ALERT_MAPPINGS.length; i += 3) {
            AlertCategory cat = (AlertCategory) ALERT_MAPPINGS[i];
            String tag = (String) ALERT_MAPPINGS[i + 1];
            Class<? extends Alert> clazz = (Class<? extends Alert>) ALERT_MAPPINGS[i + 2];

            // When either switch is off, its alert class gets no sample instance and no tag
            // mapping, so alertFromMessage returns null for its tag. getAlertClasses still lists
            // that class because it reads ALERT_MAPPINGS directly.
            if (Switches.SH_service_running_alert || clazz != ServiceRunningThreshold.class)
                if (Switches.SH_windows_registry_alert || clazz != WindowsRegistryThreshold.class) {
                    try {
                        // The sample is built through the no-argument constructor, and getCategory
                        // creates the category's list the first time it is used.
                        getCategory(cat).add(clazz.newInstance());
                    } catch (Throwable t) {
                        // the tag mapping is registered even if no sample instance could be created
                    }
                    tagsToClasses.put(tag, clazz);
                    classesToTags.put(clazz, tag);
                }
        }

        for (int i = 0; i < ALERT_LOCATION_MAPPINGS.length; i += 2) {
            String tag = (String) ALERT_LOCATION_MAPPINGS[i];
            Class<?> clazz = (Class<?>) ALERT_LOCATION_MAPPINGS[i + 1];
            // The cast is unchecked and erased at run time, so location classes are stored as they
            // are; alocFromMessage casts the created instance back to AlertLocation.
            tagsToClasses.put(tag, (Class<? extends Alert>) clazz);
            classesToTags.put((Class<? extends Alert>) clazz, tag);
        }

        for (int i = 0; i < RESOURCE_MAPPINGS.length; i += 2) {
            String tag = (String) RESOURCE_MAPPINGS[i];
            Class<?> clazz = (Class<?>) RESOURCE_MAPPINGS[i + 1];
            tagsToClasses.put(tag, (Class<? extends Alert>) clazz);
            classesToTags.put((Class<? extends Alert>) clazz, tag);
        }

    }

    /**
     * A null category gets a new list that is never stored, so anything added to it is lost.
     * Otherwise the list is created and stored on first use, and the returned list is the live one
     * kept in the map.
     */
    public static ArrayList<Alert> getCategory(AlertCategory cat) {
        if (cat == null)
            return new ArrayList<>();
        ArrayList<Alert> alerts = (ArrayList<Alert>) alertCategories.get(cat);
        if (alerts == null) {
            alerts = new ArrayList<Alert>();
            alertCategories.put(cat, alerts);
        }
        return alerts;
    }

    public static Class[] getAlertClasses() {
        // Each triple yields one class, so 63 elements give an array of 21, in table order.
        Class[] result = new Class[ALERT_MAPPINGS.length / 3];
        int count = 0;
        for (int i = 0; i < ALERT_MAPPINGS.length; i += 3) {
            Class<? extends Alert> clazz = (Class<? extends Alert>) ALERT_MAPPINGS[i + 2];
            result[count++] = clazz;
        }
        return result;
    }

    public static Class[] getLocationClasses() {
        // Four pairs (8 elements) give an array of 4 classes.
        Class[] result = new Class[ALERT_LOCATION_MAPPINGS.length / 2];
        int count = 0;
        for (int i = 0; i < ALERT_LOCATION_MAPPINGS.length; i += 2) {
            Class<?> clazz = (Class<?>) ALERT_LOCATION_MAPPINGS[i + 1];
            result[count++] = clazz;
        }
        return result;
    }

    /**
     * The lookup uses the exact runtime class, so an unregistered subclass of a mapped class
     * yields null.
     */
    public static String getTagFor(Class<?> clazz) {
        return (String) classesToTags.get(clazz);
    }

    private static Class<? extends Alert> getClassFor(String tag) {
        return tagsToClasses.get(tag);
    }

    /**
     * Reads the tag string first, then the alert's own fields. An unknown tag makes clazz null,
     * and the failing call is caught here, so the caller receives null after a stack trace.
     */
    public static Alert alertFromMessage(Message m) {
        try {
            Class<? extends Alert> clazz = getClassFor(m.getNextString());
            Alert alert = clazz.newInstance();
            alert.fromMessage(m);
            return alert;
        } catch (Exception x) {
            x.printStackTrace();
        }
        return null;
    }

    public static Message alertToMessage(Alert alert) {
        Message m = new Message(14902);
        // The tag must come before the payload because alertFromMessage reads it first to choose
        // the class.
        m.append(getTagFor(alert.getClass()));
        alert.toMessage(m);
        return m;
    }

    public static AlertLocation alocFromMessage(Message m) {
        try {
            Class<?> clazz = getClassFor(m.getNextString());
            // A tag that maps to a class that is not an AlertLocation, or no class at all, throws
            // inside the try, so null is returned.
            AlertLocation aloc = (AlertLocation) clazz.newInstance();
            aloc.fromMessage(m);
            return aloc;
        } catch (Exception x) {
            x.printStackTrace();
        }
        return null;
    }

    public static Message alocToMessage(AlertLocation aloc) {
        Message m = new Message(14903);
        m.append(getTagFor(aloc.getClass()));
        aloc.toMessage(m);
        return m;
    }

    public static Message toMessage(ResourceContainer resourceContainer) {
        Message m = new Message();
        // This byte is the value resourceContainerFromMessage reads back as version and passes to
        // the container's fromMessage.
        m.append((byte) 14);
        String tag = getTagFor(resourceContainer.getClass());
        // An unmapped class only triggers a printed warning, and a null tag is still appended
        // before the payload.
        if (tag == null) System.out.println("[ResourceSerialiser] No serialisation mapping for tag '" + resourceContainer.getClass() + "'");
        m.append(tag);
        resourceContainer.toMessage(m);
        return m;
    }

    public static ResourceContainer resourceContainerFromMessage(Message m) {
        byte version = m.getNextByte();
        String tag = m.getNextString();
        Class<?> clazz = getClassFor(tag);
        // After this warning, the null clazz makes newInstance throw inside the try, so the method
        // returns null.
        if (clazz == null) System.out.println("[ResourceSerialiser] No deserialisation mapping for tag '" + tag + "'");
        try {
            ResourceContainer rc = (ResourceContainer) clazz.newInstance();
            rc.fromMessage(version, m);
            return rc;
        } catch (Exception x) {
            x.printStackTrace();
            return null;
        }
    }

}
