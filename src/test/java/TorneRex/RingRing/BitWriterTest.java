/*
 * Checks that BitWriter packs values across byte boundaries with the most significant bit first,
 * that flush pads the last partial byte with zeros and a second flush adds nothing, and that dump
 * prints the size and then lowercase hex.
 */
package TorneRex.RingRing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BitWriterTest {
    @Test
    void packsAcrossBytesFlushesAndDumps() {
        BitWriter w = new BitWriter();
        w.write((byte) 0x5, 3);
        w.write((byte) 0x15, 5);
        w.write((byte) 0x3, 6);
        w.write((byte) 0xAB, 8);
        w.flush();
        w.flush();
        // The bits 101 then 10101 give B5, then 000011 then 10 give 0E, and 101011 padded with 00
        // gives AC, so 22 bits fill three bytes.
        assertArrayEquals(new byte[] {(byte) 0xB5, 0x0E, (byte) 0xAC}, w.toByteArray());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            BitWriter.dump(w.toByteArray(), w.size());
        } finally {
            System.setOut(stdout);
        }
        assertEquals("size=3\nb50eac\n", out.toString().replace("\r", ""));
    }
}
