/*
 * Scans frames of float samples for peaks with a sliding-window statistics buffer, then writes a
 * table of the peaks it found. process switches between two phases that share count. When the scan
 * reaches the end of a frame, cntovr switches to output, which writes ntop (position, value) pairs
 * plus an optional tag pair before scanning resumes.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

///////////////////////////////
// MFPP: Multi-Frame Peak Picker
///////////////////////////////
public class MFPP extends CoreFactory {
	public static final int
	FLOW = 1,
	OHIT = CORE.F_HITHRESH+1, MHIT = (1<<OHIT), OTOP = OHIT, MTOP = MHIT,
	OWIN = 6, MWIN = (1<<OWIN),
	OFFT = 14, MFFT = (1<<OFFT), PIPE=1,
	BW = 32;

	public static class JVM extends CORE { public JVM() { setFlow(FLOW); } }
	public static class CPU extends CoreNative {
		public CPU() { setFlow(FLOW); }
		public native long alloc();
	}
	public static class ICE extends CoreNative {
		public ICE() { setFlow(FLOW); }
		public native long alloc();
	}
	public static class CORE extends Core {
		public static final String flgList=
			"Bypass,Strip,Tag,Log,Peak,Sort,Diff,HiThresh";
		public static final int
		F_BYPASS = 0, F_STRIP=1, F_TAG=2, F_LOG=3,
		F_PEAK=4, F_SORT=5, F_DIFF=6, F_HITHRESH=7;
		float thresh,vthresh,tmin,vtot,vhit,vnf;
		int frame,mframe,nwin,ntop,flags,itop,count,iup,
			edgeL,edgeR;
		boolean cntovr, isUp;
		CoreComponent.StatBuf sbuf;
		int [] hiti;
		float [] hitv;

		/**
		 * Inserts into hitv, which is kept in descending order, shifting smaller entries down one
		 * slot. For example, [9,5] plus 7 gives [9,7,5]. The returned count stops growing at ntop.
		 */
		public int addToSort(int jtop, float fval, int ival) {
			int k;
			boolean b1,b2;
			for (k=jtop; k>=0; k--) {
				b1 = ((k==jtop) || (fval > hitv[k]));
				b2 = (k>0) && (fval > hitv[k-1]);
				if (b2) {hiti[k] = hiti[k-1]; hitv[k] = hitv[k-1];}
				else if (b1) {hiti[k] = ival; hitv[k] = fval;}
			}
			return (jtop < ntop) ? ++jtop : jtop;
		}
		public int init() {
			thresh = 2.0f; frame = 256; ntop = MWIN; tmin = 0.f; return 0;
		}
		public int set(String name, CoreComponent.Value v) {
			if (isMatch(name,"L:FRAME")) { frame=v.toL(); }
			else if (isMatch(name,"L:WIDTH")) { nwin=v.toL(); }
			else if (isMatch(name,"L:NTOP")) { ntop=v.toL(); }
			else if (isMatch(name,"F:THRESH")) { thresh=v.toF(); }
			else if (isMatch(name,"F:TMIN")) { tmin=v.toF(); }
			else if (isMatch(name,"S:FLAGS")) { flags=v.toMask(flgList); }
			else return super.set(name, v); return 0;
		}
		public int get(String name, CoreComponent.Value v) {
			if (isMatch(name,"L:FRAME")) { v.fromL(frame); }
			else if (isMatch(name,"L:WIDTH")) { v.fromL(nwin); }
			else return super.get(name, v); return 0;
		}
		public int open() {
			if (nwin > MWIN) { // limited by the Stat Buffer size
				System.out.printf("Sliding window width=%d limited to max=%d\n", nwin, MWIN);
				nwin = MWIN;
			}
			if (ntop > MTOP) {
				System.out.printf("Number peaks=%d limited to max=%d\n", ntop, MTOP);
				ntop = MTOP;
			}
			sbuf=new CoreComponent.StatBuf(OWIN); sbuf.setLength(nwin);
			// one extra slot for the entry read at count==ntop
			hiti=new int [MTOP+1]; hitv=new float [MTOP+1];
			// ntop=0 forces bypass: count then stays at 0, so for a frame larger than 1 the output
			// phase never starts.
			cntovr = false; if (ntop == 0) flags|=1<<F_BYPASS;
			vthresh = 1.f / thresh; count = 0; mframe=frame-1; itop=0;
			if ((halo.vbpr & 1) != 0) System.out.printf(
					"MFPP frame=%d ntop=%d flags=%x\n", frame, ntop, flags);
			halo.state = 1; return 0;
		}
		public int process(CoreComponent.Stream in, CoreComponent.Stream out) {
        	int i, reset, hasPk, lastPk, rvhit, ivtot;
			float fin, fmid, fmin, fmax, fhdiff, fref;
			boolean b1, b2, b3, bypass=getBit(flags,F_BYPASS),
			strip=getBit(flags,F_STRIP), tag=getBit(flags,F_TAG),
			pm=getBit(flags,F_LOG), pma=getBit(flags,F_PEAK),
			sort=getBit(flags,F_SORT), dk=getBit(flags,F_DIFF),
			hk=getBit(flags,F_HITHRESH);
			while (in.rok && out.wok && (! cntovr)) {
				// A peak can start only after nwin samples have filled the window and edgeR has
				// counted down to 0 since the last peak.
				reset = ((count >= nwin) && (edgeR == 0)) ? 1 : 0;
				// rvhit is the sample at the window centre; for example, nwin=8 and count=10 give
				// 6.
				b1 = (count >= mframe); cntovr = b1; rvhit = count - (nwin>>1);
				count = (bypass || b1) ? 0 : count + 1;
				fin = in.rdF(); if (! strip) out.wrL(fp2i(fin));
				sbuf.load(fin);
				fmid = sbuf.getMid();
				fmin = sbuf.getMinM(pma ? 0 : -1);
				fmax = sbuf.getMaxM(1);
				fhdiff = dk ? (fmid - fmin) : (fmid - vnf);
				// A peak starts when the mid value divided by thresh (or minus thresh in log mode)
				// exceeds the window minimum; for example, thresh=2, fmid=10 and fmin=4 start one.
				fref = mulff(fmid, vthresh); if (pm) fref = fmid - thresh;
				b1 = (reset != 0) && (fref > fmin);
				b2 = cntovr || (fmid < vhit); b3 = hk && (fmax - fmid > thresh);
				if (isUp && b2) {
					edgeR = sbuf.getMinI(1);
					i = imin(edgeL, edgeR);
					// The upper 16 bits come from the current centre and the lower 16 from the
					// start centre, both offset by the smaller edge index i.
					ivtot = ((rvhit + i) << 16) | (iup - i);
					if (!(vtot < tmin)) {
						if (sort) itop = addToSort(itop, vtot, ivtot);
						else if (itop < ntop) {hiti[itop] = ivtot; hitv[itop++] = vtot;}
					}
					isUp = false; vtot = 0.f;
				}
				else if (isUp ? b3 : b1) {
					// A HiThresh retrigger restarts the peak here but keeps vnf from the first
					// rise.
					iup = rvhit; vtot = fhdiff; vhit = fmid;
					if (! isUp) vnf = fmin;
					edgeL = sbuf.getMinI(-1); isUp = true;
				}
				else if (isUp) { if (pma) {if (fhdiff > vtot) vtot = fhdiff;} else vtot += fhdiff;}
				else if (edgeR > 0) edgeR--;
			}
			while (out.wok && cntovr) {
				// count runs from 0 to ntop: slots below itop give peaks, the other slots give
				// zeros, and slot ntop is the tag pair.
				cntovr = (count < ntop); hasPk = (count < itop) ? 1 : 0;
				lastPk = (count == ntop) ? 1 : 0; ivtot = hiti[count];
				fmax = hitv[count];
				count = (count >= ntop) ? 0 : count + 1;
				if ((lastPk == 0) || tag) {
					rvhit = lastPk !=0 ? itop : (hasPk != 0 ? ivtot : 0);
					fref = lastPk != 0 ? vtot : (hasPk != 0 ? fmax : 0.f);
					out.wrL(rvhit); out.wrL(fp2i(fref));
					// vtot adds up hitv over slots 0 to ntop-1, so the tag pair carries itop and
					// that total.
					vtot += fmax;
				}
				if (lastPk != 0) itop = 0;
			}
			return 0;
		}
		public int close() { halo.state = 0; return 0; }
	}
}
