/*
 * Frames input words and FEC-encodes the resulting bit stream. Each frame opens with a comma word,
 * carries input words XORed into a running CRC, and sends that CRC at word boundary cseq before
 * iseq wraps at mseq. open must run before process: it derives lengths, masks and mode flags from
 * the FEC lookup table and the options. process then steps through the frame ilen bits at a time,
 * passing each step through a scrambler and a table encoder. BPW=0 replaces the input with an LRS
 * sequence, and raw mode copies 32-bit words straight through.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
 * <pre>
 * RFP module: frames the input words with a comma word and a running CRC word,
 * then scrambles and FEC-encodes the bit stream.
 * With BPW=0 it generates an LRS test sequence instead of reading input.
 * </pre>
 */
public class RFP extends CoreFactory {
	static public final int FLOW=1, OFMT=2, SELFPACE=1, BW=32;
	/**
	 * NLUT sizes the encoder table filled in open; its index holds the puncture phase from bit 9
	 * up and the shift register below.
	 */
	static public final int MO = 9, OLUT = 12, NLUT = 4096;
	static public final int COMMA = 0x1ce1cebb, LRSPB = 0x00400081;
	/**
	 * Default LRS polynomial, used when LRSP is 0 or -1.
	 */
	static public final int LRSPM = 0x02000023;
	static public final int MSEQ = 0xffffff;
	/**
	 * Frame length in bytes outside LRS mode: 0x600*8 = 12288 bits, so mseq = 12288 - ilen.
	 */
	static public final int MTU = 0x600;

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

	// //////// Native ICE Implementation ////////////
	static public class ICE extends CoreNative {
		public native long alloc();

		public ICE() {
			setFlow(FLOW);
		}
	}

	// //////// Native VHS Implementation ////////////

	public static class VHS extends CoreNative {

		public native long alloc();

		public VHS() {
			setFlow(FLOW);
		}
	}

	// //////// CORE Implementation (JVM) ////////////

	static public class CORE extends Core implements Modefs {
		// options
		public int rfp, fec, scr;
		/**
		 * Set in open: ilen input and olen output bits per step, mask bounding the shift register,
		 * mpunc the last puncture phase, gmask the low ilen input bits; scrc and scrv are the
		 * scrambler run counter and register.
		 */
		int flgs, shft, ilen, olen, mpunc, ipunc, scrc, scrv, gmask;
		public int bpw, upp, lrsl;
		int lrsp, lrsi;
		/**
		 * bi is the current word, shifted right by ilen each step; iseq is the bit position in the
		 * frame and cseq the position of the CRC word.
		 */
		int bi, crc, uv, iseq, mseq, cseq, lrsc, errs, mask;
		int punc;

		// working fields
		int[] elut;

		// constructor - run before configuration parameters are set
		public CORE() {
			super();
		}

		/**
		 * Raw mode never reads elut in process, so the full table is replaced by an 8-entry array.
		 */
		public void optimize() {
			if (getBit(flgs, 0))
				elut = new int[8];
		}

		public int init() {
			rfp = 0;
			fec = 0;
			// A negative scr lets open pick a default; only bpw 0 selects the generator.
			scr = -1;
			bpw = -1;
			return 0;
		}

		public boolean isGen() {
			return (bpw == 0);
		}

		// set configuration parameters
		public int set(String svar, CoreComponent.Value val) {
			if (isMatch(svar, "S:RFP"))
				rfp = val.toItem(rfpList);
			else if (isMatch(svar, "S:FEC"))
				fec = val.toItem(fecList);
			else if (isMatch(svar, "S:SCR"))
				scr = val.toItem(scrList);
			else if (isMatch(svar, "L:BPW"))
				bpw = val.toL();
			else if (isMatch(svar, "L:LRSP"))
				lrsp = val.toL();
			else if (isMatch(svar, "L:LRSI"))
				lrsi = val.toL();
			else if (isMatch(svar, "L:LRSL"))
				lrsl = val.toL();
			else if (isMatch(svar, "L:VFLG"))
				;
			else if (isMatch(svar, "L:ERRS"))
				errs = val.toL();
			else if (isMatch(svar, "L:UPP"))
				upp = val.toL();
			else
				return super.set(svar, val);
			return 0;
		}

		// get configuration parameters
		public int get(String svar, CoreComponent.Value val) {
			if (isMatch(svar, "L:RFP"))
				val.fromL(rfp);
			else if (isMatch(svar, "L:FEC"))
				val.fromL(fec);
			else if (isMatch(svar, "L:SCR"))
				val.fromL(scr);
			else if (isMatch(svar, "L:ERRS"))
				val.fromL(errs);
			else
				return super.get(svar, val);
			return 0;
		}

		// open and close

