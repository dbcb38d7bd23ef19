/*
 * Shows one transaction (amount, notes, account, merchant, category, date, tags and location) in
 * an inflated layout, and turns taps on its rows into edit dialogs aimed at the owner's fragment.
 * setOwner must run before clicks or setTransaction, because both use owner and its change
 * listener. setTxnDto gives the same TxnDto to the attachment view and location image but draws
 * nothing; drawFragment renders it, and only when a transaction is set. getData fills tagMap,
 * which displayTag uses for names the tag DAO leaves empty. Saved state holds a new transaction as
 * Gson JSON of SimpleTransactionDTO, and an existing one as its id plus the notes text.
 */
package com.lorlemex.core.txn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lorlemex.core.R;
import com.lorlemex.core.budget.BudgetBar;
import com.lorlemex.core.comp.LocationImageView;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dao.CategoryDao;
import com.lorlemex.data.mm.dao.TagDao;
import com.lorlemex.data.mm.dao.TxnDao;
import com.lorlemex.data.mm.dto.CategoryDto;
import com.lorlemex.data.mm.dto.TagDto;
import com.lorlemex.data.mm.dto.TxnDto;
import com.lorlemex.data.util.App;
import com.lorlemex.data.util.DataConstants;
import com.lorlemex.data.util.Features;
import com.lorlemex.data.util.MintFormatUtils;
import com.lorlemex.data.util.SimpleMerchantInfo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TxnDetailView
	extends RelativeLayout
	implements TxnConstants, SplitDialog.SplitListener, View.OnClickListener, DataConstants.Rounding
{

	static final int MSG_START_PROGRESS = 101;
	static final int MSG_STOP_PROGRESS = 102;
	static final int MSG_GOT_RESPONSE = 103;
	static final int MSG_URL_SUCCESS = 203;
	static final int MSG_API_ERROR = 204;
	static final int MSG_API_UPLOAD_ERROR = 205;
	static final int MSG_UPLOAD_SUCCESS = 207;


    /**
     * The context passed to the constructor, as given; the layout is inflated from it.
     */
    protected final Context applicationContext;
	protected LocationImageView locImage;

	/**
	 * Filled by getData from TagDao. tagMap maps tag id to name and is only added to, never
	 * cleared, so a later getData overwrites names by id but keeps ids that are gone.
	 */
	protected List<TagDto> tags = null;
	protected HashMap<Long,String> tagMap = new HashMap<Long,String>();

	/**
	 * Set by setOwner. onClick, setTransaction and onActivityResult dereference it or its
	 * listener, so they need setOwner to have run.
	 */
	TxnDetailListener owner;

	TxnDto txn;
	List<CategoryDto> manualCategoryList;
	List<CategoryDto> fullCategoryList;

	BudgetBar budgetView;
	boolean updateBudget = false;

	/**
	 * Both this and _accountTypeSource are read from the host activity's intent extras in
	 * setOwner.
	 */
	String breadCrumbString = null;

	String _accountTypeSource = null;

	OnTxnChangedListener onTxnChangedListener;
	
	/**
	 * Chooses which form onSaveInstanceState writes and which keys onRestoreInstanceState looks
	 * for.
	 */
	boolean isNew = false;

	/**
	 * Each of these rows that exists in the inflated layout gets this view as its click listener,
	 * and onClick dispatches on the same ids.
	 */
	private static final int[] clickableViewIds = {
		R.id.merchant_row,
		R.id.category_row,
		R.id.date_row,
		R.id.tags_row,
		R.id.notes_row,
		R.id.location
	};
	
	static final long[] long0 = new long[0];
	static long[] long1 = new long[1];

	/**
	 * The layout is mint_txn_detail_view unless the XML attributes give another resource at index
	 * 0 of MintLayoutID.
	 */
	public TxnDetailView(Context context, AttributeSet aset, int style) {
		super(context, aset, style);
		applicationContext = context;
		
		int id = R.layout.mint_txn_detail_view;
		if (aset != null) {
			TypedArray a = context.obtainStyledAttributes(aset, R.styleable.MintLayoutID, style, 0);
			id = a.getResourceId(0, id);
			// The TypedArray must be recycled once its value is read.
			a.recycle();
		}

		
		LayoutInflater inflater = LayoutInflater.from(applicationContext);
		// Attaching to this view makes the layout's children our own, so the findViewById calls
		// below and in later methods find them.
		inflater.inflate(id, this, true);
		
		locImage = (LocationImageView) findViewById(R.id.location);
		attachmentView = (AttachmentView) findViewById(R.id.attachment_thumbnail);
		// When attachments are unsupported the view is hidden, and getData, drawFragment and
		// onActivityResult also skip calling into it.
		if (!App.getDelegate().supports(Features.ATTACHMENTS)) {
			attachmentView.setVisibility(View.GONE);
		}
		for (int i : clickableViewIds) {
			View v = findViewById(i);
			// The null check lets a custom layout leave out any of the clickable rows.
			if (v != null)
				v.setOnClickListener(this);
		}
	}

	/**
	 * With null attributes and style 0, the default layout is used.
	 */
	public TxnDetailView(Context context) {
		this(context, null);
	}

	public TxnDetailView(Context context, AttributeSet aset) {
		this(context, aset, 0);
	}
	
	static int CAMERA_ACTIVITY_REQUEST_CODE = 302;
	static int SELECT_PHOTO_REQUEST_CODE = 303;
	private AttachmentView attachmentView;

	/**
	 * Besides storing the owner, loads the transaction named by the host intent's txnId extra. A
	 * missing key reads as 0 and is still looked up in TxnDao.
	 */
	public void setOwner(final TxnDetailListener owner) {

		this.owner = owner;
		onTxnChangedListener = owner.getOnTxnChangedListener();

		// extras of the hosting activity's intent, if there are any
		Bundle extras = null;
		// Any null along the fragment, activity, intent chain ends as a NullPointerException that
		// is swallowed, leaving extras null and skipping the load.
		try {
			extras = owner.getFragment().getActivity().getIntent().getExtras();
		} catch (NullPointerException ignored) {
		}

		// if extras bundle exists, read in breadcrumbs, etc.
		if (extras != null) {
			long txnId = extras.getLong("txnId");
			setTxnDto(TxnDao.getInstance().getDto(txnId));
			breadCrumbString = extras.getString("breadCrumbs");
			_accountTypeSource = extras.getString("accountTypeSource");
			
		}
		attachmentView.setOwner(owner);
		

	}
	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
		
		attachmentView.setIsNew(isNew);
	}

    /**
     * Does nothing until a transaction is set. Merchant and date are refused for pending
     * transactions without EDIT_PENDING_TXNS, and for split children (split parent id not 0)
     * without EDIT_SPLIT. Category, tags and notes have only the pending check. Each dialog
     * targets the owner's fragment, so its result goes there.
     */
    @Override
    public void onClick(View v) {
        if (txn == null)
        	return;
            
        App.Delegate delegate = App.getDelegate();
        Fragment fragment = owner.getFragment();

        FragmentManager fm = owner.getFragmentManager();
        // The simple class name of this view (or subclass), passed to every dialog's show.
        String omnitureName = getOmnitureName();

        int id = v.getId();
		if (id == R.id.merchant_row) {
			if (!delegate.supports(Features.EDIT_PENDING_TXNS) && txn.isPending())
				showNoEditToast(R.string.mint_no_edit_pending);
			else if (!delegate.supports(Features.EDIT_SPLIT) && txn.getSplitParentId() != 0)
				showNoEditToast(R.string.mint_no_edit_split);
			else {
				MerchantDialog mdlg = new MerchantDialog();
				mdlg.setTargetFragment(owner.getFragment(), 0);
				mdlg.show(omnitureName, fm);
			}
		}
		else if (id == R.id.category_row) {
			if (!delegate.supports(Features.EDIT_PENDING_TXNS) && txn.isPending())
				showNoEditToast(R.string.mint_no_edit_pending);
			else {
				CategoryDialog cdlg = new CategoryDialog();
				cdlg.setTargetFragment(owner.getFragment(), 0);
				cdlg.show(omnitureName, fm);
			}
		}
		else if (id == R.id.date_row) {
			if (!delegate.supports(Features.EDIT_PENDING_TXNS) && txn.isPending())
				showNoEditToast(R.string.mint_no_edit_pending);
			else if (!delegate.supports(Features.EDIT_SPLIT) && txn.getSplitParentId() != 0)
				showNoEditToast(R.string.mint_no_edit_split);
			else {
				DateDialog ddlg = new DateDialog();
				ddlg.setTargetFragment(owner.getFragment(), 0);
				ddlg.show(omnitureName, fm);
			}
		}
		else if (id == R.id.tags_row) {
			if (!delegate.supports(Features.EDIT_PENDING_TXNS) && txn.isPending())
				showNoEditToast(R.string.mint_no_edit_pending);
			else {
				TagDialog tdlg = new TagDialog();
				tdlg.setTargetFragment(owner.getFragment(), 0);
				tdlg.show(omnitureName, fm);
			}
		}
		else if (id == R.id.notes_row) {
			if (!delegate.supports(Features.EDIT_PENDING_TXNS) && txn.isPending())
				showNoEditToast(R.string.mint_no_edit_pending);
			else {
				NotesDialog ndlg = new NotesDialog();
				ndlg.setTargetFragment(owner.getFragment(), 0);
				ndlg.show(omnitureName, fm);
			}
		}
		else if (id == R.id.location) {
			// The map opens only when the transaction has a latitude and Google Maps is available.
			// Its result comes back as REQUEST_MAP to onActivityResult, which takes the edited
			// merchant.
			BigDecimal lat = txn.getLatitude();
			if (lat != null) {
				if (MintUtils.isGoogleMapAvailable()) {
					Intent i = new Intent();
					i.putExtra("latitude", txn.getLatitudeDouble());
					i.putExtra("longitude", txn.getLongitudeDouble());
					i.putExtra("merchant", txn.getDescription());
					i.setClassName(getContext(), MintConstants.ACTIVITY_MERCHANT_MAP);
					i.putExtra("editable", true);
					fragment.startActivityForResult(i, MintConstants.REQUEST_MAP);
				}
			}
		}
    }
    
    /**
     * Uses the runtime class, so a subclass reports its own name without overriding.
     */
    public String getOmnitureName() {
    	return getClass().getSimpleName();
    }
    
    void showNoEditToast(int msgId) {
    	Toast toast = Toast.makeText(getContext(), msgId, Toast.LENGTH_SHORT);
    	toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
    }

    public void setAnimationProgress() {
		locImage.setAnimationProgress();
	}

	public void setAnimationDone() {
		locImage.setAnimationDone();
	}

	/**
	 * Assumes the direct parent is a ScrollView; any other parent throws ClassCastException.
	 */
	protected ScrollView getScrollView() {
		return (ScrollView) getParent();
	}

	/**
	 * Must run before displayTag for the tagMap fallback names to exist.
	 */
	public void getData() {
		tags = TagDao.getInstance().getAllDtos();
		for (TagDto dto : tags) {
			tagMap.put(dto.getId(), dto.getName());
		}
		
		if (App.getDelegate().supports(Features.ATTACHMENTS)) {
			attachmentView.getData();
		}
	}
	
	@Override
	public void onSplitComplete(boolean success) {
		if (success) {
			// Casts getContext() to Activity, so the view must be inflated with an activity
			// context.
			MintUtils.initiateRefresh((Activity)getContext());
		}
	}

	/**
	 * Records the page with the listener, stores the transaction, then has the owner re-query in
	 * the background rather than drawing here.
	 */
	protected void setTransaction(TxnDto txnDto, boolean isNew){
		onTxnChangedListener.tracePage(getOmnitureName());
		this.isNew = isNew;
		setTxnDto(txnDto);
		owner.backgroundQueryAndUpdate(false, false);
	}

	/**
	 * Only shares the reference; the screen changes after drawFragment.
	 */
	public void setTxnDto(TxnDto txnDto) {
		txn = txnDto;
		attachmentView.setTxnDto(txnDto);
		locImage.setTransaction(txn);
	}

	public void drawFragment() {
		if (txn != null) {
			populateUI();
			if (App.getDelegate().supports(Features.ATTACHMENTS))
				attachmentView.drawFragment();
		}
	}

	/**
	 * Fills each field from txn; requires txn non-null, which drawFragment checks.
	 */
	private void populateUI() {
		
		// Amount
		double amount = txn.getAmount().doubleValue();
		TextView amountText = (TextView) findViewById(R.id.amount);
		amountText.setText(MintFormatUtils.formatCurrencyWithLeadZero(amount));
		// Zero counts as good; for example 0.00 and 25.00 use COLOR_GOOD while -12.50 is black.
		if (amount >= 0) {
			amountText.setTextColor(MintConstants.COLOR_GOOD);
		} else {
			amountText.setTextColor(Color.BLACK);
		}

		// Notes
		TextView notes = (TextView) findViewById(R.id.notes);
		notes.setText(txn.getUserNote());
		// Pending notes are disabled with an empty hint, matching onClick's refusal to edit them
		// without EDIT_PENDING_TXNS.
		if (txn.isPending()){
			
			notes.setHint("");
			notes.setEnabled(false);
		} else {
			notes.setHint(R.string.mint_tap_toadd_notes);
			notes.setEnabled(true);
		}
		
		// Account name (may be hidden)
		String acctName = "";
		long acctId = txn.getAccountId();
		// Account id 0 skips the lookup. The empty name, or a null or empty one from the DAO,
		// hides both the account text and its divider.
		if (acctId != 0) {
			acctName = AccountDao.getInstance().getAccountName(acctId);
		}
		TextView accountName = (TextView) findViewById(R.id.account);
		View divider = findViewById(R.id.account_divider);
		if (acctName != null && !acctName.isEmpty()) {
			accountName.setVisibility(View.VISIBLE);
			if (divider != null)
				divider.setVisibility(View.VISIBLE);
			accountName.setText(acctName);
		} else {
			accountName.setVisibility(View.GONE);
			if (divider != null)
				divider.setVisibility(View.GONE);
		}
		
		// Populate other fields
		displayMerchant();                
		displayCategory();
		displayDate();
		displayTag();
		
		// Location
		locImage.setTransaction(txn);
		
		View locContainer = findViewById(R.id.location_cont);
		// Shown only in a Google market build when the transaction has a location.
		if (MintUtils.isGoogleMarket() && txn.hasLocation())
			locContainer.setVisibility(View.VISIBLE);
		else
			locContainer.setVisibility(View.GONE);
	}
	

	private void displayMerchant() {
		TextView merchant = (TextView) findViewById(R.id.merchant);
		merchant.setText(txn.getDescription());
	}

	private void displayCategory() {
		ImageView catFamilyIV = (ImageView) findViewById(R.id.category_family);
			
		// The business or personal family icon is shown only when feature 1 is supported. A
		// category with no DTO in the category DAO shows the personal icon.
		if (!App.getDelegate().supports(Features.BUSINESS_CATEGORIES)) {
			catFamilyIV.setVisibility(View.GONE);
		} else {
			CategoryDao catDao = CategoryDao.getInstance();
			CategoryDto catDto = catDao.getDto(txn.getCategoryId());
			int image = (catDto != null && catDto.isBusinessCategory())
						? R.drawable.mint_cat_family_business 
						: R.drawable.mint_cat_family_personal;
			
			catFamilyIV.setImageResource(image);
			catFamilyIV.setVisibility(View.VISIBLE);
		}

		TextView category = (TextView) findViewById(R.id.category);
		category.setText(txn.getCategoryName());
	}

	private void displayDate() {
		TextView date = (TextView) findViewById(R.id.date);
		// Uses the shared TRANSACTION_DATE_FORMAT from TxnConstants.
		date.setText(TxnConstants.TRANSACTION_DATE_FORMAT.format(txn.getDatePosted()));
	}
	
	/**
	 * Clears the row first so repeated calls don't stack tags. A null tag array leaves the emptied
	 * row and the hint untouched. An empty array hides the row and shows the hint, or makes it
	 * INVISIBLE for pending transactions so its space stays.
	 */
	public void displayTag() {
		ViewGroup tagRow = (ViewGroup) findViewById(R.id.tag_row);
		TextView hintForTags = (TextView) findViewById(R.id.hint_for_tags);
		tagRow.removeAllViews();
		
		long [] tagIds = txn.getTagIds();	
		if (tagIds != null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if( tagIds.length > 0 ) {
				hintForTags.setVisibility(View.GONE);
				tagRow.setVisibility(View.VISIBLE);
				TagDao tagDao = TagDao.getInstance();
				for( long tagId : tagIds ) {
					// Inflated with no parent and added explicitly below.
					TextView rowTag = (TextView)inflater.inflate(R.layout.mint_txn_detail_tag, null);
					TagDto tag = tagDao.getDto(tagId);
					String tagName = tag.getName();
					// Falls back to the name cached by getData when the DAO's DTO has an empty
					// name.
					if( TextUtils.isEmpty(tagName))
						tagName = tagMap.get(tagId);
					rowTag.setText(tagName);
					tagRow.addView(rowTag);
				}
			}
			else {
				tagRow.setVisibility(View.GONE);
				hintForTags.setVisibility(txn.isPending() ? View.INVISIBLE : View.VISIBLE);
			}
			tagRow.requestLayout();
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On REQUEST_MAP with RESULT_OK the merchant from the map screen replaces the location and
		// description, and setTransaction then re-queries. Every result is still passed on to the
		// attachment view when feature 7 is supported.
		if (requestCode == MintConstants.REQUEST_MAP) {
			if (resultCode == Activity.RESULT_OK) {
				SimpleMerchantInfo merchant = (SimpleMerchantInfo) data.getSerializableExtra("merchant");
				txn.setLatitude(merchant.getLatitude());
				txn.setLongitude(merchant.getLongitude());
				txn.setDescription(merchant.getMerchantName());
				setTransaction(txn, false);
				// The listener learns of the new merchant after setTransaction has started the
				// re-query.
				onTxnChangedListener.setMerchant(merchant);			
			}
		}
    	if (App.getDelegate().supports(Features.ATTACHMENTS))
    		attachmentView.onActivityResult(requestCode, resultCode, data);
    }
    
	/**
	 * Super's state is nested under "instanceState". Both branches first copy the on-screen notes
	 * into txn. A new transaction also takes the merchant text and is saved whole as JSON; an
	 * existing one keeps only its id and notes.
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
      
	    state.putParcelable("instanceState", super.onSaveInstanceState());
		if (isNew){
			TextView notes = (TextView) findViewById(R.id.notes);
			TextView merchant = (TextView) findViewById(R.id.merchant);
			Gson gson = new Gson();
			txn.setUserNote(notes.getText().toString());
			txn.setDescription(merchant.getText().toString());
			SimpleTransactionDTO sdto = new SimpleTransactionDTO(txn);
			sdto.setUserNote(notes.getText().toString());
			state.putString("simple_dto", gson.toJson(sdto));
		} else if (txn != null) {
			TextView notes = (TextView) findViewById(R.id.notes);
			txn.setUserNote(notes.getText().toString());
			state.putLong("txn_id", txn.getId());
			state.putString("notes", notes.getText().toString());
		}
	    return state;
	}
   
	/**
	 * Reads keys by the current isNew, not by what was saved, so isNew must be set as at save
	 * time, or the expected key is absent and nothing is restored. Only the new-transaction path
	 * redraws; the other path sets the DTO and notes text only.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable parcelable) {
		if (parcelable instanceof Bundle) {
			Bundle state = (Bundle) parcelable;
			
			if (state != null) {
			
				super.onRestoreInstanceState(state.getParcelable("instanceState"));
				if (isNew) {
					if (state.containsKey("simple_dto")){
						Gson gson = new Gson();
						SimpleTransactionDTO stdo = gson.fromJson(state.getString("simple_dto"), SimpleTransactionDTO.class);
						TxnDto tempDto = stdo.getTransaction();
						setTxnDto(tempDto);
						setIsNew(true);
						drawFragment();
					}
				} else {
					if (state.containsKey("txn_id"))
						setTxnDto(TxnDao.getInstance().getDto(state.getLong("txn_id")));
					if (state.containsKey("notes")){
						TextView notes = (TextView) findViewById(R.id.notes);
						notes.setText(state.getString("notes"));
					}
				}
					
			}
		}else{
			// A non-Bundle state came from elsewhere and goes straight to the superclass.
			super.onRestoreInstanceState(parcelable); 
		}
	}
	
	/**
	 * Flat copy of a TxnDto for Gson. getTransaction rebuilds a TxnDto without the id or tagNames
	 * and takes the category name from CategoryDao.
	 */
	public static class SimpleTransactionDTO {
		private long id;
		private Double amount;
		private int manualType;
		String description;
		private String userNote;
		private long[] tagIds;
		private String[] tagNames;
		private long categoryId;
		private String categoryName;
		private double latitude;
		private double longitude;
		private int accuracy;
		private Date datePosted;
				
		public int getManualType() {
			return manualType;
		}

		public void setManualType(int manualType) {
			this.manualType = manualType;
		}

		public Double getAmount() {
			return amount;
		}

		public void setAmount(Double amount) {
			this.amount = amount;
		}

		public long getId() {
			return id;
		}
		
		public String[] getTagNames() {
			return tagNames;
		}
		
		public void setTagNames(String[] names) {
			this.tagNames = names;
		}
		
		public String getCategoryName() {
			return categoryName;
		}
		
		public void setCategoryName(String name) {
			this.categoryName = name;
		}
		
		public void setId(long id) {
			this.id = id;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}


		public String getUserNote() {
			return userNote;
		}

		public void setUserNote(String userNote) {
			this.userNote = userNote;
		}

		public long[] getTagIds() {
			return tagIds;
		}

		public void setTagIds(long[] tagIds) {
			this.tagIds = tagIds;
		}

		public long getCategoryId() {
			return categoryId;
		}

		public void setCategoryId(long categoryId) {
			this.categoryId = categoryId;
		}

		public double getLongitude() {
			return longitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		public double getLatitude() {
			return latitude;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public int getAccuracy() {
			return accuracy;
		}

		public void setAccuracy(int accuracy) {
			this.accuracy = accuracy;
		}

		public SimpleTransactionDTO() {
		}
		public SimpleTransactionDTO(TxnDto txnDTO) {
			id = txnDTO.getId();
			// The BigDecimal amount is stored as a Double, so getTransaction rebuilds it from that
			// double.
			amount = txnDTO.getAmount().doubleValue();
			manualType = txnDTO.getManualTxnType();
			description = txnDTO.getDescription();
			userNote = txnDTO.getUserNote();
			// Tag ids are copied into a new array, and tagNames gets, at the same index, each
			// tag's name from TagDao. A null id array leaves both null.
			long[] ids = txnDTO.getTagIds();
			tagIds = null;
			if (ids!=null){
				tagIds = new long[ids.length]; 
				int i=0;
				tagNames = new String[ids.length];
				for (long tag :ids){
					tagIds[i] = tag;
					tagNames[i++] = TagDao.getInstance().getDto(tag).getName();
				}
			}
			categoryId = txnDTO.getCategoryId();
			categoryName = txnDTO.getCategoryName();
			latitude = txnDTO.getLatitudeDouble();
			longitude = txnDTO.getLongitudeDouble();
			accuracy = txnDTO.getAccuracy();
			datePosted = txnDTO.getDatePosted();
		}
		
		public Date getDatePosted(){
			return datePosted;
		}
		
		public TxnDto getTransaction(){
			TxnDto txn = new TxnDto();
			txn.setManualTxnType(manualType);
			txn.setAmount(new BigDecimal(getAmount()));
			txn.setDatePosted(getDatePosted());
			txn.setUserNote(getUserNote());
			txn.setDescription(getDescription());
			txn.setLatitude(getLatitude());
			txn.setLongitude(getLongitude());
			txn.setAccuracy(getAccuracy());
			txn.setCategoryId(getCategoryId());
			CategoryDao catDao = CategoryDao.getInstance();
			// With no DAO entry for the id, the category name on the rebuilt transaction stays
			// unset.
			CategoryDto category = catDao.getDto(getCategoryId());
			if (category != null)
			txn.setCategoryName(category.getCategoryName());
			txn.setTagIds(getTagIds());
			return txn;			
		}
	   }
}
