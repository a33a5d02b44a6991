/*
 * Loading dialog that finds its style, layout and root view id by name at runtime with
 * getIdentifier, so those resources must exist under these names in the application's package.
 */
package jp.obtarel.shellappclient;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class SACProgressDialog extends Dialog {
    public SACProgressDialog(Context context) {
        super(context, context.getResources().getIdentifier("SACProgressDialog", "style", context.getPackageName()));

        int layoutId =
            context.getResources().getIdentifier("loading_dialog_layout",
                "layout", context.getPackageName());
        int dialogId =
            context.getResources().getIdentifier("loading_dialog", "id",
                context.getPackageName());

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout =
            inflater.inflate(layoutId,
                (ViewGroup)findViewById(dialogId));

        setContentView(layout);
        Window window = getWindow();
        // setFlags with flags 0 and the FLAG_DIM_BEHIND mask clears that flag, so the screen
        // behind the dialog is not dimmed.
        window.setFlags(0x0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
