/*
 * Generates a complex baseband DAC waveform. Symbols come from input bits, a counter or a
 * scrambler sequence; they are mapped through a constellation lookup table, pulse-shaped by a
 * polyphase FIR, mixed to a carrier by a phase accumulator, scaled and written out. JVM, CPU and
 * ICE all set the same flow mode, and CORE holds the Java model. Settings arrive through set(),
 * and each setter names the fields it changed in a putVars call. open() allocates the tables,
 * derives rates, taps and flag bits, then sets halo.state to 1; after that, set() rebuilds the
 * tables when the modulation changes. process() reads flgs, dps, dp, cups and fscl, so those must
 * be set before it runs.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
 * AWG models DAC modulation sources
 */
public class AWG extends CoreFactory {
    public static final int FLOW = 1;
    public static final int MAXCR = 250000000; // max core rate before 2X upsampling
    public static final int SELFPACE = FLOW;
    public static final int OLUT = 10;
    public static final int NLUT = 1024;
    public static final int OSEQ = 11;
    /**
     * NSEQ is 1<<OSEQ, and process() masks iseq with NSEQ-1; that mask works as a modulo only
     * while NSEQ stays a power of two.
     */
    public static final int NSEQ = 2048;   // sequence buffer length
    public static final int OFILT = 7;
    public static final int NFILT = 128;
    public static final int OTAP = 5;
    public static final int RTAP = 32;
    public static final int PTAP = 16;
    public static final int HTAP = 8;  // tap offset of the second OQPSK filter
    /**
     * FPS is 15; genFilt multiplies the taps by nrpt*FPS/fbwf, and setGain scales by fbwf/FPS.
     */
    public static final int FPS = PTAP-1;
    public static final int IFMT = 2;
    public static final int BW = 32; // 8,16,24,32 bits wide
    public static final int OMSEQ = 24; // max seq bits
    
    public static class JVM extends CORE {
        public JVM() {
            setFlow(FLOW);    
        }
    }
    
    public static class CPU extends CoreNative {
        public native long alloc();
        public CPU() {
            setFlow(FLOW);	
        }
    }

    public static class ICE extends CoreNative {
        public native long alloc();
        public ICE() {
            setFlow(FLOW);	
        }
    }
    
    public static class CORE extends Core implements Modefs {

		public int mod;    // LMOD
		public int map;
		public int scr;
		
		public int ups;
		public double gain;
		
		public boolean isFPGA; 

		double ps, dps, p, dp;   // pointers phase scan, DDS and fCNY
		float fscl;  // compute scale from gain db and units
		float lfps;

		/**
		 * For FSK and 4FSK, nper symbol periods make up one data symbol; iper counts 0..mper,
		 * where mper is 2*nper-1, and otherwise nper is 1 and mper is 0.
		 */
		int bpw, iper, nper, mper;
		int flgs, pr, princ, mlut;
		float xlut[], ylut[];

		int din, dinc;
		int ntap, nrpt, ntot;
			
		CoreComponent.CxTapBuf vd; 
		CoreComponent.RomF2Di rft; 
		int scrvec;

		/**
		 * After genSeq or setSpec, mseq holds the last valid index of seq, not its length.
		 */
		int seq[], iseq, mseq;
		int di, db;
		// symbol rate mon
		int imon, mmon; // if mmon > 0 then imon is enabled;
		// frame boundary divider ups and cntr
		int cups, cper, ifbd, mfbd;

		public double midx;
		public double fS;  	// input core fS iclk rate
		public double fSym;
		public double tOff;
		public double fC;    	// fSym baud rate and fC carrier for FPGA TX 
		public double fbwf;
		public int obpw;
		 

		public int lmod;    // LMOD
		public int bups;
		public int fbd;
		public boolean mute;

		public void dump(String set) {
			System.out.printf("set=%s fsym=%f dps=%f nper=%d imon=%d mmon=%d cper=%d cups=%d mseq=%d bpw=%d flgs=%d\n", 
					set,fSym, dps, nper, imon, mmon, cper, cups, mseq, bpw, flgs);

		}

