/*
 * Declares no methods; the base configure panel only stores the instance it receives.
 */
package com.syrorio.sgateway.ui.configure;

public interface ServiceConfigureListener {

}
