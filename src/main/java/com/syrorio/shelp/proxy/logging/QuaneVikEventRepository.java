/*
 * Registers the application's log targets and event types in the shared event repository, and
 * supplies variable processors that turn customers, technicians, alerts and support or access
 * session descriptions into named log variables. The constructor stores itself in the inherited
 * static INSTANCE, adds the optional targets (each behind a feature switch), then adds the events
 * under localized group names, and finally creates and registers the processors. The static
 * getters and getRepository all read that INSTANCE, so they only work once a
 * QuaneVikEventRepository has been constructed. Customer detail labels set through
 * setCustomerDetailsLabels are shared state read by every customer processor created by this
 * repository, including the one nested in the support session processor.
 */
package com.syrorio.shelp.proxy.logging;

import com.syrorio.sdesktop.SessionDescription;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.config.ServerConfig;
import com.syrorio.shelp.proxy.config.TechUser;
import com.syrorio.shelp.proxy.logging.access.AccessSessionSummaryEvent;
import com.syrorio.shelp.proxy.logging.access.RemoteMachineOffline;
import com.syrorio.shelp.proxy.logging.access.RemoteMachineOfflineExtended;
import com.syrorio.shelp.proxy.logging.access.RemoteMachineOnline;
import com.syrorio.shelp.proxy.logging.access.TechJoinAccessSessionEvent;
import com.syrorio.shelp.proxy.logging.access.TechLeaveAccessSessionEvent;
import com.syrorio.shelp.proxy.logging.presentation.AttendeeJoined;
import com.syrorio.shelp.proxy.logging.presentation.PresentationEnd;
import com.syrorio.shelp.proxy.logging.presentation.PresentationRegistered;
import com.syrorio.shelp.proxy.logging.presentation.PresentationStart;
import com.syrorio.shelp.proxy.logging.server.FailedTechLoginEvent;
import com.syrorio.shelp.proxy.logging.server.TechLoginEvent;
import com.syrorio.shelp.proxy.logging.server.TechLogoutEvent;
import com.syrorio.shelp.proxy.logging.sessions.SessionPerformanceEvent;
import com.syrorio.shelp.proxy.logging.support.CustJoinQueue;
import com.syrorio.shelp.proxy.logging.support.CustJoinSessionEvent;
import com.syrorio.shelp.proxy.logging.support.CustJoinTechniciansQueue;
import com.syrorio.shelp.proxy.logging.support.CustLeaveQueue;
import com.syrorio.shelp.proxy.logging.support.CustLeaveSessionEvent;
import com.syrorio.shelp.proxy.logging.support.SupportSessionSummaryEvent;
import com.syrorio.shelp.proxy.logging.support.TechJoinSupportSessionEvent;
import com.syrorio.shelp.proxy.logging.support.TechLeaveSupportSessionEvent;
import com.syrorio.shelp.proxy.logging.targets.notifytech.NotifyTechTarget;
import com.syrorio.shelp.proxy.logging.targets.runtool.RunToolTarget;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.util.ElapsedTimeFormatter;

import java.util.ArrayList;

import utils.loggingframework.events.EventRepository;
import utils.loggingframework.events.LogEvent;
import utils.loggingframework.events.VariableProcessor;
import utils.loggingframework.targets.TargetRepository;
import utils.swing.cui.types.CUIField;
import utils.switches.Switches;

/**
 * Event repository holds all available events in the application.
 */
public class QuaneVikEventRepository extends EventRepository{
	
	/**
	 * Null means the customer processor lists the detail fields configured in ServerConfig; a
	 * non-null array replaces that list entirely. Because the processors are inner classes, every
	 * CustomerInfoVariableProcessor built by this repository reads this same field, including the
	 * one owned by the support session processor.
	 */
	private String[] detailsLabelsSetInAdminTab = null;
	
	/**
	 * These four processors are assigned once in the constructor and are also reachable through
	 * the static getters below; the located alert processor is registered but not kept in a field,
	 * so it has no getter.
	 */
	public TechUserVariableProcessor techVariableProcessor;
	public CustomerInfoVariableProcessor customerVariableProcessor;
	public SupportSessionDescriptionVariableProcessor supportSessionVariableProcessor;
	public AccessSessionDescriptionVariableProcessor accessSessionVariableProcessor;

