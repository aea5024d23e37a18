package com.talrarex.CUF.util.extension;

/**
 * Wyszukiwanie definicji procesow.
 */
public class ProcessManager {

	/**
	 * @return id definicji procesu o podanej nazwie lub null
	 */
	public String getProcessDefIdByProcessName(String processName) {
		return CUFTools.getProcDefIdForProcessName(processName);
	}
}
