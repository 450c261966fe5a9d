/*
 * Callback handed to edit panels; MultiServerEditPanel maps it to Done.
 */
package com.syrorio.shelp.tech.admin.multiserver;

public interface ServerEditInterface {
	void setEnabled(boolean enabled);
}
