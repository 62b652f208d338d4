package nxm.ice.core;

import nxm.ice.lib.*;

// Runs a core as the example host does: create, init, set, open, process, get, close.
class Run
{
	Core	core;
	CoreComponent.Stream	in = new CoreComponent.Stream(4096,32,32), out = new CoreComponent.Stream(4096,32,32);

	Run (String name, String impl, String... opts) throws Exception
	{	core = CoreFactory.create(name, impl);
		core.init();
		// Split at the first '=' only; a negative set makes the option fail.
		for (String o : opts) { String[] nv = o.split("=",2); if (core.set(nv[0], new CoreComponent.Value(nv[1])) < 0) throw new IllegalArgumentException(o); }
		core.open();
	}
	// hands over a word once the core has taken the last, runs until a call neither takes nor
	// gives any, or max words came out
	int[] stream (int[] w, int max)
	{	int[] o = new int[max];
		int k = 0, n = 0, m;
		boolean fed;
		do {
			// At most one word is in flight: the next goes in only once the core has taken the
			// last.
			if (fed = !in.rok && k < w.length) in.wrL(w[k++]);
			core.process(in, out);
			for (m = 0; out.rok && n < max; m++) o[n++] = out.rdL();
		} while ((fed || m > 0) && n < max);
		return java.util.Arrays.copyOf(o, n);
	}
	String get (String name)
	{	CoreComponent.Value v = new CoreComponent.Value();
		return core.get(name, v) < 0 ? null : v.toString();
	}
	static int[] floats (float... f)
	{	int[] w = new int[f.length];
		// Raw bits, so NaN payloads pass as written.
		for (int i=0; i<f.length; i++) w[i] = Float.floatToRawIntBits(f[i]);
		return w;
	}
}
