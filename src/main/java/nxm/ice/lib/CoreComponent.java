package nxm.ice.lib;

/**
 * The parts a core is given: option values, word streams, byte buffers, and the helpers that the
 * cores build on (StatBuf, Dma).
 */
public class CoreComponent
{
	// an option value, held as the text the host gave or the core answered
	public static class Value
	{
		public String	s;

		public Value () { s = ""; }
		public Value (String s) { this.s = s.trim(); }
		/**
		 * Long.decode takes 0x, # and leading-0 octal; the result is cut to int, so 0xffffffff
		 * gives -1.
		 */
		public int toL () { return (int)Long.decode(s).longValue(); }
		public double toD () { return Double.parseDouble(s); }
		public float toF () { return Float.parseFloat(s); }
		// position of the name in a comma list, -1 when it is not there
		public int toItem (String list)
		{	String[] l = list.split(",");
			// Items are not trimmed, so a space in the list is part of the name.
			for (int i=0; i<l.length; i++) if (l[i].equalsIgnoreCase(s)) return i;
			return -1;
		}
		// names joined by | or , set the bits at their positions in the list
		public int toMask (String list)
		{	int m = 0;
			// Unknown names are skipped; "B|C" over "A,B,C" gives 6.
			for (String n : s.split("[|,]")) { int i = new Value(n).toItem(list); if (i >= 0) m |= 1<<i; }
			return m;
		}
		public void fromL (int l) { s = Integer.toString(l); }
		public void fromD (double d) { s = Double.toString(d); }
		public void fromS (String t) { s = t; }
		public String toString () { return s; }
	}

	/**
	 * A bounded stream of 32-bit words. rok and wok stay true only while a word (or, for rdBits, as
	 * many bits as its last read took) can be read or written. A write past a full stream is kept,
	 * never lost.
	 */
	public static class Stream
	{
		public boolean	rok, wok;
		public int	c;				// control word that goes with the next words (channel, tag)
		int[]	buf;
		int	rp, wp, size;
		long	racc, wacc;			// bit registers of rdBits and wrBits
		int	rn, wn;					// bits held in them
		int	rw;						// bits the last rdBits took

		public Stream (int size, int ibw, int obw) { this.size = size; buf = new int[size]; upd(); }	// bw: 32 here
		/**
		 * Bits left in the register count as readable only if they cover the last rdBits width.
		 */
		void upd () { rok = wp > rp || rn > 0 && rn >= rw; wok = wp-rp < size; }

		/**
		 * An empty stream reads 0.
		 */
		public int rdL () { int v = wp > rp ? buf[rp++] : 0; upd(); return v; }
		public void wrL (int v)
		{	if (wp == buf.length) {		// make room: drop what was read, grow when still full
				// Compacting keeps unread words; the buffer doubles only when nothing has been
				// read.
				System.arraycopy(buf,rp,buf,0,wp-rp); wp -= rp; rp = 0;
				if (wp == buf.length) buf = java.util.Arrays.copyOf(buf,2*buf.length);
			}
			buf[wp++] = v; upd();
		}
		public float rdF () { return Float.intBitsToFloat(rdL()); }
		// bits from bit 0 upwards
		public int rdBits (int n)
		{	rw = n;
			// Whole words are loaded until n bits are held; n may be at most 32.
			while (rn < n && wp > rp) { racc |= (buf[rp++]&0xffffffffL)<<rn; rn += 32; }
			// When short of words, the missing high bits read as 0.
			int v = (int)(racc & ((1L<<n)-1));
			racc >>>= n; rn = Math.max(rn-n,0); upd();
			return v;
		}
		// writes only the low n bits of v
		public void wrBits (int n, int v)
		{	wacc |= (v & ((1L<<n)-1))<<wn; wn += n;
			// A word goes out only once 32 bits are gathered.
			if (wn >= 32) { wn -= 32; wrL((int)wacc); wacc >>>= 32; }
		}
		public void setC (int c) { this.c = c; }
		// writes v under control c, with the byte swaps s of a VRT or SDDS payload
		public void wrLCS (int v, int c, int s) { this.c = c; wrL(swap(v,s)); }
		// swaps: bit 2 12-bit packed and bit 1 32-bit samples reverse the word's bytes, bit 0
		// 16-bit samples swap the bytes of each half; 12 and 16 bits take priority over 32
		public static int swap (int v, int s)
		{	if (Core.getBit(s,2) || !Core.getBit(s,0) && Core.getBit(s,1)) return Integer.reverseBytes(v);
			if (Core.getBit(s,0)) return (v>>>8&0x00ff00ff) | (v<<8&0xff00ff00);
			return v;
		}

