/*
 * Shows a list of labels in an AlertDialog and, when a row is tapped, passes the string at the
 * same index of a second array to a listener, then closes. Callers must call all three setters
 * before the dialog is shown; onCreateDialog throws IllegalStateException otherwise. The two
 * arrays are matched only by position. None of this state is saved, so a restored instance
 * dismisses itself in onCreate.
 */
package com.eldelin.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.eldelin.app.R;

public class PickerDialog extends DialogFragment implements ListView.OnItemClickListener {
    /**
     * Receives the entry of resultItems at the tapped row's index, not the label shown.
     */
    public interface OnElementPickedListener {
        public void onElementPicked(String item);
    }

    private OnElementPickedListener pickedListener = null;
    String[] displayableItems;
    /**
     * Parallel to displayableItems by index: tapping the label at position 2 returns
     * resultItems[2], so this array needs at least as many entries.
     */
    String[] resultItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The items and the listener are not saved, so a picker restored after its activity was
        // recreated closes instead of showing without them.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The checks run when the dialog is built, so setters may be called in any order before
        // showing.
        if(displayableItems == null) {
            throw new IllegalStateException("Displayable items not specified before displaying picker dialog");
        }
        if(resultItems == null) {
            throw new IllegalStateException("Result items not specified before displaying picker dialog");
        }
        if(pickedListener == null) {
            throw new IllegalStateException("PickerListener not specified before displaying picker dialog");
        }

        ListView listview = new ListView(getActivity());
        ViewGroup.LayoutParams lp = listview.getLayoutParams();
        if (lp == null) {
            // The height of 180 is in pixels, since LayoutParams takes raw pixel values; both
            // branches end with that height.
            listview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 180));
        } else {
            lp.height = 180;
        }
        listview.requestLayout();

        listview.setOnItemClickListener(this);

        // The adapter reads displayableItems when the dialog is built, so later calls to
        // setDisplayableItems do not change an open list.
        listview.setAdapter(new ArrayAdapter<String>(getActivity(),R.layout.picker_list_item, displayableItems));

        return new AlertDialog.Builder(getActivity())
                .setView(listview)
                .create();
    }

    public void setDisplayableItems(String[] displayableItems) {
        this.displayableItems = displayableItems;
    }

    public void setResultItems(String[] resultItems) {
        this.resultItems = resultItems;
    }

    public void setPickedListener(OnElementPickedListener listener) {
        this.pickedListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Indexing is direct, so a resultItems shorter than the displayed list throws
        // ArrayIndexOutOfBoundsException for the rows past its end.
        String value = resultItems[position];
        pickedListener.onElementPicked(value);
        // The listener runs before dismiss, while the fragment is still attached.
        dismiss();
    }
}
