package com.obnovia.appcorekit.kvo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

/**
 * Implements a key-value observable object.
 */
public class CKObject implements Cloneable {
	

	/**
	 * Listens for property changes.
	 */
	public interface PropertyChangeListener {
		/**
		 * Called when the observed property has changed.
		 * @param propertyChanged Name of the observed property.
		 * @param newValue The new value of the observed property.
		 */
		public void onPropertyChanged(String propertyChanged, Object newValue);
	}
	
	
    /**
     * Class constructor. Initializes a property observer list.
     */
	public CKObject() {
		super();
		// Each instance starts with its own empty listener list.
		propertyChangeListeners = new Vector<PropertyChangeListener>();
	}

	
	/************************************************************************/
	/* Listeners
	/************************************************************************/
	
	/**
	 * Registered property change listeners.
	 */
	protected Vector<PropertyChangeListener> propertyChangeListeners;
	
	
	/**
	 * Add a property change listener.
	 * @param handler - Property change listener to add to the specified object.
	 */
	public void registerPropertyChangeListener(PropertyChangeListener handler) {
		
		// A listener already in the list is not added again, so it is notified at most once per
		// change. The check uses the listener's equals.
		if (this.propertyChangeListeners.contains(handler) == false) {
			this.propertyChangeListeners.add(handler);
		}
	}

	
	/**
	 * Removes the property change listener.
	 * @param handler - Property change listener to remove.
	 */
	public void unregisterPropertyChangeListener(PropertyChangeListener handler) {
		
		// Removing a listener that was never registered does nothing.
		if (this.propertyChangeListeners.contains(handler) == true) {
			this.propertyChangeListeners.remove(handler);
		}
	}
	
	
	/**
	 * Notify the property change listeners that a property has changed.
	 * @param propertyChanged Name of the changed property.
	 * @param newValue The new value of the changed property.
	 */
	protected void didChangeValueForKey(String propertyChanged, Object newValue) {
		// Calls any registered observer.
		Vector<PropertyChangeListener> toNotify = new Vector<PropertyChangeListener>();
		// The loop runs over a snapshot, so a listener may register or unregister listeners from
		// inside its callback without disturbing the iteration. Listeners registered during a
		// notification are not called until the next one.
		toNotify.addAll(this.propertyChangeListeners);
		for ( PropertyChangeListener handler : toNotify ) {
			handler.onPropertyChanged(propertyChanged, newValue);
		}

	}
	
	
	/************************************************************************/
	/* Accessors
	/************************************************************************/
	
	/**
	 * Sets the value for the specified key in the current object.
	 * @param propertyKeyPath Key to change the value.
	 * @param value Value for the specified key.
	 */
	public void setValueForKey(String propertyKeyPath, Object value) {
		
		// Only fields declared by the runtime class itself are found. A key that names a field
		// inherited from a superclass, or no field at all, makes this call do nothing. This method
		// never notifies listeners itself; the setter has to call didChangeValueForKey if
		// observers must see the change.
		Class<?> theClass = this.getClass();
		// Every reflective failure below is swallowed and the call silently does nothing. This
		// includes an exception thrown by the setter itself, which arrives wrapped in
		// InvocationTargetException, and a null or wrongly typed value for the parameter, which
		// raises IllegalArgumentException.
		try {
			
			// Retrieves the class field, even if private.
			Field f = theClass.getDeclaredField(propertyKeyPath);
			if (f != null) {
				// Retrieves the setter method.
				String setter = String.format("set%C%s", propertyKeyPath.charAt(0), propertyKeyPath.substring(1));
				Method m = null;
				try {
					// getMethod finds only public methods, inherited ones included, whose
					// parameter type is exactly the field type. A field of type int needs
					// setX(int); setX(Integer) is not matched.
					m = theClass.getMethod(setter, f.getType());
				} catch (NoSuchMethodException e) {
					// Do not throw the exception as it is not an issue if there is no setter for this field.
					e.printStackTrace();
				}
				// A setter exists?
				if (m != null) {
					// Yes: sets the value.
					m.invoke(this, value);
				}				
			}
		} catch (SecurityException e) {
			// Do nothing, handicap protection.
		} catch (NoSuchFieldException e) {
			// Do nothing, handicap protection.
		} catch (IllegalArgumentException e) {
			// Do nothing, handicap protection.
		} catch (IllegalAccessException e) {
			// Do nothing, handicap protection.
		} catch (InvocationTargetException e) {
			// Do nothing, handicap protection.
		}
	}

	
	/**
	 * Retrieves the value in this object for the specified key.
	 * @param propertyKeyPath Key in this object to retrieve the value.
	 * @return Value as an object for the specified key, if found. Null otherwise.
	 */
	public Object getValueForKey(String propertyKeyPath) {
		
		// Null is returned when the field or getter is missing, when the call fails, and when the
		// getter itself returns null; callers cannot tell these cases apart.
		Object result = null;
		try {
			// Retrieves the class field, even if private.
			Field f = this.getClass().getDeclaredField(propertyKeyPath);
			if (f != null) {
				// Retrieves the getter method.
				String getter = String.format("get%C%s", propertyKeyPath.charAt(0), propertyKeyPath.substring(1));
				Method m = null;
				try {
					m = this.getClass().getMethod(getter);
				} catch (NoSuchMethodException e) {
					// Do nothing, could be a "is" property.
				}
				if (m == null) {
					// Retrieves the "is" method.
					getter = String.format("is%C%s", propertyKeyPath.charAt(0), propertyKeyPath.substring(1));
					try {
						m = this.getClass().getMethod(getter);
					} catch (NoSuchMethodException e) {
						// Do nothing, could be a "has" method.
					}
				}
				if (m == null) {
					// Retrieves the "has" method.
					getter = String.format("has%C%s", propertyKeyPath.charAt(0), propertyKeyPath.substring(1));
					try {
						m = this.getClass().getMethod(getter);
					} catch (NoSuchMethodException e) {
						// Do nothing, no getter found.
					}
				}
				// A getter exists?
				if (m != null) {
					// Yes: Gets the value.
					result = m.invoke(this);
				}				
			}
		} catch (SecurityException e) {
			// Do nothing, handicap protection.
		} catch (NoSuchFieldException e) {
			// Do nothing, handicap protection.
		} catch (IllegalArgumentException e) {
			// Do nothing, handicap protection.
		} catch (IllegalAccessException e) {
			// Do nothing, handicap protection.
		} catch (InvocationTargetException e) {
			// Do nothing, handicap protection.
		}
		return result;
	}

	
	
