package nxm.ice.core;

/**
 * Filter designs for the cores.
 */
public class Filters
{
	/**
	 * Kaiser-window FIR of n taps: a lowpass of bandwidth fc (cutoff fc/2, in cycles a sample)
	 * moved to f0, with unity gain at f0. Its zero crossings fall every 1/fc taps from the centre
	 * tap n/2. The window takes the stop-band attenuation that the transition width df reaches in
	 * n taps, at most As dB. Type 1 writes complex taps, real and imaginary interleaved, else real.
	 */
	public static void genFirKais (int type, double fc, double f0, double df, double As, float[] h, int n)
	{	int st = (type == 1) ? 2 : 1;
		// Kaiser's estimate of what df reaches in n taps; for example df=0.05, n=65 gives
		// 14.36*0.05*64+7.95 = 53.9 dB, which caps As.
		double as = Math.min(As, 14.36*df*(n-1)+7.95);
		// Kaiser's beta; 53.9 dB gives 0.1102*45.2 = 4.98, and 21 dB or less gives 0, a plain
		// rectangular window.
		double beta = (as > 50) ? 0.1102*(as-8.7) : (as > 21) ? 0.5842*Math.pow(as-21,0.4)+0.07886*(as-21) : 0;
		double c = n/2.0, sum = 0, w[] = new double[n];
		for (int i=0; i<n; i++) {
			double t = i-c, r = t/c;
			w[i] = bessel0(beta*Math.sqrt(1-r*r))/bessel0(beta) * ((t == 0) ? fc : Math.sin(Math.PI*fc*t)/(Math.PI*t));
			sum += w[i];
		}
		for (int i=0; i<n; i++) {
			double t = i-c;
			// Dividing by the lowpass's sum gives unity gain at 0, and the cosine and sine move
			// that gain to f0.
			h[st*i] = (float)(w[i]/sum*Math.cos(2*Math.PI*f0*t));
			if (st == 2) h[2*i+1] = (float)(w[i]/sum*Math.sin(2*Math.PI*f0*t));
		}
	}

	// modified Bessel function of the first kind, order 0
	static double bessel0 (double x)
	{	double s = 1, t = 1;
		// Each term is the last one times (x/2k)^2; stop once a term falls below 1e-12 of the sum,
		// or after 49 terms.
		for (int k=1; k<50 && t > 1e-12*s; k++) { t *= (x/(2*k))*(x/(2*k)); s += t; }
		return s;
	}
}
