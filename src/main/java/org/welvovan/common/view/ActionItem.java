/*
 * Immutable holder pairing an action id with a drawable resource and an optional string resource;
 * the two-argument constructor leaves the string resource null.
 */
package org.welvovan.common.view;

public class ActionItem {
	public final Integer id;
	public final Integer drawRes;
	public final Integer strRes;

	public ActionItem(Integer actionId, Integer drawableRes, Integer stringRes) {
		id = actionId;
		drawRes = drawableRes;
		strRes = stringRes;
	}

	public ActionItem(Integer actionId, Integer drawableRes) {
		this(actionId, drawableRes, null);
	}
}
