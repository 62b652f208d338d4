/*
 * Combines each complex input sample, through addcc, with a scaled pseudo-random complex value
 * built from two 32-bit shift registers, one for the real part and one for the imaginary part.
 * open turns gain into a linear scale, and process steps both registers once per sample.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

//////////////////
// LRS
//////////////////

public class LRS extends CoreFactory {
	public static final int FLOW  = 1,
	NP=1, // number of parallel channels
   BW=32;

	public static class JVM extends CORE {
    	public JVM() { setFlow(FLOW); }
	}
	public static class CPU extends CoreNative {
		public CPU() { setFlow(FLOW); }
		public native long alloc();
	}
	public static class ICE extends CoreNative {
		public ICE() { setFlow(FLOW); }
		public native long alloc();
	}
	public static class CORE extends Core {
		int gain,lrsx,lrsy;
		float fscl;
		CoreCommon.CxFloat vi[],vo[];
		boolean neg;
		public int set(String name, CoreComponent.Value v) {
			if (isMatch(name,"L:GAIN")) { gain=v.toL(); }
			else return super.set(name, v);
			return 0;
		}
		public int get(String name, CoreComponent.Value v) {
			if (isMatch(name,"L:GAIN")) { v.fromL(gain); }
			else return super.get(name, v);
			return 0;
		}
		/**
		 * Shifts left by one and puts the XOR of bits 0, 1, 5 and 25 into the new bit 0; the top
		 * bit is lost.
		 */
		public int iLRS(int lrsx) {
			return ((lrsx<<1)|(getBits(lrsx, 0, 0)^getBits(lrsx, 1, 1)^
			(getBits(lrsx, 5, 5)^getBits(lrsx, 25, 25))));
		}
		/**
		 * Nonzero seeds are needed, because an all-zero register would stay at zero forever.
		 */
		public int init() { gain=-70; lrsx=-123457; lrsy=-654322; neg=false; return 0; }
		public int open() {
			int i;
			// gain works in 6 dB steps per factor of 2, so -70 gives 2^(-70/6), about 3.1e-4.
			fscl=d2f(pow(2,gain/6.));
			vi = new CoreCommon.CxFloat[NP]; for(i=0;i<NP;i++) vi[i] = new CoreCommon.CxFloat();
			vo = new CoreCommon.CxFloat[NP]; for(i=0;i<NP;i++) vo[i] = new CoreCommon.CxFloat();
			halo.state = 1;
			return 0;
		}
		public int process(CoreComponent.Stream in, CoreComponent.Stream out) {
			int i,nx,ny;
			while (in.rok && out.wok) {
                in.rdCIFA(vi,NP);
				nx = iLRS(lrsx);
				ny = iLRS(lrsy);
				for(i=0;i<NP;i++) {
					CoreCommon.CxFloat x = CoreCommon.CxFloat.stk(); CoreCommon.CxFloat y = CoreCommon.CxFloat.stk();
					// Channel 0 uses the current register, complemented on every other sample
					// through neg; any further channel would use the complement of the next state.
					x.x = L2F(i>0?~nx:neg?~lrsx:lrsx); x.y = L2F(i>0?~ny:neg?~lrsy:lrsy);
					y.x = x.x*fscl; y.y = x.y*fscl; addcc(vi[i],y,vo[i]);
				}
				lrsx = nx; lrsy = ny; neg=!neg;
                out.wrCFIA(vo,NP); // pushes 2 values out
			}
			return 0;
		}
		public int close() { halo.state=0; return 0; }
	}
}
