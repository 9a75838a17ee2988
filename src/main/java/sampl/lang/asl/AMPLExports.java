/*
 * Builds the native export table that plugin libraries receive through funcadd_ASL, loads those
 * libraries and runs the table handlers they register. The constructor installs mostly do-nothing
 * callbacks, then loads a platform-specific fullbit.dll and, if present beside it, ampltabl.dll.
 * While loading, each library calls back through addTableHandler, which records the handler's
 * name, description and library path in the environment and appends its callbacks to the static
 * HANDLERS list. invokeTableHandlers later wraps a table in a TableInfo and offers it to those
 * handlers in registration order until one accepts or fails.
 */
package sampl.lang.asl;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import sampl.SAMPLException;
import sampl.lang.Parameter;
import sampl.lang.SAMPL;
import sampl.lang.Table;

/** The table H structure found in the AMPL ASL interface. */
@Structure.FieldOrder({"stderr", "addfunc", "asldate", "fprintf", "printf", "sprintf", "vfprintf",
	"vsprintf", "strtod", "crypto", "asl", "atexit", "atreset", "tempmem", "addTableHandler",
	"private_", "qsortv", "stdin", "stdout", "clearerr", "fclose", "fdopen", "feof", "ferror",
	"fflush", "fgetc", "fgets", "fileno", "fopen", "fputc", "fputs", "fread", "freopen", "fscanf",
	"fseek", "ftell", "fwrite", "pclose", "perror", "popen", "puts", "rewind", "scanf", "setbuf",
	"setvbuf", "sscanf", "tempnam", "tmpfile", "tmpnam", "ungetc", "ai", "getenv", "breakfunc",
	"breakarg", "snprintf", "vsnprintf", "addrand"})
public final class AMPLExports extends Structure {

	private interface AddFunc extends Callback {
		void invoke(String name, Pointer f, int type, int nargs, Pointer funcinfo, Pointer ae);
	}

	private interface AtExit extends Callback {
		void invoke(Pointer ae, Pointer exitFunc, Pointer arg);
	}

	private interface BreakFunc extends Callback {
		void invoke(int n, Pointer arg);
	}
	
	private interface Crypto extends Callback {
		Pointer invoke(String key, NativeLong scrbytes);
	}
	
	private interface AddRand extends Callback {
		void invoke(String name, Pointer f, Pointer icdf, int type, int nargs, Pointer funcinfo, Pointer ae);
	}

	private interface Tempmem extends Callback {
		Pointer invoke(TMInfo tmi, NativeLong size);
	}

	private interface AddTableHandler extends Callback {
		void invoke(DBReadWrite dbRead, DBReadWrite dbWrite, String handlerInfo, int flags, Pointer vinfo);
	}

	// Fields follow the FieldOrder list, which fixes their native layout; reordering or removing
	// one shifts every later field.
	public Pointer stderr;
	/** Interface for functions to add to the function table */
	public AddFunc addfunc = new AddFunc() {

		public void invoke(String name, Pointer f, int type, int nargs, Pointer funcinfo, Pointer ae) {
			// do nothing
		}};
	public NativeLong asldate;
	public Pointer fprintf;
	public Pointer printf;
	public Pointer sprintf;
	public Pointer vfprintf;
	public Pointer vsprintf;
	public Pointer strtod;
	public Crypto crypto = new Crypto() {

		public Pointer invoke(String key, NativeLong scrbytes) {
			return null;
		}
	};
	public Pointer asl;
	/** Interface to atexit(). */
	public AtExit atexit;
	/** Interface to "atreset" (|reset) */
	public AtExit atreset;
	public Tempmem tempmem;
	public AddTableHandler addTableHandler;
	public Pointer private_;
	public Pointer qsortv;
	public Pointer stdin;
	public Pointer stdout;
	public Pointer clearerr;
	public Pointer fclose;
	public Pointer fdopen;
	public Pointer feof;
	public Pointer ferror;
	public Pointer fflush;
	public Pointer fgetc;
	public Pointer fgets;
	public Pointer fileno;
	public Pointer fopen;
	public Pointer fputc;
	public Pointer fputs;
	public Pointer fread;
	public Pointer freopen;
	public Pointer fscanf;
	public Pointer fseek;
	public Pointer ftell;
	public Pointer fwrite;
	public Pointer pclose;
	public Pointer perror;
	public Pointer popen;
	public Pointer puts;
	public Pointer rewind;
	public Pointer scanf;
	public Pointer setbuf;
	public Pointer setvbuf;
	public Pointer sscanf;
	public Pointer tempnam;
	public Pointer tmpfile;
	public Pointer tmpnam;
	public Pointer ungetc;
	public Pointer ai;
	public Pointer getenv;
	/** Interface to function that can break during |solve */
	public BreakFunc breakfunc;
	public Pointer breakarg;
	public Pointer snprintf;
	public Pointer vsnprintf;
	/** Interface for adding random-number functions */
	public AddRand addrand;

