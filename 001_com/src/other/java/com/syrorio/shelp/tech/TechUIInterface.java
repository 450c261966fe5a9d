/*
 * Gives UI code access to the technician client and the tag repository through one object.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.proxy.techclient.TechClient;

import utils.swing.components.tags.TagRepository;

public interface TechUIInterface {

  public abstract TechClient getTechClient();

  public abstract TagRepository getTagRepository();

}
