package dortanix.failover;

/**
 * A FailoverListener that postpones a switch for good: the FailoverMonitor then never relaunches.
 */
public interface InfiniteDelayFailoverListener extends FailoverListener
{
}
