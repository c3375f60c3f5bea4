package com.obnovia.appcorekit.kvo;

import java.util.HashMap;

/**
 * A set of attribute values by key, applied to an object by CKObject.setValues.
 */
public class CKObjectAttributeSet {
	HashMap<String, Object> attributes = new HashMap<String, Object>();
}
