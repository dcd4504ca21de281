/*
 * Creates byte-stream channels from a list of claims, under the "bytestream" service name.
 */
package com.torrazo.systemconsole.core.services;

import java.util.List;

@ServiceName("bytestream")
public interface IByteStreamChannelFactory {
    IByteStreamChannel create(List<?> claims) throws Exception;
}
