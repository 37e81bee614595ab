/*
 * Shows the values of one protocol data field as a vertical list of label/value rows held in an
 * inner LinearLayout, which is added lazily. The constructor reads XML attributes and resolves the
 * data field through the protocol's sentence lookup. The change callbacks then rebuild the rows by
 * position: they reuse existing rows through their ViewHolder tag, append missing ones with
 * addDataRow and remove the surplus. Boolean maps are drawn only when the field is a HexBitBool
 * and float maps only when it is a HexDecByteArray; otherwise the callbacks just invalidate.
 * Exceptions in the callbacks are printed and swallowed, so a failed update can leave the rows
 * partly updated.
 */
package eu.quamedex.emusevgui.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.quamedex.emusevgui.R;
import eu.quamedex.emusevgui.core.exceptions.SentenceFormatException;
import eu.quamedex.emusevgui.core.protocol.DataField;
import eu.quamedex.emusevgui.core.protocol.HexBitBool;
import eu.quamedex.emusevgui.core.protocol.HexDecByteArray;
import eu.quamedex.emusevgui.core.protocol.IDataField;
import eu.quamedex.emusevgui.core.protocol.ProtocolManager;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * List of data field values, one row per entry
 */
public final class EntryList extends LinearLayout {

    /**
     * Cached references to a row's label and value TextViews, stored as the row's tag so that
     * later updates skip findViewById.
     */
    static class ViewHolder {
        public TextView meaning;
        public TextView value;
    }

    private final Context mContext;
    /**
     * Container for the rows; it is added to this view only when the first row is created, which
     * mEntryListAdded tracks.
     */
    private final LinearLayout mEntryList;


    private boolean mEntryListAdded;
    /**
     * Resolved data field whose concrete type decides which callback draws rows; stays null when
     * no sentence name is set or the lookup throws.
     */
    private IDataField mDataField;
    private String mUnit;
    private String mIdPrefix = "";
    /**
     * Digits after the decimal point for float rows; the offset below is added to each map key
     * before it is printed as the row label.
     */
    private final int mFloatPrecision;
    private final int mDisplayIndexValueOffset;


    /**
     * Constructor for views defined programmatically
     */
    public EntryList(Context context) {
        this(context, null);
    }

