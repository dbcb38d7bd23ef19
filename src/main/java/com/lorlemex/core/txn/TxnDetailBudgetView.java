package com.lorlemex.core.txn;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.budget.BudgetBar;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.data.mm.dao.BudgetCatDao;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dto.BudgetCatDto;
import com.lorlemex.data.mm.dto.BudgetOverallDto;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.util.DataConstants;
import com.lorlemex.data.util.MintFormatUtils;

import java.util.List;

/**
 * Shows the budget that best matches one transaction's category. Call setTranDto, then getData,
 * then drawFragment, since getBudget reads both tranDto and budgetList and fails on either being
 * null.
 */
public class TxnDetailBudgetView extends RelativeLayout implements View.OnClickListener, DataConstants.Rounding {
	
	/**
	 * Both ids open the budget activity in onClick, which checks the same two ids, so an id added
	 * here does nothing until onClick handles it too.
	 */
	private static final int[] clickableViewIds = {
		R.id.budget_bar, 
		R.id.budget_container};

	/**
	 * Set to true once the user has been sent to the
	 * budget page from this view.
	 */
	boolean updateBudget = false;

	
	// Associated components
	BudgetBar budgetView;
	List<BudgetCatDto> budgetList;
	TxnDto tranDto;

	public TxnDetailBudgetView(Context context) {
		this(context, null);
	}
	
	public TxnDetailBudgetView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TxnDetailBudgetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
    int defaultLayoutID = R.layout.mint_txn_detail_budget;
		LayoutInflater.from(getContext()).inflate(defaultLayoutID, this, true);
		
		// Enable almost all clickable elements to launch the budget activity
		for (int id : clickableViewIds) {
			// An id missing from the inflated layout is skipped rather than failing.
			View v = findViewById(id);
			if (v != null) {
				 v.setOnClickListener(this);
			}
		}
	}
	
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
	// *  Actions
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		Context context = getContext();
		
		if (viewId == R.id.budget_container || 
				viewId == R.id.budget_bar) {
			Intent intent = new Intent();
			intent.setClassName(context, MintConstants.ACTIVITY_BUDGET_VIEWER);
			context.startActivity(intent);
			// Set only after the budget activity has been started, never reset by this class.
			updateBudget = true;
		}
	}
  
  /**
   * Must run before drawFragment; getBudget iterates budgetList and fails while it is still null.
   */
  public void getData() {
    // Get all our budgets.
    budgetList = BudgetCatDao.getInstance().getAllDtos();
  }

  
  public void drawFragment() {
    populateUI();
  }
	
	private void populateUI() {
		// Looked up at draw time because the constructor does not keep the bar.
		budgetView = (BudgetBar) findViewById(R.id.budget_bar);
		displayBudget();
	}

	/**
	 * Set the transaction on which this view performs
	 * operations.
	 * 
	 * @param txnDto
	 */
	public void setTranDto(TxnDto txnDto) {
		tranDto = txnDto;
	}

	/**
	 * Display the budget for the transaction category,
	 * or hide the budget section if there is none.
	 */
	private void displayBudget() {
		// getBudget also fills in the title, amount and label text as a side effect, so those are
		// only updated when a budget is found.
		BudgetCatDto budget = getBudget();
		// INVISIBLE rather than GONE keeps the section's space in the layout.
		if (budget == null) {
			// TODO: maybe we should figure out a better way to treat this
			// For now, hide the budget bar entirely
			findViewById(R.id.budget_container).setVisibility(View.INVISIBLE);
		} else {
			budgetView.setBudget(budget);
			findViewById(R.id.budget_container).setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Find an available budget to display for a transaction.
	 * 
	 * We use in order of priority:
	 * <ol>
   <li>A budget set for the same category</li>
   <li>A budget set for the parent category</li>
   <li>The budget with category id 0</li>
   </ol>

	 * We also need to grab additional attributes from the Budget DTO: 
   <ul>
   <li>The amount to display on the budget bar</li>
   <li>The budget amount needed to compute the over/under on the right</li>
   <li>The budget name</li>
   </ul>   


	 * @return BudgetCatDto or null if there is no appropriate
	 * budget for that transaction category
	 */
	private BudgetCatDto getBudget() {
		// Match order: exact category first, then the parent category, then category id 0; the
		// first hit at each stage wins, so duplicate category ids resolve to the earliest entry in
		// budgetList.
		final long categoryId = tranDto.getCategoryId();
		BudgetCatDto reply = null;
		
		// If we have a budget for the same category, use that
		for (BudgetCatDto dto : budgetList) {
			if (dto.getCategoryId() == categoryId) {
				reply = dto;
				break;
			}
		}
		
		// If we have a budget for the parent category, use that
		if (reply == null) {
			CategoryDao catHandle = CategoryDao.getInstance();
			CategoryDto catDto = catHandle.getDto(categoryId);
			// With no category record there is no parent to try, and the search falls through to
			// the id 0 budget.
			if (catDto == null) {
				// nothing to do
			} else {
				Long parentId = catDto.getParentId();
				// A null parent is treated as 0, and 0 skips the parent search so a top-level
				// category does not match the id 0 budget at this stage.
				final long parentCategoryId = (parentId == null) ? 0 : parentId;
				if (parentCategoryId != 0) {
					for (BudgetCatDto dto : budgetList) {
						if (dto.getCategoryId() == parentCategoryId) {
							reply = dto;
							break;
						}
					}
				}
			}
		}
		
		// If that didn't work, use the Other Budget
		// TODO: Hopefully we don't need this (Other may not apply)
		if (reply == null) {
			for (BudgetCatDto dto : budgetList) {
				if (dto.getCategoryId() == 0) {
					reply = dto;
					break;
				}
			}
		}
		
		if (reply != null) {
			// Set the name and left-over amount
			TextView title = (TextView) findViewById(R.id.budget_title);
			title.setText(reply.getCategoryName());
			TextView amount = (TextView) findViewById(R.id.budget_amount);
			
			// Set text color according to status
			int colorId = 0; // no color
			final int performanceStatus = reply.getPerformanceStatus();
			if (performanceStatus == BudgetOverallDto.PerformanceStatus.OVER.toInt()) {
				colorId = R.color.mint_budget_over;
			} else if (performanceStatus == BudgetOverallDto.PerformanceStatus.UNDER.toInt()) {
				colorId = R.color.mint_budget_under;
			} else if (performanceStatus == BudgetOverallDto.PerformanceStatus.WARNING.toInt()) {
				colorId = R.color.mint_budget_warning;
			}
			if (colorId != 0) {
				amount.setTextColor(getResources().getColor(colorId));
			}
			
			// Set the amount text
			// FIXME: we want only six digits not counting punctuation
			double budgetAmount = reply.getBudgetAmount().doubleValue();
			double budgetSpent = reply.getAmount().doubleValue();
			// Left-over is budget minus spent, e.g. 500 budgeted and 620 spent gives -120.
			double budgetLeft = budgetAmount - budgetSpent;
			amount.setText(MintFormatUtils.formatCurrencyNoCents(budgetLeft, 6));
			TextView leftLabel = (TextView) findViewById(R.id.budget_left_label);
			if (leftLabel != null) {
				// Only a negative remainder is over; exactly zero left gets the left-over label.
				leftLabel.setText((budgetLeft >= 0) ? 
						R.string.mint_budget_left_over : R.string.mint_budget_over);
			}
		}
		
		return reply;
	}
}