	/**
	 * Each construction overwrites the shared INSTANCE first, so creating a second repository
	 * redirects the static getters and getRepository to the new object.
	 */
	public QuaneVikEventRepository(){
		
		//initialize all events
		
		INSTANCE = this;
		
		// Targets are registered only when their feature switch is on; with the switch off, the
		// target name is never added to the target repository.
		if(Switches.TECH_NOTIFY_ACTION){
			TargetRepository.INSTANCE.addTarget("NotifyTechTarget", NotifyTechTarget.class);
		}
		
		if(Switches.TECH_RUN_TOOL_ACTION){
			TargetRepository.INSTANCE.addTarget("RunToolTarget", RunToolTarget.class);
		}

		//Customer events
		addEvent(Language.get("EVENT_GROUP_CUSTOMER"), "CustJoinQueue", CustJoinQueue.class);
		// Every event in this block is filed under the localized customer group name, so the
		// displayed group label follows the current language.
		addEvent(Language.get("EVENT_GROUP_CUSTOMER"), "CustJoinTechniciansQueue", CustJoinTechniciansQueue.class);
		addEvent(Language.get("EVENT_GROUP_CUSTOMER"), "CustLeaveQueue", CustLeaveQueue.class);
		addEvent(Language.get("EVENT_GROUP_CUSTOMER"), "CustJoinSessionEvent", CustJoinSessionEvent.class);
		addEvent(Language.get("EVENT_GROUP_CUSTOMER"), "CustLeaveSessionEvent", CustLeaveSessionEvent.class);
		
		//Technician events
		addEvent(Language.get("EVENT_GROUP_TECHNICIAN"), "TechLoginEvent", TechLoginEvent.class);
		addEvent(Language.get("EVENT_GROUP_TECHNICIAN"), "TechLogoutEvent", TechLogoutEvent.class);
		addEvent(Language.get("EVENT_GROUP_TECHNICIAN"), "FailedTechLoginEvent", FailedTechLoginEvent.class);
		addEvent(Language.get("EVENT_GROUP_TECHNICIAN"), "TechJoinSupportSessionEvent", TechJoinSupportSessionEvent.class);
		addEvent(Language.get("EVENT_GROUP_TECHNICIAN"), "TechLeaveSupportSessionEvent", TechLeaveSupportSessionEvent.class);
		addEvent(Language.get("EVENT_GROUP_TECHNICIAN"), "TechJoinAccessSessionEvent", TechJoinAccessSessionEvent.class);
		addEvent(Language.get("EVENT_GROUP_TECHNICIAN"), "TechLeaveAccessSessionEvent", TechLeaveAccessSessionEvent.class);

		//Session summary events
		addEvent(Language.get("EVENT_GROUP_SESSION_SUMMARY"), "AccessSessionSummaryEvent", AccessSessionSummaryEvent.class);
		addEvent(Language.get("EVENT_GROUP_SESSION_SUMMARY"), "SupportSessionSummaryEvent", SupportSessionSummaryEvent.class);

		//Remote Machine Events
		addEvent(Language.get("EVENT_GROUP_REMOTE_MACHINES"), "RemoteMachineOnline", RemoteMachineOnline.class);
		addEvent(Language.get("EVENT_GROUP_REMOTE_MACHINES"), "RemoteMachineOffline", RemoteMachineOffline.class);

		//the extended offline event uses the default language group name
		addEvent(Language.DEFLANG.getString("EVENT_GROUP_REMOTE_MACHINES"), "RemoteMachineOfflineExt", RemoteMachineOfflineExtended.class);

		//presentation events are only available for the SH branding
		if(OemBranding.OEM_IS_SH){
			// These four presentation events exist only for the SH branding; for other brandings
			// the names are never registered.
			addEvent(Language.get("EVENT_GROUP_PRESENTATION"), "PresentationStart", PresentationStart.class);
			addEvent(Language.get("EVENT_GROUP_PRESENTATION"), "PresentationRegistered", PresentationRegistered.class);
			addEvent(Language.get("EVENT_GROUP_PRESENTATION"), "AttendeeJoined", AttendeeJoined.class);
			addEvent(Language.get("EVENT_GROUP_PRESENTATION"), "PresentationEnd", PresentationEnd.class);
		}
		
		//add a performance event if the Switch is set
		if(Switches.SLB_perfomanceEventsViaLoggingFramework){
			// The performance event is added only when its switch is on, and
			// setShowPerformanceEvent can remove it again later by the same name.
			addEvent(Language.get("EVENT_GROUP_SESSION_SUMMARY"), "SessionPerformanceEvent", SessionPerformanceEvent.class);
		}
		
		
		//setup the variable processors
		techVariableProcessor = new TechUserVariableProcessor();
		// The support session processor builds its own nested customer processor, so it does not
		// reuse the instance created here, but both read the same detail labels.
		customerVariableProcessor = new CustomerInfoVariableProcessor();
		supportSessionVariableProcessor = new SupportSessionDescriptionVariableProcessor();
		accessSessionVariableProcessor = new AccessSessionDescriptionVariableProcessor();
		
		// The registration order here is customer, technician, support session, access session,
		// then located alert.
		addVariableProcessor(customerVariableProcessor);
		addVariableProcessor(techVariableProcessor);
		addVariableProcessor(supportSessionVariableProcessor);
		addVariableProcessor(accessSessionVariableProcessor);

		addVariableProcessor(new LocatedAlertVariableProcessor());
	}
	
	
	
