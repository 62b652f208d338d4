package nxm.ice.core;

import static org.junit.Assert.*;
import org.junit.Test;
import nxm.ice.lib.*;

// copy, noise, average, peaks, tune and the stand-in for the card
public class CoreTest
{
	@Test public void copyPassesWords () throws Exception
	{	int[] w = { 1, -2, 0x12345678, 0 };
		assertArrayEquals(w, new Run("None","JVM").stream(w, 100));
	}

	@Test public void noiseIsAddedWithinGain () throws Exception
	{	int[] w = new int[256];
		// Each word holds I=1000 and Q=-1000.
		java.util.Arrays.fill(w, (-1000<<16) | 1000);
		int[] o = new Run("LRS","JVM","L:GAIN=-30").stream(w, 1000);
		assertEquals(256, o.length);
		// At 6 dB a bit, -30 dB gives 32768*2^-5 = 1024.
		int lim = (int)(32768*Math.pow(2,-30/6.)), diff = 0;
		for (int v : o) {
			int dx = (short)v-1000, dy = (v>>16)+1000;
			assertTrue(Math.abs(dx) <= lim && Math.abs(dy) <= lim);
			diff += Math.abs(dx)+Math.abs(dy);
		}
		// This needs a total deviation above 256*1024/4 = 65536, so a quarter of lim per word on
		// average.
		assertTrue(diff > 256*lim/4);	// noise, not a copy
	}

	@Test public void lrsRegisterIsTheParityOfItsTaps ()
	{	LRS.CORE c = new LRS.CORE();
		// The class's register step must match Core.iLRSP with tap mask 0x02000023 for each state,
		// including a negative one.
		for (int x : new int[]{ -123457, 1, 0x2000000, 0x21 }) assertEquals(Core.iLRSP(x, 0x02000023), c.iLRS(x));
	}

	// frames of 4 values; the first resets to the floor 1, NEXP=2 then averages at 1/2
	@Test public void averageLogAndMaxHold () throws Exception
	{	byte[] b = new byte[32];
		// Two frames of four ints are stored little-endian.
		java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(new int[]{ 8,8,8,8, 40,20,10,100 });
		// The second frame averages with the floor of 1 at 1/2, so (40+1)/2 gives 20.5.
		assertArrayEquals(new float[]{ 1,1,1,1, 20.5f,10.5f,5.5f,50.5f }, average(b, "L:NEXP=2"), 0);
		// Under Log, the first frame's floor of 1 gives 20*log10(1) = 0.
		assertArrayEquals(new float[]{ 0,0,0,0, 20*(float)Math.log10(20.5),20*(float)Math.log10(10.5),20*(float)Math.log10(5.5),20*(float)Math.log10(50.5) },
			average(b, "L:NEXP=2", "S:FLAGS=Log"), 1e-5f);
		// Max hold keeps the larger of the floor and each new value, so 40 replaces 1.
		assertArrayEquals(new float[]{ 1,1,1,1, 40,20,10,100 }, average(b, "L:NPKP=1", "S:FLAGS=MaxM"), 0);
		assertEquals(4, average(b, "L:NEXP=2", "L:NAVG=2").length);	// the second frame waits for its group's end
	}
	static float[] average (byte[] b, String... opts) throws Exception
	{	String[] o = java.util.Arrays.copyOf(opts, opts.length+1);
		o[opts.length] = "L:FRAME=4";
		Core c = new Run("FSVI","JVM",o).core;
		CoreComponent.Buffer in = new CoreComponent.Buffer(b.clone()), out = new CoreComponent.Buffer(b.length);
		while (in.rok) c.process(in, out);
		// The write position counts bytes, so it gives the float count after dividing by 4.
		float[] f = new float[out.wp/4];
		for (int i=0; i<f.length; i++) f[i] = Float.intBitsToFloat(out.getL(4*i));
		return f;
	}

