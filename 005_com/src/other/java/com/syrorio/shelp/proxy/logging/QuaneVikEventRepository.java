/*
 * Builds the program's registry of logging targets, event types and variable processors, and keeps
 * it as a shared instance. The constructor first stores itself in the inherited static INSTANCE.
 * It then registers three target classes by name in TargetRepository.INSTANCE. Next it adds each
 * event under a group label from Language, with a registered name, the event class and a
 * constructor reference as factory. Last it creates and adds the variable processors.
 * getRepository reuses the stored instance or builds one, and setShowPerformanceEvent can later
 * drop the session performance event.
 */
package com.syrorio.shelp.proxy.logging;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.logging.access.AccessSessionSummaryEvent;
import com.syrorio.shelp.proxy.logging.access.RemoteMachineOffline;
import com.syrorio.shelp.proxy.logging.access.RemoteMachineOfflineExtended;
import com.syrorio.shelp.proxy.logging.access.RemoteMachineOnline;
import com.syrorio.shelp.proxy.logging.access.TechJoinAccessSessionEvent;
import com.syrorio.shelp.proxy.logging.access.TechLeaveAccessSessionEvent;
import com.syrorio.shelp.proxy.logging.alerts.AlertModifiedEvent;
import com.syrorio.shelp.proxy.logging.alerts.AlertRemovedEvent;
import com.syrorio.shelp.proxy.logging.config.CondenserToggledEvent;
import com.syrorio.shelp.proxy.logging.config.MonitoringToggledEvent;
import com.syrorio.shelp.proxy.logging.config.RemoteWorkToggledEvent;
import com.syrorio.shelp.proxy.logging.config.ServerConfigChangedEvent;
import com.syrorio.shelp.proxy.logging.history.HistoryRemovedEvent;
import com.syrorio.shelp.proxy.logging.history.ReportRequestedEvent;
import com.syrorio.shelp.proxy.logging.presentation.AttendeeJoined;
import com.syrorio.shelp.proxy.logging.presentation.PresentationEnd;
import com.syrorio.shelp.proxy.logging.presentation.PresentationRegistered;
import com.syrorio.shelp.proxy.logging.presentation.PresentationStart;
import com.syrorio.shelp.proxy.logging.server.BlockedLoginEvent;
import com.syrorio.shelp.proxy.logging.server.FailedMFAEvent;
import com.syrorio.shelp.proxy.logging.server.FailedTechLoginEvent;
import com.syrorio.shelp.proxy.logging.server.TechLoginEvent;
import com.syrorio.shelp.proxy.logging.server.TechLogoutEvent;
import com.syrorio.shelp.proxy.logging.server.TemporaryAccountLoginBanEvent;
import com.syrorio.shelp.proxy.logging.server.TemporaryIPLoginBanEvent;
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
import com.syrorio.shelp.proxy.logging.targets.tag.TagMachineTarget;
import com.syrorio.shelp.proxy.logging.toolbox.ToolboxItemModifiedEvent;
import com.syrorio.shelp.proxy.logging.toolbox.ToolboxItemRemovedEvent;
import com.syrorio.shelp.proxy.logging.toolbox.ToolboxItemRunEvent;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.LocatedAlert;

import utils.loggingframework.events.EventRepository;
import utils.loggingframework.events.VariableProcessor;
import utils.loggingframework.targets.TargetRepository;

/**
 * An extension of the Repository Class, to add the events, targets and variable processors
 */
public class QuaneVikEventRepository extends EventRepository
{
	///////// Variable Processors ///////////////////
	public final TechUserVariableProcessor techVariableProcessor;
	/**
	 * Each of these five fields holds the same object the constructor later passes to
	 * addVariableProcessor, so callers reach the registered processor directly. The customer and
	 * support-session processors are inner classes, so each carries a reference to this
	 * repository.
	 */
	public final CustomerInfoVariableProcessor customerVariableProcessor;
	public final SupportSessionDescriptionVariableProcessor supportSessionVariableProcessor;
	public final AccessSessionDescriptionVariableProcessor accessSessionVariableProcessor;
	public final AbstractSessionVariableProcessor abstractSessionVariableProcessor;
	//////////////////////////////////////////////
	
	private String[] detailsLabelsSetInAdminTab = null;
	