		// smallest multiplier m that makes m*dp an integer, 0 if none found
		public int findMoN(double dp) {
			int imon = 0;
			// Steps below 0.0001 skip the search; the loop starts at 2, so 1 is never returned
			// even when dp is already an integer.
			if (dp < 0.0001) return imon;
			for (int m=2; m < 1<<20;m++){
				double mdp = m*dp;
				double err = fabs(mdp - round(mdp));
				// Example: with dp=0.1, m=10 gives 1.0 within the 1e-12 tolerance, so 10 is
				// returned.
				if (err < 0.000000000001) {
					imon = m;
					break;
				}
			}
			return imon;
		}
		
		public void genFilt() {
		    // The prototype filter has ntap*nrpt taps; hcof is twice that size, and only its even
		    // entries are read below.
		    int nruns = nrpt*ntap, hrpt=nrpt/2, i;
			float hcof[] = new float[2*nruns];
		    // Example: nrpt=128 and fbwf=1 give a tap scale of 1920.
		    float tScl = d2f(nrpt*FPS/fbwf);
		    double tOUT=0.05;
		    float As = 90.0f;
		    double fct = fbwf;
			// FSK cutoff follows the modulation index: midx=2 gives nper=4 and fct=1.0.
			if (mod == MT_FSK) fct = 2.0*midx/nper;
			if (mod == MT_4FSK) fct = 4.0*midx/nper;
		    // Cutoff and transition are divided by nrpt because the prototype spans all nrpt
		    // phases.
		    Filters.genFirKais(1, fct/nrpt, 0.0, tOUT/nrpt, As, hcof, nruns);
		    i = 0;
		    rft.clear();
		    // Tap-major order: tap t, phase k takes prototype entry t*nrpt+k.
		    for (int tap=0; tap < ntap; tap++)
		    for (int k=0; k < nrpt; k++) {
		    	rft.set(k, tap, hcof[i]*tScl); i += 2;
		    }
		    // OQPSK writes a second copy shifted by half the phases and by HTAP taps; open() caps
		    // its ntap at 7, so tap+HTAP stays below PTAP.
		    if (mod == MT_OQPSK) {
		    	i = 0;
		    	for (int tap=0; tap < ntap; tap++)
		    	for (int k=0; k < nrpt; k++) {
					rft.set(k+hrpt, tap+HTAP, hcof[i]*tScl); i += 2;
		    	}
		    }
		}
		
		// rotates the symbol lut into 16 phase blocks for the offset PSK modes
		public void genRotates() {
			// princ is the per-symbol block step that process() adds to pr; it stays 0 for modes
			// with no rotation.
			int m2, rphi=0, dqpsk=(mod == MT_1P4DQPSK)? 1:0;
			princ = 0; 
			if (mod == MT_1P4QPSK) princ = 2;
			if (mod == MT_3P4QPSK) princ = 6;
			if (mod == MT_1P4DQPSK) princ = 2;
			if (princ == 0) return;
			m2 = mlut+1; // unfortunately we must follow using number of lut points
	    	// Builds 16 blocks of 16 entries at (i<<4)+k. Block 0 always gets phase 0, so the
	    	// source points survive for later blocks, but only while mlut+1 is at most 16. DQPSK
	    	// rotates block i by i/8; the other modes rotate odd blocks by princ/16 and leave even
	    	// blocks unrotated.
	    	for (int i=0; i<16; i++) {
				float phix = 0.0f; 
	    		if (dqpsk == 1) phix = i/8.0f;
	    		else if (rphi == 1) phix = princ/16.0f;
		    	float ac = coscf(phix); 
		    	float as = sincf(phix); 
		    	for (int k = 0; k < m2; k++) {
		    		float lx = xlut[k];
		    		float ly = ylut[k];
		    		xlut[(i<<4)+k] = ac*lx-as*ly;
		    		ylut[(i<<4)+k] = ac*ly+as*lx;
		    	}
	    		if (rphi == 0) rphi += 1;  else rphi = 0; 
	    	}
	    	// Once the blocks hold the rotations, pr steps one block per symbol through the 16
	    	// blocks.
	    	princ = 1; 
		}

