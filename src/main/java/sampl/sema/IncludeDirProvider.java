package sampl.sema;

/** Gives the folders in which model and data files are looked up (the ampl_include option). */
public interface IncludeDirProvider {
	/** Folder names separated by spaces or newlines. */
	String getIncludes();
}
