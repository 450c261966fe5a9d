/*
 * Reports progress for running a toolbox item: a status code from the constants below, optional
 * error text, and captured stdout and stderr. It is serialised as a Message with a fixed type
 * number and a leading version byte, and fromMessage reads the fields back in that order.
 */
package com.syrorio.shelp.common.toolbox;

import valriza.message.Message;

public class ToolBoxStatus {

    private static final byte VERSION = 0;
    public static final byte STATUS_INITIALISING = 1;
    public static final byte STATUS_COPY_RESOURCES = 2;
    public static final byte STATUS_LAUNCHING_PROCESS = 3;
    public static final byte STATUS_RUNNING = 4;
    public static final byte STATUS_FINISHED_SUCCESS = 5;
    public static final byte STATUS_FINISHED_ERROR = 6;

    public byte statusCode;
    public String error;
    public String stdout;
    public String stderr;

    @Override
    public String toString() {
        // Logs only the lengths of the output streams, not their contents.
        StringBuilder result = new StringBuilder();
        result.append("Status:").append(statusCode);
        if (error != null) {
            result.append(" Error:").append(error);
        }
        if (stdout != null) {
            result.append(" StdOut-len:").append(stdout.length());
        }
        if (stderr != null) {
            result.append(" StdErr-len:").append(stderr.length());
        }
        return result.toString();
    }

    /**
     * statusCode stays 0 here, which is none of the named constants.
     */
    public ToolBoxStatus(String stdout, String stderr) {
        this.stdout = stdout;
        this.stderr = stderr;
    }

    public ToolBoxStatus(byte statusCode) {
        this.statusCode = statusCode;
    }

    public ToolBoxStatus(String error) {
        // An error status is always marked as finished with error.
        this.error = error;
        statusCode = STATUS_FINISHED_ERROR;
    }

    private ToolBoxStatus() {
    }

    public Message toMessage() {
        Message status = new Message(1589706790);
        // The version byte must come first, because fromMessage reads and discards it before the
        // status code.
        status.append(VERSION);
        status.append(statusCode);
        status.append(error);
        status.append(stdout);
        status.append(stderr);
        return status;
    }

    public static ToolBoxStatus fromMessage(Message m) {

        ToolBoxStatus status = new ToolBoxStatus();
        // Read only to move the position past the version byte; it does not change how the
        // remaining fields are parsed.
        @SuppressWarnings("unused")
        byte version = m.getNextByte();
        status.statusCode = m.getNextByte();
        status.error = m.getNextString();
        status.stdout = m.getNextString();
        status.stderr = m.getNextString();
        return status;
    }

}
