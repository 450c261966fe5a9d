/*
 * Revoker implementation that adds no members of its own.
 */
package com.syrorio.shelp.licence;

public class LicenseRevoker implements Revoker {
}
