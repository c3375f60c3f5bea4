/*
 * Turns a tap on a main-menu row into a call on an intent delegate. Each instance holds the
 * delegate, a MainMenuIntent, an optional value and the owning controller, and selection forwards
 * all three.
 */
package com.zaltanex.android.ui.viewcontrollers;

import com.zaltanex.android.ui.listrows.ListRowFactory_Standard;
import com.zaltanex.android.ui.viewcontrollers.ViewControllerFactory_MainMenu.MainMenuIntent;
import com.zaltanex.android.ui.viewcontrollers.ViewControllerFactory_Standard.ViewControllerIntentDelegate;
import com.obnovia.appcorekit.ui.ListRow;
import com.obnovia.appcorekit.ui.controller.CKViewController;

class MainMenuIntentHandler implements ListRowFactory_Standard.ListRowSelectionHandler {
	final protected ViewControllerIntentDelegate intentHandler;
	final protected CKViewController viewController;
	/**
	 * Null when the three-argument constructor is used; project and reference rows pass their Task
	 * here.
	 */
	protected Object value;
	protected MainMenuIntent intent;
	public MainMenuIntentHandler(ViewControllerIntentDelegate intentHandler, MainMenuIntent intent, CKViewController viewController) {
		this.intentHandler = intentHandler;
		this.viewController = viewController;
		this.value = null;
		this.intent = intent;
	}
	public MainMenuIntentHandler(ViewControllerIntentDelegate intentHandler, MainMenuIntent intent, Object value, CKViewController viewController) {
		this.intentHandler = intentHandler;
		this.viewController = viewController;
		this.intent = intent;
		this.value = value;
	}	
	@Override
	public void onSelect(ListRow listRow, Object data) {
		// With a null delegate a tap does nothing instead of throwing.
		if (this.intentHandler != null) {
			// The intent is sent as its ordinal, so reordering the MainMenuIntent constants
			// changes the numbers the delegate receives.
			this.intentHandler.onIntent(this.viewController, intent.ordinal(), value);
		}
	}
	@Override
	public void onAccessorySelect(ListRow listRow, Object data) {
	}
}
