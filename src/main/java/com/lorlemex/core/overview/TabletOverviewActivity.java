/*
 * Sets up the tablet overview screen on top of BaseOverviewActivity. On the first creation in the
 * process it starts a one-time scroll animation of the right scroller. It then restores the hero
 * carousel's selected card from saved state and adds the carousel's trend fragments unless they
 * are already present. onSaveInstanceState writes the selected card under the same key that
 * onCreate reads, so the carousel position survives recreation, and the XLarge subclass inherits
 * all of this unchanged.
 */
package com.lorlemex.core.overview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.lorlemex.core.R;
import com.lorlemex.core.base.CoreDelegate;
import com.lorlemex.core.base.MintBaseFragment;
import com.lorlemex.core.cashflow.MinHnbNetIncomeTabletFragment;
import com.lorlemex.core.comp.MintCarousel;
import com.lorlemex.core.comp.ScrollAnimator;
import com.lorlemex.core.trends.MinNetIncomeOverTimeFragment;
import com.lorlemex.core.trends.MinSpendingOverTimeFragment;
import com.lorlemex.core.trends.MinSpendingPieFragment;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.Features;

import java.util.ArrayList;
import java.util.List;

public class TabletOverviewActivity extends BaseOverviewActivity {
  private static final String STATE_CAROUSEL_CARD = "carousel_card";

  /**
   * Static, so it is shared by this class and XLarge and lasts as long as the process; once the
   * first onCreate clears it, later instances skip the animation.
   */
  private static boolean animateRight = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (animateRight) {
      animateRight = false;

      // When the animation ends, the net income fragment is looked up by its class-name tag and
      // notified; a null lookup simply skips the call.
      new ScrollAnimator(this, R.id.right_scroller, new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          FragmentManager fm = TabletOverviewActivity.this.getSupportFragmentManager();
          MinHnbNetIncomeTabletFragment frag = (MinHnbNetIncomeTabletFragment) fm.findFragmentByTag(MinHnbNetIncomeTabletFragment.class.getName());
          if (frag != null) {
            frag.onScrollAnimationEnd();
          }
        }
      });
    }

    MintCarousel carousel = (MintCarousel) findViewById(R.id.hero);
    if (savedInstanceState != null && carousel != null) {
      // -1 marks a missing entry, so only a saved card index of 0 or more is applied.
      int card = savedInstanceState.getInt(STATE_CAROUSEL_CARD, -1);
      if (card >= 0) {
        carousel.setSelectedCard(card);
      }
    }

    // if the default carousel pie fragment isn't present then add the default carousel fragments
    FragmentManager fm = getSupportFragmentManager();
    // The pie fragment's tag serves as the marker: if the fragment manager already holds it, for
    // example after recreation, the trend fragments are not added a second time.
    if (fm.findFragmentByTag(MinSpendingPieFragment.class.getName()) == null) {
      List<Class<? extends MintBaseFragment>> trendClasses = new ArrayList<Class<? extends MintBaseFragment>>();
      trendClasses.add(MinSpendingPieFragment.class);

      // Only the order differs: with BUSINESS_CATEGORIES the net income chart comes second and
      // spending over time third, and otherwise the two swap.
      if (App.getDelegate().supports(Features.BUSINESS_CATEGORIES)) {
        trendClasses.add(MinNetIncomeOverTimeFragment.class);
        trendClasses.add(MinSpendingOverTimeFragment.class);
      } else {
        trendClasses.add(MinSpendingOverTimeFragment.class);
        trendClasses.add(MinNetIncomeOverTimeFragment.class);
      }
      addFragments(trendClasses, R.id.hero);
    }

  }

  @Override
  protected List<Class<? extends MintBaseFragment>> getFragmentClasses() {
    // The list comes from CoreDelegate, called with a null argument.
    return CoreDelegate.getInstance().getTabletOverviewFragments(null);
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    MintCarousel carousel = (MintCarousel) findViewById(R.id.hero);
    if (carousel != null) {
      // Saved under STATE_CAROUSEL_CARD so onCreate can restore it; skipped when the layout has no
      // hero carousel.
      state.putInt(STATE_CAROUSEL_CARD, carousel.getSelectedCard());
    }
  }


  public static class XLarge extends TabletOverviewActivity {
  }
}