		// complex 16-bit samples, I low and Q high
		public void rdCIFA (CoreCommon.CxFloat[] v, int n)
		{	for (int i=0; i<n; i++) { int w = rdL(); v[i].x = Core.CI2Fx(w); v[i].y = Core.CI2Fy(w); }
		}
		public void wrCFI (CoreCommon.CxFloat v) { wrL((f2s(v.y)<<16) | (f2s(v.x)&0xffff)); }
		public void wrCFIA (CoreCommon.CxFloat[] v, int n) { for (int i=0; i<n; i++) wrCFI(v[i]); }
		/**
		 * Clamped to 16 bits: 1.0 gives 32767 and -1.0 gives -32768.
		 */
		static int f2s (float f) { return Math.max(-32768, Math.min(32767, Math.round(f*32768.0f))); }
	}

	/**
	 * Bytes read little-endian at an offset from the read position. rokLen and wokLen set how many
	 * bytes rok and wok need; rnxt and wnxt move the read and write positions.
	 */
	public static class Buffer
	{
		public boolean	rok, wok;
		public byte[]	buf;
		public int	rp, wp;
		int	rlen = 1, wlen = 1;

		public Buffer (int size) { buf = new byte[size]; upd(); }
		public Buffer (byte[] data) { buf = data; wp = data.length; upd(); }
		/**
		 * rok needs rlen bytes and wok needs wlen bytes of room; both start at 1.
		 */
		void upd () { rok = wp-rp >= rlen; wok = buf.length-wp >= wlen; }

		public void rokLen (int n) { rlen = n; upd(); }
		public void wokLen (int n) { wlen = n; upd(); }
		public void rnxt (int n) { rp += n; upd(); }
		public void wnxt (int n) { wp += n; upd(); }
		// bytes past what was written read as 0
		public int getL (int off)
		{	int v = 0;
			for (int i=3; i>=0; i--) { int k = rp+off+i; v = v<<8 | (k < wp ? buf[k]&0xff : 0); }
			return v;
		}
		/**
		 * Writes at wp+off without moving wp; wnxt moves it.
		 */
		public void setL (int off, int v) { for (int i=0; i<4; i++) buf[wp+off+i] = (byte)(v>>(8*i)); }
		public void setF (int off, float f) { setL(off,Float.floatToRawIntBits(f)); }
	}

	/**
	 * Sliding window of up to 2^order floats for peak picking. The middle sample splits it into a
	 * left half, older, and a right half, newer; a half is picked by -1 and 1, the whole window
	 * by 0.
	 */
	public static class StatBuf
	{
		float[]	w;
		int	n;		// length

