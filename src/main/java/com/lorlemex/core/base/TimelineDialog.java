/*
 * Dialog for choosing a date range, either one of six preset ranges from a radio list or a custom
 * span set on two date pickers. setTimeRange seeds the current range and maps a FilterSpec range
 * code to a list position. onCreateView builds the list and pickers from that state or from the
 * saved bundle. Picking a preset dismisses the dialog and applies the range at once, while the
 * custom entry reveals the pickers and waits for the done button. doSelection turns the choice
 * into an inclusive start and an exclusive end and hands them to the target fragment as a
 * TimeRangeListener.
 */
package com.lorlemex.core.base;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lorlemex.core.R;
import com.lorlemex.core.comp.TimeRangeListener;
import com.lorlemex.data.util.FilterSpec;

import java.util.Calendar;
import java.util.Date;

public class TimelineDialog extends MintDialogFragment
    implements DatePicker.OnDateChangedListener, View.OnClickListener {
    
    // first element in the list
    private static final int THIS_MONTH_POSITION = 0;
    private static final int LAST_MONTH_POSITION = 1;
    private static final int LAST_6MONTH_POSITION = 2;
    private static final int LAST_12MONTH_POSITION = 3;
    private static final int THIS_YEAR_POSITION = 4;
    private static final int ALLTIME_POSITION = 5;
    /**
     * The positions follow the order of the entries in the mint_timeline_entries array, with
     * custom last at 6.
     */
    private static final int CUSTOM_POSITION = 6;
    
    /**
     * Bundle keys; the two picker keys are written only when custom was selected at save time.
     */
    private static final String PICKER_START = "_pstart";
    private static final String PICKER_END = "_pend";
    private static final String SELECTED_POSITION = "_sel_pos";
    
    /**
     * Index into the list, or -1 when no entry is checked.
     */
    int selectedPosition;
    /**
     * Start of the range, included, and end of the range, excluded. setTimeRange replaces both
     * with the caller's references, and doSelection may swap them.
     */
    Calendar startIncl = Calendar.getInstance();
    Calendar endExcl = Calendar.getInstance();
    View rootView;
    DatePicker startPicker;
    DatePicker endPicker;
    /**
     * True while onCreateView sets up the pickers, so onDateChanged ignores any callbacks made
     * then.
     */
    boolean initializing;
    
    TimelineAdapter adapter;
    
    /**
     * Call this before the view is built, since onCreateView reads these fields. The calendars are
     * held by reference, so later edits here also change the caller's objects.
     */
    public void setTimeRange(final Calendar startIncl, final Calendar endExcl,
        final int filterSpecRange) {
        this.startIncl = startIncl;
        this.endExcl = endExcl;
        // map FilterSpec range codes to list positions
        switch (filterSpecRange) {
            // Codes and positions do not line up one to one: 3 has no entry, so codes 4 to 7 map
            // to positions 2 to 5. Example: code 5 selects position 3.
            case 0:
                selectedPosition = CUSTOM_POSITION;
                break;
            case 1:
                selectedPosition = THIS_MONTH_POSITION;
                break;
            case 2:
                selectedPosition = LAST_MONTH_POSITION;
                break;
            case 4:
                selectedPosition = LAST_6MONTH_POSITION;
                break;
            case 5:
                selectedPosition = LAST_12MONTH_POSITION;
                break;
            case 6:
                selectedPosition = THIS_YEAR_POSITION;
                break;
            case 7:
                selectedPosition = ALLTIME_POSITION;
                break;
            default:
                // Code 3 and any other unlisted code land here.
                selectedPosition = -1;  // nothing selected
        }
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
        final Bundle savedInstanceState) {
        initializing = true;
        rootView = inflater.inflate(R.layout.mint_timeline_dialog, container, false);
        getDialog().setTitle(getActivity().getText(R.string.mint_timeline_title));
        
        // A saved position overrides the one from setTimeRange; saved picker dates exist only when
        // custom was chosen.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(SELECTED_POSITION);
            if (savedInstanceState.containsKey(PICKER_START)) {
                startIncl.setTimeInMillis(savedInstanceState.getLong(PICKER_START));
                endExcl.setTimeInMillis(savedInstanceState.getLong(PICKER_END));
            }
        }
        ListView lv = (ListView) rootView.findViewById(R.id.list);
        String[] entries = getActivity().getResources().getStringArray(R.array.mint_timeline_entries);
        // The adapter checks the radio whose index equals selectedPosition.
        lv.setAdapter(adapter = new TimelineAdapter(entries));
        
        View done = rootView.findViewById(R.id.done);
        // The layout may omit the done button.
        if (done != null) {
            done.setOnClickListener(this);
        }
        startPicker = (DatePicker)rootView.findViewById(R.id.start);
        endPicker = (DatePicker)rootView.findViewById(R.id.end);
        startPicker.init(startIncl.get(Calendar.YEAR), startIncl.get(Calendar.MONTH), 
            startIncl.get(Calendar.DAY_OF_MONTH), this);
        // the end picker shows the last included day
        Calendar cal = Calendar.getInstance();
        // Example: endExcl at April 1 midnight makes the end picker show March 31.
        cal.setTimeInMillis(endExcl.getTimeInMillis());
        cal.add(Calendar.DAY_OF_YEAR, -1);
        endPicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 
            cal.get(Calendar.DAY_OF_MONTH), this);
        
        // Preset ranges hide the pickers; they appear only for custom.
        if (selectedPosition != CUSTOM_POSITION) {
            showPickers(false);
        }
        initializing = false;
        return rootView;
    }
    
    /**
     * Toggles the containers with ids from and to, each only if the layout has it.
     */
    private void showPickers(final boolean b) {
        View from = rootView.findViewById(R.id.from);
        if (from != null) {
            from.setVisibility(b ? View.VISIBLE : View.GONE);
        }
        View to = rootView.findViewById(R.id.to);
        if (to != null) {
            to.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }
    
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touching outside cancels the dialog without calling doSelection, so no range change is
        // sent.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
    
    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.done) {
            // A preset was already applied when its radio was checked, so done only needs to apply
            // a custom range.
            if (selectedPosition == CUSTOM_POSITION) {
                doSelection();
            }
            dismiss();
        }
    }
    
    /**
     * One radio per entry. Checking a radio updates selectedPosition and then either applies a
     * preset or opens the custom pickers.
     */
    class TimelineAdapter extends ArrayAdapter<String> {
        
        public TimelineAdapter(final String[] objects) {
            super(getActivity(), R.id.list, R.layout.mint_timeline_entry, objects);
        }
        
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.mint_timeline_entry, null);
            }
            RadioButton rb = (RadioButton)convertView.findViewById(R.id.radio);
            rb.setText(getItem(position).toString());
            // Clearing the listener first keeps setChecked on a recycled row from firing that
            // row's earlier handler.
            rb.setOnCheckedChangeListener(null);
            rb.setChecked(position == selectedPosition);
            // The position tag is read back by the handler and by onDateChanged, which finds the
            // custom radio by it.
            rb.setTag(Integer.valueOf(position));
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton btn, final boolean b) {
                    if (b) {
                        selectedPosition = (Integer)btn.getTag();
                        if (selectedPosition != CUSTOM_POSITION) {
                            // Dismisses first, then reports the preset range to the target
                            // fragment.
                            dismiss();
                            doSelection();
                        }
                        else {
                            showPickers(true);
                            // Redraws the list so the radio that was checked before is unchecked.
                            notifyDataSetChanged();
                        }
                    }
                }
            });
            
            return convertView;
        }
    }
    
    @Override
    public void onDateChanged(DatePicker picker, int ix, int iy, int iz) {
        if (!initializing) {
            // if an item in the picker is being changed by the user, set the
            // radio button to 'custom'
        	View rb = rootView.findViewWithTag(CUSTOM_POSITION);
        	if (rb != null)
                rb.performClick();
	        if (picker == startPicker) {
	            // The picked date is stored at midnight with milliseconds cleared.
	            startIncl.set(ix, iy, iz, 0, 0, 0);
	            startIncl.set(Calendar.MILLISECOND, 0);
	        }
	        else if (picker == endPicker) {
	            endExcl.set(ix, iy, iz, 0, 0, 0);
	            endExcl.set(Calendar.MILLISECOND, 0);
	        }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        outBundle.putInt(SELECTED_POSITION, selectedPosition);
        // Picker dates are saved only for custom. The time of day is set to midnight.
        if (selectedPosition == CUSTOM_POSITION) {
            // Only the picked dates are copied; hour through millisecond are zeroed first, so the
            // saved values are at midnight.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.YEAR, startPicker.getYear());
            cal.set(Calendar.MONTH, startPicker.getMonth());
            cal.set(Calendar.DAY_OF_MONTH, startPicker.getDayOfMonth());

            outBundle.putLong(PICKER_START, cal.getTimeInMillis());
            
            cal.set(Calendar.YEAR, endPicker.getYear());
            cal.set(Calendar.MONTH, endPicker.getMonth());
            cal.set(Calendar.DAY_OF_MONTH, endPicker.getDayOfMonth());
            // The end is saved one day past the picked day, so it is exclusive; onCreateView
            // subtracts that day again. Example: a picker at March 31 saves April 1 midnight.
            cal.add(Calendar.DAY_OF_YEAR, 1);
            outBundle.putLong(PICKER_END, cal.getTimeInMillis());
        }
    }
    
    public void doSelection() {
        // The codes reverse the mapping in setTimeRange.
        int filterSpecRange;
        if (selectedPosition == CUSTOM_POSITION) {
        	filterSpecRange = 0;
            // Only year, month and day come from the pickers; the time of day already held by each
            // calendar is kept.
            startIncl.set(Calendar.YEAR, startPicker.getYear());
            startIncl.set(Calendar.MONTH, startPicker.getMonth());
            startIncl.set(Calendar.DAY_OF_MONTH, startPicker.getDayOfMonth());
            endExcl.set(Calendar.YEAR, endPicker.getYear());
            endExcl.set(Calendar.MONTH, endPicker.getMonth());
            endExcl.set(Calendar.DAY_OF_MONTH, endPicker.getDayOfMonth());
            // Reversed picks are swapped before the end is moved past its day. Example: start
            // March 10 and end March 5 become start March 5 and an exclusive end of March 11.
            if (startIncl.after(endExcl)) {
                Calendar temp = startIncl;
                startIncl = endExcl;
                endExcl = temp;
            }
            endExcl.add(Calendar.DAY_OF_YEAR, 1);
        } else {
            switch (selectedPosition) {
                case THIS_MONTH_POSITION:
                    filterSpecRange = 1;
                    break;
                case LAST_MONTH_POSITION:
                    filterSpecRange = 2;
                    break;
                case LAST_6MONTH_POSITION:
                    filterSpecRange = 4;
                    break;
                case LAST_12MONTH_POSITION:
                    filterSpecRange = 5;
                    break;
                case THIS_YEAR_POSITION:
                    filterSpecRange = 6;
                    break;
                case ALLTIME_POSITION:
                    filterSpecRange = 7;
                    break;
                default:
                    // With -1 selected, nothing is computed and the listener is not called.
                    return;     // just in case
            }
            FilterSpec fss = new FilterSpec();
            // FilterSpec derives the bounds for the code; a null end is replaced by the current
            // time.
            fss.setRange(filterSpecRange);
            Date inclStart = fss.getStartOfDateRangeInclusive();
            Date exclEnd = fss.getEndOfDateRangeExclusive();
            startIncl.setTime(inclStart);
            // setTime changes the existing calendars, which may be the caller's objects from
            // setTimeRange.
            endExcl.setTime(exclEnd == null ? new Date() : exclEnd);
        }
        // Traced before the listener call, under the name from getOmnitureName.
        traceFragmentDetails("change_time_range");
        // The target fragment must be set and must implement TimeRangeListener for this cast.
        TimeRangeListener tlis = (TimeRangeListener)getTargetFragment();
        tlis.onTimeRangeChanged(startIncl, endExcl, filterSpecRange);
    }
}
