/*
 * Adapts a fixed endpoint address to AbstractEndpoint, always reporting mainnet and supplying a
 * null public key.
 */
package io.obnemex.kisti.forgemonitor.persistence.block;

import io.obnemex.coinstack.AbstractEndpoint;

import java.security.PublicKey;

public class DefaultEndpoint implements AbstractEndpoint {
    private final String address;
    public DefaultEndpoint(String address) {
        this.address = address;
    }
    @Override
    public String endpoint() {
        return address;
    }

    @Override
    public boolean mainnet() {
        return true;
    }

    @Override
    public PublicKey getPublicKey() {
        return null;
    }
}
