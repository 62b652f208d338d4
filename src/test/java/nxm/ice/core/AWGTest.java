package nxm.ice.core;

import static org.junit.Assert.*;
import org.junit.Test;

// waveform: at FS = 4 FSYM the filter's centre puts symbol K-3 on sample 4K+2
public class AWGTest
{
	static final int[] bits = new int[64];
	static { java.util.Random r = new java.util.Random(1); for (int i=0; i<bits.length; i++) bits[i] = r.nextInt(); }
	/**
	 * Gathers n bits starting at bit k*n of the table, taking each table word from bit 0 upward,
	 * and returns them with the earliest bit lowest; for example k=3 and n=2 reads bits 6 and 7 of
	 * bits[0].
	 */
	static int sym (int k, int n) { long b = 0; for (int i=0; i<n; i++) { int j = k*n+i; b |= (long)(bits[j>>5]>>(j&31)&1)<<i; } return (int)b; }
	/**
	 * The cast to short keeps I's sign, so -1 in the low half gives -1/32768.
	 */
	static double x (int w) { return (short)w/32768.0; }
	/**
	 * The arithmetic shift keeps Q's sign.
	 */
	static double y (int w) { return (w>>16)/32768.0; }

	static int[] run (String... opts) throws Exception
	{	String[] o = java.util.Arrays.copyOf(opts, opts.length+2);
		o[opts.length] = "D:FS=4e6"; o[opts.length+1] = "D:FSYM=1e6";
		return new Run("AWG","JVM",o).stream(bits, 200);
	}

	@Test public void qpskSymbolsSitOnTheirPoints () throws Exception
	{	int[] o = run("S:SHAPE=QPSK","S:MAP=BRGC","D:GAIN=0");	// radius 1 less 3 dB: 0.5 an axis
		// The loop starts at 3 so that k-3 never falls below symbol 0.
		for (int k=3; k<40; k++) {
			int s = sym(k-3,2), w = o[4*k+2];
			assertEquals((s&1) == 0 ? 0.5 : -0.5, x(w), 0.01);
			assertEquals((s&2) == 0 ? 0.5 : -0.5, y(w), 0.01);
		}
	}

	@Test public void qamMapsAreGrayOrLinearOnEachAxis () throws Exception
	{	int[] g = run("S:SHAPE=16QAM","S:MAP=BRGC","D:GAIN=6"), l = run("S:SHAPE=1024QAM","S:MAP=LINEAR","D:GAIN=6");
		// The index is the symbol's two bits on one axis, and dividing by 3 scales the outer
		// levels to ±1.
		int[] gray = { -3, -1, 3, 1 };	// levels of the Gray codes 0..3
		for (int k=3; k<40; k++) {
			int s = sym(k-3,4), t = sym(k-3,10);
			assertEquals(gray[s&3]/3.0, x(g[4*k+2]), 0.01);
			assertEquals(gray[s>>2]/3.0, y(g[4*k+2]), 0.01);
			// With 10-bit symbols, each axis takes 5 bits, so level v maps to (2v-31)/31: v=0
			// gives -1 and v=31 gives +1.
			assertEquals((2*(t&31)-31)/31.0, x(l[4*k+2]), 0.01);
			assertEquals((2*(t>>5)-31)/31.0, y(l[4*k+2]), 0.01);
		}
	}

	@Test public void oqpskQComesHalfASymbolAfterI () throws Exception
	{	int[] o = run("S:SHAPE=OQPSK","S:MAP=BRGC","D:GAIN=0");
		for (int k=3; k<40; k++) {
			int s = sym(k-3,2);
			assertEquals((s&1) == 0 ? 0.5 : -0.5, x(o[4*k+2]), 0.01);
			// Q is read two samples later, which is half of a four-sample symbol.
			assertEquals((s&2) == 0 ? 0.5 : -0.5, y(o[4*k+4]), 0.01);
		}
	}

	@Test public void cwComesOutAtItsGainAndFrequency () throws Exception
	{	Run r = new Run("AWG","JVM","S:SHAPE=CW","D:FS=1e6","D:FSYM=1e5","D:FREQ=1e5","D:GAIN=-6","D:SPEC=0","L:BPW=0");
		// With empty input, CW still gives all 500 words.
		int[] o = r.stream(new int[0], 500);
		assertEquals(500, o.length);
		for (int i=100; i<500; i++) {
			double a = Math.atan2(y(o[i]),x(o[i])), b = Math.atan2(y(o[i-1]),x(o[i-1]));
			// A gain of -6 dB gives an amplitude of 0.5.
			assertEquals(0.5, Math.hypot(x(o[i]),y(o[i])), 0.01);
			// The phase step is wrapped into the range -0.5 to 0.5 cycles, and adding 1.5 keeps
			// the operand of % positive; 1e5/1e6 gives 0.1 cycles a sample.
			assertEquals(0.1, ((a-b)/2/Math.PI+1.5)%1-0.5, 0.001);
		}
		assertEquals(1e5, Double.parseDouble(r.get("D:FREQ")), 1);
		assertEquals(1e5, Double.parseDouble(r.get("D:FSYM")), 1e-3);
	}

	@Test public void fskGivesOneToneASymbolValue () throws Exception
	{	Run r = new Run("AWG","JVM","S:SHAPE=FSK","S:MAP=LINEAR","D:FS=8e6","D:FSYM=1e6");
		int[] o = r.stream(bits, 400);
		for (int k=0; k<30; k++) {	// 8 samples a symbol, the filter's delay is 5 symbols and 3 samples
			double d = 0;
			// Four phase steps span half of an eight-sample symbol, so doubling their sum gives
			// cycles a symbol.
			for (int i=8*k+42; i<8*k+46; i++) d += ((Math.atan2(y(o[i+1]),x(o[i+1]))-Math.atan2(y(o[i]),x(o[i])))/2/Math.PI+1.5)%1-0.5;
			assertEquals(sym(k,1) == 1 ? 0.5 : -0.5, d*2, 0.05);	// cycles a symbol
		}
		assertEquals(1e6, Double.parseDouble(r.get("D:FSYM")), 1e-3);	// the rate set, not the tone steps
	}

	@Test public void scrambledGeneratorRunsWithoutInputAndRateIsLimited () throws Exception
	{	int[] o = new Run("AWG","JVM","S:SHAPE=BPSK","S:SCR=LRS","L:BPW=0","D:FS=4e6","D:FSYM=1e6").stream(new int[0], 400);
		int neg = 0;
		// A count between 20 and 77 out of 97 symbols shows the scrambler is producing both signs.
		for (int k=3; k<100; k++) if (x(o[4*k+2]) < 0) neg++;
		assertTrue(neg > 20 && neg < 77);
		// A sample rate of 6e8 reads back as 5e8.
		assertEquals(5e8, Double.parseDouble(new Run("AWG","JVM","D:FS=6e8").get("D:FS")), 0);
	}
}
