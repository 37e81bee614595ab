/*
 * Registry that gives each registered parameter an id equal to its handler's index in a list and
 * maps its name to that id. Parameters are registered first; recipients then subscribe by name and
 * get the id back. Change notifications for an id are posted to the UI thread of
 * BlueDashboardActivity.instance, where that id's handler passes them to its recipients.
 */
package eu.quamedex.emusevgui.core.parameters;

import android.app.Activity;

import eu.quamedex.emusevgui.app.BlueDashboardActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParametersList {

	private static ParametersList sInstance;

	/**
	 * Returns the shared instance, creating it on first call; the public constructor still allows
	 * separate instances.
	 */
	public static ParametersList getInstance() {
		if (sInstance == null)
			sInstance = new ParametersList();
		return sInstance;
	}

	private List<ParameterHandler> mParameterHandlers;
	/**
	 * Name to id map; each id is the index of that parameter's handler in mParameterHandlers.
	 */
	private Map<String, Integer> mParamsHash;

	public ParametersList() {
		mParameterHandlers = new ArrayList<ParameterHandler>();
		mParamsHash = new HashMap<String, Integer>();
	}

	/**
	 * Returns -1 for an unknown name, the same value as UNDEFINED_PARAMETER_ID.
	 */
	public int findParamIdByName(String paramName) {
		if (mParamsHash == null)
			return -1;
		if (mParamsHash.containsKey(paramName))
			return mParamsHash.get(paramName);
		else
			return -1;
	}

	public IParameter getParamById(int parameterId) {
		if (parameterId < 0)
			return null;
		if (parameterId >= mParameterHandlers.size())
			return null;
		return mParameterHandlers.get(parameterId).getParameter();
	}

	public IParameter getParamByName(String paramName) {
		int paramId = findParamIdByName(paramName);
		if (paramId < 0)
			return null;
		return mParameterHandlers.get(paramId).getParameter();
	}

	public IParameter getParameter(int parameterId) {
		// Only the upper bound is checked, so -1 reaches List.get and throws
		// IndexOutOfBoundsException; the composite constructors catch this when a source name is
		// unknown.
		if (parameterId >= mParameterHandlers.size())
			return null;
		return mParameterHandlers.get(parameterId).getParameter();
	}

	public void onParamDataChanged(final int paramId) {
		// Out-of-range ids are dropped without notice.
		if (paramId < 0 || paramId >= mParameterHandlers.size())
			return;
		Activity activity = BlueDashboardActivity.instance;
		// Delivery runs later on the UI thread, after this method returns; with no dashboard
		// instance the notification is lost.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mParameterHandlers.get(paramId).onParamDataChanged(paramId);
				}
			});
		}

	}

	/**
	 * Returns the id, or -1 with nothing registered when the name is unknown.
	 */
	public int registerParamDataRecipient(String paramName, IParamDataRecipient bindableObject) {
		int paramId = findParamIdByName(paramName);
		if (paramId >= 0)
			mParameterHandlers.get(paramId).addParamDataRecipient(bindableObject);
		return paramId;
	}

	/**
	 * Like registerParamDataRecipient, but also hands back the parameter; isValid tells whether
	 * the name was found.
	 */
	public ParameterDescriptor registerParamDataRecipientWithDescriptor(String paramName, IParamDataRecipient bindableObject) {
        ParameterDescriptor result = new ParameterDescriptor();
		int paramId = findParamIdByName(paramName);
        result.id = paramId;
		if (paramId >= 0) {
            ParameterHandler paramHandler = mParameterHandlers.get(paramId);
            paramHandler.addParamDataRecipient(bindableObject);
            result.param = paramHandler.getParameter();
        }
		return result;
	}

	public void registerParameter(IParameter parameter) throws Exception {
		// The new id is the current list size, so the third registration gets id 2.
		int paramId = mParameterHandlers.size();
		// A null name first gets the undefined id, yet is still stored under the null key, which
		// HashMap accepts; a second null name then fails as a duplicate.
		if (parameter.getParamName() == null)
			parameter.setParameterId(IParameter.UNDEFINED_PARAMETER_ID);
		// The duplicate check throws before any state changes, so the registry is left as it was.
		if (mParamsHash.containsKey(parameter.getParamName()))
			throw new Exception("Duplicate parameter name: " + parameter.getParamName());
		ParameterHandler handler = new ParameterHandler();
		handler.setParameter(parameter);
		// Handler list and name map are updated together so each id stays equal to its handler's
		// index.
		mParameterHandlers.add(paramId, handler);
		mParamsHash.put(parameter.getParamName(), paramId);
		parameter.setParameterId(paramId);
	}

	public void unregisterParameter(IParameter parameter) {
		// not yet implemented;
	}

	public void unregisterParamDataRecipient(int parameterId, IParamDataRecipient recipient) {
		// Removal by id; ids past the end are ignored.
		synchronized (mParameterHandlers) {
			if (parameterId >= mParameterHandlers.size())
				return;
			mParameterHandlers.get(parameterId).removeParamDataRecipient(recipient);
		}
	}

	/**
	 * Removal by name; unknown names are ignored.
	 */
	public void unregisterParamDataRecipient(String paramName, IParamDataRecipient bindableObject) {
		int paramId = findParamIdByName(paramName);
		if (paramId >= 0 && paramId < mParameterHandlers.size())
			mParameterHandlers.get(paramId).removeParamDataRecipient(bindableObject);
	}
}