		public void setDPS() {
			// ddps keeps the unquantized step and fReq the requested rate, so both can be compared
			// after quantizing.
			double ddps = dps, fReq=dps*fS/nper;
			dps = dptx2d(d2dptx(dps));
			fSym = dps*fS/nper;
			mmon = 0;
			if (fSym != fReq) {
			    // The multiplier comes from the unquantized step: after mmon samples the ideal
			    // scan phase is whole again, and process() then resets ps to 0.
			    mmon = findMoN(ddps);
			    if (mmon > 1) {
			    	double perr = frac(dps*mmon);
			    	// If the quantized step leaves more than half a cycle of error over mmon
			    	// samples, the step word is raised by 4 and the error recomputed.
			    	if (perr > 0.5) {
			    		dps = dptx2d(d2dptx(dps)+4);
			    		perr = frac(dps*mmon);
			    		fSym = dps*fS/nper;
			    	}
			    	if (perr > 0.001 && fSym != fReq) {
			    		System.out.printf("AWG fS=%18.9f fSym=%18.9f fActual=%18.9f MoN=%d perr=%8.6f\n", fS, fReq, fSym, mmon, perr);
					}
			    	// In this branch fSym reports the requested rate, not the quantized one.
			    	fSym = ddps*fS/nper;
				} else {
					System.out.printf("AWG fS=%18.9f fSym=%18.9f fActual=%18.9f\n", fS, fReq, fSym);
				}
			}
			// Stored as m-1 because process() counts imon from 0 to mmon inclusive; e.g. m=10
			// gives mmon=9 and a reset every 10th sample.
			mmon = (mmon == 0)? 0:(mmon-1);
			flgs = setBit(flgs,4,mmon > 0);
			putVars("dps,mmon,flgs");
		}
		
		public void setRate(double rate) {
			final double MRATE = 500000000; // limited max
			if (rate > MRATE) {
				System.out.printf("Desired sample rate = %f limited to max supported rate of %d\n",rate, (int)MRATE);
				rate = MRATE;
			}
			// Example: 400e6 exceeds MAXCR, so ups=2 and the core runs at fS=200e6.
			ups = (rate > MAXCR)? 2:1;
			fS = rate/ups;
		}

		public void setCUPS(int rcups) {
			// A negative request picks the default: 0 when muted, otherwise bups+2 (1, 2 or 3).
			cups = (rcups >= 0)? rcups:(mute)?0:(bups+2);
			putVars("cups");
		}
		
		public void setMute(int val) {
			mute = val != 0;
			setCUPS(-1);
		}

		public void setFcny(double fCNY) {
			bups = 0;
			dp = fCNY; 
			// With 2x upsampling the carrier splits into a quarter-rate band offset bups*0.25 and
			// a residual dp at doubled scale. Example: fCNY=0.2 gives bups=1 and dp=-0.1, and fC
			// works back to 0.2 of the output rate.
			if (ups == 2) {
				if (fCNY < -0.125) {
					 bups = -1; dp = (fCNY+0.25)*ups;
				} else if (fCNY < 0.125) {
					 bups = 0; dp = (fCNY-0.00)*ups;
				} else {
					 bups = 1; dp = (fCNY-0.25)*ups;
				}
			}
			if (fCNY < -0.5 || fCNY > 0.5)	{
				bups = 0;
			}
			// On FPGA dp is quantized the same way as dps.
			if (isFPGA) dp = dptx2d(d2dptx(dp));  
			cups = (mute)?0:(bups+2);
			fC = (dp/ups + bups*0.25)*fS*ups;
			putVars("dp,cups");
		}

		public void setFreq(double fHz) {
			// fHz is normalized to the output rate fS*ups.
			setFcny(fHz/(fS*ups));
		}

		public void setGain(double dB) {
			gain = dB;
			// These back the gain off by 3 dB from FSK up and by a further 3 dB above
			// OQPSK; every 6 dB doubles the linear scale.
			if (mod >= MT_FSK) dB -= 3;
			// gain keeps the requested dB, so setFBWF can reapply it after the bandwidth changes.
			if (mod > MT_OQPSK) dB -= 3;
			double fcos = pow(2.0d, dB/6.0);
			// Example: dB=-3 below FSK with fbwf=1 gives about 0.707/15, near 0.0471.
			fscl = d2f(fcos*fbwf/FPS);
			putVars("fscl");
		}

