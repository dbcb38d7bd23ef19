/*
 * Lets the user divide one transaction into split rows, each with a category and an amount or a
 * percentage of the parent total, then save the split through an async call. setTransaction must
 * run before the dialog is shown: it loads the parent and any existing children, and it refuses
 * mixed-up splits. onCreateView turns m_splitRows into row views, and the last row always acts as
 * the remainder. Each edit passes through SplitRow.updateAmount into adjustRemainderAndSetValue,
 * which keeps the remainder equal to the total minus the other rows. saveSplit launches
 * SplitAction, and onActionComplete reports the result to the target fragment as a SplitListener.
 */
package com.lorlemex.core.txn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.base.MintDialogFragment;
import com.lorlemex.core.comp.CategoryPicker;
import com.lorlemex.core.comp.CategoryPickerListener;
import com.lorlemex.core.comp.MintToggleButton;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.dto.MintResponseStatus;
import com.lorlemex.data.dto.ResponseDto;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.CategoryFilter;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.service.TxnService;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.AsyncAction;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.MintFormatUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplitDialog extends MintDialogFragment implements View.OnClickListener {

	private static final String TAG = "SplitDialog";
	/**
	 * Code passed to AsyncAction.launch in saveSplit and checked again in onActionComplete, so
	 * only this dialog's split result is handled there.
	 */
	static final int ASYNC_ACTION_SPLIT = 300;
	private static final String STATE_TXN_ID = "txnId";
	private static final String STATE_ALLOW_EDIT = "allowEdit";
	private static final String STATE_ROWS = "rows";
	private static final String STATE_SHOW_PERCENT = "showPercent";
	private static final String STATE_CAT_ID = "categoryId";
	private static final String STATE_CAT_NAME = "catName";
	private static final String STATE_AMOUNT = "amount";
	private static final String STATE_PERCENTAGE = "percentage";
	/**
	 * These buttons are treated as a group: onCreateView wires them or hides them together, and
	 * onClick disables them together when saving.
	 */
	private static final int[] buttonIds = { R.id.add_button, R.id.save_button, R.id.split_by_amt_button,
			R.id.split_by_percent_button };

	/**
	 * Error codes understood only by displayError's switch; any other value shows nothing.
	 */
	private final int UNABLE_TO_SPLIT = 101;
	private final int INVALID_SPLIT_AMOUNT = 102;
	private final int INVALID_SPLIT_PERCENTAGE = 103;

	private static final String OMNITURE_PAGE_NAME = "create_split";
	/**
	 * Two decimals with grouping, so 1234.5 shows as "1,234.50"; parseField falls back to this
	 * pattern when Double.parseDouble rejects text containing commas.
	 */
	DecimalFormat amountFormatter = new DecimalFormat("###,##0.00");
	DecimalFormat percentFormatter = new DecimalFormat("##0.00");

	private LayoutInflater m_inflater;
	ViewGroup m_dialogRoot;
	ViewGroup m_rowParent;
	MintToggleButton m_byAmountButton;
	MintToggleButton m_byPercentButton;
	View m_saveButton;
	private TxnDto m_parentTxn;
	private List<TxnDto> m_childTxns;
	private long m_parentFullId;
	/**
	 * Rows in screen order; the last element is treated as the remainder row by refreshSplitRows,
	 * adjustRemainderAndSetValue and addRow.
	 */
	List<SplitRow> m_splitRows = new ArrayList<SplitRow>(5);
	/**
	 * Row whose amount field currently has focus; click handlers flush its typed text through
	 * updateAmount before acting so the edit is not lost.
	 */
	SplitRow m_focusedRow = null;
	public CategoryDao catDao;
	private long m_defaultCatId;
	private String m_defaultCatName;
	InputMethodManager m_imm;
	/**
	 * Chooses whether SplitRow.getAmount, setAmount and the display work in percent or in
	 * currency.
	 */
	private boolean m_showingPercentage;
	/**
	 * False when an existing split mixes positive and negative children; then buttons are hidden,
	 * fields disabled and the remainder is not recomputed.
	 */
	private boolean m_allowEdit;

	public interface SplitListener {
		public void onSplitComplete(boolean success);
	}

	/**
	 * Must be called before the dialog is shown. The owner must implement SplitListener because
	 * onActionComplete casts the target fragment to it. Returns false after showing an alert when
	 * the parent cannot be loaded or the children do not add up to it.
	 */
	public boolean setTransaction(Fragment owner, TxnDto txn) {
		if (! (owner instanceof SplitListener)) {
			throw new IllegalArgumentException("Owner of SplitDialog must be a SplitListener");
		}

		TxnDao txnDao = TxnDao.getInstance();
		setTargetFragment(owner, 0);
		// A split parent id of zero means the transaction is not yet split.
		long parentId = txn.getSplitParentId();

		if (parentId == 0) {
			// if the transaction is not a split, it’s the parent
			m_parentFullId = txn.getId();
			m_parentTxn = txn;
			m_childTxns = null;
			m_allowEdit = true;

		} else {
			// otherwise we want to get the parent
			m_parentFullId = TxnDto.buildId(parentId, txn.getTxnType());
			m_parentTxn = txnDao.getDto(m_parentFullId);
			if (m_parentTxn == null) {
				displayError(UNABLE_TO_SPLIT);
				return false;
			}

			TxnDao.TxnQueryResults txnQueryResults = txnDao.getSplitChildren(m_parentFullId);
			m_childTxns = txnDao.getDtos(txnQueryResults.txnRefs);

			// verify that sum of child txs equals parent tx
			double childTxTotal = 0;
			boolean hasPos = false;
			boolean hasNeg = false;
			for (TxnDto childDto : m_childTxns) {
				double amount = childDto.getAmount().doubleValue();
				childTxTotal += amount;
				if (amount < 0.0) {
					hasNeg = true;
				} else {
					hasPos = true;
				}
			}
			// Allows half a cent of floating-point drift: a parent of 10.00 with children 3.33 and
			// 6.67 passes, while a 0.01 gap fails.
			double epsilon = 0.005;
			if (epsilon < Math.abs(getParentTotal() - childTxTotal)) {
				displayError(UNABLE_TO_SPLIT);
				return false;
			}
			// Editing is allowed only when every child has the same sign.
			m_allowEdit = !(hasPos && hasNeg);
		}
		// Ties later async actions to the parent transaction's key.
		setActionKey(m_parentTxn.getActionKey());
		return true;
	}

	private double getParentTotal() {
		return m_parentTxn.getAmount().doubleValue();
	}

	private void displayError(int errorCode) {
		// Alerts are built on the target fragment's activity, so a target must have been set by
		// setTransaction.
		Context context = getTargetFragment().getActivity(); // shows error on target activity
		switch (errorCode) {
		case UNABLE_TO_SPLIT: {
			new AlertDialog.Builder(context).setTitle(R.string.mint_unable_to_split_title)
					.setMessage(R.string.mint_unable_to_split_text).setPositiveButton(android.R.string.ok, null)
					.setCancelable(true).show();
			break;
		}
		case INVALID_SPLIT_AMOUNT: {
			new AlertDialog.Builder(context).setTitle(R.string.mint_split_amount_invalid_title)
					.setMessage(R.string.mint_split_amount_invalid_text).setPositiveButton(android.R.string.ok, null)
					.setCancelable(true).show();
			break;
		}
		case INVALID_SPLIT_PERCENTAGE: {
			new AlertDialog.Builder(context).setTitle(R.string.mint_split_percent_invalid_title)
					.setMessage(R.string.mint_split_percent_invalid_text)
					.setPositiveButton(android.R.string.ok, null).setCancelable(true).show();
			break;
		}
		}
	}

	@Override
	public String getOmnitureName() {
		return OMNITURE_PAGE_NAME;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_showingPercentage = false;
		catDao = CategoryDao.getInstance();
		// Rows are rebuilt from saved state or, later, in onCreateView, so any old list content is
		// dropped first.
		m_splitRows.clear();

		if (savedInstanceState != null) {
			// On restore the parent is reloaded by its full id; if it no longer exists the dialog
			// closes.
			m_parentFullId = savedInstanceState.getLong(STATE_TXN_ID, 0);
			m_parentTxn = TxnDao.getInstance().getDto(m_parentFullId);
			if (m_parentTxn == null) {
				dismiss();
				return;
			}
			setActionKey(m_parentTxn.getActionKey());
			m_allowEdit = savedInstanceState.getBoolean(STATE_ALLOW_EDIT);
			m_showingPercentage = savedInstanceState.getBoolean(STATE_SHOW_PERCENT);

			try {
				JSONArray m_savedRows = new JSONArray(savedInstanceState.getString(STATE_ROWS));
				int numRows = m_savedRows.length();
				for (int i = 0; i < numRows; ++i) {
					JSONObject jobj = (JSONObject) m_savedRows.get(i);
					long catId = jobj.getLong(STATE_CAT_ID);
					String catName = jobj.getString(STATE_CAT_NAME);
					double amount = jobj.getDouble(STATE_AMOUNT);
					double percentage = jobj.getDouble(STATE_PERCENTAGE);
					SplitRow splitRow = new SplitRow(catId, catName, amount, percentage);
					// A missing id reads as 0, which marks the row as a new child with no
					// transaction id.
					splitRow.m_txnId = jobj.optLong(STATE_TXN_ID, 0L);
					// Only the last restored row becomes the remainder, matching the order in
					// which onSaveInstanceState wrote them.
					splitRow.m_isRemainder = (i == numRows - 1);
					m_splitRows.add(splitRow);
				}
			} catch (JSONException e) {
				Log.e(TAG, "Unable to load split rows", e);
			}

		} else {
			traceFragment();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(STATE_TXN_ID, m_parentFullId);
		outState.putBoolean(STATE_ALLOW_EDIT, m_allowEdit);
		outState.putBoolean(STATE_SHOW_PERCENT, m_showingPercentage);

		try {
			JSONArray m_savedRows = new JSONArray();
			JSONObject jobj = null;
			for (SplitRow splitRow : m_splitRows) {
				// Commits any text still in the field so the saved values match what the user
				// sees.
				splitRow.updateAmount();
				jobj = new JSONObject();
				jobj.put(STATE_TXN_ID, splitRow.m_txnId);
				jobj.put(STATE_CAT_ID, splitRow.m_catId);
				jobj.put(STATE_CAT_NAME, splitRow.m_catName);
				// The amount is stored in the parent's sign, while the percentage is stored as it is.
				jobj.put(STATE_AMOUNT, (getParentTotal() < 0.0 ? -1 : 1) * splitRow.m_amount);
				jobj.put(STATE_PERCENTAGE, splitRow.m_percentage);
				m_savedRows.put(jobj);
			}
			outState.putString(STATE_ROWS, m_savedRows.toString());
		} catch (JSONException e) {
			Log.e(TAG, "Unable to save split rows", e);
		}

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(R.string.mint_split);
		dialog.setCanceledOnTouchOutside(true);
		Window dialogWindow = dialog.getWindow();
		boolean isTablet = MintUtils.isTablet();
		boolean isPortrait = MintUtils.getScreenHeight() > MintUtils.getScreenWidth();
		// The window resizes for the keyboard only on a tablet in portrait; otherwise it pans so
		// the focused field stays visible.
		boolean isBigEnough = (isTablet && isPortrait);
		if (isBigEnough) {
			dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} else {
			dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		m_inflater = LayoutInflater.from(context);
		m_imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		// No view is built when no parent transaction was loaded.
		if (m_parentTxn == null) {
			return null;
		}

		// New rows start with the parent's category.
		m_defaultCatId = m_parentTxn.getCategoryId();
		m_defaultCatName = m_parentTxn.getCategoryName();

		// Rows already exist after a restore, so they are built here only on a fresh start.
		if (m_splitRows.size() == 0) {
			if (m_childTxns == null) {
				// the parent and another row
				m_splitRows.add(new SplitRow(m_defaultCatId, m_defaultCatName, 0, 0));
				m_splitRows.add(new SplitRow(m_parentTxn, true));
			} else {
				// each child is a row
				final int numChildren = m_childTxns.size();
				for (int i = 0; i < numChildren; i++) {
					TxnDto childTxDto = m_childTxns.get(i);
					boolean isLast = (i == numChildren - 1);
					m_splitRows.add(new SplitRow(childTxDto, isLast));
				}
			}
		}

		// inflate the root
		m_dialogRoot = (ViewGroup) inflater.inflate(R.layout.mint_split_dialog, container, false);
		m_dialogRoot.setOnClickListener(this);

		// determine whether we use percentages to split
		View splitViewBtns = m_dialogRoot.findViewById(R.id.split_type_buttons);
		// When percent splitting is unsupported, the toggle buttons stay null, and
		// setShowingPercentage checks for that.
		if (!App.getDelegate().supports(Features.SPLIT_TXN_BY_PERCENT)) {
			splitViewBtns.setVisibility(View.GONE);
		} else {
			m_byAmountButton = (MintToggleButton) m_dialogRoot.findViewById(R.id.split_by_amt_button);
			m_byPercentButton = (MintToggleButton) m_dialogRoot.findViewById(R.id.split_by_percent_button);

			// see whether the splits have percentages
			if (m_childTxns != null) {
				// For an existing split, the first child's flag decides whether the dialog opens
				// in percent mode.
				m_showingPercentage = m_childTxns.get(0).isPercent();
			}

			// set up display per configuration
			setShowingPercentage(m_showingPercentage);
		}

		// draw the header
		TextView merchantTV = (TextView) m_dialogRoot.findViewById(R.id.merchant);
		merchantTV.setText(m_parentTxn.getDescription());
		TextView totalTV = (TextView) m_dialogRoot.findViewById(R.id.total);
		totalTV.setText(MintFormatUtils.formatCurrencyWithLeadZero(getParentTotal()));

		m_rowParent = (ViewGroup) m_dialogRoot.findViewById(R.id.split_list);
		final int numRows = m_splitRows.size();
		for (int i = 0; i < numRows; i++) {
			SplitRow splitRow = m_splitRows.get(i);
			View rowView = splitRow.createView();
			m_rowParent.addView(rowView, i);
		}
		updateImeOptions();

		// Buttons missing from the layout are skipped; in read-only mode the present ones are
		// hidden instead of wired.
		for (int id : buttonIds) {
			View button = m_dialogRoot.findViewById(id);
			if (id == R.id.save_button) {
				m_saveButton = button;
			}
			if (button != null) {
				if (m_allowEdit) {
					button.setOnClickListener(this);
				} else {
					button.setVisibility(View.GONE);
				}
			}
		}

		// Posting defers the first remainder calculation and redraw until after onCreateView has
		// returned the filled view.
		m_dialogRoot.post(new Runnable() {
			public void run() {
				refreshSplitRows();
			}
		});
		return m_dialogRoot;
	}

	private void setShowingPercentage(boolean showingPercentage) {
		m_showingPercentage = showingPercentage;
		if (m_byAmountButton != null) {
			m_byAmountButton.setSelected(!m_showingPercentage);
			m_byPercentButton.setSelected(m_showingPercentage);
		}
	}

	@Override
	public void onClick(View v) {
		// Flushes the focused row's typed value before any button acts on the rows.
		if (m_focusedRow != null) {
			m_focusedRow.updateAmount();
		}

		int id = v.getId();
		// A click on the view with id screen_root ends editing without moving to the next row.
		if (id == R.id.screen_root) {
			if (m_focusedRow != null) {
				m_focusedRow.endEdit(false);
			}
		} else if (id == R.id.add_button) {
			addRow();
		} else if (id == R.id.split_by_amt_button) {
			setShowingPercentage(false);
			refreshSplitRows();
		} else if (id == R.id.split_by_percent_button) {
			setShowingPercentage(true);
			refreshSplitRows();
		} else if (id == R.id.save_button) {
			// disable buttons until save completes
			for (int btnId : buttonIds) {
				View button = m_dialogRoot.findViewById(btnId);
				if (button != null) {
					button.setEnabled(false);
				}
			}

			saveSplit();
		}
	}

	/**
	 * Inserts before the remainder so the remainder stays last: with three rows, the new row goes
	 * to index 2.
	 */
	void addRow() {
		SplitRow splitRow = new SplitRow(m_defaultCatId, m_defaultCatName, 0, 0);
		int pos = m_splitRows.size() - 1;
		m_splitRows.add(pos, splitRow);
		View rootView = splitRow.createView();
		m_rowParent.addView(rootView, pos);
		updateImeOptions();
	}

	/**
	 * Every row but the remainder gets NEXT, except the last editable one, which gets DONE. With
	 * four rows, rows 0 and 1 get NEXT and row 2 gets DONE.
	 */
	private void updateImeOptions() {
		int numRows = m_splitRows.size();
		for (int i = 0; i < numRows; i++) {
			SplitRow splitRow = m_splitRows.get(i);
			if (i < numRows - 1 && splitRow.m_amountET != null) {
				splitRow.m_amountET.setImeOptions(i == numRows - 2 ? EditorInfo.IME_ACTION_DONE
						: EditorInfo.IME_ACTION_NEXT);
			}
		}
	}

	/**
	 * Returns the first non-remainder row after afterRow, or null when afterRow is the last
	 * editable row or is not in the list.
	 */
	public SplitRow findNextEditableRow(SplitRow afterRow) {
		boolean foundIt = false;
		for (SplitRow splitRow : m_splitRows) {
			// skip the remainder row
			if (foundIt && !splitRow.m_isRemainder) {
				return splitRow;
			}
			if (splitRow == afterRow) {
				foundIt = true;
			}
		}
		return null;
	}

	/**
	 * Recomputes the remainder first, then redraws the other rows in the current unit; the
	 * remainder only gets its sign label here, since its text is set through setAmount.
	 */
	private void refreshSplitRows() {
		final int numRows = m_splitRows.size();
		if (m_allowEdit) {
			adjustRemainderAndSetValue(null);
		}
		for (int i = 0; i < numRows - 1; i++) {
			SplitRow splitRow = m_splitRows.get(i);
			splitRow.setDisplay();
		}
		if (m_showingPercentage) {
			m_splitRows.get(numRows - 1).showPercentageSign();
		} else {
			m_splitRows.get(numRows - 1).showDollarSign();
		}
	}

	/**
	 * Zero-amount rows are removed before deciding. A new split left with fewer than two rows has
	 * nothing to save, so the dialog just closes; an existing split is saved even with one row.
	 */
	private void saveSplit() {

		// drop rows with a zero amount
		Iterator<SplitRow> iter = m_splitRows.iterator();
		while (iter.hasNext()) {
			SplitRow splitRow = iter.next();
			if (splitRow.m_amount == 0.0) {
				iter.remove();
			}
		}
		
		if ((m_childTxns == null && m_splitRows.size() < 2)) {
			dismiss();
		} else {
			AsyncAction.launch(m_parentTxn.getActionKey(), ASYNC_ACTION_SPLIT, new SplitAction());
		}

		// Records the chosen mode on the parent transaction object.
		m_parentTxn.setIsPercent(m_showingPercentage);

	}

	/**
	 * One split line. It holds both m_amount and m_percentage, which setAmount keeps consistent;
	 * m_txnId is 0 for rows not yet saved.
	 */
	class SplitRow implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {
		long m_txnId;
		long m_catId;
		String m_catName;
		double m_amount;
		double m_percentage;
		boolean m_isRemainder;

		TextView dollarTV;
		TextView percentTV;
		EditText m_amountET;
		View m_rootView;

		/**
		 * Builds a row from an existing transaction, keeping its id, category, amount and
		 * percentage.
		 */
		SplitRow(TxnDto txTdo, boolean isRemainder) {
			m_txnId = txTdo.getId();
			m_catId = txTdo.getCategoryId();
			m_catName = txTdo.getCategoryName();
			m_amount = txTdo.getAmount().doubleValue();
			m_percentage = txTdo.getPercentage().doubleValue();
			m_isRemainder = isRemainder;
		}

		/**
		 * Creates a new row with no transaction id yet.
		 */
		public SplitRow(long catId, String catName, double amount, double percentage) {
			m_catId = catId;
			m_catName = catName;
			m_amount = amount;
			m_percentage = percentage;
			m_isRemainder = false;
		}

		/**
		 * Inflates the row and wires it for the current mode. The delete button is gone in
		 * read-only mode and invisible on the remainder, keeping its space. The amount field is
		 * disabled for the remainder and in read-only mode.
		 */
		public View createView() {
			m_rootView = m_inflater.inflate(R.layout.mint_split_row, null);
			m_rootView.setTag(this);

			// set up delete button
			View deleteBtn = m_rootView.findViewById(R.id.split_minus);
			if (!m_allowEdit) {
				deleteBtn.setVisibility(View.GONE);
			} else if (m_isRemainder) {
				deleteBtn.setVisibility(View.INVISIBLE);
			} else {
				deleteBtn.setVisibility(View.VISIBLE);
				deleteBtn.setOnClickListener(this);
			}

			View catParent = m_rootView.findViewById(R.id.split_cat_parent);
			if (m_allowEdit) {
                catParent.setOnClickListener(this);
            }
			drawCategory();

			dollarTV = (TextView) m_rootView.findViewById(R.id.split_dollar);
			percentTV = (TextView) m_rootView.findViewById(R.id.split_percent);

			m_amountET = (EditText) m_rootView.findViewById(R.id.split_amount);
			if (!m_allowEdit || m_isRemainder) {
				m_amountET.setEnabled(false);
				m_amountET.setBackgroundDrawable(null);
			} else {
				m_amountET.setOnFocusChangeListener(this);
				m_amountET.setOnEditorActionListener(this);
			}

			if (m_showingPercentage) {
				showPercentageSign();
				setAmount(Math.abs(m_percentage));
			} else {
				showDollarSign();
				// Amounts are stored relative to the parent's sign: with a parent of -50.00, a
				// child of -20.00 is passed as 20.00.
				setAmount(getParentTotal() < 0.0 ? -m_amount : m_amount);
			}

			return m_rootView;
		}

		/**
		 * Called from the category picker's listener to store the chosen category and redraw it.
		 */
		public void updateCategory(CategoryDto catDto) {
			m_catId = catDto.getId();
			m_catName = catDto.getCategoryName();
			drawCategory();
		}

		private void drawCategory() {
			TextView catTV = (TextView) m_rootView.findViewById(R.id.split_category);
			catTV.setText(m_catName);

			ImageView catFamilyIV = (ImageView) m_rootView.findViewById(R.id.split_cat_family);
			// The business or personal icon appears only when business categories are supported;
			// an unknown category id shows the personal icon.
			if (!App.getDelegate().supports(Features.BUSINESS_CATEGORIES)) {
				catFamilyIV.setVisibility(View.GONE);
			} else {
				CategoryDto catDto = catDao.getDto(m_catId);
				catFamilyIV.setImageResource(catDto != null && catDto.isBusinessCategory() ? R.drawable.mint_cat_family_business
						: R.drawable.mint_cat_family_personal);
				catFamilyIV.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Parses the field and compares magnitudes with the current value in the active unit, so
		 * "20" against 20.00 changes nothing. Only a real change is stored, with the row's
		 * previous sign, and then capped by adjustRemainderAndSetValue. Unparsable text is ignored
		 * and the old value is kept.
		 */
		private void updateAmount() {
			if (m_allowEdit) {
				try {
					boolean isNegative = m_amount < 0.0;
					double oldAmount = Math.abs(getAmount());
					double newAmount = Math.abs(parseField(m_amountET.getText().toString()));
					if (oldAmount != newAmount) {
						if (isNegative) {
                            newAmount = -newAmount;
                        }
						if (m_showingPercentage) {
							m_percentage = newAmount;
							// The returned value is the edited value, reduced if the rows would
							// otherwise exceed the total.
							m_percentage = adjustRemainderAndSetValue(this);
							setAmount(m_percentage);
						} else {
							m_amount = newAmount;
							m_amount = adjustRemainderAndSetValue(this);
							setAmount(m_amount);
						}
					}
				} catch (NumberFormatException nfe) {
					// ignore
				} catch (ParseException pe) {
					// ignore
				}
			}
		}

		/**
		 * Tries a plain number first, then the mode's formatter for text like "1,234.50"; if both
		 * fail, the ParseException reaches updateAmount.
		 */
		private double parseField(String text) throws ParseException {
			try {
				return Double.parseDouble(text);
			} catch (NumberFormatException nfe) {
				DecimalFormat format = m_showingPercentage ? percentFormatter : amountFormatter;
				return format.parse(text).doubleValue();
			}
		}

		/**
		 * Sets the value in the active unit and derives the other from the parent's absolute
		 * total. With a total of 80, 25% gives 20.00, and an amount of 30 gives 37.5%.
		 */
		public void setAmount(double amount) {
			double total = Math.abs(getParentTotal());
			if (m_showingPercentage) {
				m_percentage = amount;
				m_amount = m_percentage * total / 100.0;
				// round it off
				m_amount = Math.round(m_amount * 100) / 100.0;
			} else {
				m_amount = amount;
				m_percentage = m_amount/total * 100.0;
				// round it off
				m_percentage = Math.round(m_percentage * 100) / 100.0;
			}
			setDisplay();
		}

		public double getAmount() {
			return m_showingPercentage ? m_percentage : m_amount;
		}

		/**
		 * The field always shows a magnitude; the sign appears only in the dollar label.
		 */
		public void setDisplay() {
			if (m_showingPercentage) {
				m_amountET.setText(percentFormatter.format(Math.abs(m_percentage)));
				showPercentageSign();
			} else {
				m_amountET.setText(amountFormatter.format(Math.abs(m_amount)));
				showDollarSign();
			}
		}

		public void showDollarSign() {
			// Shows "-$" when the row's sign differs from the parent's.
			boolean isRowPos = (m_amount < 0.0) == (getParentTotal() < 0.0); // sign matches parent
			dollarTV.setText(isRowPos ? " $" : "-$");
			dollarTV.setVisibility(View.VISIBLE);
			percentTV.setVisibility(View.GONE);
		}

		public void showPercentageSign() {
			dollarTV.setVisibility(View.GONE);
			percentTV.setVisibility(View.VISIBLE);
		}

		@Override
		public void onClick(View v) {
			// Commits the focused row's text before deleting a row or picking a category.
			if (m_focusedRow != null) {
				m_focusedRow.updateAmount();
			}
			int id = v.getId();
			if (id == R.id.split_minus) {
				showDeleteConfirmation();
			} else if (id == R.id.split_cat_parent) {
				launchCategoryChooser();
			}
		}

		/**
		 * Asks for confirmation before deleting. On yes, the row is removed from the list, the
		 * remainder absorbs its value, and the IME actions are reassigned.
		 */
		void showDeleteConfirmation() {
			DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					m_splitRows.remove(SplitRow.this);
					adjustRemainderAndSetValue(null);
					m_rowParent.removeView(m_rootView);
					updateImeOptions();
				}
			};
			Context context = getTargetFragment().getActivity();
			new AlertDialog.Builder(context).setMessage(R.string.mint_confirm_delete_split).setCancelable(true)
					.setPositiveButton(R.string.mint_delete, yesListener)
					.setNegativeButton(R.string.mint_cancel, null).show();
		}

		void launchCategoryChooser() {
			Context context = getTargetFragment().getActivity();
			final CategoryPicker categoryPicker = new CategoryPicker(context);
			final CategoryFilter filter = new CategoryFilter();
			// Hidden categories are excluded when MintUtils.isQuicken is true; fully excluded
			// categories are always filtered out.
			filter.setDisallowHidden(MintUtils.isQuicken());
			filter.setDisallowExcludedCompletely(true);

			//if manual, add manual filter to CategoryFilter
			if (m_parentTxn.isManual()) {
                // For a manual parent, only categories allowed for new transactions are offered.
                filter.setAllowedForNewTransaction(true);
            }

			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setView(categoryPicker);
			final AlertDialog dialog = adb.create();
			// The picker dialog resizes when the keyboard appears.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			CategoryPickerListener categoryListener = new CategoryPickerListener() {
				@Override
				public void categorySelected(CategoryDto categoryDto) {
					updateCategory(categoryDto);
					dialog.dismiss();
				}
			};

			categoryPicker.setCategoryFilter(filter);
			categoryPicker.setSelectedCategoryId(m_catId);
			categoryPicker.setCategoryPickerListener(categoryListener);
			dialog.show();
		}

		// NUMBER FIELD FOCUS
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Gaining focus records this row; losing it clears the record if it is still this row
			// and commits the typed value.
			if (hasFocus) {
				m_focusedRow = this;
			} else {
				if (m_focusedRow == this) {
					m_focusedRow = null;
				}
				updateAmount();
			}
		}

		// NUMBER FIELD EDIT ACTION

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// NEXT moves focus to the next editable row; any other action ends editing. Returning
			// true consumes the action.
			endEdit(actionId == EditorInfo.IME_ACTION_NEXT);
			return true;
		}

		/**
		 * With no next row, focus is cleared and the keyboard hidden, which triggers onFocusChange
		 * and so updateAmount.
		 */
		public void endEdit(boolean gotoNext) {
			SplitRow nextRow = null;
			if (gotoNext) {
                nextRow = findNextEditableRow(this);
            }
			if (nextRow != null) {
                nextRow.m_amountET.requestFocus();
            } else {
				m_amountET.clearFocus();
				m_imm.hideSoftInputFromWindow(m_amountET.getWindowToken(), 0);
			}
		}

		@Override
		public String toString() {
			return "SplitRow[txnId=" + m_txnId + ",catId=" + m_catId + ",catName=" + m_catName + ",amount=" + m_amount
					+ ",percentage=" + m_percentage + "]";
		}

	} // SplitRow

	/**
	 * Sums every row but the last in the current unit and compares the sum with the target: 100 in
	 * percent mode, else the parent's absolute total. If srcRow pushes the sum over, srcRow is
	 * reduced by the excess and an alert is shown. For example, with a total of 100 and rows 30
	 * and 50, editing 50 to 80 gives a sum of 110, so the row becomes 70 and the remainder 0.
	 * Returns srcRow's final value, or 0 when srcRow is null.
	 */
	double adjustRemainderAndSetValue(SplitRow srcRow) {
		int numRows = m_splitRows.size();
		double sum = 0;
		for (int i = 0; i < numRows - 1; i++) {
			SplitRow splitRow = m_splitRows.get(i);
			sum += splitRow.getAmount();
		}

		double lastRowAmount;
		if (m_showingPercentage) {
                lastRowAmount = 100.0;
            } else {
                lastRowAmount = Math.abs(getParentTotal());
            }

		lastRowAmount = Math.abs(lastRowAmount);

		if (srcRow != null && sum > lastRowAmount) {
			// if sum is too big decrement amount in the edited row
			double newAmount = srcRow.getAmount() - (sum - lastRowAmount);
			srcRow.setAmount(newAmount);
			sum = lastRowAmount;
			// tell the user
			if (m_showingPercentage) {
                displayError(INVALID_SPLIT_PERCENTAGE);
            } else {
                displayError(INVALID_SPLIT_AMOUNT);
            }
		}

		SplitRow lastRow = m_splitRows.get(numRows - 1);
		double remainder = lastRowAmount - sum;
		// only reset if it's changed
		if (remainder != lastRow.m_amount) {
            lastRow.setAmount(remainder);
        }
		
		return srcRow == null ? 0 : srcRow.getAmount();
	}

	/**
	 * Turns the rows into child transaction objects for TxnService.splitTransaction; a single row
	 * is sent as a null array.
	 */
	class SplitAction implements AsyncAction.Action {
		@Override
		public ResponseDto run() {
			int numRows = m_splitRows.size();
			TxnDto[] txDtos;
			if (numRows == 1) {
				txDtos = null;
			} else {
				txDtos = new TxnDto[numRows];
				for (int i = 0; i < numRows; ++i) {
					SplitRow splitRow = m_splitRows.get(i);
					txDtos[i] = new TxnDto();
					// keep the row's own id, but never the parent's
					if (splitRow.m_txnId != m_parentTxn.getId() && splitRow.m_txnId != 0L) {
                        txDtos[i].setId(splitRow.m_txnId);
                    }
					// only add category id if there is one
					if (splitRow.m_catId != 0L) {
						txDtos[i].setCategoryId(splitRow.m_catId);
					}
					// new BigDecimal(double) keeps the double's full binary expansion, not a value
					// rounded to two decimals.
					txDtos[i].setAmount(new BigDecimal(splitRow.m_amount));
					txDtos[i].setPercentage(new BigDecimal(splitRow.m_percentage));
					// Every child gets the parent's description and the current percent mode.
					txDtos[i].setDescription(m_parentTxn.getDescription());
					txDtos[i].setIsPercent(m_showingPercentage);
				}
			}
			return TxnService.splitTransaction(m_parentTxn, txDtos);
		}
	}

	@Override
	public void onActionComplete(AsyncAction.Key key, int actionCode, ResponseDto response) {
		if (actionCode == ASYNC_ACTION_SPLIT) {
			m_saveButton.setEnabled(true);
			boolean isSuccess = (response.getStatus() != null
					&& response.getStatus().equals(MintResponseStatus.OPERATION_SUCCESS));
			if (isSuccess) {
				traceFragmentDetails(getOmnitureName() + "_split_success");
			} else {
				// The toast uses the application context.
				Context context = App.getInstance();
				traceFragmentDetails(getOmnitureName() + "_split_failure");
				MintUtils.showToast(context, context.getString(R.string.mint_split_failed));
			}
			SplitListener splitListener = (SplitListener) getTargetFragment();
			splitListener.onSplitComplete(isSuccess);
			try {
				dismiss();
			} catch (Exception ex) {
				// ignore
			}
		}
	}

}
