/*
 * Draws a preference as a single button from a custom layout, with the title as the button text
 * and the summary as its hint. Each click flips the boolean held in mCurrentValue and persists it,
 * so the stored value changes on every press and shared-preference listeners see each press as a
 * change.
 */
package eu.quamedex.emusevgui.core.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import eu.quamedex.emusevgui.R;

/*
* This class defines a button in the preferences; each click toggles the persisted boolean value.
 */
public class PushButtonPreference extends Preference implements View.OnClickListener {
	/**
	 * The last value written, restored from storage only when onSetInitialValue is told to
	 * restore.
	 */
	private boolean mCurrentValue;
	
	
	public PushButtonPreference(Context context){
		this(context, null);
	}
	
	public PushButtonPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PushButtonPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onBindView(View view){
		super.onBindView(view);
		try{
			Button pushButton = view.findViewById(R.id.pushButton);
			pushButton.setText(this.getTitle());
			pushButton.setHint(this.getSummary());
			// Any exception while binding the button is ignored.
			pushButton.setOnClickListener(this);
		}catch(Exception e){
			
		}
	}
	
	@Override
	public void onClick(View v) {
		mCurrentValue = !mCurrentValue;
		persistBoolean(mCurrentValue);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent){
		 // If inflation fails the error is passed on with its cause.
		 RelativeLayout prefView = null;
		 try{
			 LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 prefView = (RelativeLayout)inflater.inflate(R.layout.pushbutton_preference, parent, false);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
		return prefView;
	}
	
	@Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Without restore, the field stays false and defaultValue is not used.
        if(restoreValue) mCurrentValue = getPersistedBoolean(false);
    }

}