		public void setSpec(double modxN) {
			midx = modxN;
			// Only CW uses this; mseq becomes the number of symbols between sweep steps,
			// fS*dps/midx/65536, held to 1..2^24.
			if (mod == MT_CW && fS > 0.0) {
				mseq = 0;
				int wrmax = 1<< OMSEQ;
				if (midx > 0.0) {
					mseq = d2i(fS*dps/midx/65536.0);
					if (mseq < 1) { 
						System.out.printf("Unable to perform CW sweep parameters min=%d\n", mseq);
						mseq = 1; 
					}
					if (mseq > wrmax) { 
						System.out.printf("Unable to perform CW sweep parameters max=%d\n", mseq);
						mseq = wrmax; 
					}
				}
				flgs = setBit(flgs,5,midx>0.0);
				if (mseq > 0) mseq -=1;
				putVars("flgs,mseq");
				// Without a positive midx, dinc is cleared, so din stops advancing.
				if (!(midx > 0.0)) dinc = 0;
				putVars("dinc");
			}
		}

		public void genSeq(int m) {
			int i, rb, rsre = ~0x1E240;
			// Non-CW sequences hold 2045 entries; CW uses a single zero entry, and setSpec then
			// sets mseq.
			mseq = (1<<OSEQ)-3; // 2045
			if (mod == MT_CW) {
				scr = SCR_NONE;
				mseq = 1;
				seq[0] = 0;
				setSpec(midx);
			} else {
		        for (i=0; i<mseq; i++) {
		        	// Without LRS each entry is 0, so XOR with scrvec leaves the symbols as they
		        	// are.
		        	if (scr != SCR_LRS) {
		        		rsre = 0;
		        	} else {
			        	// LRS clocks the register 8 times per entry, with feedback 1 xor bits 0,
			        	// 1, 5 and 25, and keeps the low 10 bits.
			        	for (int k=0;k <8; k++) {
				        	rb = 1 ^ getBits(rsre,0,0) ^ getBits(rsre,1,1) ^getBits(rsre,5,5) ^getBits(rsre,25,25);
				        	rsre = (rsre<<1);
				        	rsre = rsre|rb;
				        }
		        	}
			        seq[i] = rsre & 0x3FF; 
		        }
			}
			// mseq is stored as the last valid index, because process() wraps iseq when iseq >=
			// mseq; setSpec has already stored CW's so.
			if (mod != MT_CW) mseq -=1;
		}

		public void genMod() {
			int ma;

			switch (mod) {
			// Example: FSK with midx=1.5 gives nper=3 and mper=5.
			case MT_FSK: nper = (int)(2.0*midx); mper = 2*nper-1; break;
			case MT_4FSK: nper = (int)(4.0*midx); mper = 2*nper-1; break;
			default: nper = 1; mper = 0;
			}
			// getSymbolMap returns bits per symbol; mlut masks data bits to lut indices.
			ma = Modems.getSymbolMap(mod,map,1.0,midx,nper,xlut,ylut);
			mlut = (1 << ma)-1;
			// MT_NONE passes 32-bit words; otherwise obpw overrides the bits per symbol when it is
			// not negative.
			bpw = (mod==MT_NONE)? BW:((obpw >= 0)? obpw:ma);
			dinc = 0;
			genSeq(ma);
			putVars("seq,mseq,nper,mper,dinc");
			putVars("xlut,ylut,mlut,bpw");
			lmod = mod;
		}

		public void setFBWF(double fbwF) {
			fbwf = fbwF; 
	    	// Before open() these wait, since open() builds the gain and filter itself.
	    	if (halo.state == 1) {
				setGain(gain);
				genFilt();
				putVars("rft");
	    	}
		}
		
		public void setFsym(double fSYM) {
			fSym = fSYM;
			// Example: fS=100e6, fSym=25e6 and nper=1 give dps=0.25.
			dps = (nper*fSym)/fS;
			setDPS();
			if (halo.state == 1) {
				genFilt();
				putVars("rft");
			}
	    	// Frame boundary period at about 1.5 symbols; open() replaces it when fbd is positive.
	    	mfbd = d2i(fS/(fSym*1.5))-1;
		}
		
