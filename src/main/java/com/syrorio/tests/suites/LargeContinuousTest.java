/*
 * Drives a long-running load test. launch sends the subclass's launch properties to every TechTest
 * instance, starts four availability drivers that each keep the connected count of one program at
 * its target in spec, and then hands over to the subclass's launchTestControl. The inner drivers
 * read spec when they are constructed, so spec must be set before launch is called. An exception
 * at any step is printed and skips the steps after it.
 */
package com.syrorio.tests.suites;

import com.syrorio.tests.TestUtils;

import java.io.IOException;
import java.util.Properties;

import dortanix.jwutils.test.JWTestControl;

import utils.message.TypedMap;

/** Test that enact a long running action sequence, with abitrary parameters. Usually the way to test a long and complex sequence
 * 
 */
public abstract class LargeContinuousTest {

	protected ContinuousTestSpec spec;
	
	public LargeContinuousTest(ContinuousTestSpec spec) {
		this.spec = spec;
	}
	
	public abstract Properties getLaunchProperties();
	
	public void launch() {
		try {
			Properties props = getLaunchProperties();
			// Null properties become an empty set, so the map is still sent.
			if (props == null) {
				props = new Properties();
			}
			
			
			TypedMap map = new TypedMap();
			// The whole property set goes into the map under the single key "all".
			map.setProperties("all", props);
			
			// The launch properties are sent before any driver starts.
			JWTestControl.callAll(TestUtils.APP_TECH_TEST, TestUtils.TT_CMD_setLaunchProps, map.toCompressedMessage());
			
			System.out.println("[TestControl] Launching RA service Availability Driver");
			// Each driver thread runs forever, so calling launch twice starts a second set of
			// drivers.
			new AccessAvailabilityDriver().start();
			
			System.out.println("[TestControl] Launching Customer Availability Driver");
			new CustomerAvailabilityDriver().start();
			
			System.out.println("[TestControl] Launching Tech Ui Availability Driver");
			new TechUiAvailabilityDriver().start();
	
			System.out.println("[TestControl] Launching RA Session Availability Driver");
			new RaSessionsAvailabilityDriver().start();
			
			System.out.println("[TestControl] Launching Churn Threads");
			launchTestControl();
			
			System.out.println("[TestControl] Finished launches");
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	
	protected abstract void launchTestControl() throws Exception;
	
	class AccessAvailabilityDriver extends AvailabilityDriver {
		/**
		 * udp starts true and is flipped before use, so launches alternate: HTTP first, then UDP,
		 * then HTTP.
		 */
		boolean udp = true;
		
		public AccessAvailabilityDriver() {
			super(spec.N_remoteAccess);
			
			
		}
		
		public int checkCount() {
			return JWTestControl.getConnected(TestUtils.APP_RA_SERVICE);
		}
		
		public void launchOne() throws IOException {
			udp = !udp;
			if (udp) {
				JWTestControl.callOne(TestUtils.APP_RA_TEST, TestUtils.RAT_CMD_startUdpService);
			} else {
				JWTestControl.callOne(TestUtils.APP_RA_TEST, TestUtils.RAT_CMD_startHttpService);
			}
		}
	}
	
	class CustomerAvailabilityDriver extends AvailabilityDriver {
		public CustomerAvailabilityDriver() {
			super(spec.N_cust);
		}
		
		public int checkCount() {
			return JWTestControl.getConnected(TestUtils.APP_RS_CUST);
		}
		
		public void launchOne() throws IOException {
			JWTestControl.callOne(TestUtils.APP_RS_CUST_TEST, TestUtils.RSC_CMD_startCustomer);
		}
	}
	

	class TechUiAvailabilityDriver extends AvailabilityDriver {
		public TechUiAvailabilityDriver() {
			super(spec.N_techUi);
		}
		
		public int checkCount() {
			return JWTestControl.getConnected(TestUtils.APP_TECH_UI);
		}
		
		public void launchOne() throws IOException {
			JWTestControl.callOne(TestUtils.APP_TECH_TEST, TestUtils.TT_CMD_startTechUi);
		}
	}
	
	class RaSessionsAvailabilityDriver extends AvailabilityDriver {
		public RaSessionsAvailabilityDriver() {
			super(spec.N_accessSessions);
		}
		
		/**
		 * Sessions are launched at half the default rate: 30000 ms between launches instead of
		 * 15000.
		 */
		public long getTimeBetweenLaunches() {
			return 30000;
		}
		
		public int checkCount() {
			return JWTestControl.getConnected(TestUtils.APP_TECH_SESSION_GUI);
		}
		
		public void launchOne() throws IOException {
			int techUis = JWTestControl.getConnected(TestUtils.APP_TECH_UI);
			// A session is launched only when the TechUi count has reached its target and at least
			// one TechUi is connected. Otherwise nothing is launched, but the driver still waits
			// 30000 ms.
			if ((techUis >= spec.N_techUi) && techUis > 0) {
				JWTestControl.callOne(TestUtils.APP_TECH_UI, TestUtils.TU_CMD_launchAccessSession);
			}
		}
		
		
	}
}
