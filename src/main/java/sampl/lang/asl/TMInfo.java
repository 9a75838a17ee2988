package sampl.lang.asl;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

/** Temporary memory for a handler: the TableInfo's allocator that the tempmem callback calls. */
public interface TMInfo extends Callback {
	Pointer invoke(long size);
}