		public int init() {
			mod = MT_NONE;
			midx = 1.0;
			fbwf = 1.0;
			// A negative fS marks the rate as unset; setSpec checks for fS > 0.
			fS = -1;
			dp = 0.0;
			dps = 0.25;
			tOff = 0.0;		
			gain = -3.0;
			ntap = -1;
			obpw = -1;
			iseq = 0;
			scr = -1;
			map = -1;
			nper = 1; mper = 0; 
			ups = 1;
			bups = 0;
			fbd = -1;
			mfbd = 0;
			flgs = 0; 
			isFPGA = (halo.impl >= IMPL_ICE);
			return 0;
		}

		public int set(String set, CoreComponent.Value val) {
			// mod, midx and fSym are saved before the change so a rebuild can be detected after
			// it.
			int tmod = mod;
			double tmdx = midx;
			double tfsym = fSym;
			if (isMatch(set, "S:SHAPE" ))
				mod = val.toItem(modList);
			else if (isMatch(set, "D:MIDX" ))
				setSpec(val.toD());
			else if (isMatch(set, "D:SPEC" ))
				setSpec(val.toD());
			else if (isMatch(set, "S:MOD" )) 	    		
				mod = val.toItem(modList);
			else if (isMatch(set, "L:MOD" )) 
				mod = val.toL();
			else if (isMatch(set, "S:MAP" )) 
				map = val.toItem(mapList);
			else if (isMatch(set, "S:SCR" )) 
				scr = val.toItem(scrList);
			else if (isMatch(set, "D:FS" )) 
				setRate(val.toD());
			else if (isMatch(set, "D:FREQ" )) 
				setFreq(val.toD());
			else if (isMatch(set, "D:COFF" )) 
				setFreq(val.toD());
			else if (isMatch(set, "D:FCNY" )) 
				setFcny(val.toD());
			else if (isMatch(set, "D:FSYM" )) 
				setFsym(val.toD());
			else if (isMatch(set, "D:BAUD" )) 
				setFsym(val.toD());
			else if (isMatch(set, "D:FBWF" )) 
				setFBWF(val.toD());
			else if (isMatch(set, "D:TOFF" )) 
				tOff = val.toD();
			else if (isMatch(set, "L:NTAP" ))
				ntap = val.toL();
			else if (isMatch(set, "L:BPW" ))
				obpw = val.toL();
			else if (isMatch(set, "L:FBD" ))
				fbd = val.toL();
			else if (isMatch(set, "D:GAIN" ))
				setGain(val.toD());
			else if (isMatch(set, "L:GAIN" ))
				setGain(val.toD());
			else if (isMatch(set, "L:CUPS" ))
				setCUPS(val.toL());
			else if (isMatch(set, "L:MUTE" ))
				setMute(val.toL());
			else return super.set(set,val);
			// Before open() the values are only stored; open() builds everything from them.
			if (halo.state == 0) return 0; 
			// FSK and 4FSK rebuild on index or symbol rate change
			if (mod >= MT_FSK && mod <= MT_4FSK && 
				(midx != tmdx || fSym != tfsym)) tmod = 0;
			// For FSK modes tmod is cleared, which makes this comparison call genMod.
			if (mod != tmod) genMod();

			return 0;
		}

		public int get(String set, CoreComponent.Value val) {
			// Rates are reported at the output, so FS multiplies by ups and FBD is in output
			// samples.
			if (isMatch(set, "D:FS" )) 
				val.fromD(fS*ups);
			else if (isMatch(set, "D:XDO" )) 
				val.fromD(1.0/(fS*ups));
			else if (isMatch(set, "D:FSYM" )) 
				val.fromD(fSym);
			else if (isMatch(set, "D:FREQ" )) 
				val.fromD(fC);
			else if (isMatch(set, "L:CUPS" )) 
				val.fromL(cups);
			else if (isMatch(set, "L:MOD" )) 
				val.fromL(mod);
			else if (isMatch(set, "L:FBD" )) 
				val.fromL((mfbd+1)*ups);
			else if (isMatch(set, "S:MODLIST" )) 
				val.fromS(modList);
			else if (isMatch(set, "S:MAPLIST" )) 
				val.fromS(mapList);
			else if (isMatch(set, "S:SCRLIST" )) 
				val.fromS(scrList);
			else return super.get(set,val);
			return 0;
		}

