/*
 * Tests the FEC encoder, the RFP framer, the REC decoder and the MOD core, feeding them a fixed
 * random data table through Run. The decode helper encodes the data, flips chosen channel bits,
 * decodes, and compares the result with the expected words. REC's error count is then read from
 * the decoder's core.
 */
package nxm.ice.core;

import static org.junit.Assert.*;
import org.junit.Test;

// encode, frame, decode and modulate
public class FECTest
{
	static final int[] data = new int[64];
	static { java.util.Random r = new java.util.Random(2); for (int i=0; i<data.length; i++) data[i] = r.nextInt(); }
	/**
	 * Reads bit i from a word array, starting at bit 0 of word 0.
	 */
	static int bit (int[] w, int i) { return w[i>>5]>>(i&31)&1; }

	@Test public void v27IsTheK7RateHalfCode () throws Exception
	{	int[] o = new Run("FEC","JVM","S:FEC=V27").stream(data, 1000);
		assertEquals(2*data.length, o.length);
		int reg = 0;	// conventional order: the newest bit is bit 6, generators 133 and 171 octal
		for (int i=0; i<32*data.length; i++) {
			// Shifting right and putting the new bit in at bit 6 keeps the register at seven bits.
			reg = reg>>1 | bit(data,i)<<6;
			// Each output bit is the parity of the register masked by its generator.
			assertEquals(Integer.bitCount(reg&0133)&1, bit(o,2*i));
			assertEquals(Integer.bitCount(reg&0171)&1, bit(o,2*i+1));
		}
	}

	@Test public void puncturedRatesWriteTheirBits () throws Exception
	{	// 2048 bits: 3/4 sends 4 of every 6, 7/8 sends 8 of every 14
		// Integer division gives 8192/3 = 2730 bits, or 85 words, and 16384/7 = 2340 bits, or 73
		// words.
		assertEquals(2048*4/3/32, new Run("FEC","JVM","S:FEC=V27P34").stream(data, 1000).length);
		assertEquals(2048*8/7/32, new Run("FEC","JVM","S:FEC=V29P78").stream(data, 1000).length);
	}

	@Test public void generatorAndBypass () throws Exception
	{	int[] o = new Run("FEC","JVM","S:FEC=REP1","L:BPW=0","L:LRSI=1").stream(new int[0], 64);
		int x = 1;	// each LRS bit, sent twice
		// The expected register advances with the same mask, FEC.LRSPM, after each pair.
		for (int i=0; i<64*16; i++) { assertEquals(x&1, bit(o,2*i)); assertEquals(x&1, bit(o,2*i+1)); x = nxm.ice.lib.Core.iLRSP(x, FEC.LRSPM); }
		Run r = new Run("FEC","JVM");
		// Default options pass the data through unchanged, and SCR reads back as 1.
		assertArrayEquals(data, r.stream(data, 1000));
		assertEquals("1", r.get("L:SCR"));
	}

	@Test public void framesCarryCommaAndCrc () throws Exception
	{	int[] in = new int[800];
		// Each word differs by index, so a slip would show up.
		for (int i=0; i<in.length; i++) in[i] = i*0x01010101;
		int[] o = new Run("RFP","JVM","S:RFP=ICE").stream(in, 2000);
		int crc = RFP.COMMA;
		assertEquals(RFP.COMMA, o[0]);
		// A frame holds the comma, 382 data words, and then the XOR of the comma and those words
		// at index 383.
		for (int i=1; i<383; i++) { assertEquals(in[i-1], o[i]); crc ^= o[i]; }
		assertEquals(crc, o[383]);
		assertEquals(RFP.COMMA, o[384]);
		assertEquals(in[382], o[385]);
		// Framing generated bits with no input still gives 8 words.
		int[] g = new Run("RFP","JVM","S:RFP=ICE","L:BPW=0","L:LRSI=1").stream(new int[0], 8);
		assertEquals(8, g.length);
		assertEquals(1, g[0]&1);
	}

	// FEC then REC, with channel bits flipped far apart
	static REC.CORE decode (String fec, int[] flips, int[] expect) throws Exception
	{	int[] e = new Run("FEC","JVM","S:FEC="+fec).stream(data, 1000);
		// Flip f lands on bit f&31 of word f>>5.
		for (int f : flips) e[f>>5] ^= 1<<(f&31);
		Run r = new Run("REC","JVM","S:FEC="+fec);
		int[] d = r.stream(e, 1000);
		assertTrue(d.length >= data.length-2);	// the Viterbi delay keeps the last bits
		// The code name labels any failing comparison.
		for (int i=0; i<d.length; i++) assertEquals(fec, expect[i], d[i]);
		return (REC.CORE)r.core;
	}

	@Test public void decodeCorrectsAndCounts () throws Exception
	{	int[] flips = { 100, 900, 1600, 2400 };
		for (String fec : new String[]{ "REP2", "HAM74", "HAM84", "V27", "V29", "V27P34" }) {
			REC.CORE c = decode(fec, flips, data);
			assertEquals(fec, 4, c.terrs);
			// Each decoder core is closed before the next code is run.
			c.close();
		}
	}

	@Test public void doubleErrorIsLeftAsItCame () throws Exception
	{	int[] expect = data.clone();
		expect[0] ^= 0x3;	// the first HAM84 word's data bits 0 and 1 both flipped
		assertEquals(0, decode("HAM84", new int[]{ 0, 1 }, expect).terrs);
	}

	@Test public void modulateIsRfpThroughAwg () throws Exception
	{	int[] in = new int[400];	// more than MOD's first call moves through
		for (int i=0; i<in.length; i++) in[i] = data[i&63]*(i+1);
		int[] f = new Run("RFP","JVM","S:RFP=ICE").stream(in, 1000);
		for (String shape : new String[]{ "S:SHAPE=QPSK", "S:SHAPE=8PSK" }) {
			int[] a = new Run("AWG","JVM",shape,"D:FS=4e6","D:FSYM=1e6").stream(f, 30000);
			// MOD must give the same words as framing with RFP and then running AWG with the same
			// shape and rates.
			assertArrayEquals(shape, a, new Run("MOD","JVM","S:RFP=ICE",shape,"D:FS=4e6","D:FSYM=1e6").stream(in, 30000));
		}
		// On ICE with generated input, MOD still gives the full 600 words.
		assertEquals(600, new Run("MOD","ICE","S:RFP=ICE","L:BPW=0","L:LRSI=1","S:SHAPE=BPSK","D:FS=4e6","D:FSYM=1e6").stream(new int[0], 600).length);
	}
}
