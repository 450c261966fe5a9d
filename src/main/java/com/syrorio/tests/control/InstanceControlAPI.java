/*
 * Describes one registered controllable as a test client sees it: app name, instance ID and
 * description, plus the TestControlAPI connection it was listed through.
 */
package com.syrorio.tests.control;

public class InstanceControlAPI {

		String name;
		String instanceID;
		String description;
		TestControlAPI api;
		
		public InstanceControlAPI(String name, String instanceID, String description, TestControlAPI api) {
			this.name = name;
			this.instanceID = instanceID;
			this.description = description;
			this.api = api;
		}
		
		public String getTestingAppName() {
			return name;
		}
		
		@Override
		public String toString() {
			return "<InstanceControlAPI>" + name + ":" + this.instanceID + " (" + this.description + ")";
		}
	}
