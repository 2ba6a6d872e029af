package app.events.list;

import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Base for the picker dialogs and the day dialog.
 */
public class BaseDialogFragment extends AppCompatDialogFragment {
}
