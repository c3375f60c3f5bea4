package com.obnovia.appcorekit.kvo;

import java.lang.reflect.Field;
import java.util.Vector;

/**
 * Represents an observable property of a CKObject.
 */
public class CKProperty {
	
	
	/************************************************************************/
	/* Types
	/************************************************************************/
	
	
	/**
	 * Listens for property changes.
	 */
	public interface PropertyChangeListener {
		/**
		 * Called when the observed property has changed.
		 * @param newValue The new value of the observed property.
		 */
		public void onPropertyChanged(Object newValue);
	}

	
	/************************************************************************/
	/* Constructors
	/************************************************************************/
	
	/**
	 * Class constructor. Initializes a property. Property change observer is not activated at this point.
	 * @param instance Object in which the key to observe is located.
	 * @param key Key to observe.
	 */
	public CKProperty(CKObject instance, String key) {
		// Only stores the target. No observer is attached to the instance until the first listener
		// registers.
		super();
		this.propertyChangeListeners = new Vector<PropertyChangeListener>();
		this.instance = instance;
		this.key = key;
	}

	
	/************************************************************************/
	/* Listeners
	/************************************************************************/
	
	
	/**
	 * Instance property change observer.
	 */
	CKObject.PropertyChangeListener instanceObserver = null;

	/**
	 * Listener of property changes for this property.
	 */
	protected Vector<PropertyChangeListener> propertyChangeListeners;
	
	
	
	/**
	 * Add a property change listener.
	 * @param handler - Property change listener to add to the specified object.
	 */
	public void registerPropertyChangeListener(PropertyChangeListener handler) {
		
		// Final access.
		final CKProperty property = this;
		
		// A listener already in the list is not added again.
		if (this.propertyChangeListeners.contains(handler) == false) {
			this.propertyChangeListeners.add(handler);
		}

		// There is one or more property observer and there isn't any instance observer yet?
		if (this.propertyChangeListeners.size() > 0 && this.instanceObserver == null) {
			
			// Yes: creates an instance observer that will be notified of any property change.
			// The observer only notifies the property observers of its key change.
			this.instanceObserver = new CKObject.PropertyChangeListener() {
				
				@Override
				public void onPropertyChanged(String propertyChanged, Object newValue) {
					
					// Only notifications whose key exactly matches this property's key are
					// forwarded. Other keys of the same instance are ignored.
					if (propertyChanged.equals(property.key) == true) {
						// Calls any registered observer.
						Vector<PropertyChangeListener> toNotify = new Vector<PropertyChangeListener>();
						// Snapshot so property listeners can register or unregister during a
						// callback.
						toNotify.addAll(property.propertyChangeListeners);
						for ( PropertyChangeListener propertyObserver : toNotify ) {
							propertyObserver.onPropertyChanged(newValue);
						}
					}
		 		}
			};
			
			
			// A single instance observer serves all listeners of this property. It is created and
			// registered only once, however many listeners are added.
			this.instance.registerPropertyChangeListener(this.instanceObserver);
		}
	}

	
	/**
	 * Removes the property change listener.
	 * @param handler - Property change listener to remove.
	 */
	public void unregisterPropertyChangeListener(PropertyChangeListener handler) {
		
		if (this.propertyChangeListeners.contains(handler) == true) {
			this.propertyChangeListeners.remove(handler);
		}
		
		// When the last listener leaves, the instance observer is detached, so the instance no
		// longer keeps this property reachable through it.
		if (this.propertyChangeListeners.size() <= 0 && this.instanceObserver != null) {
			
			// No more listeners: removes the instance observer.
			this.instance.unregisterPropertyChangeListener(this.instanceObserver);
			// Clearing it lets the next registration create and attach a fresh observer.
			this.instanceObserver = null;
		}

	}

	
	/************************************************************************/
	/* Properties
	/************************************************************************/
	
	/**
	 * Object that contains the property.
	 */
	protected CKObject instance = null;
	
	
	/**
	 * Represents the key in the instance of this observed property.
	 */
	protected String key = null;
	
	
	/************************************************************************/
	/* Accessors
	/************************************************************************/
	
	
	/**
	 * Defines the new value of this property.
	 * @param value New value for the property.
	 */
	public void setValue(Object value) {
		
		// Follows setValueForKey: a missing field, a missing setter or a failing setter leaves the
		// value unchanged without any error.
		this.instance.setValueForKey(this.key, value);
	}

	
	/**
	 * Returns the value of this property.
	 * @return The value of the property.
	 */
	public Object getValue() {
		
		// Returns null both for a null value and for a missing field or getter.
		return this.instance.getValueForKey(this.key);
	}
	

	
	
	/**
	 * Returns the type of this property.
	 * @return The type of this property.
	 */
	public Class<?> getType() {
		Class<?> result = null;
		try {
			// Searches only fields declared by the instance's runtime class. Returns null when the
			// key names an inherited or unknown field.
			Field f = this.instance.getClass().getDeclaredField(this.key);
			result = f.getType();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return result;
	}

}
