/*
 * Builds a single-choice dialog listing the named event colours, with each row's text and compound
 * drawables drawn in the colour it names. The row whose colour equals the KEY_COLOR argument
 * starts checked. Row clicks go to the OnClickListener stored as the serializable KEY_CALLBACK
 * argument.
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

public final class ColorPickerDialogFragment
  extends BaseDialogFragment
{
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    int[] colors = getContext().getResources().getIntArray(R.array.event_colors_values);
    int count = colors.length;
    // Stays 0 when no entry equals KEY_COLOR, so the first colour is then checked; if the array
    // holds a colour twice, the break keeps the first match.
    int selected = 0;
    for (int index = 0; index < count; index++)
    {
      if (colors[index] == getArguments().getInt("KEY_COLOR"))
      {
        selected = index;
        break;
      }
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // Cancel has no listener of its own and only dismisses. Row clicks reach the KEY_CALLBACK
    // listener with the clicked index, and a single-choice click does not close the dialog by
    // itself.
    builder.setNegativeButton(android.R.string.cancel, null);
    // Labels come from event_colors_names and colours from event_colors_values at the same
    // position, so both arrays need the same length and order.
    builder.setSingleChoiceItems(new ArrayAdapter(getActivity(), R.layout.list_item_single_choice, android.R.id.text1, getActivity().getResources().getStringArray(R.array.event_colors_names))
    {
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        final View view = super.getView(position, convertView, parent);
        final int color = view.getResources().getIntArray(R.array.event_colors_values)[position];
        if ((view instanceof CheckedTextView))
        {
          TextView textView = (CheckedTextView)view;
          textView.setTextColor(color);
          // getCompoundDrawables returns four slots (left, top, right, bottom). Null slots are
          // skipped, and each set slot gets its own posted tintDrawable call with this row's
          // colour.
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
                  ColorPickerDialogFragment.this.tintDrawable(((CheckedTextView)view).getCompoundDrawables()[drawableIndex], color);
                }
              });
            }
          }
        }
        return view;
      }
    }, selected, (DialogInterface.OnClickListener)getArguments().getSerializable("KEY_CALLBACK"));
    return builder.create();
  }
}
