package nxm.ice.core;

/**
 * Modem tables: the symbol maps of AWG, the encoder tables of FEC and RFP, and IFEC, their
 * decoder.
 */
public class Modems implements Modefs
{
	// APSK rings, inner first: points and radii
	static final int[][]	apskN = { {4,12}, {4,12,16}, {4,12,20,28} };
	/**
	 * Radii are relative to the inner ring and scaled so that the outer ring lands on amplitude.
	 */
	static final double[][]	apskR = { {1,2.7}, {1,2.64,4.64}, {1,2.4,4.3,7.0} };

	// inverse of the binary reflected Gray code
	static int ginv (int g) { for (int s=1; s<32; s<<=1) g ^= g>>>s; return g; }
	/**
	 * The low bits reversed; for example brev(1,3) = 4.
	 */
	static int brev (int v, int bits) { return (bits == 0) ? 0 : Integer.reverse(v)>>>(32-bits); }

	/**
	 * Fills xlut and ylut with the points of modulation mod (modList) under map (its position in
	 * mapList) and returns the bits a symbol. The entry of data d is at d, FSK's sub-period iper
	 * adds iper<<4. PSK, APSK and CQAM points lie on circles out to amplitude, QAM on a grid whose
	 * outer level on each axis is amplitude. Maps: LINEAR takes d as the point number, the BRGC
	 * maps take it as a Gray code (QAM: on each axis, I in the low bits, Q in the high bits); IB
	 * interleaves I and Q bits (I in the even ones), IX, IY and IXY invert I, Q or both, NT takes
	 * the complement of d, BE its bits in reverse order. Samples take no map: CW is a 10-bit phase
	 * of a full cycle, AM and FM take signed 8-bit samples (AM: level 1+midx*s over 1+midx; FM:
	 * the sample sets the phase, midx*s/2 cycles).
	 */
	public static int getSymbolMap (int mod, int map, double amplitude, double midx, int nper, float[] xlut, float[] ylut)
	{	int bits = new int[]{ 0,10,8,8,1,2,1,2,2,2,2,2,3,4,4,5,6,4,6,8,3,4,5,6,7,8,9,10 }[mod];
		int np = 1<<bits, mask = np-1;
		// Mods below MT_FSK are samples, so map is ignored for them.
		boolean qam = mod >= MT_8QAM, sym = mod >= MT_FSK, gray = sym && map > 0;
		for (int d=0; d<np; d++) {
			// NT (6) and BE (7) act on the data before the point is worked out; the other maps act
			// below.
			int v = !sym ? d : (map == 6) ? d^mask : (map == 7) ? brev(d,bits) : d;
			double x = 0, y = 0, a = 0, r = amplitude;
			if (qam) {
				int bi = (bits+1)/2, bq = bits/2, i = v&((1<<bi)-1), q = v>>bi;
				if (map == 2) { i = q = 0; for (int k=0; k<bits; k++) if (k%2 == 0) i |= (v>>k&1)<<(k/2); else q |= (v>>k&1)<<(k/2); }
				if (gray) { i = ginv(i); q = ginv(q); }
				x = (2*i-((1<<bi)-1))*amplitude/((1<<bi)-1);
				y = (2*q-((1<<bq)-1))*amplitude/((1<<bi)-1);
			}
			else if (mod == MT_CW || mod == MT_FM || mod >= MT_BPSK && mod <= MT_16PSK) {
				int p = gray ? ginv(v) : v;
				// BPSK keeps its points at 0 and 0.5 cycle, while other PSKs sit half a point off,
				// so QPSK lands at 1/8, 3/8, 5/8 and 7/8. The byte cast makes the FM sample
				// signed.
				a = (mod == MT_CW) ? p/1024.0 : (mod == MT_FM) ? midx*(byte)p/256.0 : (p+((np == 2) ? 0 : 0.5))/np;
			}
			else if (mod == MT_AM) x = amplitude*(1+midx*(byte)v/128.0)/(1+midx);
			else if (mod >= MT_16APSK && mod <= MT_64APSK) {
				int[] rn = apskN[mod-MT_16APSK]; double[] rr = apskR[mod-MT_16APSK];
				int p = gray ? ginv(v) : v, k = 0;
				while (p >= rn[k]) p -= rn[k++];
				a = (p+0.5)/rn[k]; r = amplitude*rr[k]/rr[rr.length-1];
			}
			else if (mod >= MT_16CQAM) {		// rings of equal points: 2x8, 4x16, 8x32
				// 16CQAM (4 bits) gives bp=3, 8 points a ring and nr=2 rings; 64CQAM gives 16
				// points on 4 rings.
				int bp = bits/2+1, p = v&((1<<bp)-1), k = v>>bp, nr = 1<<(bits-bp);
				if (gray) { p = ginv(p); k = ginv(k); }
				// Odd rings turn half a point, and the radius steps by amplitude/nr.
				a = (p+0.5*(k&1))/(1<<bp); r = amplitude*(k+1)/nr;
			}
			// The entry index ip<<4|d leaves 4 bits for d, enough for 4FSK's 4 levels, and there
			// are 2*nper sub-period entries.
			if (mod == MT_FSK || mod == MT_4FSK) {	// level 2l-(M-1) turns midx/2/nper cycles a sub-period
				int l = gray ? ginv(v) : v;
				for (int ip=0; ip<2*nper; ip++) {
					a = (2*l-(np-1))*ip*midx/2/nper;
					xlut[ip<<4|d] = (float)(amplitude*Math.cos(2*Math.PI*a));
					ylut[ip<<4|d] = (float)(amplitude*Math.sin(2*Math.PI*a));
				}
				continue;
			}
			if (!qam && mod != MT_AM) { x = r*Math.cos(2*Math.PI*a); y = r*Math.sin(2*Math.PI*a); }
			// IX (3) and IXY (5) negate I; IY (4) and IXY negate Q.
			xlut[d] = (float)((sym && (map == 3 || map == 5)) ? -x : x);
			ylut[d] = (float)((sym && (map == 4 || map == 5)) ? -y : y);
		}
		return bits;
	}