		public int open() {
			elut = new int[NLUT];
			// flut packs ilen in bits 0-7, olen in 8-15, the shift mask in 16-27 and the last
			// puncture phase in 28-31.
			int flut = Modems.getFECLUT(fec, upp, elut, null);
			ilen = flut >> 0 & 255;
			olen = flut >> 8 & 255;
			mask = flut >> 16 & 4095;
			mpunc = flut >> 28 & 15;
			gmask = (1 << ilen) - 1;
			shft = 0;
			// Starting at mpunc makes the first step use phase mpunc, after which the phase wraps
			// to 0.
			ipunc = mpunc;

			lrsc = lrsi;

			lrsp = (lrsp == 0 || lrsp == -1) ? LRSPM : lrsp;
			// An overlong repeat length is only reported; open carries on with it.
			if (lrsl >= MSEQ + 1)
				System.out.printf("Err: LSR repeat length=%d too long max=%d\n", lrsl,
						MSEQ + 1);
			flgs = 0;
			// An unset scr becomes LRS without FEC and none with FEC; a scrambler above SCR_LRS
			// feeds the scrambled bit to the encoder (flag 0x4), one bit per step when there is no
			// FEC.
			scr = (scr >= 0) ? scr : fec == FEC_NONE ? SCR_LRS : SCR_NONE;
			if (scr > SCR_LRS) {
				flgs |= 0x4;
				if (fec == FEC_NONE)
					ilen = olen = 1;
			}
			if (rfp == RFP_NONE && fec == FEC_NONE && scr <= SCR_LRS && bpw != 0)
				flgs |= 0x1;
			if (bpw == 0)
				flgs |= 0x8;
			if (fec >= FEC_TCM)
				flgs |= 0x10; // alternative conv fec
			if (getBit(flgs, 0))
				ilen = olen = BW;
			iseq = 0;
			// Example: no LRSL, not generating, ilen 1 gives mseq 12287 and cseq 12287 & 0xffffe0
			// = 12256, the last word boundary, where the CRC goes.
			mseq = (lrsl > 0) ? (lrsl - ilen)
					: (getBit(flgs, 3)) ? MSEQ : MTU * 8 - ilen;
			cseq = mseq & 0xffffe0;
			optimize();
			if ((halo.vbpr & 0x01) != 0) {
				System.out.printf(
						"RFP rfp=%d fec=%d scr=%x bpw=%d ilen=%d olen=%d flgs=%x punc=%d\n",
						rfp, fec, scr, bpw, ilen, olen, flgs, mpunc + 1);
			}
			halo.state = 1;
			return 0;
		}

		// data processing
		public int process(CoreComponent.Stream sin, CoreComponent.Stream sout) {
			boolean raw = getBit(flgs, 0);
			boolean free = getBit(flgs, 1);
			boolean fb = getBit(flgs, 2);
			boolean lrs = getBit(flgs, 3);
			boolean conv = getBit(flgs, 4);

			// LRS mode keeps running while output is writable, even with no input.
			while (sout.wok && (lrs || sin.rok || free)) {
				// data input
				if (raw)
					bi = sin.rdL();
				else if (lrs) {
					// In LRS mode the frame start reloads seed lrsi and the comma; later steps
					// advance the sequence and fold it into crc.
					lrsc = (iseq == 0) ? lrsi : iLRSP(lrsc, lrsp);
					bi = lrsc;
					crc = (iseq == 0) ? COMMA : crc ^ bi;
				} else if ((iseq & (BW - 1)) != 0)
					bi = (bi >> ilen);
				else if (iseq == 0 || !sin.rok) {
					// A frame start, or a word boundary with no input ready, sends the comma word
					// and restarts crc.
					bi = crc = COMMA;
				} else if (iseq == cseq)
					bi = crc;
				else {
					// Other word boundaries read a new word and fold it into the CRC.
					bi = sin.rdL();
					crc = crc ^ bi;
				}

				// first word of the frame resets the scrambler
				boolean rfirst = iseq < BW;
				// iseq advances by ilen and drops to 0 once it reaches mseq, so the next step
				// starts a new frame.
				iseq = (iseq >= mseq) ? 0 : iseq + ilen;

				// raw
				if (raw) {
					sout.wrBits(BW, bi);
					continue;
				}

				// scrambler
				int fb22 = getBits(bi, 0, 0)
						^ ((rfirst) ? 0 : (getBits(scrv, 3, 3) ^ getBits(scrv, 20, 20))
								^ ((scrc == 31) ? 1 : 0));
				// scrc counts steps where scrv bits 1 and 9 agree; at 31 the feedback bit is
				// inverted, and the frame's first word resets counter and register.
				scrc = (rfirst) ? 0
						: (getBit(scrv, 1) != getBit(scrv, 9)) ? 0 : scrc + 1;
				scrv = rfirst ? 1 : ((fb22 << 1) | (scrv << 1));

				// encoder
				int nb = (conv) ? getBits(bi, 1, 1) : (fb) ? fb22 : (bi & gmask);
				// Encoder input is bi bit 1 on the conv path, the scrambled bit with feedback
				// scrambling, else the low ilen bits of bi.
				int id = getBits(bi, 0, 0);
				shft = (((shft << 1) & mask) | nb);
				int ia = (ipunc << 9) | shft;
				ipunc = (ipunc >= mpunc) ? 0 : ipunc + 1;
				int eo = elut[ia];

				// output
				if (conv) {
					// Conv output is 3 bits: the two low table bits plus bit 2 taken from uv at
					// the position given by table bit 1. Otherwise table bit 8 marks a punctured
					// step, which writes olen-1 of bits 7-0.
					uv ^= id << getBits(eo, 1, 1);
					int obits = getBits(eo, 1, 0);
					int pol = getBits(eo, 1, 1);
					sout.wrBits(3, (obits | (getBit(uv, pol) ? 0x4 : 0)));

				} else
					sout.wrBits((olen - getBits(eo, 8, 8)), getBits(eo, 7, 0));
			}

			return 0;
		}

		// close
		public int close() {
			halo.state = 0;
			return 0;
		}
	}
}
