package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
 * <pre>
 * REC module: decodes an input bit stream with an inverse FEC (IFEC)
 * and counts the corrected bit errors.
 * </pre>
 */

public class REC extends CoreFactory {
	/**
	 * Stream flow mode, input/output data format codes, self-pacing flag and bus width in bits
	 * shared by all implementations of this module.
	 */
	static public final int FLOW=1, IFMT=2, OFMT=IFMT, SELFPACE=1, BW=32;
	static public final int OFEC = 9;

	///////// JVM Implementation ///////
	static public class JVM extends CORE {
		public JVM() {
			setFlow(FLOW);
		}
	}

	///////// Native CPU Implementations ///////
	static public class CPU extends CoreNative {
		public native long alloc();

		public CPU() {
			setFlow(FLOW);
		}
	}

	////////// Native ICE Implementation ////////////
	static public class ICE extends CoreNative {
		public native long alloc();

		public ICE() {
			setFlow(FLOW);
		}
	}

	////////// CORE Implementation (JVM) ////////////

	static public class CORE extends Core implements Modefs {

		// options
		public int alg, upp;

		// working fields
		int terrs, tbits;
		Modems.IFEC ifec;
		int vflg, bpw;

		// constructor - run before configuration parameters are set
		public CORE() {
			super();
		}

		public int init() {
			alg = 0;
			upp = 0;
			bpw = 2;
			vflg = 128;
			terrs = 0;
			tbits = 0;
			return 0;
		}

		// set configuration parameters
		public int set(String svar, CoreComponent.Value val) {
			if (isMatch(svar, "S:ALG"))
				alg = val.toItem(fecList);
			else if (isMatch(svar, "S:FEC"))
				alg = val.toItem(fecList);
			else if (isMatch(svar, "L:BPW"))
				bpw = val.toL();
			else if (isMatch(svar, "L:UPP"))
				upp = val.toL();
			else
				return super.set(svar, val);
			return 0;
		}

		// get configuration parameters
		public int get(String svar, CoreComponent.Value val) {
			if (isMatch(svar, "L:ALG"))
				val.fromL(alg);
			else if (isMatch(svar, "L:BPW"))
				val.fromL(bpw);
			else
				return super.get(svar, val);
			return 0;
		}

		// open and close

		public int open() {
			// Item 30 in the ALG list is TCM23, so each read takes 3 bits and bit 0x4 is added to
			// the decoder flags; every other algorithm keeps the BPW value given as an option, 2
			// by default.
			if (alg == FEC_TCM23) { // TCM23 takes 3 bits per input word
				bpw = 3;
				vflg |= 0x4;
			}
			// The decoder is created at open time, after all options are set, so it sees the final
			// algorithm, UPP and flag values.
			ifec = new Modems.IFEC(OFEC);
			ifec.open(alg, upp, vflg);

			System.out.printf("REC alg=%d bpw=%d vflg=%x\n", alg, bpw, vflg);

			halo.state = 1;
			return 0;
		}

		// data processing
		public int process(CoreComponent.Stream sin, CoreComponent.Stream sout) {

			int dbits;
			int di, evl, nerrs;

			// Runs only while input can be read and output can be written, so a short input or a
			// full output stops the loop cleanly and the next call resumes.
			while (sin.rok && sout.wok) {

				// decode core output
				di = sin.rdBits(bpw);
				// The packed result holds the decoded bit count in bits 16..19 and the corrected
				// error count in bits 24..27; both counts therefore range from 0 to 15.
				evl = ifec.process(di, bpw);
				// get values
				dbits = getBits(evl, 19, 16);
				nerrs = getBits(evl, 27, 24);

				// produce slices
				// The whole packed word is passed, but only its low dbits bits are written out.
				sout.wrBits(dbits, evl);

				// statistics
				tbits += dbits;
				terrs += nerrs;
			}

			return 0;
		}

		// close
		public int close() {
			// Counters are refreshed through the variable interface before the totals are printed.
			getVars("terrs,tbits");
			System.out.printf("iFEC alg=%d errs=%d of bits=%d \n", alg, terrs, tbits);
			halo.state = 0;
			return 0;
		}
	}
}
