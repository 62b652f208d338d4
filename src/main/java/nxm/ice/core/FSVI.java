/*
 * Averages frames of 32-bit integer samples bin by bin, either as an exponential average or as a
 * max-hold. It then applies a floor, optional 20*log10 scaling and an offset, and writes float
 * frames. Settings that affect averaging rerun setPz, which recomputes the weights and makes the
 * next frame restart every bin. Each process call handles at most one whole frame, and the output
 * advances once per navg input frames.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class FSVI extends CoreFactory {
	public static final int
	FLOW = 2,
	BW=32, MFFT = 16384;
	public static final String flgList="Mag,Log,Exp,Fix,MaxM,PSD";
	public static final int
		PF_MAG=0,PF_LOG=1,PF_EXP=2,PF_FIX=3,PF_MAXM=4,PF_PSD=5;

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
		int nexp,navg,flags,frame,npkp,mavg,iavg,bxfer;
		float[] exbuf, avbuf;
		float p0,p1,lscl,vadd,vmin,scale;
		boolean doReset;

		public void setPz() {
			// For example, nexp=4 gives p0=0.25 and p1=0.75; npkp=2 with navg=3 gives a divisor of
			// 6.
			int div = nexp <= 0 ? 1 : nexp; // integration time(s)
			if (npkp > 0) div = npkp * navg; // (pkp > 0) => # packets
			p0 = 1.f/div; p1 = 1.f - p0;
			mavg = navg - 1;
			doReset = true;
			putVars("p0,p1,mavg,npkp");
		}
		public int init() {
			frame=256; flags=0;
		    scale=1;vadd=0;vmin=1;nexp=1;navg=1; return 0;
		}
		public int set(String name, CoreComponent.Value v) {
			if (isMatch(name,"L:FRAME")) { frame=v.toL(); }
			else if (isMatch(name,"L:NEXP")) { nexp=v.toL(); setPz(); }
			else if (isMatch(name,"L:NAVG")) { navg=v.toL(); setPz(); }
			else if (isMatch(name,"L:NPKP")) { npkp=v.toL(); setPz(); }
			else if (isMatch(name,"F:SCALE")) { scale=v.toF(); setPz(); }
			else if (isMatch(name,"F:VADD")) { vadd=v.toF(); }
			else if (isMatch(name,"F:VMIN")) { vmin=v.toF(); }
			else if (isMatch(name,"L:FLAGS")) { flags=v.toL(); }
			else if (isMatch(name,"S:FLAGS")) { flags=v.toMask(flgList); }
			else if (isMatch(name,"L:RESET")) { doReset=true; }
			else return super.set(name, v);
			return 0;
		}
		public int get(String name, CoreComponent.Value v) {
			if (isMatch(name,"L:FRAME")) { v.fromL(frame); }
			else if (isMatch(name,"L:NEXP")) { v.fromL(nexp); }
			else return super.get(name, v);
			return 0;
		}
		public int open() {
			exbuf=new float[MFFT];
			avbuf=new float[MFFT];
	        // bxfer is the frame size in bytes, 4 per bin; a frame larger than MFFT would index
	        // past exbuf.
	        bxfer=frame*BW/8; setPz();
	        // lscl=20 makes the log output 20*log10 of the value after the floor.
	        lscl=20; iavg=0; halo.state=1;
			return 0;
		}
		public int process(CoreComponent.Buffer in, CoreComponent.Buffer out) {
			int i;
			float p,in2,av;
			boolean reset=doReset,pm=getBit(flags,PF_LOG), maxm=getBit(flags,PF_MAXM);
			if (!reset && maxm && npkp==0) reset=true; // PK/PKP init detection
	        // Nothing is done unless a whole frame of input and a whole frame of output space are
	        // both available.
	        in.rokLen(bxfer); out.wokLen(bxfer);
			if (in.rok && out.wok) {
				i=0; while (i<frame) {
					in2 = in.getL(i*(BW/8))*scale; // Int32 input
					p=exbuf[i];
					av = p*p1 + in2*p0; // exponential average
					exbuf[i]=reset?vmin:
						(maxm && in2>p) ? in2 : // Max-Hold
						npkp<0 ? p : av; /* PKP -> no filter */
					// The output uses the updated bin value unless the plain exponential average
					// fell below vmin.
					av = (av < vmin) ? vmin : exbuf[i]; // apply data floor
					in2 = (pm ? lscl*log10f(av) : av)+vadd;
	                out.setF(i*(BW/8),in2); i++;
	            }
	            in.rnxt(bxfer);
	            // With navg=3 (mavg=2), only every third frame is sent; the first two are
	            // overwritten in place.
	            if (iavg>=mavg) out.wnxt(bxfer); // advance on the last frame of the group
    	        iavg=(iavg>=mavg)?0:iavg+1; if (reset) doReset=false;
			}
			return 0;
		}
		public int close() { halo.state=0; return 0; }
	}
}
