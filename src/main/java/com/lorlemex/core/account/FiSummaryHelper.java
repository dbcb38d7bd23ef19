/*
 * Builds the account summary as one section per institution login inside a given container, each
 * followed by the accounts that belong to that login. populateAccounts reads all accounts and
 * logins from their DAOs, sorts the logins and skips some. For each remaining login it sets the
 * logo or name, last-updated text, error styling and an optional customer-service row, then calls
 * populateList to add the account rows. Logo downloads are queued and started only after every
 * section exists, and an empty-state text is shown when no section was added.
 */
package com.lorlemex.core.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlemex.core.R;
import com.lorlemex.core.util.MintConstants;
import com.lorlemex.core.util.MintUtils;
import com.lorlemex.data.mm.dao.AccountDao;
import com.lorlemex.data.mm.dao.FiLoginDao;
import com.lorlemex.data.mm.dto.AccountDto;
import com.lorlemex.data.mm.dto.FiLoginDto;
import com.lorlemex.data.util.MintFormatUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FiSummaryHelper
{
    private static final String OMNITURE_PAGE_NAME = "account_summary";

    /**
     * A single comparator instance shared by every helper for sorting logins.
     */
    private static final FiComparator FI_COMPARATOR = new FiComparator();

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Container that populateAccounts empties and fills on each call.
     */
    private ViewGroup sectionParent;

    public FiSummaryHelper(Activity activity, ViewGroup sectionParent)
    {
        this.activity = activity;
        this.sectionParent = sectionParent;
        inflater = LayoutInflater.from(activity);
    }

    public boolean onPreferenceClick(Preference preference)
    {
        return false;
    }

    public String getPageName()
    {
        return OMNITURE_PAGE_NAME;
    }

    /**
     * Rebuilds the whole container from the DAOs each time, so repeated calls do not duplicate
     * sections.
     */
    public void populateAccounts()
    {
        sectionParent.removeAllViews();

        final List<MintUtils.RequestDescriptor> imageRequestList = new ArrayList<MintUtils.RequestDescriptor>();

        final List<AccountDto> alist = AccountDao.getInstance().getAllDtos();
        final List<FiLoginDto> flist = FiLoginDao.getInstance().getAllDtos();

        // Sorted in place before sections are built, so sections follow the comparator's order.
        Collections.sort(flist, FI_COMPARATOR);

        for (FiLoginDto dto : flist)
        {
            // Null logins and logins without a name are skipped as well; the "Cash" match is exact
            // and case-sensitive.
            if (dto == null || dto.getFiName() == null || dto.getFiName().equals("Cash") ||
                    dto.isAllLinked())
            {
                // Skip FIs labeled "Cash" and those whose accounts are all linked.
                continue;
            }

            // inflate a section
            View fiRoot = inflater.inflate(R.layout.mint_fi_section, null);

            ViewGroup section = (ViewGroup) fiRoot.findViewById(R.id.fi_section);

            // set the section title
            View bankRow = section.findViewById(R.id.fi_bank_row);

            ImageView logoIV = (ImageView) section.findViewById(R.id.logo);
            TextView nameTV = (TextView) section.findViewById(R.id.name);
            String logo = dto.getLogo();
            if (TextUtils.isEmpty(logo))
            {
                nameTV.setText(dto.getFiName());
                nameTV.setVisibility(View.VISIBLE);
                logoIV.setVisibility(View.GONE);
            }
            else
            {
                nameTV.setVisibility(View.GONE);
                logoIV.setVisibility(View.VISIBLE);
                MintUtils.RequestDescriptor rd = new MintUtils.RequestDescriptor();
                // A logo that starts with "http" is used as the full URL; any other value, e.g.
                // "abc.png", becomes the FI image prefix followed by "abc.png".
                if (logo.startsWith("http"))
                {
                    rd.url = logo;
                }
                else
                {
                    rd.url = MintUtils.getFIImagePrefix() + logo;
                }
                rd.consumer = logoIV;
                rd.useSrc = true;
                imageRequestList.add(rd);
            }

            TextView updatedTV = (TextView) section.findViewById(R.id.fi_detail_updated);
            // Manual logins get no last-updated line and no click handler on the bank row; other
            // logins open the FI detail screen with their login id.
            if (dto.isManual())
            {
                updatedTV.setVisibility(View.GONE);
            }
            else
            {
                final long loginId = dto.getId();
                bankRow.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent myIntent = new Intent();
                        myIntent.setClassName(activity, MintConstants.ACTIVITY_FI_DETAIL);
                        myIntent.putExtra("fiLoginId", loginId);
                        activity.startActivity(myIntent);
                    }
                });
                updatedTV.setVisibility(View.VISIBLE);
                FiDetailFragment.configureFiLastUpdated(activity, updatedTV,
                        dto.getLastUpdated());
            }

            // Configure error information and background
            boolean hasIssues = dto.hasIssues();
            String errorHeadline = null;
            String errorSubtext = null;
            if (hasIssues)
            {
                errorHeadline = dto.getErrorHeadline();
                errorSubtext = dto.getErrorSubtext();
                // A missing headline falls back to the inactive-state text only for frozen logins;
                // otherwise the issues stay hidden.
                if (errorHeadline == null)
                {
                    if (dto.isFrozen())
                    {
                        errorHeadline = activity.getString(R.string.mint_inactive_account_state);
                    }
                }
                // Issues are only shown when there is a headline.
                hasIssues = (errorHeadline != null);
            }
            TextView errorHeadlineTV = (TextView) section.findViewById(R.id.error_headline);
            TextView errorSubtextTV = (TextView) section.findViewById(R.id.error_subtext);
            View alert = fiRoot.findViewById(R.id.alert);
            if (hasIssues)
            {
                section.setBackgroundResource(R.drawable.mint_fi_detail_error_bg);
                errorHeadlineTV.setText(errorHeadline);
                errorHeadlineTV.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(errorSubtext))
                {
                    errorSubtextTV.setText(errorSubtext);
                    errorSubtextTV.setVisibility(View.VISIBLE);
                }
                else
                {
                    errorSubtextTV.setVisibility(View.GONE);
                }
                alert.setVisibility(View.VISIBLE);
            }
            else
            {
                section.setBackgroundResource(R.drawable.mint_fi_detail_normal_bg);
                errorHeadlineTV.setVisibility(View.GONE);
                errorSubtextTV.setVisibility(View.GONE);
                alert.setVisibility(View.GONE);
            }

            // set the optional customerServiceLink
            View infoRoot = null;
            String csMessage = dto.getCsMessage();
            // The info row is added only when both message and link are non-empty, and before the
            // account rows, so it sits above them.
            if (!TextUtils.isEmpty(csMessage))
            {
                final String csLink = dto.getCsMessageLink();
                if (!TextUtils.isEmpty(csLink))
                {
                    infoRoot = inflater.inflate(R.layout.mint_fi_section_info, null);
                    TextView csText = (TextView) infoRoot.findViewById(R.id.info_text);
                    csText.setText(csMessage);
                    View infoRow = infoRoot.findViewById(R.id.info_row);
                    infoRow.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                // Opens the link in any app that handles ACTION_VIEW; when there
                                // is none, a dialog says the action is not available.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(csLink));
                                activity.startActivity(intent);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                new AlertDialog.Builder(activity)
                                        .setMessage(R.string.mint_action_not_available)
                                        .setPositiveButton(android.R.string.ok, null).show();
                            }
                        }
                    });
                    section.addView(infoRoot);
                }
            }

            int accounts = populateList(section, dto, alist);

            // With no account rows below it, the info row is last in the section and takes the
            // bottom-edge background.
            if (infoRoot != null && accounts == 0)
            {
                View infoBg = infoRoot.findViewById(R.id.info_bg);
                infoBg.setBackgroundResource(R.drawable.mint_fi_section_info_bottom_bg);
            }

            // add it to the list
            sectionParent.addView(fiRoot);
        }

        // No children means every login was skipped.
        if (sectionParent.getChildCount() == 0)
        {
            // Ensure communicating with the user the fact that there are no accounts.
            LayoutInflater inflater = activity.getLayoutInflater();
            inflater.inflate(R.layout.mint_account_list_empty_text, sectionParent);
        }

        // Start image downloads
        for (MintUtils.RequestDescriptor rd : imageRequestList)
        {
            MintUtils.downloadBitmapInBackground(rd);
        }
    }

    /**
     * Adds one row per account whose fiLoginId equals the login's id, sorted in AccountDto's
     * natural order, and returns how many rows were added (0 adds nothing). Each row opens account
     * detail with its account id. The annotation covers toLowerCase(), which uses the default
     * locale.
     */
    @SuppressLint("DefaultLocale")
    private int populateList(ViewGroup list, FiLoginDto login, List<AccountDto> alist)
    {
        final List<AccountDto> relatedList = new ArrayList<AccountDto>();
        final long loginId = login.getId();

        // Get all AccountDTOs, having the same login ID as the login.
        for (AccountDto adto : alist)
        {
            if (adto.getFiLoginId() == loginId)
            {
                relatedList.add(adto);
            }
        }

        if (relatedList.isEmpty())
        {
            return 0;
        }
        else
        {
            // Sort them.
            Collections.sort(relatedList);

            // for each related account
            for (AccountDto adto : relatedList)
            {
                final long acctId = adto.getId();

                // inflate an account row
                View accountParent = inflater.inflate(R.layout.mint_fi_section_account, null);
                View accountRow = accountParent.findViewById(R.id.account_row);
                accountRow.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent myIntent = new Intent();
                        myIntent.setClassName(activity, MintConstants.ACTIVITY_ACCOUNT_DETAIL);
                        myIntent.putExtra("accountId", acctId);
                        activity.startActivity(myIntent);
                    }
                });

                // Set the values on the account row
                TextView tv = (TextView) accountParent.findViewById(R.id.name);
                tv.setText(adto.getAccountName());

                BigDecimal bd = adto.getBalance();
                // A null balance is shown as zero.
                double value = 0;
                if (bd != null)
                {
                    value = bd.doubleValue();
                }
                TextView balanceTV = (TextView) accountParent.findViewById(R.id.balance);
                // E.g. a null balance is formatted as 0.
                balanceTV.setText(MintFormatUtils.formatCurrencyWithLeadZero(value));

                ImageView iconType = (ImageView) accountParent.findViewById(R.id.account_icon);
                AccountDto.AccountType atype = adto.getAccountType();
                String subtype = adto.getSubAccountType();
                // Default icon, kept for any account type not matched below.
                int resId = R.drawable.mint_icon_account_type_1;

                switch (atype)
                {
                    case BANK:
                        resId = R.drawable.mint_icon_account_type_1;
                        // E.g. a subtype of "Personal Checking" lowercases to one containing
                        // "checking" and gets the checking icon; other bank subtypes keep type 1.
                        if (subtype.toLowerCase().contains("checking"))
                        {
                            resId = R.drawable.mint_icon_checking;
                        }
                        break;
                    case CREDIT:
                        resId = R.drawable.mint_icon_account_type_3;
                        break;
                    case INVESTMENT:
                        resId = R.drawable.mint_icon_account_type_4;
                        break;
                    // Loans and mortgages share one icon.
                    case LOAN:
                        resId = R.drawable.mint_icon_account_type_6;
                        break;
                    case MORTGAGE:
                        resId = R.drawable.mint_icon_account_type_6;
                        break;
                    case UNCLASSIFIED:
                        resId = R.drawable.mint_icon_account_type_11;
                        break;
                    case REAL_ESTATE:
                        resId = R.drawable.mint_icon_account_type_12;
                        break;
                    case VEHICLE:
                        resId = R.drawable.mint_icon_account_type_13;
                        break;
                    case OTHER_PROPERTY:
                        resId = R.drawable.mint_icon_account_type_14;
                        break;
                    case CASH:
                        resId = R.drawable.mint_icon_account_type_15;
                        break;
                }
                iconType.setImageResource(resId);

                // add it to the list
                list.addView(accountParent);
            }
            // The caller uses this count to restyle the info row when it is zero.
            return relatedList.size();
        }
    }

}