		public StatBuf (int order) { w = new float[1<<order]; }
		public void setLength (int n) { this.n = Math.max(n,1); }
		/**
		 * The oldest sample is shifted out, so w[n-1] is the newest.
		 */
		public void load (float f) { System.arraycopy(w,1,w,0,n-1); w[n-1] = f; }
		/**
		 * n=5 gives 2; n=4 gives 1, which leaves a left half of 1 and a right half of 2.
		 */
		int mid () { return n-1-(n>>1); }
		public float getMid () { return w[mid()]; }
		int lo (int m) { return m > 0 ? mid()+1 : 0; }
		int hi (int m) { return m < 0 ? mid() : n; }
		public float getMinM (int m)
		{	float v = Float.MAX_VALUE;
			for (int i=lo(m); i<hi(m); i++) v = Math.min(v,w[i]);
			return v;
		}
		public float getMaxM (int m)
		{	float v = -Float.MAX_VALUE;
			for (int i=lo(m); i<hi(m); i++) v = Math.max(v,w[i]);
			return v;
		}
		// distance from the middle to the half's minimum
		public int getMinI (int m)
		{	int j = -1;		// of equal values, the one nearest the middle
			// Ties take the last in the left half and the first in the right, each the nearest the
			// middle.
			for (int i=lo(m); i<hi(m); i++) if (j < 0 || w[i] < w[j] || w[i] == w[j] && m < 0) j = i;
			// An empty half gives 0.
			return j < 0 ? 0 : Math.abs(j-mid());
		}
	}

	/**
	 * Delay line of complex symbols, up to 2^order taps; tap 0 is the newest. The other sizes
	 * are the card's layout.
	 */
	public static class CxTapBuf
	{
		CoreCommon.CxFloat[]	v;
		int	n;

		public CxTapBuf (int order, int nc, int ptap, int mode)
		{	v = new CoreCommon.CxFloat[1<<order];
			for (int i=0; i<v.length; i++) v[i] = new CoreCommon.CxFloat();
		}
		public void setLength (int n) { this.n = n; }
		public void load (CoreCommon.CxFloat c)
		{	CoreCommon.CxFloat o = v[Math.max(n,1)-1];
			System.arraycopy(v,0,v,1,Math.max(n,1)-1);
			o.x = c.x; o.y = c.y; v[0] = o;
		}
		public void get (int tap, CoreCommon.CxFloat c) { c.x = v[tap].x; c.y = v[tap].y; }
	}

	/**
	 * Polyphase coefficients: 2^ofilt phases by 2^otap taps, held at one flat index, tap times
	 * phases plus phase, so a phase past the last carries into the next tap. getrNc gives the
	 * coefficient at a phase (a fraction of a symbol) in c.x, and in c.y the same one or, with
	 * h8, the one ptap/2 taps up (the OQPSK copy).
	 */
	public static class RomF2Di
	{
		float[]	c;
		int	nph, ptap;

		public RomF2Di (int ofilt, int otap, int ptap)
		{	nph = 1<<ofilt; this.ptap = ptap;
			// nph extra entries keep a phase carried past the last tap inside the array.
			c = new float[(1<<otap)*nph+nph];
		}
		public void clear () { java.util.Arrays.fill(c,0); }
		public void set (int phase, int tap, float v) { c[tap*nph+phase] = v; }
		public void getrNc (float phase, int tap, boolean h8, CoreCommon.CxFloat v)
		{	int k = (int)(phase*nph);
			v.x = c[tap*nph+k];
			v.y = h8 ? c[(tap+ptap/2)*nph+k] : v.x;
		}
	}

	/**
	 * Copies bytes of a buffer into a stream, with the byte swaps set by setFlags (see
	 * Stream.swap). The copy is done by the call, so sync has nothing to wait for.
	 */
	public static class Dma
	{
		int	flags;

		public Dma (int rw, int bw) {}		// the card's size and bus widths
		public void setFlags (int flags) { this.flags = flags; }
		// n bytes from boff past the buffer's read position; soff is always 0 here
		public void b2s (Buffer b, int boff, Stream s, int soff, int n)
		{	for (int i=0; i<n; i+=4) s.wrL(Stream.swap(b.getL(boff+i) & (int)(0xffffffffL>>>8*Math.max(0,i+4-n)),flags));
		}
		public static void sync () {}
	}
}
