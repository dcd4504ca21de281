/*
 * Empty service type that shares the "bytestream" service-type node with the byte-stream channel
 * factory.
 */
package com.torrazo.systemconsole.core.services;

@ServiceName("bytestream")
public interface IByteStreamService {
}
