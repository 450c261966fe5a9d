/*
 * Holds a named, ordered list of simulation steps and converts it to and from a Message. The
 * layout is the id first, then a nested meta message holding the name, then one nested message per
 * step in list order. fromMessage reads the same layout back and picks each step's class from its
 * message type through stepFromMessage.
 */
package com.syrorio.shelp.tech.admin.subsections.simulation;

import bcutil.BCUtil;

import com.syrorio.shelp.tech.admin.subsections.simulation.steps.SessionsStep;
import com.syrorio.shelp.tech.admin.subsections.simulation.steps.WaitStep;

import java.util.ArrayList;

import javax.swing.DefaultListModel;

import valriza.message.Message;

public class Simulation {
	
	public static String DIR = "simulations";
	public final static int STEP_WAIT = 1;
	public final static int STEP_SESSIONS = 2;
	
	public final static String PROP_SIM_STEP = "Simulation.Step";
	
	public static final String MARK_SIM_FAILED = "MARK_SIM_FAILED";
	public static final String MARK_SIM_RUNNING = "MARK_SIM_RUNNING";
	public static final String MARK_SIM_COMPLETE = "MARK_SIM_COMPLETE";
	public static final String MARK_SIM_NOTE = "MARK_SIM_NOTE";
	
	public static final String MARK_SIM_BANDWIDTH_SENT = "MARK_SIM_BANDWIDTH_SENT";
	public static final String MARK_SIM_BANDWIDTH_RECEIVED = "MARK_SIM_BANDWIDTH_RECEIVED";
	
	/**
	 * Filled once by the static block with one WaitStep and one SessionsStep.
	 */
	static ArrayList<SimulationStep> ALL_STEPS = new ArrayList<SimulationStep>();

	/**
	 * Each new Simulation takes a fresh id from BCUtil; fromMessage then overwrites it, so a
	 * loaded simulation keeps its serialised id.
	 */
	long id = BCUtil.getNextAbsID();
	
	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	String name = "New Simulation";
	DefaultListModel<SimulationStep> list = new DefaultListModel<SimulationStep>();
	
	static{
		ALL_STEPS.add(new WaitStep());
		ALL_STEPS.add(new SessionsStep());
	}
	
	public DefaultListModel<SimulationStep> getList(){
		return list;
	}

	@Override
	public String toString(){
		return getName();
	}
	
	/**
	 * Reads element 0 directly, which matches toMessage writing the id first, so the id is known
	 * without rebuilding the simulation.
	 */
	public static long getIdFromSerialisedSimulation(Message m){
		return m.getAsLong(0);
	}
	
	public Message toMessage(){
		Message sim = new Message();
		sim.append(id);
		
		Message meta = new Message();
		meta.append(name);
		sim.append(meta);
		
		// Steps follow the meta message in list order; fromMessage relies on that position order
		// when it reads them back.
		Object[] elems = list.toArray();
		for(Object o : elems){
			SimulationStep step = (SimulationStep)o;
			sim.append(step.toMessage());
		}
		return sim;
	}
	
	/**
	 * Dispatches on the message type against STEP_WAIT and STEP_SESSIONS; any other type yields
	 * null.
	 */
	public static SimulationStep stepFromMessage(Message step){
		int type = step.getType();
		if(type == STEP_WAIT){
			return WaitStep.fromMessage(step);
		} else if(type == STEP_SESSIONS){
			return SessionsStep.fromMessage(step);
		}
		return null;
	}
	
	public static Simulation fromMessage(Message message){
		Simulation sim = new Simulation();
		// Resets the read index so parsing starts at the id even if the message was read before.
		message.resetIndex();
		sim.id = message.getNextLong();
		
		Message meta = message.getNextMessage();
		sim.name = meta.getNextString();
		
		// Every element after the meta message is treated as a step; unknown types come back null
		// and are dropped rather than added.
		while(message.hasNext()){
			Message step = message.getNextMessage();
			SimulationStep simStep = stepFromMessage(step);
			if(simStep != null){
				sim.getList().addElement(simStep);
			}
		}
		
		return sim;
	}
	
}
