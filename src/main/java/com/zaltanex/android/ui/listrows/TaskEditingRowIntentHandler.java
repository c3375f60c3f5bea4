/*
 * Handles taps on task-editing rows by forwarding a fixed editing intent to a delegate. The intent
 * goes as its ordinal, together with the view controller and a value captured when the handler was
 * built.
 */
package com.zaltanex.android.ui.listrows;

import com.zaltanex.android.ui.viewcontrollers.ViewControllerFactory_Standard;
import com.zaltanex.android.ui.viewcontrollers.ViewControllerFactory_Task_Editing;
import com.obnovia.appcorekit.ui.ListRow;
import com.obnovia.appcorekit.ui.controller.CKViewController;

public class TaskEditingRowIntentHandler implements ListRowFactory_Standard.ListRowSelectionHandler
{
	/**
	 * This is the payload sent with the intent; it stays null when the three-argument constructor
	 * is used.
	 */
	protected Object value = null;
	protected ViewControllerFactory_Standard.ViewControllerIntentDelegate intentHandler = null;
	protected CKViewController viewController = null;
	protected ViewControllerFactory_Task_Editing.TaskEditingIntent intent;
	
	public TaskEditingRowIntentHandler(ViewControllerFactory_Standard.ViewControllerIntentDelegate intentHandler, CKViewController viewController, ViewControllerFactory_Task_Editing.TaskEditingIntent intent) 
	{
		this.intent = intent;
		this.viewController = viewController;
		this.intentHandler = intentHandler;
	}
	
	public TaskEditingRowIntentHandler(ViewControllerFactory_Standard.ViewControllerIntentDelegate intentHandler, CKViewController viewController, ViewControllerFactory_Task_Editing.TaskEditingIntent intent, Object value)
	{
		this.intent = intent;
		this.value = value;
		this.viewController = viewController;
		this.intentHandler = intentHandler;
	}
	
	@Override
	public void onSelect(ListRow listRow, Object value) 
	{
		// The value argument supplied with the tap is ignored and the stored this.value is sent
		// instead; when there is no delegate, a tap does nothing.
		if (this.intentHandler != null)
		{
			this.intentHandler.onIntent(this.viewController, intent.ordinal(), this.value);
		}
	}

	/**
	 * Taps on the accessory are ignored.
	 */
	@Override
	public void onAccessorySelect(ListRow listRow, Object value) 
	{
		
	}
}
