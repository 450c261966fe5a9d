/*
 * An IOException subtype that adds no fields or constructors of its own.
 */
package com.syrorio.shelp.mdupload.fs;

import java.io.IOException;

public class FSTransferCancelled extends IOException {

}
