package com.syrorio.shelp.common.toolbox;

import valriza.message.Message;

/**
 * Outcome of running a toolbox item: the process's return code and output, or the error that
 * stopped it from being launched.
 */
public class ToolBoxResult {

    private static final byte VERSION = 0;

    public int returnCode;
    public String stdout;
    public String stderr;
    /** Set when the item could not be launched; returnCode is then -1. */
    public String preLaunchError;

    public ToolBoxResult(int returnCode, String stdout, String stderr) {
        this.returnCode = returnCode;
        this.stdout = stdout;
        this.stderr = stderr;
    }

    private ToolBoxResult() {
    }

    public static ToolBoxResult createErrorResult(Exception reason) {
        ToolBoxResult result = new ToolBoxResult();
        result.returnCode = -1;
        result.preLaunchError = reason.getMessage() != null ? reason.getMessage() : reason.toString();
        return result;
    }

    /**
     * The message has no type code of its own; the field order must match fromMessage.
     */
    public Message toMessage() {
        Message m = new Message();
        m.append(VERSION);
        m.append(returnCode);
        m.append(stdout);
        m.append(stderr);
        m.append(preLaunchError);
        return m;
    }

    public static ToolBoxResult fromMessage(Message m) {
        ToolBoxResult result = new ToolBoxResult();
        // Read only to step past it.
        m.getNextByte();
        result.returnCode = m.getNextInt();
        result.stdout = m.getNextString();
        result.stderr = m.getNextString();
        result.preLaunchError = m.getNextString();
        return result;
    }
}
