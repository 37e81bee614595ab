/*
 * Pairs one parameter with the recipients to notify when its data changes. ParametersList creates
 * one handler per registered parameter, sets the parameter, and later calls onParamDataChanged,
 * which forwards the id and parameter to each recipient in the order they were added.
 */
package eu.quamedex.emusevgui.core.parameters;

import java.util.ArrayList;
import java.util.List;

public class ParameterHandler {

	/**
	 * Stays null until the first non-null recipient is added.
	 */
	private List<IParamDataRecipient> mParamChangeRecipients;
	private IParameter mParameter;

	public void addParamDataRecipient(IParamDataRecipient recipient) {
		if (recipient == null)
			return;
		if (mParamChangeRecipients == null)
			mParamChangeRecipients = new ArrayList<IParamDataRecipient>();
		mParamChangeRecipients.add(recipient);
	}

	public IParameter getParameter() {
		return mParameter;
	}

	public void onParamDataChanged(final int paramId) {
		// Nothing is sent until both a recipient list and a parameter exist.
		if (mParamChangeRecipients != null && mParameter != null) {
			boolean hasNullRecipient = false;
			for (IParamDataRecipient recipient : mParamChangeRecipients) {
				if (recipient != null)
					try {
						recipient.onParamDataChanged(paramId, mParameter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				else
					hasNullRecipient = true;
			}

			// Null entries are removed after the loop, not inside it, because changing the list
			// during a for-each throws ConcurrentModificationException.
			if (hasNullRecipient) {
				while (mParamChangeRecipients.contains(null)) {
					mParamChangeRecipients.remove(null);
				}
			}
		}
	}

	public void removeParamDataRecipient(IParamDataRecipient recipient) {
		if (mParamChangeRecipients == null)
			return;
		// List.remove drops only the first match, so a recipient added twice stays in the list
		// once.
		if (mParamChangeRecipients.contains(recipient))
			mParamChangeRecipients.remove(recipient);
	}

	public void setParameter(IParameter parameter) {
		mParameter = parameter;
	}
}