	/**
	 * Sets the owned collection attributes with the specified map. Only keys in the current attributes contained
	 * in the specified map will be set; their value is set to the one found in the map. Other values are unchanged.
	 * @param map Map of attributes to set.
	 */
	public void setValuesForKeys(HashMap<String, Object> map) {
		// Sets the values.
		
		Set<String> keys = map.keySet();
		// Keys are applied in HashMap iteration order, which is unspecified, so setters must not
		// depend on each other's order. A key that cannot be set is skipped silently, like any
		// failure in setValueForKey.
		for (String key : keys) {
			Object value = map.get(key);
			this.setValueForKey(key, value);
		}
	}
	
	
	/**
	 * Sets the owned collection attributes with the specified collection. Only keys in the current attributes contained
	 * in the specified collection will be set; their value is set to the one found in the collection. Other values are unchanged.
	 * The attributes are set by using reflection.
	 * @param attributeSet attributes The collection to use for settings the attributes. 
	 */
	public void setValues(CKObjectAttributeSet attributeSet) {
		// Sets the values.
		
		Set<String> keys = attributeSet.attributes.keySet();
		// Same rules as setValuesForKeys: unknown keys are skipped silently and the order is not
		// defined.
		for (String key : keys) {
			Object value = attributeSet.attributes.get(key);
			this.setValueForKey(key, value);
		}
	}
	
	
	/************************************************************************/
	/* Cloning
	/************************************************************************/
	
	
	/**
	 * Create a copy of the current object. The no-argument constructor is called, then the declared fields are copied.
	 * @return A copy of the current object.
	 */
	@Override
	public Object clone() {
		// Creates a new object of the same type.
		Object result = null;
		try {
			// Needs an accessible no-argument constructor. If instantiation fails, or a field
			// cannot be copied, the result is null or only partly copied.
			result = this.getClass().newInstance();
			
			// Copies the attributes. Static fields belong to the class, and the listener list
			// stays the new object's own.
			Field[] fields = this.getClass().getDeclaredFields();
			for (Field f : fields) {
				if (Modifier.isStatic(f.getModifiers()) || f.getName().equals("propertyChangeListeners")) {
					continue;
				}
				// Enables access to private members.
				f.setAccessible(true);
				// Reads the attribute value.
				Object thisValue = f.get(this);
				// Sets the value to the new object.
				f.set(result, thisValue);
			}	
		} catch (IllegalAccessException e) {
			/* Nothing to do, handicap protection. */ 
		} catch (InstantiationException e) {
			/* Nothing to do, handicap protection. */
		}
		// Returns the result.
		return result;
	}

	
	/************************************************************************/
	/* Equality
	 */
	
	/**
	 * Return true if current object is equal to the specified other. For this, all current object attributes
	 * are read using reflection and compared with the specified other attributes.
	 * @param other Object to compare with the current one.
	 * @return True if the current object is equal to the other, false otherwise.
	 */
	@Override
	public boolean equals(Object other) {
		// Null and objects of another runtime class are never equal.
		if (other == null || other.getClass() != this.getClass()) {
			return false;
		}
		boolean equal = true;
		// Like clone, this compares only fields declared by the runtime class; inherited fields
		// are not compared. Two objects of a class with no declared fields compare equal.
		Field[] fields = this.getClass().getDeclaredFields();
		for (Field f : fields) {
			
			// Enables access to private members.
			f.setAccessible(true);
			
			Object thisValue = null;
			Object otherValue = null;
			// Reads the attribute value.
			try {
				thisValue = f.get(this);
				otherValue = f.get(other);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

			// Compares the attributes.
			if (	(thisValue == null && otherValue != null)	||
					(thisValue != null && otherValue == null)	){
				equal = false;
				break;
			}
			else if (	(thisValue != null && otherValue != null) 
					 &&	thisValue.equals(otherValue) == false	){
				equal = false;
				break;			
			}		
		}
		
		return equal;
	}


	/**
	 * Returns a hash code built from the fields that equals compares. Static fields, the same for
	 * every object of the class, are left out.
	 * @return The hash code of the current object.
	 */
	@Override
	public int hashCode() {
		int hash = 0;
		Field[] fields = this.getClass().getDeclaredFields();
		for (Field f : fields) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			f.setAccessible(true);
			try {
				Object thisValue = f.get(this);
				hash = 31 * hash + (thisValue != null ? thisValue.hashCode() : 0);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return hash;
	}
}
