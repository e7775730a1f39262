package com.seltaza.starring.respool;

import java.io.Serializable;

/**
 * Serializable wrapper around one RuntimePool, so the pool is written and read back as a single
 * object graph.
 */
public class RuntimeSave implements Serializable {
	private static final long serialVersionUID = 1L;
	private RuntimePool savePool;

	/**
	 * @return the savePool
	 */
	public RuntimePool getSavePool() {
		return savePool;
	}

	/**
	 * @param savePool
	 *            the savePool to set
	 */
	public void setSavePool(RuntimePool savePool) {
		this.savePool = savePool;
	}
}
