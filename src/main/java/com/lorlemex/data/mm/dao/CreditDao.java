/*
 * Maps credit reports between server JSON, database rows and CreditReportDto objects by filling in
 * the hooks of AbstractDao: the schemas, the id rule, the cursor reader, the statement binder, the
 * JSON merge and the DTO copy. Each report carries per-section key/value properties that are read
 * back through a second query when a row is loaded. Ids are derived from the provider id and the
 * refresh day. The class also keeps a process-wide vendor list and holds credit-monitoring state
 * (next states, relation, personal info, challenge set) that other code sets and reads back
 * through the accessors.
 */
package com.lorlemex.data.mm.dao;

import android.util.Log;

import com.lorlemex.data.db.CreditJoin;
import com.lorlemex.data.db.CreditReportSchema;
import com.lorlemex.data.db.MintCursor;
import com.lorlemex.data.db.MintDB;
import com.lorlemex.data.db.Schema;
import com.lorlemex.data.dto.VendorDto;
import com.lorlemex.data.mm.AbstractDao;
import com.lorlemex.data.mm.AbstractDtoRef;
import com.lorlemex.data.mm.dto.CreditReportDto;
import com.lorlemex.data.mm.dto.CreditSectionDto;
import com.lorlemex.data.service.rest.NextStates;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditDao extends AbstractDao<CreditReportDto>
{
    /**
     * Packs a day into decimal digits: year*10000 + month*100 + day reads as yyyymmdd, eight
     * digits. MULT_VENDOR is 10^8, so the vendor id sits just above those eight digits; vendor 3
     * gives 3 followed by the date digits.
     */
    private static final long MULT_YEAR   = 10000;
    private static final long MULT_MONTH  = 100;
    private static final long MULT_VENDOR = 100000000;
    
    /**
     * Static, so every CreditDao instance shares the list last passed to setVendorDtos.
     */
    private static List<VendorDto> vendors;
    
    static public CreditDao getInstance()
    {
        // Uses the DAO that getDao returns for this class and builds a new one only when getDao
        // returns null.
        CreditDao dao = (CreditDao)getDao(CreditDao.class);
        if (dao == null)
            dao = new CreditDao();
        return dao;
    }
    
    @Override
    protected Schema getInsertSchema()
    {
        return CreditReportSchema.getInstance();
    }

    @Override
    protected Schema getQuerySchema()
    {
        return CreditJoin.getInstance();
    }

    @Override
    protected String getUserDataKey()
    {
        return "creditReportList";
    }

    @Override
    public long getDtoIdFromJson(JSONObject jsonObject)
    throws JSONException
    {
        // Vendor is an int but MULT_VENDOR is a long, so the id is computed in long arithmetic and
        // does not overflow int. Without a refreshDate the id is -1.
        int vendor = jsonObject.getJSONObject("creditScoreProviderRef").getInt("id");
        
        // cannot store more than one report per day.
        long id = -1;
        if(jsonObject.has("refreshDate"))
        {
            String dateString = jsonObject.getString("refreshDate");
            long refreshDate = parseRefreshDate(dateString);
            id = (vendor * MULT_VENDOR) + refreshDate;
        }
        
        return id;
    }
    /**
     * Reads fixed character positions 0-4, 5-7 and 8-10, so the string must be at least ten
     * characters with digits in those spans. Otherwise substring or parseInt throws.
     */
    private static long parseRefreshDate(String dateString)
    {
        // yyyy-mm-dd
        int year  = Integer.parseInt(dateString.substring(0, 4));
        int month = Integer.parseInt(dateString.substring(5, 7));
        int date  = Integer.parseInt(dateString.substring(8, 10));
        return (year * MULT_YEAR) + (month * MULT_MONTH) + date;
    }
    
    @Override
    protected CreditReportDto createDto()
    {
        return new CreditReportDto();
    }

    @Override
    protected CreditReportDto fillFromCursor(MintCursor c)
    {
        // Column 0 of the main row is the report id, which is also the key used below to fetch
        // that report's section rows.
        long reportId = c.getLong(0);
        CreditReportDto report = new CreditReportDto();
        report.setId(reportId);
        report.setVendor(c.getInt(CreditJoin.idxVendor));
        report.setRefreshDate(c.getLong(CreditJoin.idxRefreshDate));
        report.setNextRefreshDate(c.getLong(CreditJoin.idxNextRefreshDate));
        report.setScore(c.getEncodedInt(CreditJoin.idxScore));
        report.setBandId(c.getInt(CreditJoin.idxBandId));

        // pick up sections if we have some
        MintDB db = MintDB.getDatabase();
        CreditJoin join = CreditJoin.getInstance();
        String[] whereIdArray = join.getIdColumn();
        // Section rows come back as section id in column 1, then property key and value in columns
        // 2 and 3.
        String whereId = whereIdArray[0] + "=" + reportId;
        MintCursor sectionCursor = db.query(join, whereId);
        if (sectionCursor != null)
        {
            while (sectionCursor.moveToNext())
            {
                try
                {
                    int sectionId        = sectionCursor.getInt(1);
                    CreditSectionDto section = report.getSection(sectionId);
                    // A section object is created the first time its id appears, and later rows
                    // for the same id add properties to it.
                    if (section == null)
                    {
                        section = CreditSectionDto.createDto(reportId, sectionId);
                        report.setSection(section);
                    }
                    String key           = sectionCursor.getString(2);
                    String value         = sectionCursor.getString(3);
                    section.setProperty(key, value);
                }
                catch (Exception e)
                {
                    // A bad row is logged and skipped, so one unreadable section property does not
                    // stop the report from loading.
                    Log.w("com.lorlemex.data", "Unable to load credit section from DB", e);
                }
            }
            sectionCursor.close();
        }
        
        return report;
    }

    @Override
    protected void bindDto(
            MintDB.Statement statement,
            AbstractDtoRef<CreditReportDto> ref,
            CreditReportDto report)
    {
        // Bind indices 0 to 5 follow the column order that fillFromCursor reads back. The score is
        // bound encoded to match getEncodedInt on the read side.
        statement.bindLong(0, report.getId());
        statement.bindLong(1, report.getVendor());
        statement.bindLong(2, report.getRefreshDate());
        statement.bindLong(3, report.getNextRefreshDate());
        statement.bindEncodedLong(4, report.getScore());
        statement.bindLong(5, report.getBandId());
        // Sections are saved here rather than through the bound row, so they are written every
        // time the report row is bound.
        report.saveSections();
    }
    
    @Override
    protected boolean fillFromJson(CreditReportDto report, JSONObject jsonObject)
    throws JSONException
    {
        // Each setter's boolean result is folded into dirty, which tells the caller whether
        // anything in the report changed.
        boolean dirty = false;
        long reportId = report.getId();
        
        if (report.setVendor(jsonObject.getJSONObject("creditScoreProviderRef").getInt("id")))
            dirty = true;
        if (report.setScore(jsonObject.getInt("creditScore")))
            dirty = true;
        if (report.setBandId(jsonObject.getString("bandReference")))
            dirty = true;

        // Dates are parsed to epoch milliseconds for storage, unlike the yyyymmdd form used only
        // to build the id. A ParseException on refreshDate skips nextRefreshDate as well.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try
        {
            Date date = df.parse(jsonObject.getString("refreshDate"));
            if (report.setRefreshDate(date.getTime()))
                dirty = true;
            if (report.setNextRefreshDate(df.parse(jsonObject.getString("nextRefreshDate")).getTime()))
                dirty = true;
        }
        catch (ParseException e)
        {
            Log.w("com.lorlemex.data", "Date parse exception in age of credit CreditSectionDto");
        }
        
        JSONObject aggregates = jsonObject.getJSONObject("aggregates");
        // Sections are addressed by index from 0 to getNumSections()-1, each under its own JSON
        // name. Names missing from aggregates are skipped, and a missing aggregates object makes
        // getJSONObject throw.
        int numSections = CreditSectionDto.getNumSections(); 
        for (int i = 0; i < numSections; ++i)
        {
            String sectionJsonName = CreditSectionDto.getSectionJsonName(i);
            JSONObject sectionJson = aggregates.optJSONObject(sectionJsonName);
            if (sectionJson != null)
            {
                CreditSectionDto section = report.getSection(i);
                if (section == null)
                {
                    section = CreditSectionDto.createDto(reportId, i);
                    report.setSection(section);
                    // Creating a section counts as a change even if fillFromJson then sets
                    // nothing.
                    dirty = true;
                }
                
                if (section.fillFromJson(sectionJson))
                    dirty = true;
            }
        }

        return dirty;
    }
    
    @Override
    protected boolean copyDto(CreditReportDto newReport, CreditReportDto reportToUpdate)
    {
        // Every field is copied, and none of the checks short-circuits the others, so all setters
        // run even after one reports a change.
        boolean dirty = false;
        if (reportToUpdate.setVendor(newReport.getVendor()))
            dirty = true;
        if (reportToUpdate.setRefreshDate(newReport.getRefreshDate()))
            dirty = true;
        if (reportToUpdate.setNextRefreshDate(newReport.getNextRefreshDate()))
            dirty = true;
        if (reportToUpdate.setScore(newReport.getScore()))
            dirty = true;
        if (reportToUpdate.setBandId(newReport.getBandId()))
            dirty = true;
        if (reportToUpdate.copySectionsFrom(newReport))
            dirty = true;
        return dirty;
    }
    
    public CreditReportDto getLatestReport()
    {
        CreditReportDto dto = null;
        List<CreditReportDto> creditReports = getAllDtos();
        if (creditReports.size() > 0)
        {
            // Sorts by CreditReportDto's natural ordering and returns the first element, or null
            // when there are no reports.
            Collections.sort(creditReports);
            dto = creditReports.get(0);
        }
        return dto;
    }
    
    public CreditReportDto getPrevReport()
    {
        CreditReportDto dto = null;
        List<CreditReportDto> creditReports = getAllDtos();
        if (creditReports.size() > 1)
        {
            Collections.sort(creditReports);
            // Second element under the same ordering; at least two reports are needed, otherwise
            // the result is null.
            dto = creditReports.get(1);
        }
        return dto;
    }
    
    //START: credit monitoring related.
        private NextStates cmNextStates;
        private String cmRelation;
        private Map<String, String> cmPersonalInfoMap;
        private ChallengeSet cmChallengeSet;        
    
        /**
         * ChallengeObject does not override equals or hashCode, so as a key in challengeMap it
         * matches only the same instance.
         */
        public static class ChallengeObject
        {
            private int id;
            private String text;
            private boolean correctAnswer = false;
            
            public int getId()
            {
                return id;
            }
            public void setId(int id)
            {
                this.id = id;
            }
            public String getText()
            {
                return text;
            }
            public void setText(String text)
            {
                this.text = text;
            }
            public boolean isCorrectAnswer()
            {
                return correctAnswer;
            }
            public void setCorrectAnswer(boolean correctAnswer)
            {
                this.correctAnswer = correctAnswer;
            }
        }
        
        public static class ChallengeSet
        {
            private String quizId;
            private String transactionKey;
            /**
             * Each key challenge object maps to an array of challenge objects, which can carry the
             * correctAnswer flag.
             */
            private Map<ChallengeObject, ChallengeObject[]> challengeMap;
            
            public String getQuizId()
            {
                return quizId;
            }
            public void setQuizId(String quizId)
            {
                this.quizId = quizId;
            }
            public String getTransactionKey()
            {
                return transactionKey;
            }
            public void setTransactionKey(String transactionKey)
            {
                this.transactionKey = transactionKey;
            }
            public Map<ChallengeObject, ChallengeObject[]> getChallengeMap()
            {
                return challengeMap;
            }
            public void setChallengeMap(Map<ChallengeObject, ChallengeObject[]> challengeMap)
            {
                this.challengeMap = challengeMap;
            }
        }          
        
        
        public NextStates getCMNextStates()
        {
            return cmNextStates;
        }
        public void setCMNextStates(NextStates gotoNextState)
        {
            this.cmNextStates = gotoNextState;
        }
        
        public String getCMRelation()
        {
            return this.cmRelation;
        }       
        
        public Map<String, String> getCmPersonalInfoMap()
        {
            return cmPersonalInfoMap;
        }   
        public void setCmPersonalInfoMap(Map<String, String> cmPersonalInfoMap)
        {
            this.cmPersonalInfoMap = cmPersonalInfoMap;
        }
        
        public void setCMRelation(String relation)
        {
            this.cmRelation = relation;
        }
        
        public ChallengeSet getCMChallengeSet()
        {
            return this.cmChallengeSet;
        }
        public void setCMChallengeSet(ChallengeSet cmChallengeSet)
        {
            this.cmChallengeSet = cmChallengeSet;
        }
    //END: credit monitoring related.

        
    public void setVendorDtos(List<VendorDto> vendorList)
    {
        vendors = vendorList;
    }
    
    public VendorDto getVendorDto(int vendorId)
    {
        VendorDto match = null;
        // Linear scan over the shared list that keeps scanning after a hit, so with duplicate ids
        // the last match wins; null if none matches.
        for (VendorDto vendorDto : vendors)
        {
            if (vendorDto.getId() == vendorId)
                match = vendorDto;
        }
        return match;
    }
    
    public List<VendorDto> getAllVendors()
    {
        return vendors;
    }
}