	/**
	 * removes the session performance event when it should not be shown
	 */
	public void setShowPerformanceEvent(boolean showEvent){
		// Only removal is possible here: passing true does nothing and does not re-add an event
		// removed by an earlier false call.
		if(!showEvent){
			this.removeEvent("SessionPerformanceEvent");
		}
	}
	
	
	
	/**
	 * returns the variable processors of the current repository
	 */
	public static VariableProcessor<Customer> getCustomerVariableProcessor(){
		// EventRepository.INSTANCE must already be a QuaneVikEventRepository; any other
		// repository makes the cast throw ClassCastException, and a null INSTANCE makes the field
		// access throw NullPointerException.
		return ((QuaneVikEventRepository)(EventRepository.INSTANCE)).customerVariableProcessor;
	}
	
	/**
	 * Like the customer getter, this requires INSTANCE to hold a QuaneVikEventRepository;
	 * otherwise the cast or the field access throws.
	 */
	public static VariableProcessor<TechUser> getTechUserVariableProcessor(){
		return ((QuaneVikEventRepository)(EventRepository.INSTANCE)).techVariableProcessor;
	}
	
	public static VariableProcessor<SessionDescription.AccessSessionDescription> getAccessSessionVariableProcessor(){
		return ((QuaneVikEventRepository)(EventRepository.INSTANCE)).accessSessionVariableProcessor;
	}
	
	public static VariableProcessor<SessionDescription.SupportSessionDescription> getSupportSessionVariableProcessor(){
		return ((QuaneVikEventRepository)(EventRepository.INSTANCE)).supportSessionVariableProcessor;
	}
	
	
	
	/**
	 * sets the customer details labels used instead of the configured detail fields
	 * @param labels
	 */
	public void setCustomerDetailsLabels(String[] labels){
		// The array reference is kept as given and takes effect on the next appendVariables call;
		// passing null returns to the configured ServerConfig detail fields.
		detailsLabelsSetInAdminTab = labels;
	}
	

	 
	/**
	 * Maps a Customer to log variables: the customer's submitted details first, then a fixed set
	 * of ten names for queue and connection data.
	 */
	class CustomerInfoVariableProcessor extends VariableProcessor<Customer>{

