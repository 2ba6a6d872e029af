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

/**
 * A single-choice list that tints every row's drawables with KEY_COLOR from the arguments. Its
 * only difference from the position picker is the string array.
 */
public final class ListPickerDialogFragment
  extends BaseDialogFragment
{
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setNegativeButton(17039360, null);
    builder.setSingleChoiceItems(new ArrayAdapter(getActivity(), 2131493025, 16908308, getActivity().getResources().getStringArray(2130903043))
    {
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        final View view = super.getView(position, convertView, parent);
        // The same colour goes on all rows. KEY_COLOR falls back to 0 when it is missing.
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