	// One registered handler: its read and write callbacks, either of which may be null, and the
	// vinfo pointer handed back to it through TableInfo.
	private static final class TableHandler {

		DBReadWrite read;

		DBReadWrite write;

		Pointer vinfo;

		TableHandler(DBReadWrite read, DBReadWrite write, Pointer vinfo) {
			this.read = read;
			this.write = write;
			this.vinfo = vinfo;
		}
	}

	// Results read by invokeTableHandlers: DONE ends the search, REFUSE passes the table to the
	// next handler, and ERROR raises the handler's message.
	interface DBReadWrite extends Callback {
		static int DONE = 0;
		static int REFUSE = 1;
		static int ERROR = 2;

		int invoke(AMPLExports H, TableInfo TI);
	}

	// Static, so handlers from every instance accumulate here; list order is registration order
	// and decides which handler is tried first.
	static final List<TableHandler> HANDLERS = new ArrayList<TableHandler>();

	static PluginLibrary fullbitLib;
	static PluginLibrary ampltablLib;

	private interface PluginLibrary extends Library {

		void funcadd_ASL(AMPLExports he);
	}

	// Maps the running platform to a directory name: on Linux os.arch x86_64 becomes amd64 and x86
	// becomes i386, giving e.g. linux-amd64; on Windows i386 becomes x86; macOS yields darwin
	// whatever the architecture.
	private static String getOSPrefix() {
		String arch = System.getProperty("os.arch").toLowerCase();
		switch (Platform.getOSType()) {
			case Platform.MAC:
				return "darwin";
			case Platform.LINUX:
				if ("x86".equals(arch)) {
					arch = "i386";
				} else if ("x86_64".equals(arch)) {
					arch = "amd64";
				}
				return "linux-" + arch;
			case Platform.WINDOWS:
				if ("i386".equals(arch)) {
					arch = "x86";
				}
				return "win32-" + arch;
			case Platform.SOLARIS:
				return "sunos-" + arch;
		}
		// Other systems use the first word of os.name, so os.name "FreeBSD" with arch powerpc
		// gives freebsd-ppc.
		String name = System.getProperty("os.name").toLowerCase();
		if ("x86".equals(arch)) {
			arch = "i386";
		} else if ("x86_64".equals(arch)) {
			arch = "amd64";
		} else if ("powerpc".equals(arch)) {
			arch = "ppc";
		}
		int space = name.indexOf(' ');
		if (space != -1) {
			name = name.substring(0, space);
		}
		return name + "-" + arch;
	}

