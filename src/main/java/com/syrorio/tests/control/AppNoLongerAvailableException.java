/*
 * Thrown by getCoreObject when the weakly held core object has been collected.
 */
package com.syrorio.tests.control;

public class AppNoLongerAvailableException extends Exception {

}
