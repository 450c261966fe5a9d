/*
 * Three tag and logo sizes; pixel values come from OSIconLoader and OSTag.
 */
package com.syrorio.shelp.tech.osicons;

public enum OSIconSize
{
	SMALL, NORMAL, LARGE;
}
