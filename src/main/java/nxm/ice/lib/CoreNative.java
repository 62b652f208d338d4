package nxm.ice.lib;

/**
 * Stand-in for the native implementations: the CPU cores need the cores' native library and the
 * ICE and VHS cores the card, and neither is part of this project. In their place this runs the
 * factory's JVM core on the same halo, so the card's settings (impl 5 and up) still apply.
 */
public class CoreNative extends Core
{
	Core	jvm;		// the factory's JVM core, made at init

	@Override public int init ()
	{	try {
			// The JVM class is found next to this one inside the same factory class, so this class
			// must be nested there.
			jvm = (Core)Class.forName(getClass().getDeclaringClass().getName()+"$JVM").getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
		// The same halo, so the host's vbpr and the state set by open and close reach the JVM
		// core.
		jvm.id = id; jvm.halo = halo;
		// Every other call forwards to jvm, so init must come before any of them.
		return jvm.init();
	}
	@Override public int set (String name, CoreComponent.Value value) { return jvm.set(name,value); }
	@Override public int get (String name, CoreComponent.Value value) { return jvm.get(name,value); }
	@Override public int open () { return jvm.open(); }
	@Override public int close () { return jvm.close(); }
	@Override public int poll () { return jvm.poll(); }
	@Override public int process (CoreComponent.Stream in, CoreComponent.Stream out) { return jvm.process(in,out); }
	@Override public int process (CoreComponent.Buffer in, CoreComponent.Buffer out) { return jvm.process(in,out); }
	@Override public int process (CoreComponent.Buffer in, CoreComponent.Stream out) { return jvm.process(in,out); }
	@Override public int process (CoreComponent.Buffer buf, CoreComponent.Stream in, CoreComponent.Stream out,
		CoreComponent.Stream res) { return jvm.process(buf,in,out,res); }
}