	// puncture patterns of the rate 1/2 codes, V27 (none), P12 .. P78: A sent, B sent
	static final String[][]	punc = { {"1","1"}, {"1","1"}, {"10","11"}, {"101","110"}, {"1000","1111"},
		{"10101","11010"}, {"100101","111010"}, {"1000101","1111010"} };
	static final int[]	v39p = { 0x1ed, 0x19b, 0x127 };		// K=9 rate 1/3 (557, 663, 711 octal)

	static int parity (int v) { return Integer.bitCount(v)&1; }

	// Hamming (7,4): data in bits 3..0, parity bits 4..6 over the data bits of hmask
	static final int[]	hmask = { 0xb, 0xd, 0xe };
	static int ham74 (int d)
	{	for (int i=0; i<3; i++) d |= parity(d&hmask[i])<<(4+i);
		return d;
	}

	/**
	 * The code of alg (fecList) as FEC and RFP run it: the register bits K, the rate 1/n
	 * polynomials (upp, when not 0, gives V27's and V29's as A in bits 15..0 and B in 31..16),
	 * and the puncture pattern. Null for a block code.
	 */
	static int[] conv (int alg, int upp)
	{	if (alg == FEC_V39) return new int[]{ 9, v39p[0], v39p[1], v39p[2] };
		// Every TCM code uses V27's polynomials.
		if (alg >= FEC_TCM) return new int[]{ 7, V27PA, V27PB };
		if (alg < FEC_V27 || alg > FEC_V29P78) return null;
		boolean v9 = alg >= FEC_V29;
		return new int[]{ v9 ? 9 : 7, (upp != 0) ? upp&0xffff : v9 ? V29PA : V27PA, (upp != 0) ? upp>>>16 : v9 ? V29PB : V27PB };
	}
	static String[] pattern (int alg)
	{	return (alg >= FEC_V27 && alg <= FEC_V29P78) ? punc[(alg-FEC_V27)%8] : new String[]{ "1", "1", "1" };
	}
	// codes whose words or registers the table cannot hold run as NONE
	static int usable (int alg)
	{	if (alg == FEC_V615 || alg >= FEC_HAM128 && alg <= FEC_SD7264) {
			System.out.printf("FEC alg=%d does not fit the encoder table, runs as NONE\n", alg);
			return FEC_NONE;
		}
		return alg;
	}

