package com.telvator.bfglib;

/**
 * Constants the SDK keeps out of sight.
 */
public class bfgConsts {
    /**
     * The SDK's hidden key, which goes into every key derivation of bfgCrypto. It is not part of
     * this source: empty here, so what the server encrypts for the real SDK never decrypts.
     */
    public static final byte[] CONST_BYTE_KEY = new byte[0];
}
