package nxm.ice.lib;

/**
 * Base of every factory (AWG, FEC, ...): makes one of its implementations by name and gives it
 * its halo.
 */
public class CoreFactory
{
	// implementations at 5 and up run on the card's FPGA
	public static final int	IMPL_JVM = 1, IMPL_CPU = 2, IMPL_ICE = 5, IMPL_VHS = 6;
	public static final String implList = "JVM,CPU,ICE,VHS";

	public CoreFactory () {}

	// the implementation impl (JVM, CPU, ICE, VHS) of the factory nxm.ice.core.name
	public static Core create (String name, String impl) throws ReflectiveOperationException
	{	int i = new CoreComponent.Value(impl).toItem(implList);
		if (i < 0) throw new ClassNotFoundException("no implementation "+impl);
		impl = implList.split(",")[i];
		Core core = (Core)Class.forName("nxm.ice.core."+name+"$"+impl).getDeclaredConstructor().newInstance();
		core.halo = new CoreCommon.Halo();
		// In the same order as implList.
		core.halo.impl = new int[]{ IMPL_JVM, IMPL_CPU, IMPL_ICE, IMPL_VHS }[i];
		return core;
	}
}
