// Example host: loads one core, sets its options, feeds it a file and writes what comes out.
//	java -cp target/classes examples/RunCore.java CORE IMPL IN OUT [NAME=VALUE | NAME]...
// IN is a file of little-endian 32-bit words (flow 1), of bytes (flows 2 and 3), or a pcap
// capture (flow 4); '-' is no input. Bare NAMEs are read back with get after the run. The host's
// own settings: MAX=n stops after n output words (a generator's length), VBPR=n sets the print bits.
import java.io.*;
import java.nio.*;
import java.nio.file.*;
import nxm.ice.lib.*;

public class RunCore
{
	static final int	SSZ = 4096;		// stream words

	public static void main (String[] a) throws Exception
	{	Core core = CoreFactory.create(a[0], a[1]);
		byte[] in = a[2].equals("-") ? new byte[0] : Files.readAllBytes(Paths.get(a[2]));
		// Default output limit is 65536 words; MAX replaces it for flows 1 and 3 only.
		long max = 1<<16;
		// Options are set after init and before open, so a core can set its defaults in init and
		// have them overridden here.
		core.init();
		for (int i=4; i<a.length; i++) {
			int e = a[i].indexOf('=');
			// Bare names are skipped here and read back with get after the run.
			if (e < 0) continue;
			String name = a[i].substring(0,e), v = a[i].substring(e+1);
			if (name.equalsIgnoreCase("MAX")) max = Long.decode(v);
			else if (name.equalsIgnoreCase("VBPR")) core.halo.vbpr = Integer.decode(v);
			else if (core.set(name, new CoreComponent.Value(v)) < 0) System.out.println("no core takes "+name);
		}
		core.open();
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(a[3]))) {
			switch (core.flow) {
			case 1: streams(core, words(in), out, max); break;
			case 2: buffers(core, in, out); break;
			case 3: unpack(core, in, out, max); break;
			case 4: try (OutputStream res = new BufferedOutputStream(new FileOutputStream(a[3]+".res"))) {
					packets(core, in, out, res);
				} break;
			}
		}
		for (int i=4; i<a.length; i++) if (a[i].indexOf('=') < 0) {
			CoreComponent.Value v = new CoreComponent.Value();
			System.out.println(a[i]+"="+(core.get(a[i], v) < 0 ? "(no core takes it)" : v));
		}
		core.close();
	}

	static int[] words (byte[] b)
	{	IntBuffer ib = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
		int[] w = new int[ib.remaining()]; ib.get(w);
		return w;
	}
	static int drain (CoreComponent.Stream s, OutputStream o, long max) throws IOException
	{	int n = 0;
		// Each word is written low byte first, since write keeps the low 8 bits of its argument.
		for (; s.rok && n < max; n++) { int w = s.rdL(); o.write(w); o.write(w>>8); o.write(w>>16); o.write(w>>24); }
		return n;
	}

	// flow 1: words arrive one at a time, the next once the core has taken the last (MOD stops
	// with its in stream empty); stop when a call neither took nor gave any
	static void streams (Core core, int[] w, OutputStream o, long max) throws IOException
	{	CoreComponent.Stream in = new CoreComponent.Stream(SSZ,32,32), out = new CoreComponent.Stream(SSZ,32,32);
		int k = 0;
		boolean fed;
		long n = 0, m;
		do {
			// A new word goes in only once the core has read the last one, so the in stream never
			// holds more than one.
			if (fed = !in.rok && k < w.length) in.wrL(w[k++]);
			core.process(in, out);
			// The drain is limited to what is left of max, so the total never passes it.
			n += m = drain(out, o, max-n);
		} while ((fed || m > 0) && n < max);
	}

	// flow 2: the whole input in one buffer, frames out into another
	static void buffers (Core core, byte[] b, OutputStream o) throws IOException
	{	CoreComponent.Buffer in = new CoreComponent.Buffer(b), out = new CoreComponent.Buffer(b.length);
		int rp;
		// Stop once a call leaves the read position where it was.
		do { rp = in.rp; core.process(in, out); } while (in.rp != rp);
		// The output buffer is as large as the input, so a core that writes more than it reads
		// runs out of room.
		o.write(out.buf, 0, out.wp);
	}

	// flow 3: the whole file is in the buffer, so its last block may be shorter than the core
	// asks for: let it read what is left
	static void unpack (Core core, byte[] b, OutputStream o, long max) throws IOException
	{	CoreComponent.Buffer in = new CoreComponent.Buffer(b);
		CoreComponent.Stream out = new CoreComponent.Stream(SSZ,32,32);
		int rp;
		long n = 0, m;
		do {
			// If the core's rokLen asks for more than is left, drop it to one word, so the tail
			// still reads while at least 4 bytes remain.
			if (!in.rok) in.rokLen(4);
			rp = in.rp;
			core.process(in, out);
			n += m = drain(out, o, max-n);
		} while ((in.rp != rp || m > 0) && n < max);
	}

	// flow 4: a pcap capture, each frame a record (SOP word, two bytes, the frame) in the buffer,
	// with its terminator and trailer (the record's length) on the in stream
	static void packets (Core core, byte[] p, OutputStream o, OutputStream r) throws IOException
	{	ByteBuffer cap = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
		ByteArrayOutputStream recs = new ByteArrayOutputStream();
		CoreComponent.Stream in = new CoreComponent.Stream(SSZ,32,32), out = new CoreComponent.Stream(SSZ,32,32),
			res = new CoreComponent.Stream(SSZ,32,32);
		// Skips the 24-byte pcap file header; each record has a 16-byte header whose stored length
		// is at offset 8, and a header cut short ends the loop.
		for (int k=24; k+16 <= p.length; ) {
			int len = cap.getInt(k+8);
			// The 4-byte SOP word and two bytes come before each frame, which is why the trailer
			// is len+6.
			recs.write(new byte[]{ 0x55, 0x55, 0x55, 0x55, 0, 0 });
			recs.write(p, k+16, len);
			// The terminator word comes first, then the record's length.
			in.wrL(1<<16); in.wrL(len+6);
			k += 16+len;
		}
		CoreComponent.Buffer buf = new CoreComponent.Buffer(recs.toByteArray());
		// Every record goes to the core in a single call.
		int ret = core.process(buf, in, out, res);
		if (ret != 0) System.out.println("process returned "+ret);
		drain(out, o, Long.MAX_VALUE); drain(res, r, Long.MAX_VALUE);
	}
}