	/**
	 * Every call to this constructor registers everything again and replaces INSTANCE.
	 * getRepository is the path that reuses one repository, while calling new directly swaps the
	 * shared one.
	 */
	public QuaneVikEventRepository()
	{
		// The base registry is built before any addEvent or addVariableProcessor call below uses
		// it.
		super();
		// INSTANCE is assigned before any registration, so it already points at this object while
		// the rest of the constructor runs. It stays pointing here even if a later step throws.
		QuaneVikEventRepository.INSTANCE = this;
		
		// Add the implemented Targets
		TargetRepository.INSTANCE.addTarget("NotifyTechTarget", NotifyTechTarget.class);
		// The string passed with each class is the name the target is registered under. Code that
		// looks targets up must use these exact strings.
		TargetRepository.INSTANCE.addTarget("RunToolTarget", RunToolTarget.class);
		TargetRepository.INSTANCE.addTarget("TagMachineTarget", TagMachineTarget.class);
		
		// Remote Machine Events
		this.addEvent(Language.get("EVENT_GROUP_REMOTE_MACHINES"), "RemoteMachineOnline", RemoteMachineOnline.class, RemoteMachineOnline::new);
		// Group labels come from Language.get when the repository is constructed. The group text
		// therefore follows the language active at that moment.
		this.addEvent(Language.get("EVENT_GROUP_REMOTE_MACHINES"), "RemoteMachineOffline", RemoteMachineOffline.class, RemoteMachineOffline::new);
		// The registered name "RemoteMachineOfflineExt" differs from the class name
		// RemoteMachineOfflineExtended. Lookups by name must use the shorter string.
		this.addEvent(Language.get("EVENT_GROUP_REMOTE_MACHINES"), "RemoteMachineOfflineExt", RemoteMachineOfflineExtended.class, RemoteMachineOfflineExtended::new);
		// The three toggle events come from the config package but are filed under the remote
		// machines group label.
		this.addEvent(Language.get("EVENT_GROUP_REMOTE_MACHINES"), "MonitoringToggledEvent", MonitoringToggledEvent.class, MonitoringToggledEvent::new);
		this.addEvent(Language.get("EVENT_GROUP_REMOTE_MACHINES"), "RemoteWorkToggledEvent", RemoteWorkToggledEvent.class, RemoteWorkToggledEvent::new);
		this.addEvent(Language.get("EVENT_GROUP_REMOTE_MACHINES"), "CondenserToggledEvent", CondenserToggledEvent.class, CondenserToggledEvent::new);
		
		//// Session Report Events
		this.addEvent(Language.get("EVENT_GROUP_SESSION_SUMMARY"), "AccessSessionSummaryEvent", AccessSessionSummaryEvent.class, AccessSessionSummaryEvent::new);
		// The same session summary label is reused for SessionPerformanceEvent near the end of the
		// constructor, so that event shares this group.
		this.addEvent(Language.get("EVENT_GROUP_SESSION_SUMMARY"), "SupportSessionSummaryEvent", SupportSessionSummaryEvent.class, SupportSessionSummaryEvent::new);
		
		//// Customer Events
		this.addEvent(Language.get("EVENT_GROUP_CUSTOMER"), "CustJoinQueue", CustJoinQueue.class, CustJoinQueue::new);
		// The customer queue and session events all share one group label. Only the registered
		// name and class tell them apart.
		this.addEvent(Language.get("EVENT_GROUP_CUSTOMER"), "CustJoinTechniciansQueue", CustJoinTechniciansQueue.class, CustJoinTechniciansQueue::new);
		this.addEvent(Language.get("EVENT_GROUP_CUSTOMER"), "CustLeaveQueue", CustLeaveQueue.class, CustLeaveQueue::new);
		this.addEvent(Language.get("EVENT_GROUP_CUSTOMER"), "CustJoinSessionEvent", CustJoinSessionEvent.class, CustJoinSessionEvent::new);
		this.addEvent(Language.get("EVENT_GROUP_CUSTOMER"), "CustLeaveSessionEvent", CustLeaveSessionEvent.class, CustLeaveSessionEvent::new);
		
		//// Authentication Events
		this.addEvent(Language.get("EVENT_GROUP_AUTHENTICATION"), "TechLoginEvent", TechLoginEvent.class, TechLoginEvent::new);
		this.addEvent(Language.get("EVENT_GROUP_AUTHENTICATION"), "TechLogoutEvent", TechLogoutEvent.class, TechLogoutEvent::new);
		this.addEvent(Language.get("EVENT_GROUP_AUTHENTICATION"), "FailedTechLoginEvent", FailedTechLoginEvent.class, FailedTechLoginEvent::new);
		this.addEvent(Language.get("EVENT_GROUP_AUTHENTICATION"), "FailedMFAEvent", FailedMFAEvent.class, FailedMFAEvent::new);
		this.addEvent(Language.get("EVENT_GROUP_AUTHENTICATION"), "BlockedLoginEvent", BlockedLoginEvent.class, BlockedLoginEvent::new);
		// The registered name "TemporaryIPBanEvent" is not the class name
		// TemporaryIPLoginBanEvent. Removal or lookup must use the registered string.
		this.addEvent(Language.get("EVENT_GROUP_AUTHENTICATION"), "TemporaryIPBanEvent", TemporaryIPLoginBanEvent.class, TemporaryIPLoginBanEvent::new);
		this.addEvent(Language.get("EVENT_GROUP_AUTHENTICATION"), "TemporaryAccountLoginBanEvent", TemporaryAccountLoginBanEvent.class, TemporaryAccountLoginBanEvent::new);

		//// Technician Events
		this.addEvent(Language.get("EVENT_GROUP_TECHNICIAN"), "TechJoinSupportSessionEvent", TechJoinSupportSessionEvent.class, TechJoinSupportSessionEvent::new);
		// Technician join and leave events are registered separately for support and access
		// sessions, giving four distinct names in this group.
		this.addEvent(Language.get("EVENT_GROUP_TECHNICIAN"), "TechLeaveSupportSessionEvent", TechLeaveSupportSessionEvent.class, TechLeaveSupportSessionEvent::new);
		this.addEvent(Language.get("EVENT_GROUP_TECHNICIAN"), "TechJoinAccessSessionEvent", TechJoinAccessSessionEvent.class, TechJoinAccessSessionEvent::new);
		this.addEvent(Language.get("EVENT_GROUP_TECHNICIAN"), "TechLeaveAccessSessionEvent", TechLeaveAccessSessionEvent.class, TechLeaveAccessSessionEvent::new);
		
		// Toolbox Events
		this.addEvent(Language.get("TOOLBOX_PROPERTIES"), "ToolboxItemModifiedEvent", ToolboxItemModifiedEvent.class, ToolboxItemModifiedEvent::new);
		// The toolbox, history and alert groups take their labels from the keys
		// "TOOLBOX_PROPERTIES", "HISTORY" and "ALERT_TAB", not from EVENT_GROUP_ keys.
		this.addEvent(Language.get("TOOLBOX_PROPERTIES"), "ToolboxItemRemovedEvent", ToolboxItemRemovedEvent.class, ToolboxItemRemovedEvent::new);
		this.addEvent(Language.get("TOOLBOX_PROPERTIES"), "ToolboxItemRunEvent", ToolboxItemRunEvent.class, ToolboxItemRunEvent::new);
		
		// History Events
		this.addEvent(Language.get("HISTORY"), "HistoryRemovedEvent", HistoryRemovedEvent.class, HistoryRemovedEvent::new);
		this.addEvent(Language.get("HISTORY"), "ReportRequestedEvent", ReportRequestedEvent.class, ReportRequestedEvent::new);
		
		// Alerts
		this.addEvent(Language.get("ALERT_TAB"), "AlertModifiedEvent", AlertModifiedEvent.class, AlertModifiedEvent::new);
		this.addEvent(Language.get("ALERT_TAB"), "AlertRemovedEvent", AlertRemovedEvent.class, AlertRemovedEvent::new);
		
		// Server Configuration
		this.addEvent(Language.get("EVENT_GROUP_SERVER"), "ServerConfigChangedEvent", ServerConfigChangedEvent.class, ServerConfigChangedEvent::new);
		
		//Presentations
		if(OemBranding.OEM_IS_SH)
		{
			// These four presentation events are registered only when OemBranding.OEM_IS_SH is
			// true. Otherwise their names are absent from the registry.
			this.addEvent(Language.get("EVENT_GROUP_PRESENTATION"), "PresentationStart", PresentationStart.class, PresentationStart::new);
			this.addEvent(Language.get("EVENT_GROUP_PRESENTATION"), "PresentationRegistered", PresentationRegistered.class, PresentationRegistered::new);
			this.addEvent(Language.get("EVENT_GROUP_PRESENTATION"), "AttendeeJoined", AttendeeJoined.class, AttendeeJoined::new);
			this.addEvent(Language.get("EVENT_GROUP_PRESENTATION"), "PresentationEnd", PresentationEnd.class, PresentationEnd::new);
		}
		
		// The session performance event
		this.addEvent(Language.get("EVENT_GROUP_SESSION_SUMMARY"), "SessionPerformanceEvent", SessionPerformanceEvent.class, SessionPerformanceEvent::new);
		
		
		////// Create the Variable Processors ///////////////////////
		this.techVariableProcessor = new TechUserVariableProcessor();
		// The processors are created after all events are registered. The final fields are each
		// assigned exactly once here, which the compiler requires before the constructor ends.
		this.customerVariableProcessor = new CustomerInfoVariableProcessor();
		this.supportSessionVariableProcessor = new SupportSessionDescriptionVariableProcessor();
		this.accessSessionVariableProcessor = new AccessSessionDescriptionVariableProcessor();
		this.abstractSessionVariableProcessor = new AbstractSessionVariableProcessor();
		// Registration order differs from creation order: the customer processor is added before
		// the tech processor.
		this.addVariableProcessor(this.customerVariableProcessor);
		this.addVariableProcessor(this.techVariableProcessor);
		this.addVariableProcessor(this.supportSessionVariableProcessor);
		this.addVariableProcessor(this.accessSessionVariableProcessor);
		this.addVariableProcessor(this.abstractSessionVariableProcessor);
		// These last four processors are created inline with no field, so the registry holds the
		// only reference to them.
		this.addVariableProcessor(new LocatedAlertVariableProcessor());
		this.addVariableProcessor(new ToolboxItemVariableProcessor());
		this.addVariableProcessor(new ToolboxVariableProcessor());
		this.addVariableProcessor(new ReportRequestVariableProcessor());
	}
	