		@Override
		public Class<Customer> whichClassCanProcess() {
			return Customer.class;
		}

		
		@Override
		public Object getValue(Customer instance, String variableName) {
			Customer info = instance;
			// A null customer yields null for every name. This differs from a non-null customer,
			// whose unknown names yield "-".
			if(instance == null){
				return null;
			}
			
			//try to get a value from the customer's details first
			String value = info.getValue(variableName, true);

			if(value != null){
		    	return value;
			}

			//otherwise fall back on the other parts of the customer info
			if(variableName.equalsIgnoreCase("Waiting MS")){
		    	// The waiting time becomes plain decimal text; for example, a wait of 1500 gives
		    	// "1500".
		    	return Long.toString(info.getWaitingFor());
		    	
		    } else if(variableName.equalsIgnoreCase("Remote Username")){
		    	return info.getRemoteUsername();
		    	
		    } else if(variableName.equalsIgnoreCase("Country")){
		    	return info.getCountry();
		    
		    } else if(variableName.equalsIgnoreCase("Request Domain")){
		    	return info.getRequestDomain();
		    	
		    } else if(variableName.equalsIgnoreCase("Request URL")){
		    	return info.getRequestURL();
		    	
		    } else if(variableName.equalsIgnoreCase("Public IP")){
		    	return info.getWanIP();
		    	  
		    } else if(variableName.equalsIgnoreCase("Local IPs")){
		    	return info.getLocalIPsAsString();
		    	
		    } else if(variableName.equalsIgnoreCase("Hostname")){
		    	return info.getHostname();
		    	
		    } else if(variableName.equalsIgnoreCase("Operating System")){
		    	return info.getOsSummary();
		    	
		    } else if(variableName.equalsIgnoreCase("CustomerInfo")){
		    	return info.toString(true);
		    }
			
			// Names that match neither a detail nor a fixed name give "-", so a label with no
			// value still prints something.
			return "-";
		}

		@Override
		public void appendVariables(Customer variableObject, ArrayList<LogEvent.LogEventVariable> variableList) {
			
			//use the labels set in the admin tab if there are any, otherwise the configured detail fields
			if(detailsLabelsSetInAdminTab == null){
				
				// Each configured field contributes only its label; the value is then resolved
				// through getValue, so a label that matches nothing gives "-".
				CUIField[] details = ServerConfig.get().getDetails();
				if(details != null){
					String[] allDetails = new String[details.length];
					
					for(int i=0; i<details.length; i++){
						allDetails[i] = details[i].getLabel();
					}
					
					// Entries follow the order of the configured fields, each with a null second
					// argument and the resolved value.
					for(String s : allDetails){ //add an entry for each detail label
						variableList.add(new LogEvent.LogEventVariable(s, null, getValue(variableObject, s)));
					}
				}
			} else {
				
				// Admin-tab labels replace the configured fields completely. An empty array adds
				// no label entries here, but the submitted details below are still added.
				for(String s : detailsLabelsSetInAdminTab){ //add an entry for each detail label
					variableList.add(new LogEvent.LogEventVariable(s, null, getValue(variableObject, s)));
				}	
				
			
			}
			
			//also add any fields that the customer submitted that are not in the list yet
			if(variableObject != null && variableObject instanceof Customer){
				Customer customer = variableObject;
				
				for(String s : customer.getDetailsKeys()){
					LogEvent.LogEventVariable var = new LogEvent.LogEventVariable(s, null, getValue(variableObject, s));
					
					if(!variableList.contains(var)){
						variableList.add(var);
					}
				}
			}
			
			
			
			// The fixed names are appended without the contains check used above, so a detail
			// label equal to one of these names, such as "Country", gives two entries.
			if(variableObject != null){
			    variableList.add(new LogEvent.LogEventVariable("Waiting MS", null, Long.toString(variableObject.getWaitingFor())));
			    variableList.add(new LogEvent.LogEventVariable("Remote Username", null, variableObject.getRemoteUsername()));
			    variableList.add(new LogEvent.LogEventVariable("Country", null, variableObject.getCountry()));
			    variableList.add(new LogEvent.LogEventVariable("Request Domain", null, variableObject.getRequestDomain()));
			    variableList.add(new LogEvent.LogEventVariable("Request URL", null, variableObject.getRequestURL()));
			    variableList.add(new LogEvent.LogEventVariable("Public IP", null, variableObject.getWanIP()));
			    variableList.add(new LogEvent.LogEventVariable("Local IPs", null, variableObject.getLocalIPsAsString()));
			    variableList.add(new LogEvent.LogEventVariable("Hostname", null, variableObject.getHostname()));
			    variableList.add(new LogEvent.LogEventVariable("Operating System", null, variableObject.getOsSummary()));
			    variableList.add(new LogEvent.LogEventVariable("CustomerInfo", null, variableObject.toString(true)));
			} else {
			    // With no customer, the same ten fixed names are still listed, each with a null
			    // value, so templates see the names even when nothing is known.
			    variableList.add(new LogEvent.LogEventVariable("Waiting MS", null, null));
			    variableList.add(new LogEvent.LogEventVariable("Remote Username", null, null));
			    variableList.add(new LogEvent.LogEventVariable("Country", null, null));
			    variableList.add(new LogEvent.LogEventVariable("Request Domain", null, null));
			    variableList.add(new LogEvent.LogEventVariable("Request URL", null, null));
			    variableList.add(new LogEvent.LogEventVariable("Public IP", null, null));
			    variableList.add(new LogEvent.LogEventVariable("Local IPs", null, null));
			    variableList.add(new LogEvent.LogEventVariable("Hostname", null, null));
			    variableList.add(new LogEvent.LogEventVariable("Operating System", null, null));
			    variableList.add(new LogEvent.LogEventVariable("CustomerInfo", null, null));
			}
		}
	}
	
	
	
	
	
	
	/**
	 * Maps a TechUser to four variables; "technician" and "technicianName" both carry the default
	 * name.
	 */
	class TechUserVariableProcessor extends VariableProcessor<TechUser>{


