/*
 * Scrambles a bit stream and encodes it through a table-driven convolutional encoder, or copies it
 * unchanged in bypass mode. open fetches the encoder table, unpacks its header word and sets the
 * flag bits that process reads, so set calls must come before open. process takes ilen bits per
 * step from the input, or from an LRS register, and writes the table's output bits while input and
 * output space last.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

//////////////////
// FEC
//////////////////

public class FEC extends CoreFactory {
	public static final int
	FLOW  = 1,
	IFMT  = 2,
	OFMT  = 2,
	SELFPACE = 1,
	// Chip capacity limits
    BW=32,MO=9,OLUT=12,NLUT=4096,
    LRSPM = 33554467;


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
	public static class CORE extends Core implements Modefs {
		public int alg,len,scr,bpw,upp;
		int polyA,polyB,shft,mask,mfr,ifr,punc,ipunc,mpunc;
		int errs,elut[],ilen,olen,flgs;
		int scrc,scrv,gmask,lrsc,lrsp,uv;

		public void setLength(int l) { len = l; }
		public void optimize() {
	    	// bypass mode needs no full LUT
	    	if (getBit(flgs,0)) { elut = new int[8]; }
	    }
		public int init() {
	        // scr and bpw of -1 mean unset: open then chooses a default scrambler, and LRS input
	        // generation starts only when bpw is 0.
	        len=0; mfr=0; alg=0; upp=0; scr=-1; bpw=-1; lrsp=0; lrsc=0;
	        return 0;
	    }
		public int set(String name, CoreComponent.Value v) {
			if (isMatch(name,"S:ALG")) {
				alg = v.toItem(fecList);
			} else if (isMatch(name,"S:FEC")) {
				alg = v.toItem(fecList);
			} else if (isMatch(name,"S:SCR")) {
				scr = v.toItem(scrList);
			} else if (isMatch(name,"L:LEN")) {
				len = v.toL();
			} else if (isMatch(name,"L:BPW")) {
				bpw = v.toL();
			} else if (isMatch(name,"L:LRSP")) {
				lrsp = v.toL();
			} else if (isMatch(name,"L:LRSI")) {
				lrsc = v.toL();
			} else if (isMatch(name,"L:VFLG")) {
				//viterbi flags
			} else if (isMatch(name,"L:ERRS")) {
				errs = v.toL();
			} else if (isMatch(name,"L:UPP")) {
				upp = v.toL();
			} else return super.set(name,v);
			return 0;
		}
		public int get(String name, CoreComponent.Value v) {
			if (isMatch(name,"L:ALG")) v.fromL(alg);
			else if (isMatch(name,"L:LEN")) v.fromL(len);
			else if (isMatch(name,"L:SCR")) v.fromL(scr);
			else if (isMatch(name,"L:ERRS")) v.fromL(errs);
			else return super.get(name,v);
			return 0;
		}
		public int open() {
			// get FEC LUT
			elut = new int[NLUT];
			int oh = Modems.getFECLUT(alg,upp,elut,null);
	    	// setup shift register mask and calculate tail mask
			olen=oh>>8&0xff; ilen=oh>>0&0xff; mask=oh>>16&0xfff; mpunc=oh>>28&0xf;
	        // ipunc starts at mpunc, so the first step in process wraps it to phase 0.
	        gmask=(1<<ilen)-1; ifr=0; shft=0; ipunc=mpunc; scrv=0;
			// If no scrambler was set, no-FEC mode defaults to SCR_LRS and coded modes default to
			// none. The flag bits are: 0 bypass, 1 frame resync, 2 scrambled bit feeds the
			// encoder, 3 LRS input, 4 TCM.
			flgs=0; if (scr < 0) scr = alg == FEC_NONE ? SCR_LRS : SCR_NONE;
			if (scr > SCR_LRS) {
				flgs |= 1<<2; // V35/IES scrambler
				if (alg==FEC_NONE) ilen=olen=1; // plain scrambling =1:1
			}
			if (alg==FEC_NONE && scr<=SCR_LRS) { flgs |= 1<<0; ilen=olen=32; } // bypass
			// resync on frame boundaries if length is given
			if (len > 0) { flgs |= 1<<1; mfr=len-1; }
			if (bpw==0) flgs |= 1<<3; // generate LRS sequence as input
			if (alg >= FEC_TCM) flgs |= 1<<4; // TCM modes
			if (lrsp == 0 || lrsp == -1) lrsp = LRSPM;
			optimize();
			if ((halo.vbpr&1) != 0) System.out.printf(
				"FEC alg=%d scr=%x len=%d ilen=%d olen=%d flgs=%x punc=%d\n",
				alg,scr,len,ilen,olen,flgs,mpunc+1);
			halo.state=1;
			return 0;
		}
		public int process(CoreComponent.Stream in, CoreComponent.Stream out) {
	    	int rd,inb,outb,reset,scshft;
			boolean bypass=getBit(flgs,0),
			resync=getBit(flgs,1),
			feedback=getBit(flgs,2),
			lrsg=getBit(flgs,3),
			vlfe=getBit(flgs,4);
			while ((lrsg || in.rok) && out.wok) {
				if (!lrsg) rd = in.rdBits(ilen);
				else {
					rd = lrsc & gmask; // NRZI/LRS sequence
					lrsc = iLRSP(lrsc,lrsp);
				}
				if (bypass) out.wrBits(olen,rd);
				else { // scrambler/FEC chain
					// reset is taken before ifr advances, so len=4 (mfr=3) restarts steps 0, 4, 8
					// and so on. Without resync, mfr is 0 and reset stays 0.
					reset = (resync && ifr==0)?1:0; ifr = (ifr==mfr)?0:ifr+1;
					// scrambled bit from taps 3 and 20, inverted after 31 equal bits
					inb = getBits(rd,0,0)^(reset==0?getBits(scrv, 3, 3)^getBits(scrv,20,20)^(scrc==31?1:0):0);
					// scrc counts consecutive steps where scrv bits 1 and 9 agree. A reset clears
					// it, and the taps are also dropped from that step's scrambled bit.
					if (reset==0) scrc=(getBit(scrv, 1) != getBit(scrv,9))?0:scrc+1;
					else scrc = 0;
	    			scrv = (inb<<1)|(reset==0?scrv<<1:0);
					// TCM sends the upper input bits to the encoder and keeps bit 0 for uv.
					// Otherwise feedback picks the scrambled bit or the raw bit.
					inb = vlfe ? rd >> 1 : (feedback ? inb : rd);
					shft=((shft<<1)&(reset==0?mask:0))|inb;
					ipunc = ipunc >= mpunc ? 0 : ipunc + 1;
					// The index is the puncture phase times 512 plus the shift state; for example,
					// mpunc=1 alternates between table offsets 0 and 512.
					outb = elut[ipunc<<9 | shft];
					if (vlfe) {
						// The uv bit selected by outb bit 1 toggles with input bit 0 and becomes
						// bit 2 of the 3-bit symbol.
						uv^=(rd&1)<<getBits(outb,1,1);
						scshft=getBits(outb,1,0)|(getBit(uv,getBits(outb,1,1))?4:0);
						out.wrBits(3, scshft);
					}
					else out.wrBits(olen-getBits(outb,8,8), getBits(outb,7,0));
				}
			}
			return 0;
		}
		public int close() { halo.state=0; return 0; }
	}
}
