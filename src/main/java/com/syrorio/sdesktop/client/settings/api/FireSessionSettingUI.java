/*
 * A setting UI that also supplies the typed value toolActioned applies.
 */
package com.syrorio.sdesktop.client.settings.api;

public interface FireSessionSettingUI<T> extends SessionSettingUI {

    public T getValue();

}
