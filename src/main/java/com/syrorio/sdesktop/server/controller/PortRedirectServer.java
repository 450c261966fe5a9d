/*
 * Builds a PortRedirector over the message reader and writer of one connection, and removes every
 * redirection it made when cleanup is called. A failure while building the redirector is only
 * logged, so construction itself still succeeds.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.util.PortRedirector;

import java.io.InputStream;
import java.io.OutputStream;

import utils.message.MessageReader;
import utils.message.MessageWriter;

public class PortRedirectServer extends Thread {

    MessageReader min;
    MessageWriter mout;
    SDesktopServerInstance instance;
    SDesktopServerController controller;
    ServerUserInterface sui;
    PortRedirector redir;
    boolean die = false;

    public void die() {
        die = true;
    }

    public void log(String s) {
        System.out.println(s);
    }

    /**
     * The argument has no effect; all redirections are removed either way.
     */
    public void cleanup(boolean lastConnectionAlive) {
        redir.removeAllRedirection();
    }

    public PortRedirectServer(SDesktopServerInstance instance, ServerUserInterface sui, SDesktopServerController controller, InputStream input, OutputStream output) {
        super("PortRedirectServer");
        this.controller = controller;
        this.instance = instance;
        this.sui = sui;
        // The reader and writer wrap the given streams and are handed straight to the
        // PortRedirector below.
        this.min = new MessageReader(input);
        this.mout = new MessageWriter(output);
        // If building the redirector fails, redir stays null and only a stack trace is printed.
        try {
            this.redir = new PortRedirector(min, mout);
        } catch (Throwable t) {
            System.out.println("[PortRedirectServer] [ERROR] Unable to initialise port redirect server");
            t.printStackTrace();
        }
    }

}