		@Override
		public Class<TechUser> whichClassCanProcess() {
			return TechUser.class;
		}
		
		@Override
		public Object getValue(TechUser user, String variableName) {
			// There is no null check here: a null user throws NullPointerException for any of the
			// four known names, but an unknown name returns "" before the user is touched.
			if(variableName.equalsIgnoreCase("technicianName")){
				return user.getDefaultName();
				
			} else if(variableName.equalsIgnoreCase("technicianUsername")){
				return user.getLogin();
				
			} else if(variableName.equalsIgnoreCase("technicianEmail")){
				return user.getEmail();
				
			} else if(variableName.equalsIgnoreCase("technician")){
				return user.getDefaultName();
				
			}
			
			// Unknown names give an empty string here, while the customer and access processors
			// give "-".
			return "";
		}
		
		
		@Override
		public void appendVariables(TechUser user, ArrayList<LogEvent.LogEventVariable> variableList) {
			// A null user still lists all four names with null values, in the same order as the
			// non-null case.
			if(user != null){
				variableList.add(new LogEvent.LogEventVariable("technicianName", null, user.getDefaultName()));
				variableList.add(new LogEvent.LogEventVariable("technicianUsername", null, user.getLogin()));
				variableList.add(new LogEvent.LogEventVariable("technicianEmail", null, user.getEmail()));
				variableList.add(new LogEvent.LogEventVariable("technician", null, user.getDefaultName()));
			} else {
				variableList.add(new LogEvent.LogEventVariable("technicianName", null, null));
				variableList.add(new LogEvent.LogEventVariable("technicianUsername", null, null));
				variableList.add(new LogEvent.LogEventVariable("technicianEmail", null, null));
				variableList.add(new LogEvent.LogEventVariable("technician", null, null));
			}
		}
		
	}
	
	
	/**
	 * Maps a LocatedAlert to its name and group string, both read from the object returned by
	 * getName().
	 */
	class LocatedAlertVariableProcessor extends VariableProcessor<LocatedAlert>{

		@Override
		public Class<LocatedAlert> whichClassCanProcess() {
			return LocatedAlert.class;
		}
		
		@Override
		public Object getValue(LocatedAlert alert, String variableName) {
			// The alert is not null-checked, so a null alert throws for "alertName" or
			// "alertGroups" and returns "" for any other name.
			if(variableName.equalsIgnoreCase("alertName")){
				return alert.getName().getName();
				
			} else if(variableName.equalsIgnoreCase("alertGroups")){
				return alert.getName().getGroupString();
				
			}
			
			return "";
		}
		
		
		@Override
		public void appendVariables(LocatedAlert alert, ArrayList<LogEvent.LogEventVariable> variableList) {
			// A null alert lists both names with null values.
			if(alert != null){
				variableList.add(new LogEvent.LogEventVariable("alertName", null, alert.getName().getName()));
				variableList.add(new LogEvent.LogEventVariable("alertGroups", null, alert.getName().getGroupString()));
			} else {
				variableList.add(new LogEvent.LogEventVariable("alertName", null, null));
				variableList.add(new LogEvent.LogEventVariable("alertGroups", null, null));
			}
		}
		
	}
	
	
	
/**
 * Maps a support session description to its own five fields and passes every other name on to a
 * nested customer processor for the session's customer.
 */
class SupportSessionDescriptionVariableProcessor extends VariableProcessor<SessionDescription.SupportSessionDescription>{

