/*
 * Memory service of a master that creates addresses, reads and writes runs of n bytes, and peeks
 * single transfers. It reports its byte order and its largest peek and poke sizes, and
 * TransferSize gives each width in bytes.
 */
package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.IAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@ServiceName("master")
public interface IMemoryService extends IChannelService {
    ByteOrder getByteOrder();
    IAddress createAddress(long address);
    int readMemory(IAddress address, ByteBuffer data, int n) throws Exception;
    void writeMemory(IAddress address, ByteBuffer data, int n) throws Exception;
    TransferSize maximumPeekSize();
    TransferSize maximumPokeSize();
    void peek(IAddress address, ByteBuffer data, TransferSize size) throws Exception;

    enum TransferSize {
        TRANSFER_8(1), TRANSFER_16(2), TRANSFER_32(4);

        /**
         * Bytes per transfer: 1, 2 or 4 for the 8-, 16- or 32-bit widths.
         */
        private final int sizeInBytes;

        TransferSize(int sizeInBytes) {
            this.sizeInBytes = sizeInBytes;
        }

        public int getSizeInBytes() {
            return sizeInBytes;
        }
    }
}
