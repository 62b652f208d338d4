/*
 * Pass-through core whose JVM form copies each input word to the output unchanged, while the CPU
 * and ICE variants set the same flow type and declare a native alloc.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class None extends CoreFactory
{
	public		None()	{}						// constructor

	public final static int  FLOW	= 1;	// flow type
	public final static int  BW	= 32;			// sample bits

	public static class JVM extends CORE {	public	JVM() { setFlow(FLOW); }}
	public static class CPU extends CoreNative {
		public native long	alloc(); 
		public	CPU()		{ setFlow(FLOW); }
	}
	public static class ICE extends CoreNative {
		public native long	alloc();
		public	ICE()		{ setFlow(FLOW); }
	}

	// Null Core just copies all input to output
	public static class CORE extends Core
	{
		int	dummy;

		public CORE() 	{}

		@Override public int init()
		{	return 0;
		}
		@Override public int set(String name, CoreComponent.Value value)
		{
			return super.set(name,value);
		}
		@Override public int get(String name, CoreComponent.Value value)
		{
			return super.get(name,value);
		}
		@Override public int open()
		{
			// Only the halo state changes here; nothing is held between words, so there is nothing
			// to allocate.
			halo.state	= 1;	// open
			return 0;
		}
		/**
		 * Copies one word per loop while input is readable and output is writable, so it stops
		 * when either side runs out and leaves the rest for a later call.
		 */
		@Override public int process (CoreComponent.Stream in, CoreComponent.Stream out)
		{
			while (in.rok & out.wok) out.wrL(in.rdL());
			return 0;
		}
		@Override public int close()
		{
			halo.state	= 0;	// closed
			return 0;
		}
	}
}