	/**
	 * Returns the shared repository and builds it on the first call.
	 */
	public static QuaneVikEventRepository getRepository()
	{
		// instanceof is false both for null and for a plain EventRepository, so either case builds
		// a new QuaneVikEventRepository, whose constructor stores itself as INSTANCE.
		if (QuaneVikEventRepository.INSTANCE instanceof QuaneVikEventRepository)
		{
			// The cast succeeds because the instanceof check above has confirmed the subclass
			// type.
			return (QuaneVikEventRepository) QuaneVikEventRepository.INSTANCE;
		}
		else
		{
			// The new object has already stored itself in INSTANCE during construction, so the
			// next call takes the branch above and returns it.
			return new QuaneVikEventRepository();
		}
	}
	
	/**
	 * Only false has an effect. Passing false removes the event registered as
	 * "SessionPerformanceEvent", and passing true leaves the registry unchanged. This method never
	 * re-adds the event once it has been removed.
	 */
	public void setShowPerformanceEvent(boolean showEvent)
	{
		// The name must match the string used when the event was added in the constructor, or the
		// event stays registered.
		if (!showEvent) {this.removeEvent("SessionPerformanceEvent");}
	}
	
	/**
	 * A variable processor to represent the customer information
	 */
	class CustomerInfoVariableProcessor extends VariableProcessor<Customer>
	{
	}

