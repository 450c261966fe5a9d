package com.syrorio.shelp;

import com.syrorio.ClientManagement;

/**
 * The product flags of the customer-side process; the same flags as ClientManagement.
 */
public class RemoteClientManagement extends ClientManagement {
}
