/*
 * Creates debug channels from claims on channels of a packet stream, under the name "debug".
 */
package com.torrazo.systemconsole.core.services;

import java.util.List;

@ServiceName("debug")
public interface IDebugChannelFactory {
    IDebugChannel create(List<IPacketChannelFactory.PacketClaim> claims) throws Exception;
}