		/**
		 * This nested processor reads the same detailsLabelsSetInAdminTab as the repository's own
		 * customer processor, because both are inner-class instances of the same repository.
		 */
		private CustomerInfoVariableProcessor customerInfoProcessor = new CustomerInfoVariableProcessor();
		
		@Override
		public Class<SessionDescription.SupportSessionDescription> whichClassCanProcess() {
			return SessionDescription.SupportSessionDescription.class;
		}

		
		@Override
		public Object getValue(SessionDescription.SupportSessionDescription instance, String variableName) {
			// The description is not null-checked, so a null instance throws for any name that
			// reaches a field read or the delegation below.
			SessionDescription.SupportSessionDescription sd = instance;
			//details that are unique to the sessions
			if(variableName.equalsIgnoreCase("technicianSummary")){
				return sd.technicianSummary;
				
			} else if(variableName.equalsIgnoreCase("customEmailAddress")){
				return sd.customEmailAddress;
				
			} else if(variableName.equalsIgnoreCase("chatTranscript")){
				return sd.chatTranscript;
				
			} else if(variableName.equalsIgnoreCase("sessionDurationMS")){
				// The duration comes back as decimal text; for example, 90000 gives "90000".
				return "" + sd.sessionDurationMS;
				
			} else if(variableName.equalsIgnoreCase("sessionDuration")){
				// A new ElapsedTimeFormatter is created for each call to format the same
				// millisecond value.
				return new ElapsedTimeFormatter().getCompleteFormattedTime(sd.sessionDurationMS);
				
			} else if(variableName.equalsIgnoreCase("customerInfo")){
				// This returns the Customer object itself, not text. Because matching ignores
				// case, the name "CustomerInfo" stops here and never reaches the customer
				// processor's branch that returns toString(true).
				return sd.getCustomerInfo();
				
			} else {
				// Session fields are checked first, so they shadow customer details with the same
				// name; every other name goes to the customer processor, which returns null when
				// the session has no customer.
				return customerInfoProcessor.getValue(sd.getCustomerInfo(), variableName);
			}
		}
		
		
		@Override
		public void appendVariables(SessionDescription.SupportSessionDescription sd, ArrayList<LogEvent.LogEventVariable> variableList) {
			if(sd != null){
				variableList.add(new LogEvent.LogEventVariable("technicianSummary", null, sd.technicianSummary));
				variableList.add(new LogEvent.LogEventVariable("customEmailAddress", null, sd.customEmailAddress));
				variableList.add(new LogEvent.LogEventVariable("chatTranscript", null, sd.chatTranscript));
				// Here the duration is passed as the raw number, while getValue returns it as text
				// and the access processor also passes it as text.
				variableList.add(new LogEvent.LogEventVariable("sessionDurationMS", null, sd.sessionDurationMS));
				variableList.add(new LogEvent.LogEventVariable("sessionDuration", null, new ElapsedTimeFormatter().getCompleteFormattedTime(sd.sessionDurationMS)));
				
				//now add descendent fields
				customerInfoProcessor.appendVariables(sd.getCustomerInfo(), variableList);
				
			} else {
				//blank the unique fields
				variableList.add(new LogEvent.LogEventVariable("technicianSummary", null, null));
				// A null description still lists the five session names with null values, then the
				// customer names, through a customer append with null.
				variableList.add(new LogEvent.LogEventVariable("customEmailAddress", null, null));
				variableList.add(new LogEvent.LogEventVariable("chatTranscript", null, null));
				variableList.add(new LogEvent.LogEventVariable("sessionDurationMS", null, null));
				variableList.add(new LogEvent.LogEventVariable("sessionDuration", null, null));
				
				//now blank the decendent fields
				customerInfoProcessor.appendVariables(null, variableList);
			}
		}
		
	}
	
	
	
	
	/**
	 * Maps an access session description to six fields; unlike the support processor, it has no
	 * customer delegation, so customer variable names are not available here.
	 */
	class AccessSessionDescriptionVariableProcessor extends VariableProcessor<SessionDescription.AccessSessionDescription>{