	// Loads a plugin by absolute path and lets it register its handlers; the new callback captures
	// this library's path, so the names it registers are recorded against the right file.
	private PluginLibrary loadLibrary(final SAMPL env, File file) {
		final String libName = file.getAbsolutePath();
		PluginLibrary lib = (PluginLibrary) Native.loadLibrary(libName, PluginLibrary.class);
		// Must be assigned before funcadd_ASL, since the library reads this field from the
		// structure passed to it.
		addTableHandler = new AddTableHandler() {

			public void invoke(DBReadWrite dbRead, DBReadWrite dbWrite, String handlerInfo, int flags, Pointer vinfo) {
				// handlerInfo holds the handler name, a newline, then its description.
				int lineEnd = handlerInfo.indexOf('\n');
				String name = handlerInfo.substring(0, lineEnd);
				Set<Object> set;
				try {
					// If the environment's handler set cannot be read, the handler is dropped
					// without error.
					set = env._HANDLERS.get(null);
				} catch (SAMPLException e) {
					return;
				}
				// Duplicate names are ignored, so the library loaded first keeps a name;
				// fullbit.dll is loaded before ampltabl.dll.
				if (!set.add(name)) {
					// A handler with this name has already been added
					return;
				}
				String description = handlerInfo.substring(lineEnd + 1);
				env._handler_desc.insert(name, description);
				env._handler_lib.insert(name, libName);
				HANDLERS.add(new TableHandler(dbRead, dbWrite, vinfo));				
			}
		};
		// Passing this structure hands the library all the exports above; its addTableHandler
		// calls happen during this call.
		lib.funcadd_ASL(this);
		return lib;
	}

	public AMPLExports(SAMPL env) {
		atexit = atreset = new AtExit() {

			@Override
			public void invoke(Pointer ae, Pointer exitFunc, Pointer p) {
				// do nothing
			}
		};
		breakfunc = new BreakFunc() {

			@Override
			public void invoke(int n, Pointer p) {
				// do nothing
			}
		};
		// Allocation requests are served by the TableInfo's own allocator, so the memory is tied
		// to that TableInfo.
		tempmem = new Tempmem() {

			@Override
			public Pointer invoke(TMInfo tmi, NativeLong size) {
				return tmi.invoke(size.longValue());
			}
		};

		addrand = new AddRand() {

			@Override
			public void invoke(String name, Pointer f, Pointer icdf, int type, int nargs, Pointer funcinfo, Pointer ae) {
				// do nothing
			}
		};

		// E.g. on 64-bit Linux this is linux-amd64/fullbit.dll, looked for first under SAMPL_DIR.
		String relPath = new File(getOSPrefix(), "fullbit.dll").getPath();
		File libFile = new File(SAMPL.SAMPL_DIR, relPath);
		// The SAMPL_DIR path is recorded before the existence check, so it is stored even when the
		// file is then taken from the lib directory.
		env._default_handler_path.insert(null, libFile.toString());

		if (!libFile.exists()) {
			libFile = new File("lib", relPath);
		}
		fullbitLib = loadLibrary(env, libFile);
		// ampltabl.dll is optional and looked for only in the directory fullbit.dll was taken
		// from.
		File amplTablFile = new File(libFile.getParent(), "ampltabl.dll");
		if (amplTablFile.exists()) {
			ampltablLib = loadLibrary(env, amplTablFile);
		}
	}

	// Offers table t to each handler until one does not refuse; one TableInfo serves all attempts,
	// with only vinfo changed per handler. Throws if a handler reports an error or none accepts.
	public void invokeTableHandlers(Table t, boolean read) throws SAMPLException {
		TableInfo ti = new TableInfo(t, t.map().getColumns(read), read);
		if (read) {
			for (Parameter p : t.getParameters()) {
				// Parameters are prepared before any handler can add rows through the TableInfo
				// callbacks.
				p.prepareForData();
			}
		}
		for (TableHandler th : HANDLERS) {
			ti.vinfo = th.vinfo;
			DBReadWrite function = read ? th.read : th.write;
			// A handler without a callback for this direction is skipped like a refusal.
			if (function == null) {
				continue;
			}
			int result = function.invoke(this, ti);
			switch (result) {
			case DBReadWrite.ERROR:
				throw new SAMPLException(ti.errmsg);
			case DBReadWrite.REFUSE:
				continue;
			}
			// DONE, or any code other than ERROR and REFUSE, counts as success.
			return;
		}
		throw new SAMPLException("No suitable table handler found");
	}
}
