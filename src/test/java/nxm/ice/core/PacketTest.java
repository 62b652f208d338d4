/*
 * Builds Ethernet, IPv4, UDP and ARP frames by hand, carrying VRT, SDDS or ICE payloads, and tests
 * the packet-to-data and unpack cores on them. The packets helper lays out frames as host records
 * with descriptor words and makes a single process call, leaving data and response words in shared
 * static streams. The unpack helper calls process a fixed number of times on a byte buffer.
 * Counters in the cores' counts words are checked by their bit fields.
 */
package nxm.ice.core;

import static org.junit.Assert.*;
import java.nio.ByteBuffer;
import org.junit.Test;
import nxm.ice.lib.*;

// packets and unpack: VRT headers are big-endian, the cores read them little-endian
public class PacketTest
{
	// a VRT data packet: stream ID, class ID (OUI, then bits-per-sample-1 in 27..24 valid in 22), two time stamps, trailer
	static byte[] vrt (int sid, int ctrl, int count, short... iq)
	{	ByteBuffer b = ByteBuffer.allocate(32+2*iq.length);
		// The size field counts 32-bit words: 8 for the header plus one for each I/Q pair. Read
		// little-endian, ctrl in the low byte of 0x4000|ctrl moves to bits 27..24, and 0x4000
		// moves to bit 22.
		b.put((byte)0x1C).put((byte)(0x60|count)).putShort((short)(8+iq.length/2)).putInt(sid).putInt(0x104D77).putInt(0x4000|ctrl).putInt(1000).putLong(0);
		for (short s : iq) b.putShort(s);
		return b.array();
	}
	static byte[] cat (byte[]... p)
	{	java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
		for (byte[] b : p) o.write(b, 0, b.length);
		return o.toByteArray();
	}
	static byte[] eth (int type, byte[] body)
	{	return cat(new byte[]{ 1,0,0x5e,1,2,3, 2,0,0,0,0,1, (byte)(type>>8), (byte)type }, body);
	}
	static byte[] udp (int dst, byte[] pay)
	{	ByteBuffer b = ByteBuffer.allocate(28+pay.length);
		// This is a 20-byte IPv4 header with protocol 17 (UDP), TTL 64 and a zero checksum, from
		// source 0x0a000001 to dst.
		b.put((byte)0x45).put((byte)0).putShort((short)(28+pay.length)).putInt(0).put((byte)64).put((byte)17).putShort((short)0).putInt(0x0a000001).putInt(dst);
		// The UDP length covers its own 8-byte header plus the payload.
		b.putShort((short)4000).putShort((short)5000).putShort((short)(8+pay.length)).putShort((short)0).put(pay);
		return eth(0x0800, b.array());
	}
	static byte[] arp (int tip)
	{	return eth(0x0806, ByteBuffer.allocate(28).putInt(0x00010800).putInt(0x06040001).putInt(0x02000000).putShort((short)1).putInt(0x0a000001).putInt(0).putShort((short)0).putInt(tip).array());
	}
	/**
	 * Reads every available word, up to 4096.
	 */
	static int[] words (CoreComponent.Stream s) { int[] w = new int[4096]; int n = 0; while (s.rok) w[n++] = s.rdL(); return java.util.Arrays.copyOf(w, n); }

	// one record a frame, as the example host lays them: SOP word, two bytes, the frame
	static CoreComponent.Stream in, out, res;
	static Core packets (byte[]... frames) throws Exception
	{	Core c = new Run("PKT2DAT","JVM","S:PT=Auto","L:MCIP=0xEF010203","L:MCID=0x1234","L:MYIP=0x0A000005").core;
		in = new CoreComponent.Stream(1024,32,32); out = new CoreComponent.Stream(4096,32,32); res = new CoreComponent.Stream(64,32,32);
		byte[] all = new byte[0];
		for (byte[] f : frames) {
			// Each record is prefixed with four 0x55 start bytes and two zeros, or six zeros when
			// the frame is empty.
			all = cat(all, (f.length > 0) ? new byte[]{ 0x55,0x55,0x55,0x55,0,0 } : new byte[6], f);
			// Each record gets two descriptor words, 1<<16 and the record length including its
			// 6-byte prefix.
			in.wrL(1<<16); in.wrL(f.length+6);
		}
		// Every record must be handled in this single call, with a result of 0.
		assertEquals(0, c.process(new CoreComponent.Buffer(all), in, out, res));
		return c;
	}

