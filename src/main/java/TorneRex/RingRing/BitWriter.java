package TorneRex.RingRing;

import java.io.ByteArrayOutputStream;

/**
 * Packs values MSB-first into bytes. The partly filled byte is held in b, and bitsLeft counts its
 * still-free low bits.
 */
public class BitWriter {
    byte b = 0;
    int bitsLeft = 8;
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    
    public BitWriter() {
        
    }
    
    /**
     * Write a value <em>v</em> containing <em>n</em> bits or less to the
     * output. No range checking of <em>v</em> is done.
     *
     * @param v The value to write.
     * @param n The number of bits of <em>v</em> to write
     */
    public void write(byte v, int n) {
        if (bitsLeft == n) {            
            b |= v;
            os.write(b & 0xff);
            b = 0;
            bitsLeft = 8;
        } else if (bitsLeft <= n) {
            // fill the byte with the first <em>bitsLeft</em> bits.
            byte mask = 0;
            
            for (int i=0; i<bitsLeft; i++) {
                mask |= 1 << i;
            }
            
            // Push the first part of the bits
            b |= ((v >> (n - bitsLeft)) & mask);
            os.write(b & 0xff);
            
            // Start the next byte with the remainder of the bits
            b = 0;
            b |= v << (8 - (n - bitsLeft));
            bitsLeft = 8 - (n - bitsLeft);
        } else {
            // Just push the bits into the currently buffered byte
            b |= v << (bitsLeft - n);
            bitsLeft -= n;
        }
    }
    
    /**
     * Pads a partial last byte with zero bits. Writing continues byte-aligned afterwards.
     */
    public void flush() {
        if (bitsLeft < 8) {
            os.write(b & 0xff);
            bitsLeft = 8;
            b = 0;
        }
    }
    
    public byte[] toByteArray() {
        return os.toByteArray();
    }
    
    public int size() {
        return os.size();
    }
    
    public static void dump(byte [] data, int length) {
        int i, v;
        
        System.out.println("size=" + length);
        
        for (i=0; i<length; i++) {
            v = (data[i] >> 4) & 0xF;
            System.out.print(Integer.toHexString(v));
            v = data[i] & 0xF;
            System.out.print(Integer.toHexString(v));
        }
        
        System.out.println();
    }
}
