/*
 * Holds the settings of a tuner and decimator (input rate, center frequency, decimation,
 * resampling ratio, gain, flags) and derives the output rate when opened. Frequencies in Hz are
 * stored as a fraction of Nyquist. open and close toggle halo.state.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class TFDD extends CoreFactory {
	static public final int FLOW=1;
	static public final int NP=1, SIBW=32, SOBW=32;
	static public final int OCIC=5, ODEC=10, OTAP=8, RTAP=256, PTAP=8, OAGC=12;
	static public final int FPS=31, MAXCR=300000000;
	
	///////// JVM Implementation ///////
	static public class JVM extends CORE { 
		public JVM() {setFlow(FLOW); }
	}

	///////// Native CPU Implementations ///////
	static public class CPU extends CoreNative {	
		public native long alloc();
		public CPU() {setFlow(FLOW); }	
	}

	////////// Native ICE Implementation ////////////
	static public class ICE extends CoreNative {	
		public native long alloc();
		public ICE() {setFlow(FLOW); }	
	}

	////////// CORE Implementation (JVM) ////////////
	static public class CORE extends Core
	{
		// internal operating parameters
		public int irate, orate, dec, gain, flags;
		/**
		 * fcny is the center frequency over irate/2; FREQ=250000 with irate=1000000 stores 0.5.
		 */
		public double fcny, ratio;
		
		// constructor - run before configuration parameters are set
		public CORE() {super();}
		
		// initialize 
		public int init(){
			irate = 1000000;
			orate = -1;
			fcny = 0.;
			gain = 0;
			dec = 1;
			ratio = 1.;

			return 0;
		}
		
		// set configuration parameters
		public int set(String svar, CoreComponent.Value val)
		{
			// FREQ is scaled by the irate in effect when it is set, so RATE must come first or
			// fcny keeps the old rate's scale.
			if(isMatch(svar,"L:RATE"))
				irate = val.toL();		
			else if(isMatch(svar,"L:ORATE"))
				orate = val.toL();		
			else if(isMatch(svar,"D:FREQ"))
				fcny = 2.*val.toD() / irate;		
			else if(isMatch(svar,"D:FCNY"))
				fcny = val.toD();		
			else if(isMatch(svar,"L:DEC"))
				dec = val.toL();		
			else if(isMatch(svar,"D:RATIO"))
				ratio = val.toD();		
			else if(isMatch(svar,"L:GAIN"))
				gain = val.toL();		
			else if(isMatch(svar,"L:FLAGS"))
				flags = val.toL();		
			else 
				return super.set(svar,val);
			
			return 0;
		}
		
		// get configuration parameters
		public int get(String svar, CoreComponent.Value val)
		{
			if(isMatch(svar,"L:RATE"))
				val.fromL(irate);
			else if(isMatch(svar,"D:FREQ"))
				val.fromD(fcny*irate/2);
			else if(isMatch(svar,"D:RATIO"))
				val.fromD(ratio);
			else if(isMatch(svar,"D:XDIO"))
				val.fromD(dec*2/ratio);
			else if(isMatch(svar,"L:GAIN"))
				val.fromL(gain);
			else 
				return super.get(svar,val);
			
			return 0; 
		}

		public int open(){
			// An orate left at -1 becomes irate/dec/2 by integer division, e.g. 1000000/1/2 =
			// 500000; any orate of 0 or more is kept.
			orate = (orate >= 0) ? orate : irate/dec/2;
			System.out.printf("TFDD Fs=%d Fc=%f Fo=%d dec=%d gain=%d ratio=%f\n", irate, fcny, orate, dec, gain, ratio);
			halo.state = 1;
			return 0;
		}

		public int process(CoreComponent.Stream sin, CoreComponent.Stream sout) {
			return 0;
		}
		
		public int close()
		{
			halo.state = 0;
			return 0;
		}
	}
}