	    /** open process
	     *  builds the modulation tables, then the gains, taps and filters
	     * 
	     * @return 0
	     */
		public int open() {
			
			if (scr < 0) scr = SCR_NONE;
			if (map < 0) map = 2;
			seq = new int[NSEQ];
			xlut = new float[NLUT]; 
			ylut = new float[NLUT];
			// Order matters: genMod sets nper, which setFsym uses for dps, and setGain depends on
			// mod.
			genMod();
			setFsym(fSym);
			setGain(gain);  
			int ntmax = (isFPGA)? PTAP: 32;
			// Default taps are 16 on FPGA or 32 otherwise for MT_NONE and below, 21 for FSK and
			// 4FSK, and 7 for the rest.
			if (ntap <= 0) ntap = (mod<=MT_NONE)?ntmax:((mod == MT_FSK || mod == MT_4FSK)?21:7); 
			if ((ntap >= PTAP-HTAP) && (mod == MT_OQPSK)) {
				System.out.printf("Warn ntap=%d limited to ntap=%d for OQPSK\n", ntap, PTAP-HTAP-1);
				ntap = PTAP-HTAP-1; // 7
			}
			if (ntap > 32) {
				System.out.printf("Warn ntap=%d limited to ntap=%d for this compile\n", ntap, 32);
				ntap = 32;
			}
			// ntap/cper for FPGA NTILE scaling
			cper = (ntap+PTAP-1)/PTAP;
			// FPGA allows PTAP taps per whole multiple of MAXCR/fS; e.g. fS=125e6 allows 32.
			int psnc = (isFPGA)? (PTAP*imax(1,d2i(MAXCR/fS))) : 32;
			if (ntap > psnc) {
				System.out.printf("Number taps=%d at fS=%f too large max=%d for FPGA load PTAP=%d RTAP=%d\n",
						ntap, fS, psnc, PTAP, RTAP);
				ntap = psnc;
				cper = ntap/PTAP;  // this assumes PTAP fixed NTAP scaling
			}
			nrpt = NFILT;
			ntot = ntap;
			vd = new CoreComponent.CxTapBuf(OTAP,1,PTAP,0);
			vd.setLength(ntap);
			rft = new CoreComponent.RomF2Di(OFILT,OTAP,PTAP);
			genFilt();
			pr = 0; ps = 0.0; p = 0.0; di = 0;   
			lfps = 1.0f;
			iper = 0; ifbd = 0;
			imon = 1;
			scrvec = 0;
			// process() reads these bits: 0 means no input read, 1 raw 32-bit symbols, 2 CW, 3 the
			// OQPSK second filter, 4 the periodic scan reset, and 5 the CW sweep.
			flgs = 0; // INIT ALL BITS
    		flgs = setBit(flgs,0,bpw == 0); 
    		flgs = setBit(flgs,1,bpw == 32); 
    		flgs = setBit(flgs,2,mod == MT_CW); 
    		flgs = setBit(flgs,3,mod == MT_OQPSK); 
    		flgs = setBit(flgs,4,mmon > 0);
    		flgs = setBit(flgs,5,mod == MT_CW && midx > 0.0);
    		if (fbd > 0) { mfbd = fbd/ups-1; }
	    	// Must follow genMod, which fills the lut that this rotates.
	    	genRotates();
	    	setCUPS(-1);
			if ((halo.vbpr & 1) != 0) System.out.printf("AWG mod=%d fSym=%f fS=%f fbwf=%f mmon=%d ntap=%d bpw=%d cper=%d\n", 
					mod,fSym,fS,fbwf,mmon,ntap,bpw,cper);
			halo.state = 1;
			return 0;
		}