	static float[] twoPeaks ()
	{	float[] f = new float[256];
		java.util.Arrays.fill(f, 1);
		// Two three-bin peaks sit on a floor of 1, the first one higher.
		f[50] = 8; f[51] = 10; f[52] = 8; f[150] = 6; f[151] = 9; f[152] = 6;
		return f;
	}
	// each pair: end index in bits 31..16 and start index in 15..0 of the peak, then its total
	@Test public void peaksAreListedWithTheirIndex () throws Exception
	{	int[] o = new Run("MFPP","JVM","L:WIDTH=8","L:NTOP=3","S:FLAGS=Strip").stream(Run.floats(twoPeaks()), 100);
		// Only two peaks exist, so the third of NTOP=3 comes out as a zero pair.
		assertArrayEquals(new int[]{ 54<<16|49, Float.floatToIntBits(24), 154<<16|149, Float.floatToIntBits(18), 0, 0 }, o);
	}

	@Test public void peaksWithNoTopPassTheFrameOnly () throws Exception
	{	int[] w = Run.floats(twoPeaks());
		assertArrayEquals(w, new Run("MFPP","JVM","L:WIDTH=8","L:NTOP=0","S:FLAGS=Tag").stream(w, 1000));
	}

	@Test public void tuneReportsRates () throws Exception
	{	Run r = new Run("TFDD","JVM","L:RATE=20000000","D:FREQ=5e6","L:DEC=4","D:RATIO=1.5");
		// This input yields no output words from the tuner.
		assertEquals(0, r.stream(new int[]{ 1, 2 }, 10).length);
		// The reported value equals DEC*2/RATIO, which is 8/1.5.
		assertEquals(4*2/1.5, Double.parseDouble(r.get("D:XDIO")), 1e-12);
		assertEquals(5e6, Double.parseDouble(r.get("D:FREQ")), 0);
		// The get helper maps a negative result for an unknown name to null.
		assertNull(r.get("L:NONE"));
	}

	@Test public void cardCoreRunsThroughTheStandIn () throws Exception
	{	Run r = new Run("MFPP","ICE","L:WIDTH=8","L:NTOP=3","S:FLAGS=Strip");
		// Asking for ICE routes the core through the implementation reported as IMPL_ICE.
		assertEquals(CoreFactory.IMPL_ICE, r.core.halo.impl);
		assertEquals(54<<16|49, r.stream(Run.floats(twoPeaks()), 100)[0]);
		assertEquals("8", r.get("L:WIDTH"));
	}

	@Test public void streamPacksBitsFromBitZero ()
	{	CoreComponent.Stream s = new CoreComponent.Stream(4,32,32);
		// The value 0xf8|i has low bits equal to i&7.
		for (int i=0; i<11; i++) s.wrBits(3, 0xf8|i);		// 33 bits, only the low 3 of each
		assertTrue(s.rok);
		int w = s.rdL();
		assertFalse(s.rok);		// the 33rd bit waits for its word
		for (int i=0; i<10; i++) assertEquals(i&7, w>>(3*i)&7);
		s.wrBits(31, -1);
		// The 33rd bit, from 10&7=2, is 0, and 31 ones follow it, so the word reads as 0xfffffffe.
		assertEquals(0xfffffffe, s.rdBits(32));
		assertFalse(s.rok);
	}

	@Test public void bitReadsWaitForTheirWholeSymbol ()
	{	CoreComponent.Stream p = new CoreComponent.Stream(4,32,32), s = new CoreComponent.Stream(4,32,32);
		// The 96 bits fill exactly three words.
		for (int i=0; i<32; i++) p.wrBits(3, i);	// 3 words, symbols across their edges
		int n = 0;
		while (p.rok) {
			s.wrL(p.rdL());		// the words come one at a time
			// A 3-bit read is offered only once all three of its bits have arrived.
			for (; s.rok; n++) assertEquals(n&7, s.rdBits(3));
		}
		assertEquals(32, n);
	}
}
