/*
 * Runnable that removes one randomly chosen technician from the table's backing list each time it
 * runs.
 */
package com.syrorio.shelp.tech.admin.subsections.technicians;

import java.util.Random;

final class RandomTechnicianRemover implements Runnable
{
	final TechTable table;
	final Random random;
	
	RandomTechnicianRemover(TechTable table, Random random)
	{
		this.table = table;
		this.random = random;
	}
	
	@Override
	public void run()
	{
		// With an empty list, nextInt(0) throws IllegalArgumentException.
		table.techniciansList.remove(table.techniciansList.get(random.nextInt(table.techniciansList.size())));
	}
}
