/*
 * Supplies AdaptedSPNegoScheme in place of the stock SPNEGO scheme through both the params-based
 * and the context-based factory entry points. Each call returns a new scheme built with this
 * factory's stripPort setting.
 */
package com.ibm.team.repository.transport.client;

import org.apache.http.auth.AuthScheme;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class AdaptedSPNegoSchemeFactory extends SPNegoSchemeFactory {

    public AdaptedSPNegoSchemeFactory() {
        super();
    }

    public AdaptedSPNegoSchemeFactory(boolean stripPort) {
        super(stripPort);
    }

    @Override
    public AuthScheme newInstance(HttpParams params) {
        return new AdaptedSPNegoScheme(isStripPort());
    }

    @Override
    public AuthScheme create(HttpContext context) {
        return new AdaptedSPNegoScheme(isStripPort());
    }
}
