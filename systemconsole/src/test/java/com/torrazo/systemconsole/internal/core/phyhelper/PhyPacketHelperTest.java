/*
 * Tests PhyPacketHelper as the layer between packet channels and an IPacketDriver. FakeDriver logs
 * each open, close and enable call, so the tests can check when the driver opens, which channels
 * are switched on and off, and when it closes. The first test queues debug commands, drains them
 * in order with getSendPacket and answers them out of order across channels. The second test fails
 * the helper and checks that both pending commands and the channel end with that failure.
 */
package com.torrazo.systemconsole.internal.core.phyhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IDebugChannel;
import com.torrazo.systemconsole.core.services.IPacketChannel;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory.PacketClaim;
import com.torrazo.systemconsole.internal.core.services.DebugChannelFactory;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import org.junit.Test;

public class PhyPacketHelperTest {

    /**
     * Records calls in one string; lock calls are not logged.
     */
    static class FakeDriver implements IPacketDriver {
        final StringBuilder log = new StringBuilder();

        public void openDriver() {
            log.append("open ");
        }

        public void closeDriver() {
            log.append("close ");
        }

        public void enableChannels(List<Integer> channels, boolean enable) {
            log.append(enable ? "on" : "off").append(channels).append(' ');
        }

        public void lock(boolean lock) {
        }
    }

    /**
     * Flipped so the buffer is ready to read from position 0 up to its length.
     */
    static ByteBuffer buf(int... b) {
        ByteBuffer r = ByteBuffer.allocate(b.length);
        for (int x : b)
            r.put((byte) x);
        r.flip();
        return r;
    }

    @Test
    public void debugCommandsAreSentInOrderAndMatchResponsesPerChannel() throws Exception {
        FakeDriver driver = new FakeDriver();
        PhyPacketHelper helper = new PhyPacketHelper(driver);
        // Creating the debug channel opens the driver and switches on channels 0 and 1 in one
        // call. The no-claim channel adds nothing to the log, but it keeps the driver open after
        // dc is closed.
        IDebugChannel dc = new DebugChannelFactory(helper).create(Arrays.asList(new PacketClaim(0), new PacketClaim(1)));
        IPacketChannel keepOpen = helper.createWithNoClaims();
        assertEquals("open on[0, 1] ", driver.log.toString());

        // getExpectedReceiveSize(0) later returns 2, matching this first channel-0 command's last
        // argument.
        Future<ByteBuffer> a = dc.executeCommand(buf(0x10, 0x7B), 0, false, 2);
        Future<ByteBuffer> b = dc.executeCommand(buf(0x20), 1, false, 1);
        Future<ByteBuffer> c = dc.executeCommand(buf(0x30), 0, true, 1);
        try {
            // Channel 2 is not claimed, so the call throws ChannelException at once instead of
            // returning a future.
            dc.executeCommand(buf(1), 2, false, 1);
            fail("channel 2 is not claimed");
        } catch (ChannelException expected) {
        }

        // the runner takes the packets in order; channel 1 is answered first
        StringBuilder seen = new StringBuilder();
        // getSendPacket(false) returns null once the queue is empty. The packets come out in the
        // order the commands were issued, whatever their channel.
        for (ISendPacket p; (p = helper.getSendPacket(false)) != null;)
            seen.append(p.getChannel()).append(':').append(PacketStreamEncoderTest.hex(p.getData())).append(' ');
        assertEquals("0:107B 1:20 0:30 ", seen.toString());
        assertEquals(2, helper.getExpectedReceiveSize(0));

        // Responses are matched per channel in sending order. Channel 1's answer goes to b, then
        // channel 0's two answers go to a and c. A fourth answer on channel 0 has no waiting
        // command.
        helper.processResponsePacket(buf(0xB), 1);
        helper.processResponsePacket(buf(0xA, 0xA), 0);
        helper.processResponsePacket(buf(0xC), 0);
        helper.processResponsePacket(buf(0xD), 0); // nobody waits: dropped
        assertEquals("0A0A", PacketStreamEncoderTest.hex(a.get()));
        assertEquals("0B", PacketStreamEncoderTest.hex(b.get()));
        assertEquals("0C", PacketStreamEncoderTest.hex(c.get()));

        // Closing dc switches its channels off but leaves the driver open while keepOpen is still
        // open. Closing that last channel closes the driver.
        dc.close();
        assertEquals("open on[0, 1] off[0, 1] ", driver.log.toString());
        keepOpen.close();
        assertEquals("open on[0, 1] off[0, 1] close ", driver.log.toString());
        // A normal close leaves no close reason.
        assertNull(helper.getHelperCloseReason());
    }

    @Test
    public void runnerFailureFailsOutstandingCommandsAndClosesTheChannels() throws Exception {
        FakeDriver driver = new FakeDriver();
        PhyPacketHelper helper = new PhyPacketHelper(driver);
        IDebugChannel dc = new DebugChannelFactory(helper).create(Arrays.asList(new PacketClaim(0)));
        Future<ByteBuffer> sent = dc.executeCommand(buf(1), 0, false, 4);
        // Two commands are queued, but getSendPacket takes only the first. So one is in flight and
        // one is still waiting when the helper fails.
        Future<ByteBuffer> queued = dc.executeCommand(buf(2), 0, false, 4);
        helper.getSendPacket(false);

        Exception boom = new Exception("cable unplugged");
        // Both futures fail with this very exception instance as their cause.
        helper.failed(boom);
        for (Future<ByteBuffer> f : Arrays.asList(sent, queued)) {
            try {
                f.get();
                fail();
            } catch (ExecutionException e) {
                assertTrue(e.getCause() == boom);
            }
        }
        // The channel closes some time after failed() returns, so the test polls for up to about a
        // second.
        for (int i = 0; i < 100 && dc.isOpen(); i++)
            Thread.sleep(10);
        assertTrue(!dc.isOpen());
        // The log shows the driver opened, channel 0 enabled and then disabled, and the driver
        // closed. The failure is kept as the close reason.
        assertEquals("open on[0] off[0] close ", driver.log.toString());
        assertTrue(helper.getHelperCloseReason() == boom);
    }
}
