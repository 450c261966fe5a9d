/*
 * Wraps a session with the remote machine it belongs to and two indices, and exposes the session's
 * text to the filtering wrapper so that filters can match it.
 */
package com.syrorio.shelp.tech.access.contents.table;

import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.Machine;

import utils.swing.simplelist.wrapper.filter.FilterWrapper;

public class IndexedAbstractSession implements FilterWrapper.Filterable{
  public int machineIndex;
  public int sessionIndex;
  public AbstractSession session;
  public Machine remoteMachine;
  public IndexedAbstractSession(int index,int sessionIndex,AbstractSession session, 
                       Machine remoteMachine){
    this.machineIndex=index;
    this.sessionIndex=sessionIndex;
    this.session=session;
    this.remoteMachine=remoteMachine;
  }
  @Override
  public String getFilterString(){
    // The filter matches on the session's toString text.
    return this.session.toString();
  }
}
