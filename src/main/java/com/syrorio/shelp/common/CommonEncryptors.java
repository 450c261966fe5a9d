/*
 * Holds a SaltedFileUtil in a public static field, null until assigned.
 */
package com.syrorio.shelp.common;

import utils.encryption.SaltedFileUtil;

public class CommonEncryptors {

    public static SaltedFileUtil generalEncryptor;

}