		public int process(CoreComponent.Stream xi, CoreComponent.Stream xo) {
			CoreCommon.CxFloat xlv = CoreCommon.CxFloat.stk();
			CoreCommon.CxFloat sym = CoreCommon.CxFloat.stk();
			CoreCommon.CxFloat cm = CoreCommon.CxFloat.stk();
			CoreCommon.CxFloat cv = CoreCommon.CxFloat.stk();
			CoreCommon.CxFloat cv1 = CoreCommon.CxFloat.stk();
			CoreCommon.CxFloat cvo = CoreCommon.CxFloat.stk();
			float fri;
			boolean a0, a32, cw, h8, mz, sw, sym0, fbd0;

			// Flags are read once per call, so a change takes effect on the next call.
			a0 = getBit(flgs,0);
			a32 = getBit(flgs,1);
			cw = getBit(flgs,2);
			h8 = getBit(flgs,3);
			mz = getBit(flgs,4);
			sw = getBit(flgs,5);
			xo.setC(cups);

			// With bpw 0 no input is needed, and the loop runs until the output is full.
			while ((a0 || xi.rok) && xo.wok) {
	    	    fri = fracf(d2f(ps));
	    		ps = (mz && imon == 0)?0.0:frac(ps+dps);
	    		imon = (imon >= mmon)?0:(imon+1);
	    		// A symbol starts when the scan phase wraps below its last value; dps=0.25 wraps
	    		// every 4 samples.
	    		sym0 = fri < lfps;
	    		lfps = fri; 
	    		if (sym0) {
	    			// New data is taken only at iper 0 or nper, so each FSK data word lasts nper
	    			// symbol periods.
	    			if (iper == 0 || iper == nper) {
	    				scrvec = seq[iseq & NSEQ-1];
	    		    	iseq = (iseq >= mseq)?0:(iseq+1);
	    		    	// sym0 now marks the sequence wrap, which drives the CW sweep step.
	    		    	sym0 = iseq == 0;
	    		    	if ((a0 | cw)) { 
	    		    		di = din & 0x3FF;
	    		    	} else {
		    		    	di =  xi.rdBits(bpw);
	    		    	}
	    		    	din += (dinc>>6);
	    		    	if (sw && sym0) { 
	    		    		dinc += 1;
	    		    	}
	    			}
	    			// Low bits select the point, scrambled by scrvec; bits 4 and up select the
	    			// rotation block from iper or pr.
	    			db = ((di ^ scrvec) & mlut) |  (iper << 4) | (pr << 4);
	    			pr = (pr + princ) & 0x0F;
	    			xlv.x = xlut[db];
	    			xlv.y = ylut[db];
    		    	sym.x = CI2Fx(di);
    		    	sym.y = CI2Fy(di);
    		    	// Raw 32-bit mode bypasses the lut.
    		    	vd.load(a32 ? sym : xlv);
	    			iper = (iper == mper)?0:(iper+1);
	    		}
				cm.x = 0; cm.y = 0;
	    		if (ntot > 0) {
	    			for (int tap=0; tap < ntot; tap++) {
	    				CoreCommon.CxFloat cs = CoreCommon.CxFloat.stk();
	    				CoreCommon.CxFloat cv2 = CoreCommon.CxFloat.stk();
	    				// Each tap takes its coefficient at the fractional symbol phase lfps.
	    				rft.getrNc(lfps,tap,h8,cs);
	    				vd.get(tap,cv2);
	    				cm.x += cs.x*cv2.x;
	    				cm.y += cs.y*cv2.y;
					}
	    		}
	    		// The mixer uses the advanced phase p+dp before p is stored.
	    		float phz = d2f(p+dp); 
	    		p = frac(p+dp);
	    		sincoscf(phz,cv);
	    		mulcc(cm,cv,cv1);
	    		fbd0 = ifbd == mfbd;
	    		// ifbd counts 0..mfbd, then wraps.
	    		ifbd = (ifbd == mfbd)? 0:(ifbd+1);
	    		mulcf(cv1,fscl,cvo);
	    		xo.wrCFI(cvo);
	    	}
			return 0;
	    }    

		public int close() {	
			// With state 0, setters stop rebuilding filters and tables until open() runs again.
			halo.state = 0;
			return 0;
		}

	}

}
