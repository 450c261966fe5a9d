/*
 * Checked exception that adds no fields or methods to Exception.
 */
package com.syrorio.shelp.proxy;

public class WdsStopException extends Exception {

}