	@Test public void multicastPayloadsComeOutAndArpIsAnswered () throws Exception
	{	ByteBuffer sdds = ByteBuffer.allocate(56+1024).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// The SDDS stream ID 0x1234 sits at offset 54, and the first payload word, 77, sits at 56.
		sdds.putShort(54, (short)0x1234).putInt(56, 77);
		// The second packet goes to another group and the third carries another stream ID, so
		// neither should give output.
		packets(udp(0xEF010203, vrt(0x1234, 15, 1, (short)1, (short)2)), udp(0xEF090909, vrt(0x1234, 15, 2, (short)3, (short)4)),
			udp(0xEF010203, vrt(0x9999, 15, 3, (short)5, (short)6)), udp(0xEF010203, sdds.array()), arp(0x0A000005));
		int[] o = words(out), r = words(res);
		assertEquals(2<<16|1, o[0]);				// the 16-bit samples swapped, I low
		assertEquals(77, o[1]);						// SDDS's payload
		// One VRT word, 1024/4 SDDS words, and the 42-byte ARP frame plus its 6-byte prefix as 12
		// words.
		assertEquals(1+256+12, o.length);			// then the ARP record, held whole
		// The low bits hold that 48-byte length.
		assertEquals(462<<20|3<<16|48, r[0]);		// ARP response header, then tdest and the frame
		// The answer carries MYIP 0x0A000005 with its bytes reversed.
		assertEquals(0x0500000A, r[1]);
		assertEquals(2+12, r.length);
	}

	@Test public void iceSequenceWrapsWithoutAGap () throws Exception
	{	byte[][] f = new byte[257][];
		// The sequence at offset 4 runs i&255, so it wraps after 255, and the 68-byte payload ends
		// with the word i at offset 64.
		for (int i=0; i<257; i++) f[i] = udp(0xEF010203, ByteBuffer.allocate(68).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(0x676665).putInt(i&255).putInt(0).putInt(0x1234<<16).putInt(64, i).array());
		PKT2DAT.CORE c = (PKT2DAT.CORE)packets(f);
		assertEquals(257, words(out).length);
		// Bits 15..12 of counts hold the gap count.
		assertEquals(0, c.counts>>12&15);			// no gap as 255 wraps to 0
	}

	@Test public void recordWithoutSopIsRefused () throws Exception
	{	PKT2DAT.CORE c = (PKT2DAT.CORE)CoreFactory.create("PKT2DAT","JVM");
		c.init(); c.open();
		CoreComponent.Stream i = new CoreComponent.Stream(8,32,32);
		i.wrL(1<<16); i.wrL(64);
		// A record of zero bytes lacks the 0x55 start bytes, so process returns 1.
		assertEquals(1, c.process(new CoreComponent.Buffer(new byte[64]), i, new CoreComponent.Stream(8,32,32), new CoreComponent.Stream(8,32,32)));
		// Bits 30..28 of counts hold the code 1, and the sign bit is set.
		assertEquals(1, c.counts>>>28&7);
		assertTrue(c.counts < 0);
	}

	static int[] unpack (byte[] b, String... opts) throws Exception
	{	Core c = new Run("UDAT","JVM",opts).core;
		CoreComponent.Buffer in = new CoreComponent.Buffer(b);
		CoreComponent.Stream o = new CoreComponent.Stream(4096,32,32);
		for (int k=0; k<20; k++) { if (!in.rok) in.rokLen(4); c.process(in, o); }
		return words(o);
	}

