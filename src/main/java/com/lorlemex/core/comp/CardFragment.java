/*
 * Abstract base for fragments shown in cards; it adds nothing to MintBaseFragment.
 */
package com.lorlemex.core.comp;

import com.lorlemex.core.base.MintBaseFragment;

public abstract class CardFragment extends MintBaseFragment {
}
