/*
 * Builds a list dialog where each row runs its own Runnable when tapped and then closes. Callers
 * add rows with addItem before showing; each label goes into a list and its action into a map
 * keyed by the label's index, so row position finds the action. Like PickerDialog, a restored
 * instance dismisses itself because nothing is saved.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PickerListDialog extends DialogFragment implements ListView.OnItemClickListener {

    ArrayList<String> displayables = new ArrayList<String>();
    /**
     * Keys are the row positions assigned in addItem, starting at 0.
     */
    Map<Integer, Runnable> actions = new HashMap<Integer, Runnable>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The items and the actions are not saved, so a picker restored after its activity was
        // recreated closes instead of showing without them.
        if (savedInstanceState != null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    public void addItem(String display, Runnable onClickAction) {
        // The index is taken before the add, so the third item added gets key 2, matching its list
        // position.
        int position = displayables.size();
        displayables.add(display);
        actions.put(position, onClickAction);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ListView listview = new ListView(getActivity());
        ViewGroup.LayoutParams lp = listview.getLayoutParams();
        if (lp == null) {
            listview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 180));
        } else {
            lp.height = 180;
        }
        listview.requestLayout();
        listview.setOnItemClickListener(this);

        // Copied once when the dialog is built, so items added afterwards do not appear in an open
        // dialog.
        String[] items = displayables.toArray(new String[displayables.size()]);
        listview.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.picker_list_item, items));

        return new AlertDialog.Builder(getActivity())
                .setView(listview)
                .create();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The action runs before dismiss, while the fragment is still attached.
        actions.get(position).run();
        dismiss();
    }
}
