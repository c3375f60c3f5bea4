/*
 * Runs scheduled requests on one static pool of four threads shared by every manager instance, so
 * at most four requests execute at once and the rest queue.
 */
package com.obnovia.appcorekit.web;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CKHttpWebRequestManager {

	protected static CKHttpWebRequestManager kDefaultManager = null;
	
	private static final ExecutorService threadPool = Executors.newFixedThreadPool(4);

	public static CKHttpWebRequestManager getDefaultManager() {
		if (CKHttpWebRequestManager.kDefaultManager == null) {
			CKHttpWebRequestManager.kDefaultManager = new CKHttpWebRequestManager();
		}

		return CKHttpWebRequestManager.kDefaultManager;
	}

	public void scheduleRequest(CKHttpWebRequest request) {
		threadPool.execute(request);
	}

}
