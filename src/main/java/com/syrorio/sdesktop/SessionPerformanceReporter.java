/*
 * Lets a session report interim or final performance statistics and hand back the final
 * SessionPerformance.
 */
package com.syrorio.sdesktop;

public interface SessionPerformanceReporter
{
	void reportInterimStats();
    void reportEndStats();
    
	SessionPerformance getEndStats();
}
