/*
 * Builds a single-choice dialog of the event_repeat_names options, checking the row at the
 * KEY_POSITION argument and sending clicks to the listener stored as KEY_CALLBACK. Every row
 * shares one colour, the KEY_COLOR argument, which goes only to the rows' drawables while the text
 * keeps the layout's colour.
 */
package app.events.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import me.lam.calendarplus.R;

public final class ListPickerDialogFragment
  extends BaseDialogFragment
{
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setNegativeButton(android.R.string.cancel, null);
    // Bundle.getInt yields 0 for a missing KEY_POSITION, so the first row is then checked; Cancel
    // only dismisses, and a row click leaves the dialog open for the callback to handle.
    builder.setSingleChoiceItems(new ArrayAdapter(getActivity(), R.layout.list_item_single_choice, android.R.id.text1, getActivity().getResources().getStringArray(R.array.event_repeat_names))
    {
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        final View view = super.getView(position, convertView, parent);
        // Read from the fragment's arguments on every getView call; a missing KEY_COLOR gives 0
        // here.
        final int color = ListPickerDialogFragment.this.getArguments().getInt("KEY_COLOR");
        if ((view instanceof CheckedTextView))
        {
          TextView textView = (CheckedTextView)view;
          int drawableCount = textView.getCompoundDrawables().length;
          for (int i = 0; i < drawableCount; i++)
          {
            if (textView.getCompoundDrawables()[i] != null)
            {
              final int drawableIndex = i;
              // tint once the view has been laid out
              view.post(new Runnable()
              {
                @Override
                public void run()
                {
                  ListPickerDialogFragment.this.tintDrawable(((CheckedTextView)view).getCompoundDrawables()[drawableIndex], color);
                }
              });
            }
          }
        }
        return view;
      }
    }, getArguments().getInt("KEY_POSITION"), (DialogInterface.OnClickListener)getArguments().getSerializable("KEY_CALLBACK"));
    return builder.create();
  }
}
