package nxm.ice.lib;

/**
 * Types shared by the cores and their host.
 */
public class CoreCommon
{
	// state shared by a core, its sub-cores and the host
	public static class Halo
	{
		public int	state;		// 0 closed, 1 open
		public int	impl;		// implementation, see CoreFactory.IMPL_
		public int	vbpr;		// print bits: 1 settings at open, 2 a trace per call
	}

	// complex float, 1.0 is full scale of a signed 16-bit sample
	public static class CxFloat
	{
		public float	x, y;
		/**
		 * Returns a new object each call.
		 */
		public static CxFloat stk() { return new CxFloat(); }	// scratch value
	}
}
