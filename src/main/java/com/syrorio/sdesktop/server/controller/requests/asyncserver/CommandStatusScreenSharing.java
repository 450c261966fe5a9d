/*
 * Sends only the inherited on flag, adding no fields of its own.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

public class CommandStatusScreenSharing extends CommandBooleanRequest {

}
