/*
 * Holds one process-wide boolean flag, usingOffheapForFST, reached through an enum-held singleton
 * and kept in an AtomicBoolean so every thread sees the latest set value.
 */
package io.zennenex.lucene;

import java.util.concurrent.atomic.AtomicBoolean;

public class FeatureConfig {

	private AtomicBoolean usingOffheapForFST = new AtomicBoolean(false);

	private FeatureConfig() {

	}

	private enum InstanceHolder {
		INSTANCE;
		private FeatureConfig featureConfig = new FeatureConfig();
	}

	public static FeatureConfig getInstance() {
		return InstanceHolder.INSTANCE.featureConfig;
	}

	public boolean isUsingOffheapForFST() {
		return usingOffheapForFST.get();
	}

	public void setUsingOffheapForFST(boolean usingOffheapForFST) {
		this.usingOffheapForFST.getAndSet(usingOffheapForFST);
	}
}
