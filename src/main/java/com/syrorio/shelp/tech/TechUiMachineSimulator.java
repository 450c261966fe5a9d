/*
 * Test thread that endlessly feeds TechUi random machineAdded and machineRemoved calls, 50 per
 * round with a 100 ms pause between rounds, picking machines from testMachines.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.proxy.types.Machine;

import java.util.ArrayList;
import java.util.Random;

final class TechUiMachineSimulator extends Thread
{

	final ArrayList testMachines;
	final TechUi techUi;

	TechUiMachineSimulator(ArrayList testMachines, TechUi techUi)
	{
		this.testMachines = testMachines;
		this.techUi = techUi;
	}

	@Override
	public void run()
	{
		final Random r = new Random();
		while (true)
		{
			for (int i = 0; i < 50; i++)
			{
				// testMachines must be non-empty, since Random.nextInt(0) throws
				// IllegalArgumentException and ends the thread.
				final Machine m = (Machine) testMachines
						.get(r.nextInt(testMachines.size()));

				if (r.nextBoolean())
				{
					this.techUi.machineAdded(m);
				}
				else
				{
					this.techUi.machineRemoved(m);
				}
			}
			System.out.println("ITERATE");
			try
			{
				Thread.sleep(100);
			}
			catch (final InterruptedException e)
			{
				// An interrupt is only printed, so the loop never stops by itself.
				e.printStackTrace();
			}
		}
	}
}
