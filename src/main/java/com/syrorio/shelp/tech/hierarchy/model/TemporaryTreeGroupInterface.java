package com.syrorio.shelp.tech.hierarchy.model;

/**
 * A group that is only kept for the session (such as search results) until it is made permanent.
 */
public interface TemporaryTreeGroupInterface {

    public void setTemporary(boolean isTemporary);
}
