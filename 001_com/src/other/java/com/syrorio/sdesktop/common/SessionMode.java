/*
 * Picks a numeric connect mode for a remote machine from the technician properties. It tests them
 * in a fixed priority order, and the first match wins.
 */
package com.syrorio.sdesktop.common;

import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.proxy.types.Machine;

public class SessionMode
{

	public static int getDesiredConnectMode(Machine RemoteMachineDetails)
	{
		boolean headless = RemoteMachineDetails.isHeadless();

		if(!headless && TechProperties.INSTANCE.connectInScreenMode())
		{
			return 0;
		}
		if(TechProperties.INSTANCE.connectInFileTransferMode())
		{
			return 1;
		}
		if(TechProperties.INSTANCE.connectInDiagnosticsMode())
		{
			return 2;
		}
		else
		{
			// This is the fallback. A headless machine, or terminal mode, gives 4; otherwise the
			// answer is 0.
			if(!headless && !TechProperties.INSTANCE.connectInTerminalMode())
			{
				if(TechProperties.INSTANCE.connectInRequestAccessMode())
				{
					return 0;
				}
				else
				{
					//both cases use the same mode
					return 0;
				}
			}
			else
			{
				return 4;
			}
		}
	}
}