	/**
	 * A variable processor to represent the technician information
	 */
	static class TechUserVariableProcessor extends VariableProcessor<Object>
	{
	}
	
	/**
	 * A variable processor to represent the Alert information
	 */
	static class LocatedAlertVariableProcessor extends VariableProcessor<LocatedAlert>
	{
	}
	
	/**
	 * A variable processor to represent the Toolbox item information
	 */
	static class ToolboxItemVariableProcessor extends VariableProcessor<ToolBoxItem>
	{
	}
	
	/**
	 * Typed on Object, like the tech, toolbox, support and access processors. Its generic
	 * parameter does not bind it to a specific value type. It is registered inline with no field.
	 */
	static class ReportRequestVariableProcessor extends VariableProcessor<Object>
	{
	}
	
	/**
	 * A variable processor to represent the Toolbox information
	 */
	static class ToolboxVariableProcessor extends VariableProcessor<Object>
	{
	}
	
	/**
	 * A variable processor to represent the support session information
	 */
	class SupportSessionDescriptionVariableProcessor extends VariableProcessor<Object>
	{
		/**
		 * This support processor keeps its own customer processor, separate from the repository's
		 * customerVariableProcessor field. Creating it here works because both are inner classes
		 * and share the same enclosing repository.
		 */
		private final CustomerInfoVariableProcessor customerInfoProcessor = new CustomerInfoVariableProcessor();
	}
	
	/**
	 * Unlike the other session processors, this one is typed on AbstractSession. The constructor
	 * keeps it in the abstractSessionVariableProcessor field.
	 */
	static class AbstractSessionVariableProcessor extends VariableProcessor<AbstractSession>
	{
	}
	
	/**
	 * A variable processor to represent the access session information
	 */
	static class AccessSessionDescriptionVariableProcessor extends VariableProcessor<Object>
	{
	}

}