	/**
	 * Fills the encoder table of alg and returns its descriptor: input bits a step in bits 0..7,
	 * output bits in 8..15, the shift-register mask in 16..27, the last puncture phase in 28..31.
	 * The table's index is the puncture phase << 9 | the register (bit 0 the newest input); an
	 * entry holds the output bits in 7..0, the first sent in bit 0, and bit 8 when one bit fewer
	 * is sent. REPn sends n+1 copies of a bit; HAM84 adds an overall parity bit to HAM74. The TCM
	 * codes run V27 on input bit 1 (bit 0 goes to the encoder's phase state). aux is not used.
	 */
	public static int getFECLUT (int alg, int upp, int[] table, int[] aux)
	{	alg = usable(alg);
		int[] c = conv(alg,upp);
		if (c == null) {
			// REP sends ol = alg+1 copies, and d*(2^ol-1) repeats the bit; with ol=3, d=1 gives
			// 0b111.
			int il = (alg >= FEC_HAM74) ? 4 : 1, ol = (alg == FEC_HAM74) ? 7 : (alg == FEC_HAM84) ? 8 : alg+1;
			for (int d=0; d<1<<il; d++)
				table[d] = (alg == FEC_HAM74) ? ham74(d) : (alg == FEC_HAM84) ? ham74(d)|parity(ham74(d))<<7 : d*((1<<ol)-1);
			return il | ol<<8;
		}
		String[] p = pattern(alg);
		int np = p[0].length(), n = c.length-1, tcm = (alg >= FEC_TCM) ? 1 : 0;
		for (int ph=0; ph<np; ph++)
		for (int r=0; r<1<<c[0]; r++) {
			int e = 0, k = 0;
			for (int i=0; i<n; i++) if (p[i].charAt(ph) == '1') e |= parity(r&c[1+i])<<k++;
			// Bit 8 marks a phase that sends fewer than n bits.
			table[ph<<9|r] = e | ((k < n) ? 1<<8 : 0);
		}
		// For example, unpunctured V27 gives 1 | 2<<8 | 0x7f<<16 | 0<<28.
		return (1+tcm) | (n+tcm)<<8 | ((1<<c[0])-1)<<16 | (np-1)<<28;
	}

	/**
	 * Decoder of what FEC and RFP write: takes received bits in any count, and returns the
	 * decoded bits low, their count in 19..16 and the corrected errors in 27..24, at most 15 bits
	 * a call. Convolutional codes: hard-decision Viterbi over 2^(K-1) states, the puncture put
	 * back as erasures, decisions out after DEPTH steps, the corrected errors the growth of the
	 * best path's distance. REP: majority (a tie keeps the first copy); HAM: syndrome, HAM84
	 * leaves a double error as it came. TCM: Viterbi on the two coded bits, the phase bit
	 * differenced against the last one of the same phase state.
	 */
	public static class IFEC
	{
		static final int	DEPTH = 48, BIG = 1<<20;
		int	alg, il, ol, np, ph, uv;
		int[]	c, m, bits = new int[256];
		long[]	hist;
		long	dq;				// TCM: phase bits waiting on the Viterbi delay
		int	nb, steps;
		String[]	p;

		public IFEC (int order) {}		// order: register bits of the largest code, 9

		public void open (int alg, int upp, int vflg)
		{	this.alg = usable(alg);
			// Only the descriptor is used; the table is sized for 8 phases of 9-bit registers.
			int d = getFECLUT(this.alg, upp, new int[4096], null);
			il = d&0xff; ol = d>>8&0xff; np = (d>>>28)+1;
			c = conv(this.alg, upp); p = pattern(this.alg);
			if (c == null) return;
			m = new int[1<<(c[0]-1)]; hist = new long[m.length];
			// The encoder starts all zero, so only state 0 starts at distance 0.
			java.util.Arrays.fill(m, BIG); m[0] = 0;
		}

