package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
 * Factory for a modulator core that chains RFP into AWG; JVM runs CORE in Java, and CPU, ICE and
 * VHS allocate native cores with the same flow type.
 */
public class MOD extends CoreFactory
{
	public		MOD()	{}						// constructor

	public final static int  FLOW		= 1;	// flow type
	public final static int  SELFPACE	= 1;	// self pace 

	// parameter settings
	public final static int	 BW	= 32;			// sample bits
	public final static int	 IKR	= 4;		// interpolation  kernel radius
	public final static int	 OKR	= 4;		// decimation     kernel radius
	public final static int	 MC	= 1;			// gain mode   constant
	public final static int	 SSZ	= 512;		// occupied bins  (ifft size)

	public static class JVM extends CORE {	public	JVM() { setFlow(FLOW); }}
	public static class CPU extends CoreNative {
		public native long	alloc(); 
		public	CPU()		{ setFlow(FLOW); }
	}
	public static class ICE extends CoreNative {
		public native long	alloc();
		public	ICE()		{ setFlow(FLOW); }
	}
	public static class VHS extends CoreNative {
		public native long	alloc();
		public	VHS()		{ setFlow(FLOW); }
	}
	// chain of RFP and AWG
	public static class CORE extends Core implements Modefs
	{
		RFP.CORE		rfp;
		AWG.CORE		awg;
		CoreComponent.Stream		mid;
		boolean		gen;

		public CORE() 	{}

		/**
		 * Both sub-cores share this core's halo, as sub-ids 1 and 2; set and get use rfp and awg,
		 * so init must run first.
		 */
		@Override public int init()
		{	rfp = new RFP.CORE();
			rfp.initSub(1,halo);
			awg = new AWG.CORE();
			awg.initSub(2,halo);
			return 0;
		}
		@Override public int set(String name, CoreComponent.Value value)
		{
			// The first sub-core returning >= 0 takes the name, so a name known to both RFP and
			// AWG only ever reaches RFP.
			if (rfp.set(name,value) >= 0 ||
				awg.set(name,value) >= 0) return 0;
			else return super.set(name,value);
		}
		@Override public int get(String name, CoreComponent.Value value)
		{
			if (rfp.get(name,value) >= 0 ||
				awg.get(name,value) >= 0) return 0;
			else return super.get(name,value);
		}
		@Override public int open()
		{
			// awg first: the shared halo reads open once rfp is, and AWG's open must run closed
			awg.open();
			rfp.open();
			// mid carries RFP output into AWG and exists only after open.
			mid	= new CoreComponent.Stream(SSZ,BW,BW);
			// gen is sampled once here, so RFP settings changed after open do not reach process.
			gen	= rfp.isGen();
			halo.state	= 1;	// open
			return 0;
		}
		/**
		 * A generator keeps driving RFP and AWG while out has room, even with no input; otherwise
		 * both in and out must be ready.
		 */
		@Override public int process (CoreComponent.Stream in, CoreComponent.Stream out)
		{
			while ((gen|in.rok) && 	// a generator runs without input
			         out.wok)
			{	rfp.process(in, mid);	// process stream through RFP -> AWG ...
				awg.process(mid,out);
			}
			return 0;
		}
		@Override public int close()
		{
			rfp.close();
			awg.close();
			halo.state	= 0;	// closed
			return 0;
		}
	}
}