    /**
     * Constructor for views defined using XML layout.
     */
    public EntryList(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEntryList = new LinearLayout(context, attrs);
        mContext = context;
        mEntryListAdded = false;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EntryViewAttrs);
        String sentenceName = a.getString(R.styleable.EntryViewAttrs_sentenceName);
        mFloatPrecision = a.getInteger(R.styleable.EntryViewAttrs_floatPrecision, 0);
        String idPrefix = a.getString(R.styleable.EntryViewAttrs_idPrefix);
        String unit = a.getString(R.styleable.EntryViewAttrs_unit);
        mUnit = unit != null ? unit : "";
        if (sentenceName != null && idPrefix != null) {
            // The prefix is set only when sentenceName and idPrefix are present; otherwise it
            // stays empty and rows are labelled with their index alone.
            mIdPrefix = String.format("%s ", idPrefix);
        }
        try {
            // Looks the sentence up by the bytes of its name, then picks the field by
            // dataFieldNumber (default 0). A SentenceFormatException is printed and leaves
            // mDataField null, so neither value callback draws rows.
            mDataField = sentenceName == null ? null : ProtocolManager.mProtocol
                    .getSentenceByName(ByteBuffer.wrap(sentenceName.getBytes()))
                    .getDataFieldByNumber(a.getInt(R.styleable.EntryViewAttrs_dataFieldNumber, 0));
        } catch (SentenceFormatException ex) {
            ex.printStackTrace();
        }
        mDisplayIndexValueOffset = a.getInt(R.styleable.EntryViewAttrs_dataFieldOffset, 0);
        a.getInt(R.styleable.EntryViewAttrs_dataFieldTimeout, 1000);
        a.recycle();
    }

    /**
     * Appends one row. The inner list is attached on first use. The row layout is inflated against
     * mEntryList for its layout params but not attached (false), so the final addView adds it
     * exactly once.
     */
    private void addDataRow(String valueName, String value, boolean isDecDigit) {
        if (!mEntryListAdded) {
            this.addView(mEntryList);
            mEntryListAdded = true;
        }
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.entry_simple_view_one_row, mEntryList, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.meaning = layout.findViewById(R.id.column_name);
        viewHolder.value = layout.findViewById(R.id.column_value);
        viewHolder.meaning.setText(valueName);
        viewHolder.value.setText(value);
        layout.setTag(viewHolder);
        mEntryList.addView(layout);
    }

    private void updateDataRow(int row) {
        updateDataRow(row, null, "-");
    }

    /**
     * Rewrites the row at this position; a null valueName keeps the current label, and the
     * one-argument form shows "-" as the value. The row must be below the child count, because
     * getChildAt returns null past it.
     */
    private void updateDataRow(int row, String valueName, String value) {
        ViewHolder viewHolder = (ViewHolder) mEntryList.getChildAt(row).getTag();
        if (valueName != null) {
            viewHolder.meaning.setText(valueName);
        }
        viewHolder.value.setText(value);
    }

    /**
     * Callback function called when some of the data of value of data field were changed
     */
    public void dataChanged(ByteBuffer fieldData) {
    }

    /**
     * Callback function called when some of the boolean type data of value of data field were changed
     */
    public void booleanValuesChanged(Map<Integer, Boolean> mapData) {
        try {
            String toPositive = mContext.getString(R.string.msg_bit_value_positive);
            String toNegative = mContext.getString(R.string.msg_bit_value_negative);
            if (mDataField instanceof HexBitBool) {
                HexBitBool bitBool = (HexBitBool) mDataField;
                DataField boolDataField;
                int i = 0;
                // Rows are matched to keys by position in the map's iteration order: a row already
                // at i is rewritten, otherwise a new one is appended.
                for (Integer bitKey : mapData.keySet()) {
                    boolDataField = bitBool.getBitByIndex(bitKey);
                    if (boolDataField != null) {
                        if (mEntryList.getChildCount() <= i) {
                            addDataRow(boolDataField.getValueMeaning(),
                                    mapData.get(bitKey) ? toPositive : toNegative, false);
                        } else {
                            updateDataRow(i,
                                    boolDataField.getValueMeaning(),
                                    mapData.get(bitKey) ? toPositive : toNegative);
                        }
                    }
                    i++;
                }
                // drop rows left over from a previous, longer data set
                for (int row = mEntryList.getChildCount() - 1; row >= i; row--) {
                    mEntryList.removeViewAt(row);
                }
            }
            this.invalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Callback function called when some of the float or int type data of value of data field were
     * changed
     */
    public void floatValuesChanged(Map<Integer, Float> mapData) {
        try {
            // Any % in the prefix or unit is doubled so it stays literal inside a format string.
            // Example: prefix "Cell ", precision 2 and unit "V" give idFormat "Cell %d" and
            // valueFormat "%.2fV". With offset 1, key 0 and value 3.14159, the row reads "Cell 1"
            // / "3.14V".
            String prefix = mIdPrefix.replaceAll("%", "%%");
            String idFormat = String.format("%s%%d", prefix);
            String unit = mUnit.replaceAll("%", "%%");
            String valueFormat = String.format("%%.%df%s", mFloatPrecision, unit);
            if (mDataField instanceof HexDecByteArray) {
                int i = 0;
                // Copying the keys into a TreeSet orders the rows by ascending key, whatever order
                // the caller's map has.
                Set<Integer> set = new TreeSet<>(mapData.keySet());
                for (Integer mapKey : set) {
                    float value = mapData.get(mapKey);
                    if (mEntryList.getChildCount() <= i) {
                        addDataRow(String.format(idFormat, mapKey + mDisplayIndexValueOffset),
                                String.format(valueFormat, value), true);
                    } else {
                        updateDataRow(i, String.format(idFormat, mapKey + mDisplayIndexValueOffset),
                                String.format(valueFormat, value));
                    }
                    i++;
                }
                // drop rows left over from a previous, longer data set
                for (int row = mEntryList.getChildCount() - 1; row >= i; row--) {
                    mEntryList.removeViewAt(row);
                }
            }
            this.invalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Callback function called when some of the text type data of value of data field were changed
     */
    public void textChanged(String fieldData) {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
