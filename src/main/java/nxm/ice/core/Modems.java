package nxm.ice.core;

/**
 * Modem tables: the symbol maps of AWG.
 */
public class Modems implements Modefs
{
	// APSK rings, inner first: points and radii
	static final int[][]	apskN = { {4,12}, {4,12,16}, {4,12,20,28} };
	static final double[][]	apskR = { {1,2.7}, {1,2.64,4.64}, {1,2.4,4.3,7.0} };

	// inverse of the binary reflected Gray code
	static int ginv (int g) { for (int s=1; s<32; s<<=1) g ^= g>>>s; return g; }
	static int brev (int v, int bits) { return (bits == 0) ? 0 : Integer.reverse(v)>>>(32-bits); }

	/**
	 * Fills xlut and ylut with the points of modulation mod (modList) under map (its position in
	 * mapList) and returns the bits a symbol. The entry of data d is at d, FSK's sub-period iper
	 * adds iper<<4. PSK, APSK and CQAM points lie on circles out to amplitude, QAM on a grid whose
	 * outer level on each axis is amplitude. Maps: LINEAR takes d as the point number, the BRGC
	 * maps take it as a Gray code (QAM: on each axis, I in the low bits, Q in the high bits); IB
	 * interleaves I and Q bits (I in the even ones), IX, IY and IXY invert I, Q or both, NT takes
	 * the complement of d, BE its bits in reverse order. Samples take no map: CW is a 10-bit phase
	 * of a full cycle, AM and FM take signed 8-bit samples (AM: level 1+midx*s over 1+midx; FM: the sample sets the
	 * phase, midx*s/2 cycles).
	 */
	public static int getSymbolMap (int mod, int map, double amplitude, double midx, int nper, float[] xlut, float[] ylut)
	{	int bits = new int[]{ 0,10,8,8,1,2,1,2,2,2,2,2,3,4,4,5,6,4,6,8,3,4,5,6,7,8,9,10 }[mod];
		int np = 1<<bits, mask = np-1;
		boolean qam = mod >= MT_8QAM, sym = mod >= MT_FSK, gray = sym && map > 0;
		for (int d=0; d<np; d++) {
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
				int bp = bits/2+1, p = v&((1<<bp)-1), k = v>>bp, nr = 1<<(bits-bp);
				if (gray) { p = ginv(p); k = ginv(k); }
				a = (p+0.5*(k&1))/(1<<bp); r = amplitude*(k+1)/nr;
			}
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
			xlut[d] = (float)((map == 3 || map == 5) ? -x : x);
			ylut[d] = (float)((map == 4 || map == 5) ? -y : y);
		}
		return bits;
	}
}
