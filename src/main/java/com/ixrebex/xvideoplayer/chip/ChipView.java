/*
 * Chip widget that inflates its own layout, shows a text label and, when its close icon is tapped,
 * detaches itself from its parent and then notifies the caller's listener, passing the chip itself
 * as the clicked view.
 */
package com.ixrebex.xvideoplayer.chip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cdfsw.crdgd.R;

public class ChipView extends FrameLayout {

    public ChipView(Context context) {
        super(context);
        init(context);
    }

    public void init(Context context) {
        // Attaching with true makes the inflated layout a child of this chip, so the later
        // findViewById lookups for the text and close icon search inside it.
        LayoutInflater.from(context).inflate(R.layout.chip_layout, this, true);
    }


    TextView textView;

    public void setText(int resId) {
        setText(getResources().getString(resId));
    }

    public void setText(String s) {
        if (textView == null) {
            textView = findViewById(R.id.chipText);
        }
        textView.setText(s);
    }

    public void remove() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    ImageView closeIcon;


    public void setOnCloseIconClickListener(View.OnClickListener onClickListener) {
        if (closeIcon == null) {
            closeIcon = findViewById(R.id.closeIV);
        }
        // Removal runs before the callback, so the listener sees a chip that is already detached;
        // with a null listener the chip is still removed.
        closeIcon.setOnClickListener(v -> {
            remove();
            if (onClickListener != null) {
                onClickListener.onClick(this);
            }
        });
    }
}
