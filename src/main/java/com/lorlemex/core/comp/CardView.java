/*
 * The card picks its background from a styled no-margin flag and hosts fragments added into its
 * own view id. It routes clicks on its card_menu icon either to a CardActionClickedListener or to
 * a context menu. setAction and setMenuAction are alternatives: setMenuAction clears the listener,
 * so onClick falls back to long-clicking the icon, which opens the context menu registered for it.
 */
package com.lorlemex.core.comp;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintBaseFragment;

/**
 * UI Component for Card look and feel.
 */
public class CardView extends RelativeLayout implements View.OnClickListener {

    /**
     * While this is null, onClick opens the context menu instead of calling a listener.
     */
    CardActionClickedListener listener = null;
    ImageView menuIV = null;

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        boolean m = false;
        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CardView, defStyle, 0);
            // index 0: no horizontal margin flag
            m = a.getBoolean(0, false);
            a.recycle();
        }
        // The drawable is chosen from the flag, which defaults to false when no attributes are
        // given.
        setBackgroundResource(m ? R.drawable.mint_card_no_margin_bg : R.drawable.mint_card_bg);
    }

    public CardView(Context context) {
        this(context, null, 0);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Set an action for clicking the menu icon.
     * @param listener to respond to menu click
     */
    public void setAction(CardActionClickedListener listener) {
        this.listener = listener;
        // The icon is found among this card's children, so call this after the card's content is
        // inflated; without the icon, only the listener is stored.
        ImageView menu = (ImageView) findViewById(R.id.card_menu);
        if(menu != null) {
            menuIV = menu;
            menuIV.setOnClickListener(this);
        }
    }

    public void setMenuAction(Activity activity, View.OnCreateContextMenuListener listener) {
        this.listener = null;
        ImageView menu = (ImageView) findViewById(R.id.card_menu);
        if(menu != null) {
            menuIV = menu;
            activity.registerForContextMenu(this.menuIV);
            // With long-press turned off, the menu is reached only through a normal click, which
            // onClick turns into performLongClick.
            this.menuIV.setLongClickable(false);
            this.menuIV.setOnCreateContextMenuListener(listener);
            this.menuIV.setOnClickListener(this);
        }
    }

    /**
     * Convenience method to instantiate fragment and call @see{addFragmentToCard}
     * @param fragmentClass to instantiate
     * @return true if fragment added successfully
     */
    public boolean addFragmentToCard(Class<? extends MintBaseFragment> fragmentClass) {
        boolean ret = false;
        try {
            // The class needs a public no-argument constructor. Any failure to create it is logged
            // and reported as false.
            MintBaseFragment fragment = fragmentClass.newInstance();
            ret = addFragmentToCard(fragment);
        } catch(Exception e) {
            Log.e("com.lorlemex.core", "Unable to instantiate " + fragmentClass.getName(), e);
        }
        return ret;
    }

    /**
     * Add fragment to the card.
     * @param fragment to add
     * @return true if added success, false if not
     */
    public boolean addFragmentToCard(MintBaseFragment fragment) {
        boolean ret = false;
        if(fragment != null) {
            // The context must be a FragmentActivity. The fragment goes into this card's id, so
            // the card needs an id, and it is tagged with its class name.
            FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(getId(), fragment, fragment.getClass().getName());
            // A commit is scheduled rather than run at once, so true means the add was queued.
            ft.commit();
            ret = true;
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.card_menu) {
            if(listener != null) {
                listener.onCardActionClicked();
            } else {
                menuIV.performLongClick();
            }
        }
    }

}
