package sampl;

import java.io.File;

public class Environment {
	public String getVariable(String name) {
		return System.getenv(name);
	}

	public String getWorkingDir() {
		return System.getProperty("user.dir");
	}

	/** The folder holding the program's jar or its classes folder, as SAMPL.SAMPL_DIR. */
	public String getBinDir() {
		try {
			return new File(Environment.class.getProtectionDomain().getCodeSource().getLocation()
				.toURI()).getParent();
		} catch (Exception e) {
			return getWorkingDir();
		}
	}
}
