package nxm.ice.lib;

/**
 * Base of every JVM core: the halo, the lifecycle that the cores override, and the numeric and
 * bit helpers they share.
 */
public class Core
{
	public CoreCommon.Halo	halo;
	public int	flow;		// 1 Stream>Stream, 2 Buffer>Buffer, 3 Buffer>Stream, 4 Buffer+Stream>2 Streams
	public int	id;			// sub-core id, 0 for a top core

	public void setFlow (int flow) { this.flow = flow; }

	// joins a parent core: shares its halo and runs this core's init
	public int initSub (int id, CoreCommon.Halo halo)
	{	this.id = id; this.halo = halo;
		// halo must be set before init, since init may read it.
		return init();
	}

	// lifecycle: set and get return 0 when the name is taken, -1 when no core takes it
	public int init () { return 0; }
	public int set (String name, CoreComponent.Value value) { return -1; }
	public int get (String name, CoreComponent.Value value) { return -1; }
	/**
	 * Cores that override open or close must keep halo.state in step.
	 */
	public int open () { halo.state = 1; return 0; }
	public int close () { halo.state = 0; return 0; }
	public int poll () { return 0; }
	public int process (CoreComponent.Stream in, CoreComponent.Stream out) { return -1; }
	public int process (CoreComponent.Buffer in, CoreComponent.Buffer out) { return -1; }
	public int process (CoreComponent.Buffer in, CoreComponent.Stream out) { return -1; }
	public int process (CoreComponent.Buffer buf, CoreComponent.Stream in, CoreComponent.Stream out,
		CoreComponent.Stream res) { return -1; }

	// typed names match whatever the case
	public static boolean isMatch (String name, String key) { return name.equalsIgnoreCase(key); }

	// A JVM core's fields are its variables, so there is nothing to move to or from a card.
	public void putVars (String names) {}
	public void getVars (String names) {}

	// bits
	public static boolean getBit (int v, int b) { return ((v>>b)&1) != 0; }
	/**
	 * Done as long so that hi=31 works; getBits(0xf0,7,4) = 15.
	 */
	public static int getBits (int v, int hi, int lo) { return (int)((v&0xffffffffL)>>lo & ((1L<<(hi-lo+1))-1)); }
	public static int setBit (int v, int b, boolean on) { return on ? v|(1<<b) : v&~(1<<b); }
	/**
	 * Done through long so that a field 32 bits wide does not overflow its mask.
	 */
	public static int setBits (int v, int hi, int lo, int x) { return (int)setBits(v&0xffffffffL,hi,lo,x&0xffffffffL); }
	public static long setBits (long v, int hi, int lo, long x)
	{	long m = ((1L<<(hi-lo+1))-1)<<lo;
		// Bits of x above the field are dropped.
		return (v&~m) | ((x<<lo)&m);
	}
	/**
	 * Only the low 16 bits; 0x1234 gives 0x3412.
	 */
	public static int bswap2 (int v) { return (v>>8&0xff) | (v&0xff)<<8; }
	public static int bswap4 (int v) { return Integer.reverseBytes(v); }
	public static int brev4 (int v) { return Integer.reverse(v); }
	// shift left, new bit 0 is the parity of the taps p
	public static int iLRSP (int x, int p) { return (x<<1) | (Integer.bitCount(x&p)&1); }

	// conversions
	public static float d2f (double d) { return (float)d; }
	public static int d2i (double d) { return (int)d; }
	public static long d2l (double d) { return (long)d; }
	public static int l2i (long l) { return (int)l; }
	public static long ii2l (int hi, int lo) { return (long)hi<<32 | (lo&0xffffffffL); }
	public static int fp2i (float f) { return Float.floatToRawIntBits(f); }
	/**
	 * Full-scale int to [-1,1).
	 */
	public static float L2F (int l) { return l/2147483648.0f; }
	public static float CI2Fx (int w) { return (short)w/32768.0f; }
	/**
	 * The arithmetic shift keeps Q's sign.
	 */
	public static float CI2Fy (int w) { return (w>>16)/32768.0f; }
	// phase step in cycles to and from the FPGA's 32-bit fraction of a cycle
	public static long d2dptx (double d) { return Math.round(d*4294967296.0); }
	public static double dptx2d (long l) { return l/4294967296.0; }

	// numbers
	public static double frac (double d) { return d-Math.floor(d); }
	public static float fracf (float f) { return f-(float)Math.floor(f); }
	public static double floor (double d) { return Math.floor(d); }
	/**
	 * Halves round up: round(-2.5) = -2.
	 */
	public static double round (double d) { return Math.floor(d+0.5); }
	public static double pow (double a, double b) { return Math.pow(a,b); }
	public static double fabs (double d) { return Math.abs(d); }
	public static float log10f (float f) { return (float)Math.log10(f); }
	public static int imin (int a, int b) { return Math.min(a,b); }
	public static int imax (int a, int b) { return Math.max(a,b); }
	public static int iabs (int a) { return Math.abs(a); }
	public static float mulff (float a, float b) { return a*b; }
	/**
	 * Wall-clock time in seconds, not CPU time.
	 */
	public static double cpuTime () { return System.currentTimeMillis()/1000.0; }

	// phases in cycles
	public static float coscf (float x) { return (float)Math.cos(2*Math.PI*x); }
	public static float sincf (float x) { return (float)Math.sin(2*Math.PI*x); }
	public static void sincoscf (float x, CoreCommon.CxFloat c) { c.x = coscf(x); c.y = sincf(x); }

	// complex c = a op b; c may be a or b
	public static void mulcc (CoreCommon.CxFloat a, CoreCommon.CxFloat b, CoreCommon.CxFloat c)
	{	float x = a.x*b.x-a.y*b.y, y = a.x*b.y+a.y*b.x;
		c.x = x; c.y = y;
	}
	public static void mulcf (CoreCommon.CxFloat a, float f, CoreCommon.CxFloat c) { c.x = a.x*f; c.y = a.y*f; }
	public static void addcc (CoreCommon.CxFloat a, CoreCommon.CxFloat b, CoreCommon.CxFloat c) { c.x = a.x+b.x; c.y = a.y+b.y; }
}
