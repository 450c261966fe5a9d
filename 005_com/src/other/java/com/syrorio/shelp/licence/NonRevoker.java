/*
 * Another Revoker implementation with no members of its own.
 */
package com.syrorio.shelp.licence;

public class NonRevoker implements Revoker {
}