	@Test public void vrtPayloadsAreSwappedAsTheHeaderAsks () throws Exception
	{	short[] s = new short[600];
		for (int i=0; i<600; i++) s[i] = (short)(i%2 == 0 ? i : -i);
		// A ctrl of 15 means 16-bit samples, and 7 means 8-bit samples.
		int[] o = unpack(cat(vrt(0x1234, 15, 1, s), vrt(0x1234, 7, 2, (short)1, (short)2)), "S:PT=VRT", "D:STARTUP=0", "L:SID=0x1234");
		assertEquals(301, o.length);
		// Word i holds I=2i in its low half and Q=-(2i+1) in its high half.
		for (int i=0; i<300; i++) assertEquals((-2*i-1)<<16 | 2*i, o[i]);
		// The bytes 00 01 00 02, read little-endian, give 0x02000100.
		assertEquals(0x02000100, o[300]);			// bits 7: no swap, bytes as they came
		// A stream ID that doesn't match gives no words.
		assertEquals(0, unpack(vrt(0x1234, 15, 1, (short)1, (short)2), "S:PT=VRT", "D:STARTUP=0", "L:SID=0x99").length);
	}

	@Test public void iceFramesAndUnknownWords () throws Exception
	{	ByteBuffer b = ByteBuffer.allocate(100+64+8).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// The frame size of 16 bytes is at offset 8, and the frame count is in the top byte of the
		// word at 16.
		b.putInt(0x676665).putInt(0).putInt(16).putInt(0).putInt(2<<24);	// 2 frames of 16 bytes
		for (int i=0; i<8; i++) b.putInt(64+4*i, 10+i);
		// 0xdeadbeef is the unknown word, and the second header at 100 points to data at 164,
		// where it reads 0 and then 5.
		b.putInt(96, 0xdeadbeef).putInt(100, 0x676665).putInt(108, 8).putInt(168, 5);
		UDAT.CORE c = (UDAT.CORE)new Run("UDAT","JVM","S:PT=ICE","D:STARTUP=0").core;
		CoreComponent.Buffer in = new CoreComponent.Buffer(b.array());
		CoreComponent.Stream o = new CoreComponent.Stream(64,32,32);
		for (int k=0; k<10; k++) { in.rokLen(4); c.process(in, o); }
		assertArrayEquals(new int[]{ 10,11,12,13,14,15,16,17, 0,5 }, words(o));
		// Bits 30..24 of counts count unknown words, here one.
		assertEquals(1, c.counts>>24&0x7f);
	}

	@Test public void contextFieldsAndFill () throws Exception
	{	ByteBuffer b = ByteBuffer.allocate(52);
		b.put((byte)0x49).put((byte)0x60).putShort((short)13).putInt(0x1234).putInt(0x104D77).putInt(0).putInt(1).putLong(0);
		// The set bits select RF frequency, gain and sample rate, with frequency and rate in fixed
		// point shifted left by 20 and gain shifted left by 7.
		b.putInt(1<<21|1<<27|1<<23).putLong(100000000L<<20).putInt(5<<7).putLong(10000000L<<20);	// RF, gain, rate
		int[] o = unpack(b.array(), "S:PT=VRT", "D:STARTUP=0", "S:FLAGS=CTXF|xSR|xRF|xGAIN");
		// The values come out as 1e8, 5 and 1e7, between two 0x510 marker words.
		assertArrayEquals(new int[]{ 0x510, 100000000, 5, 10000000, 0x510 }, o);
		int[] f = unpack(new byte[0], "S:PT=VRT", "D:STARTUP=0", "S:FLAGS=Fill", "L:PAD=7");
		// Fill with no input still gives at least 256 words, each equal to PAD.
		assertTrue(f.length >= 256);
		for (int w : f) assertEquals(7, w);
	}
}
