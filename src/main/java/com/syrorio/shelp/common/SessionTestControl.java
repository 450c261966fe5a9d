package com.syrorio.shelp.common;

import com.syrorio.sdesktop.server.controller.SDesktopServerControllerTesting;
import com.syrorio.tests.TestConfig;
import com.syrorio.tests.control.AbstractControllable;
import com.syrorio.tests.control.ControllableAPI;

import valriza.message.Message;

/**
 * Makes a customer session that runs under the test harness known to the test control server
 * (P_testControlHost / P_testControlPort), which can then ask for its details, check that it is
 * still alive and end it. Nothing is registered when no control host is set.
 */
public class SessionTestControl extends AbstractControllable<SDesktopServerControllerTesting> {

    public SessionTestControl(String appName, String description, SDesktopServerControllerTesting controller) {
        super(appName, description, controller);
        String host = TestConfig.getString("P_testControlHost");
        if (host.length() == 0) return;
        try {
            ControllableAPI.registerControllable(host, TestConfig.getInt("P_testControlPort"), this);
        } catch (Exception x) {
            System.out.println("[SessionTestControl] Unable to register with test control server: " + x);
        }
    }

    /**
     * A session takes no controls beyond the common ones.
     */
    @Override
    public Message handleCustomControl(Message msg) throws Exception {
        getCoreObject();
        throw new Exception("Unsupported session control " + msg.getType());
    }
}
