package utils.osstats.types;

/**
 * One physical processor.
 */
public class ProcessorConfig {
    public String processorName;
    public long processorSpeedHz;
    public boolean is64bit;
    public int coreCount;
}