		public int process (int in, int n)
		{	if (nb+n > bits.length) bits = java.util.Arrays.copyOf(bits, 2*(nb+n));
			for (int i=0; i<n; i++) bits[nb++] = in>>i&1;
			int out = 0, no = 0, errs = 0;
			// At most 15 bits a call, because the count field is 4 bits.
			while (no+il <= 15) {
				// A block code needs one word, TCM 3 bits a step, and a convolutional code the
				// bits sent at this phase.
				int need = (c == null) ? ol : (alg >= FEC_TCM) ? 3 : 0;
				if (c != null && need == 0) for (String s : p) need += s.charAt(ph)-'0';
				if (nb < need) break;
				int v;
				if (c == null) { v = block(); errs += v>>>16; v &= 0xffff; }
				else {
					errs += viterbi();
					// The first DEPTH-1 steps give no decision, only a later one.
					if (steps++ >= DEPTH-1) {
						int best = 0;
						for (int s=1; s<m.length; s++) if (m[s] < m[best]) best = s;
						// Bit DEPTH-1 of the best path's history is the input from DEPTH-1 steps
						// back.
						v = (int)(hist[best]>>>DEPTH-1)&1;
						if (alg >= FEC_TCM) v = v<<1 | (int)(dq>>>DEPTH-1)&1;
					} else v = -1;
				}
				// The step's bits are taken out even when it gave no decision.
				System.arraycopy(bits, need, bits, 0, nb-need); nb -= need;
				if (v < 0) continue;
				out |= v<<no; no += il;
			}
			return out | no<<16 | Math.min(errs,15)<<24;
		}

		// one word of a block code: the data bits, with the errors corrected in 31..16
		int block ()
		{	int w = 0, ones = 0;
			for (int i=0; i<ol; i++) { w |= bits[i]<<i; ones += bits[i]; }
			if (alg <= FEC_REP3) {
				// A tie keeps the first copy; the errors are the copies that disagree with the
				// result.
				int b = (2*ones == ol) ? bits[0] : (2*ones > ol) ? 1 : 0;
				return b | ((b == 1) ? ol-ones : ones)<<16;
			}
			int s = 0, q = parity(w);
			// Syndrome bit i checks parity bit 4+i together with its data bits.
			for (int i=0; i<3; i++) s |= parity(w&(hmask[i]|1<<(4+i)))<<i;
			// For HAM84, a nonzero syndrome with even overall parity is a double error and comes
			// out as received, with 0 counted; a zero syndrome with odd parity counts 1.
			if (s == 0 || alg == FEC_HAM84 && q == 0) return (w&15) | ((s == 0 && alg == FEC_HAM84) ? q : 0)<<16;
			int col = 0;
			for (int k=0; k<7; k++) {
				int t = 0;
				// t is column k of the check matrix; the column equal to the syndrome is the bit
				// to flip.
				for (int i=0; i<3; i++) t |= ((k < 4) ? hmask[i]>>k&1 : (k-4 == i) ? 1 : 0)<<i;
				if (t == s) col = k;
			}
			return ((w^1<<col)&15) | 1<<16;
		}

		// one Viterbi step; returns the best distance's growth, which it takes off every state
		int viterbi ()
		{	int n = c.length-1, k = c[0], best = BIG;
			int[] r = new int[n], nm = new int[m.length];
			long[] nh = new long[m.length];
			boolean[] sent = new boolean[n];
			// Punctured outputs get no received bit and add no distance.
			for (int i=0, j=0; i<n; i++) if (sent[i] = p[i].charAt(ph) == '1') r[i] = bits[j++];
			ph = (ph+1)%np;
			for (int s=0; s<m.length; s++) {
				nm[s] = BIG;
				for (int b=0; b<2; b++) {
					// ps is the state before, its oldest bit b; reg is the full K-bit register,
					// and the decision is s&1, the newest input.
					int ps = s>>1 | b<<(k-2), reg = s | b<<(k-1), d = m[ps];
					for (int i=0; i<n; i++) if (sent[i]) d += parity(reg&c[1+i])^r[i];
					if (d < nm[s]) { nm[s] = d; nh[s] = hist[ps]<<1 | (s&1); }
				}
				best = Math.min(best, nm[s]);
			}
			// Taking the best off keeps the metrics from growing without bound; it is this step's
			// error count.
			for (int s=0; s<m.length; s++) nm[s] -= best;
			m = nm; hist = nh;
			if (alg >= FEC_TCM) {
				int pol = bits[1], u = bits[2];
				// bits[1] picks the phase state, and the phase bit is XORed with the last one of
				// that state, held in uv.
				dq = dq<<1 | (u^uv>>pol&1);
				uv = uv&~(1<<pol) | u<<pol;
			}
			return best;
		}
	}
}
