/*
 * Table of customers currently in help sessions, with one SupportSession per row. It plugs the
 * session renderer, localized titles and a duration header into the shared support table base.
 */
package com.syrorio.shelp.tech.support.connected;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.support.AbstractSupportTable;
import com.syrorio.shelp.tech.support.SupportPanelListener;

public abstract class CustomerConnectedTable extends AbstractSupportTable <SupportSession>
{
   public CustomerConnectedTable(SupportPanelListener listener)
   {
      super(listener);
   }

   @Override
   protected AbstractSupportTableRenderer getRenderer()
   {
      return new CustomerConnectedRenderer();
   }

   @Override
   protected String getSubTitle()
   {
      return Language.get("CUSTOMERS_IN_HELP_SESSIONS");
   }

   @Override
   protected String getTitle()
   {
      return Language.get("ADMIN_CUSTOMER_QUEUE_2");
   }

   @Override
   protected String getLastColumnLabel()
   {
      return Language.get("DURATION");
   }

   /**
    * Replaces the whole row list with the given sessions.
    */
   public void setSessions(SupportSession[] sessions)
   {
      customerList.setListContents(sessions);
   }
}