		@Override
		public Class<SessionDescription.AccessSessionDescription> whichClassCanProcess() {
			return SessionDescription.AccessSessionDescription.class;
		}

		
		@Override
		public Object getValue(SessionDescription.AccessSessionDescription instance, String variableName) {
			// The description is not null-checked, so a null instance throws for any of the six
			// known names; unknown names return "-" before any field is read.
			SessionDescription.AccessSessionDescription sd = instance;

			if(variableName.equalsIgnoreCase("technicianSummary")){
				return sd.technicianSummary;
				
			} else if(variableName.equalsIgnoreCase("customEmailAddress")){
				return sd.customEmailAddress;
				
			} else if(variableName.equalsIgnoreCase("chatTranscript")){
				return sd.chatTranscript;
				
			} else if(variableName.equalsIgnoreCase("sessionDurationMS")){
				// The same text conversion as the support processor: 90000 gives "90000".
				return "" + sd.sessionDurationMS;
				
			} else if(variableName.equalsIgnoreCase("sessionDuration")){
				return new ElapsedTimeFormatter().getCompleteFormattedTime(sd.sessionDurationMS);
				
			} else if(variableName.equalsIgnoreCase("remoteMachine")){
				// This name exists only in the access processor; the support processor would send
				// it to the customer processor instead.
				return sd.getRemoteMachineName();
				
			}
			
			return "-";
		}
		
		
		@Override
		public void appendVariables(SessionDescription.AccessSessionDescription sd, ArrayList<LogEvent.LogEventVariable> variableList) {
			
			if(sd != null){
				variableList.add(new LogEvent.LogEventVariable("technicianSummary", null, sd.technicianSummary));
				variableList.add(new LogEvent.LogEventVariable("customEmailAddress", null, sd.customEmailAddress));
				variableList.add(new LogEvent.LogEventVariable("chatTranscript", null, sd.chatTranscript));
				// Appending an empty string turns the long into text, so this list entry matches
				// what getValue returns.
				variableList.add(new LogEvent.LogEventVariable("sessionDurationMS", null, sd.sessionDurationMS + ""));
				variableList.add(new LogEvent.LogEventVariable("sessionDuration", null, new ElapsedTimeFormatter().getCompleteFormattedTime(sd.sessionDurationMS)));
				
				variableList.add(new LogEvent.LogEventVariable("remoteMachine", null, sd.getRemoteMachineName()));
				
			} else {
				//blank the unique fields
				variableList.add(new LogEvent.LogEventVariable("technicianSummary", null, null));
				// A null description lists all six names with null values, so the variable set has
				// the same shape either way.
				variableList.add(new LogEvent.LogEventVariable("customEmailAddress", null, null));
				variableList.add(new LogEvent.LogEventVariable("chatTranscript", null, null));
				variableList.add(new LogEvent.LogEventVariable("sessionDurationMS", null, null));
				variableList.add(new LogEvent.LogEventVariable("sessionDuration", null, null));
				
				// The remote machine entry is blanked as well, keeping it alongside the five
				// shared session names.
				variableList.add(new LogEvent.LogEventVariable("remoteMachine", null, null));
			}
		}
		
	}
	
	  
	
	/**
	 * Gets the event repository, creating one if none is set yet.
	 *
	 * @return the event repository.
	 */
	public static QuaneVikEventRepository getRepository(){
		// instanceof is false for a null INSTANCE, so a missing repository falls through to
		// construction. Any other EventRepository subclass held in INSTANCE is replaced, because
		// the constructor assigns INSTANCE; later calls then return that new object.
		if(INSTANCE instanceof QuaneVikEventRepository){
			return (QuaneVikEventRepository)INSTANCE;
		}
		
		return new QuaneVikEventRepository();
	}
	
	
}
