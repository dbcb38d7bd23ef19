package com.lorlemex.core.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintOmnitureTrackingUtility;
import com.omniture.AppMeasurement;

import java.util.ArrayList;

/**
 * Abstract class that implements the logic of fading between different screen
 * layouts in an application.
 * 
 * Sub-classes implement {@link #createScreen(int)}, {@link #addScreen(ViewGroup)}
 * and {@link #getInitialScreenIndex()}
 * 
 */
public abstract class AbstractFlipperActivity extends MintBaseActivity implements
        View.OnClickListener {

    protected FadeController fader;
    protected LayoutInflater inflater;
    protected InputMethodManager imm;
    /**
     * The last entry is the screen on top; activeScreen is set separately by FadeController.fade.
     */
    protected ScreenStack backStack = new ScreenStack();
    /**
     * Screens keyed by index are created once and reused; the stack holds references into this
     * map.
     */
    protected SparseArray<Screen> screenMap = new SparseArray<AbstractFlipperActivity.Screen>();
    protected Screen activeScreen;

    protected final static int FADE_DURATION = 500;
    private static final String STATE_BACK_STACK = "back_stack";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        fader = new FadeController(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first resume, or a reset from initBackStack, shows the initial screen, and it
        // clears the stack.
        if (activeScreen == null) {
            pushScreen(getInitialScreenIndex(), true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        int numBack = backStack.size();
        if (numBack > 0) {
            // only bother saving screen indices
            int[] screenIndexes = new int[numBack];
            for (int i = 0; i < numBack; ++i) {
                screenIndexes[i] = backStack.get(i).getIndex();
            }
            state.putIntArray(STATE_BACK_STACK, screenIndexes);
        }
    }

    /**
     * Initialize the screen stack that was saved away, or reset if no state.
     * Call this method from within the subclass's onCreate() instance.
     * 
     * The last one on the stack becomes the active screen and is shown.
     */
    protected void initBackStack(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int[] screenIndexes = savedInstanceState
                    .getIntArray(STATE_BACK_STACK);
            // An absent saved array means zero screens, so the stack stays empty and onResume then
            // pushes the initial screen.
            int numScreens = (screenIndexes == null) ? 0 : screenIndexes.length;
            for (int i = 0; i < numScreens; ++i) {
                boolean isLast = (i == numScreens - 1);
                // Every saved screen is pushed, but only the last is faded in, so only it becomes
                // active and inflated.
                pushScreen(screenIndexes[i], false, isLast);
            }
        } else {
            // reset all the screens
            backStack.clear();
            activeScreen = null;
            int numScreens = screenMap.size();
            for (int i = 0; i < numScreens; ++i) {
                Screen screen = screenMap.valueAt(i);
                // Dropping root makes getView inflate again and rerun onCreate the next time the
                // screen is shown.
                screen.root = null;
            }
        }
    }
    
    @Override
    public void tracePage() {
    }
    
    @Override
    public void tracePage(final String pageName) {
    }
    
    @Override
    public void tracePageWithReset() {
    }
    
    @Override
    public void tracePageDetails(final String details) {
    }
    
    /**
     * Bypass what we do in handling orientation changes
     */
    public void ignoreConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Rebuild any screen's portion of the view that is layout dependent on
     * orientation changes. Sub-classes can override {@link
     * #needsRebuildOnConfigChange(int)} if they want some screens ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean showActive = false;

        // release the old resources first
        int numScreens = screenMap.size();
        for (int i = 0; i < numScreens; ++i) {
            Screen screen = screenMap.valueAt(i);
            if (needsRebuildOnConfigChange(screen.getIndex())) {
                // State is stored before clearView drops root, since restoreState runs after the
                // views are recreated.
                screen.storeState();
                screen.clearView();
                if (screen == activeScreen) {
                    showActive = true;
                }
            }
        }

        // call this first before inflating
        if (showActive) {
            fader.fade(activeScreen);
        }

        // recreate the views and their state
        numScreens = screenMap.size();
        for (int i = 0; i < numScreens; ++i) {
            // restoreState runs for every screen, including ones that were not cleared and any
            // that are still uninflated.
            Screen screen = screenMap.valueAt(i);
            screen.restoreState();
        }
    }

    @Override
    public void onBackPressed() {
        if (!popScreen()) {
            super.onBackPressed();
        }
    }

    // override to add the view for the given screen to the layout
    public abstract void addScreen(ViewGroup screenLayout);

    // override to return the screen
    protected abstract Screen createScreen(int index);

    // override to return the initial screen to show when the program itself is
    // launched
    protected abstract int getInitialScreenIndex();

    // override to modify the view before it is made visible, such as setting
    // the state
    public void onInflateScreen(Screen screen) {
    }

    // override to handle when the screen is being resumed
    public void onResumeScreen(Screen screen) {
    }

    // override to indicate whether the view portions need to be regenerated if
    // the configuration changes
    protected boolean needsRebuildOnConfigChange(int screenIndex) {
        return false;
    }

    /**
     * Push the next screen into the stack and show it without clearing the
     * inactive
     */
    protected void pushScreen(int newIndex) {
        pushScreen(newIndex, false);
    }

    protected void pushScreen(int index, boolean clearFirst) {
        pushScreen(index, clearFirst, true);
    }

    protected void pushScreen(int index, boolean clearFirst, boolean showScreen) {
        if (clearFirst) {
            backStack.clear();
        }

        // create the screen if necessary
        Screen newScreen = screenMap.get(index);
        // createScreen runs only on the first use of an index, and null from it is treated as a
        // programming error.
        if (newScreen == null) {
            newScreen = createScreen(index);
            if (newScreen == null) {
                throw new IllegalStateException("No screen for " + index);
            }
            screenMap.put(index, newScreen);
        }

        // Pushing the same screen twice adds a duplicate entry; popping will then show it again.
        backStack.push(newScreen);
        if (showScreen) {
            fader.fade(newScreen);
        }
    }

    /**
     * Pop the active screen and show the new active one
     */
    protected boolean popScreen() {
        boolean result = true;
        // The bottom screen is never popped, so BACK on it falls through to the activity and
        // closes it.
        if (backStack.size() <= 1) {
            result = false;
        } else {
            backStack.pop();
            Screen screen = backStack.peek();
            fader.fade(screen);
        }
        return result;
    }

    // pass through the click events to the inner handler
    public final void onClick(View view) {
        onClick(view.getId());
    }

    // can override to handle additional button clicks
    public void onClick(int viewId) {
        if (viewId == R.id.mint_gohome) {
            // Going home clears the whole back stack, so BACK afterwards leaves the activity.
            pushScreen(getInitialScreenIndex(), true);
        }
    }

    // can override to handle text values being changed on the EditTexts
    // registered with the screen's setWatchEditIds()
    public void onTextChanged(Screen screen, EditText editText) {
    }

    // handler for view a website url
    protected void viewUrl(String url, String omnitureName) {
        if (null != omnitureName) {
            AppMeasurement measure = MintOmnitureTrackingUtility
                    .initializeAppMeasurement(omnitureName);
            MintOmnitureTrackingUtility.track(measure);
        }
        Intent viewIntent = new Intent("android.intent.action.VIEW",
                Uri.parse(url));
        startActivity(viewIntent);
    }

    /**
     * Custom animation controller for screen view transitions.
     *
     * Defines the fade-in and fade-out animations. The old screen fades out
     * while the new screen fades in.
     *
     * Calling {@link #fade(Screen)} starts the entire fade routine
     */
    class FadeController implements Animation.AnimationListener {
        private Animation fadeInAnim;
        private Animation fadeOutAnim;
        private ViewGroup oldRoot;
        private ViewGroup newRoot;

        public FadeController(Context context) {
            fadeInAnim = AnimationUtils.loadAnimation(context,
                    R.anim.mint_fadein);
            fadeOutAnim = AnimationUtils.loadAnimation(context,
                    R.anim.mint_fadeout);
            fadeInAnim.setDuration(FADE_DURATION);
            fadeOutAnim.setDuration(FADE_DURATION);
            fadeInAnim.setAnimationListener(this);
            fadeOutAnim.setAnimationListener(this);
        }

        // animate the view changes
        public void fade(Screen newScreen) {
            // The outgoing root is captured before activeScreen changes, so onAnimationEnd hides
            // the correct view.
            oldRoot = (activeScreen == null) ? null : activeScreen.root;
            if (oldRoot != null) {
                oldRoot.startAnimation(fadeOutAnim);
            }
            activeScreen = newScreen;
            newRoot = newScreen.getView(AbstractFlipperActivity.this);
            // getView may inflate and add the view before this call, and it also runs onResume on
            // the screen each time it is shown.
            newRoot.startAnimation(fadeInAnim);
            newRoot.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        // hide the old screen after fading out, set the title after fading in
        @Override
        public void onAnimationEnd(Animation animation) {
            // Both animations share this listener, so the finished animation is matched by
            // identity.
            if (animation == fadeOutAnim && oldRoot != null) {
                oldRoot.setVisibility(View.GONE);
            }

            // A titleId of 0 leaves the activity title unchanged.
            if (animation == fadeInAnim && activeScreen.titleId != 0) {
                setTitle(activeScreen.titleId);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    public class Screen implements TextView.OnEditorActionListener {
        protected final int index;
        protected final String name;
        protected final int layoutId;
        protected int focusId;
        protected int titleId;
        protected int goEditId;
        protected int goButtonId;
        protected int[] buttonIds;
        protected int[] watchEditIds;
        protected ViewGroup root;
        protected AppMeasurement appMeasurement;

        public Screen(int index, String name, int layoutId) {
            this.index = index;
            this.name = name;
            this.layoutId = layoutId;
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        public void setTitle(int titleId) {
            this.titleId = titleId;
        }

        public void setFocus(int focusId) {
            this.focusId = focusId;
        }

        // the last EditText item, and the go/next button
        public void setGoAction(int goEditId, int goButtonId) {
            this.goEditId = goEditId;
            this.goButtonId = goButtonId;
        }

        // generically add listeners for the given buttons
        public void setButtons(int... buttonIds) {
            this.buttonIds = buttonIds;
        }

        // register for text changed events on the EditTexts
        public void setWatchEditIds(int... editIds) {
            this.watchEditIds = editIds;
        }

        // inflate the view only the first time, but do the setup every time
        public ViewGroup getView(AbstractFlipperActivity activity) {
            if (root == null) {
                // Inflated without a parent; addScreen is responsible for attaching it to the
                // layout.
                root = (ViewGroup) activity.inflater.inflate(layoutId, null);
                activity.addScreen(root);
                // onCreate runs once per inflation, so listeners are added again only after
                // clearView.
                onCreate();
            }
            onResume();
            return root;
        }

        // if orientation change done, we need to re-create the view
        public void clearView() {
            if (root != null) {
                ViewGroup parent = (ViewGroup) root.getParent();
                if (parent != null) {
                    parent.removeView(root);
                }
            }
            root = null;
        }

        // perform the initial configuration of controls and state
        protected void onCreate() {
            final AbstractFlipperActivity activity = AbstractFlipperActivity.this;

            // when the go button/key is pressed
            if (goEditId != 0) {
                EditText editText = (EditText) root.findViewById(goEditId);
                if (editText != null) {
                    editText.setOnEditorActionListener(this);
                }
            }

            // wire the buttons to listen for clicks
            if (buttonIds != null) {
                for (int buttonId : buttonIds) {
                    View button = root.findViewById(buttonId);
                    if (button != null) {
                        button.setOnClickListener(activity);
                    }
                }
            }

            // wire up the EditText views to receive notification of text
            // changes
            if (watchEditIds != null) {
                for (int editId : watchEditIds) {
                    final EditText editText = (EditText) root
                            .findViewById(editId);
                    if (editText != null) {
                        final AbstractFlipperActivity flipper = AbstractFlipperActivity.this;
                        editText.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void beforeTextChanged(CharSequence text,
                                    int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence text,
                                    int start, int before, int count) {
                                // Password fields switch to monospace once they have text and go
                                // back to sans serif when empty.
                                if (editText.getTransformationMethod() instanceof PasswordTransformationMethod) {
                                    editText.setTypeface((editText.length() == 0) ? Typeface.SANS_SERIF: Typeface.MONOSPACE);
                                }
                                flipper.onTextChanged(Screen.this, editText);
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });
                    }
                }
            }

            // listener for when this screen is inflated
            onInflateScreen(this);

            // Initialize measure
            appMeasurement = MintOmnitureTrackingUtility
                    .initializeAppMeasurement(name);
        }

        // do every time the screen is shown (only changing things that need to
        // be updated)
        protected void onResume() {
            // set the focus to the appropriate control
            View focusView = null;
            EditText defaultEditView = null;
            // focusId must name a view in this layout; a missing one gives a null and throws on
            // requestFocus.
            if (focusId != 0) {
                focusView = root.findViewById(focusId);

                focusView.requestFocus();
                if (focusView instanceof EditText) {
                    defaultEditView = (EditText) focusView;
                    // Selecting the existing text lets typing replace it.
                    defaultEditView.selectAll();
                }
            }

            // show or hide the keyboard based on if we are focused on an
            // editable control
            if (defaultEditView != null) {
                // The keyboard is shown only when focus lands on an EditText, and hidden
                // otherwise.
                imm.showSoftInput(defaultEditView, 0);
            } else {
                imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
            }

            // listener for when screen is resumed
            onResumeScreen(this);

            // omniture trace
            MintOmnitureTrackingUtility.track(appMeasurement);
        }

        // override to save state before the view is cleared on a configuration change
        protected void storeState() {
        }

        // override to restore state after a configuration change
        protected void restoreState() {
        }

        public View findViewById(int id) {
            return (root == null) ? null : root.findViewById(id);
        }

        // callback handler for when the soft enter or go key is pressed
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Any editor action on the go field, not only GO or enter, counts as a click on the go
            // button.
            if (goButtonId != 0) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    onClick(goButtonId);
                }
                handled = true;
            }
            return handled;
        }
    }

    // a special stack of screens
    protected static class ScreenStack extends ArrayList<Screen> {
        private static final long serialVersionUID = 1L;

        public void push(Screen newScreen) {
            add(newScreen);
        }

        public Screen peek() {
            int n = size();
            // peek and pop return null on an empty stack instead of throwing.
            return (n == 0) ? null : get(n - 1);
        }

        public Screen pop() {
            int n = size();
            return (n == 0) ? null : remove(n - 1);
        }
    }
}
